/*
 * Stand-in for the Umeng social SDK, which can't be had here: the listeners of sign-in, user info and share.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.exception.SocializeException;

public final class SocializeListeners {
    public interface UMAuthListener {
        void onStart(SHARE_MEDIA media);

        void onComplete(Bundle value, SHARE_MEDIA media);

        void onError(SocializeException exception, SHARE_MEDIA media);

        void onCancel(SHARE_MEDIA media);
    }

    public interface FetchUserListener {
        void onStart();

        void onComplete(int status, SocializeUser user);
    }

    public interface MulStatusListener {
        void onStart();

        void onComplete(MultiStatus status, int eCode, SocializeEntity entity);
    }
}
