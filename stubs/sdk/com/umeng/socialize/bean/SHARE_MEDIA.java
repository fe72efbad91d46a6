/*
 * Stand-in for the Umeng social SDK, which can't be had here: the platforms the app shares to and
 * signs in with. The name is the platform's key in the stand-in's accounts file.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, TENCENT, QZONE;

    public String getKey() {
        return name().toLowerCase();
    }
}
