/*
 * Stand-in for the Umeng social SDK, which can't be had here: signs in with a platform, fetches the signed-in
 * accounts and shares. The accounts a user has on each platform are what the stand-in is given in
 * the resource umeng_social_accounts.properties ("sina.usid", "sina.name", "sina.icon",
 * "sina.gender", and so for tencent and qzone); a platform with no account there refuses the
 * sign-in. Shares are kept in memory, last one first, for whoever reads them.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UMSocialService {
    private static final Map<SHARE_MEDIA, SnsAccount> SIGNED_IN = new LinkedHashMap<SHARE_MEDIA, SnsAccount>();
    private static final List<String> SHARED = new ArrayList<String>();

    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private String shareContent;
    private UMImage shareImage;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        this.shareContent = content;
    }

    public void setShareImage(UMImage image) {
        this.shareImage = image;
    }

    public void setShareMedia(UMImage image) {
        this.shareImage = image;
    }

    public void doOauthVerify(Context context, SHARE_MEDIA media, SocializeListeners.UMAuthListener listener) {
        listener.onStart(media);
        SnsAccount account = readAccount(media);
        if (account == null) {
            listener.onError(new SocializeException("no account on " + media.getKey()), media);
            return;
        }
        synchronized (SIGNED_IN) {
            SIGNED_IN.put(media, account);
        }
        Bundle value = new Bundle();
        value.putString("uid", account.getUsid());
        listener.onComplete(value, media);
    }

    public void getUserInfo(Context context, SocializeListeners.FetchUserListener listener) {
        listener.onStart();
        SocializeUser user = new SocializeUser();
        synchronized (SIGNED_IN) {
            user.accounts = new ArrayList<SnsAccount>(SIGNED_IN.values());
        }
        listener.onComplete(200, user);
    }

    /**
     * Opens the share board: the content goes to each platform of the config.
     */
    public void openShare(Activity activity, boolean forceLogin) {
        for (SHARE_MEDIA media : config.getPlatforms()) {
            record(media, shareContent);
        }
    }

    public void postShareMulti(Context context, UMShareMsg message,
            SocializeListeners.MulStatusListener listener, SHARE_MEDIA... platforms) {
        listener.onStart();
        for (SHARE_MEDIA media : platforms) {
            record(media, message.text);
        }
        listener.onComplete(new MultiStatus(200), 200, new SocializeEntity(descriptor));
    }

    /**
     * What was shared, newest first, as "platform: text".
     */
    public static List<String> getShared() {
        synchronized (SHARED) {
            return new ArrayList<String>(SHARED);
        }
    }

    private static void record(SHARE_MEDIA media, String text) {
        synchronized (SHARED) {
            SHARED.add(0, media.getKey() + ": " + text);
        }
    }

    private static SnsAccount readAccount(SHARE_MEDIA media) {
        Properties accounts = new Properties();
        InputStream in = UMSocialService.class.getClassLoader()
                .getResourceAsStream("umeng_social_accounts.properties");
        if (in == null) {
            return null;
        }
        try {
            accounts.load(new InputStreamReader(in, "UTF-8"));
            in.close();
        } catch (IOException e) {
            return null;
        }
        String key = media.getKey();
        String usid = accounts.getProperty(key + ".usid");
        if (usid == null) {
            return null;
        }
        return new SnsAccount(key, usid, accounts.getProperty(key + ".name"),
                accounts.getProperty(key + ".icon"), accounts.getProperty(key + ".gender"));
    }
}
