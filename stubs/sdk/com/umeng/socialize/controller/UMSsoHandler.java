/*
 * Stand-in for the Umeng social SDK, which can't be had here: a platform's single-sign-on
 * handler. The stand-in signs in without a platform app, so no result ever comes back to it.
 */
package com.umeng.socialize.controller;

import android.content.Intent;

public class UMSsoHandler {
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
