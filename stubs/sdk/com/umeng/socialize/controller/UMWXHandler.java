/*
 * Stand-in for the Umeng social SDK, which can't be had here: the WeChat share settings.
 */
package com.umeng.socialize.controller;

public class UMWXHandler {
    public static String WX_APPID;
    public static String CONTENT_URL;
    public static String WX_CONTENT_TITLE;
    public static String WXCIRCLE_CONTENT_TITLE;

    private boolean toCircle;

    public UMWXHandler setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
        return this;
    }
}
