/*
 * Stand-in for the Umeng social SDK, which can't be had here: hands out the social service of a descriptor
 * (one per descriptor, as the SDK does) and the WeChat handler.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class UMServiceFactory {
    private static final Map<String, UMSocialService> SERVICES = new HashMap<String, UMSocialService>();

    public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
        UMSocialService service = SERVICES.get(descriptor);
        if (service == null) {
            service = new UMSocialService(descriptor);
            SERVICES.put(descriptor, service);
        }
        return service;
    }

    public static UMWXHandler getUMWXHandler(Context context) {
        return new UMWXHandler();
    }
}
