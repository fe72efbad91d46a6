/*
 * Stand-in for the Umeng social SDK, which can't be had here: a social service's settings: the platforms it
 * offers and its sign-in handler.
 */
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.UMWXHandler;

public class SocializeConfig {
    private UMSsoHandler sinaSsoHandler;
    private SHARE_MEDIA[] platforms = SHARE_MEDIA.values();

    public UMSsoHandler getSinaSsoHandler() {
        return sinaSsoHandler;
    }

    public void setSinaSsoHandler(UMSsoHandler handler) {
        this.sinaSsoHandler = handler;
    }

    public SHARE_MEDIA[] getPlatforms() {
        return platforms;
    }

    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms = platforms;
    }

    public void setShareMail(boolean shareMail) {
    }

    public void setShareSms(boolean shareSms) {
    }

    public void supportWXPlatform(Context context) {
    }

    public void supportWXPlatform(Context context, UMWXHandler handler) {
    }
}
