/*
 * Stand-in for the Umeng social SDK, which can't be had here: Sina's single-sign-on handler.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

public class SinaSsoHandler extends UMSsoHandler {
}
