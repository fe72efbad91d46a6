/*
 * Stand-in for the Umeng analytics SDK, which can't be had here: its online config answers the
 * values of the resource umeng_online_config.properties, read when the config is updated.
 */
package com.umeng.analytics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public final class MobclickAgent {
    private static Properties config;

    public static synchronized void updateOnlineConfig(Context context) {
        Properties values = new Properties();
        InputStream in = MobclickAgent.class.getClassLoader()
                .getResourceAsStream("umeng_online_config.properties");
        if (in != null) {
            try {
                values.load(new InputStreamReader(in, "UTF-8"));
                in.close();
            } catch (IOException e) {
                values.clear();
            }
        }
        config = values;
    }

    /**
     * The config value of the key; "" when it has none, as the SDK answers.
     */
    public static synchronized String getConfigParams(Context context, String key) {
        if (config == null) {
            updateOnlineConfig(context);
        }
        return config.getProperty(key, "");
    }
}
