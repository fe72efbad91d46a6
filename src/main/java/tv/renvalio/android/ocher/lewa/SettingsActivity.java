/*
 * Runs the settings screen: it shows the signed-in user's name and avatar, links or unlinks three
 * social accounts, toggles mobile-data use, clears caches and shares the app. Linking goes through
 * the social SDK's OAuth flow. It then fetches the user's social accounts, picks the one for the
 * chosen platform and sends a BindThirdPartyApi request; unlinking sends the reused
 * UnbindThirdPartyApi. Both replies arrive in onApiCallFinished, which stores the returned User
 * through AccountManager. When nobody is logged in, tapping the user button or a link row opens
 * LoginActivity, and a successful result refreshes the header and the link labels.
 */
package tv.renvalio.android.ocher.lewa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsAccount;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.SocializeUser;
import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.renvalio.android.api.BindThirdPartyApi;
import tv.renvalio.android.api.LogoutApi;
import tv.renvalio.android.api.UnbindThirdPartyApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DataCleanMgr;
import tv.renvalio.android.data.ThirdPartyAccount;
import tv.renvalio.android.data.User;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Registers itself with NetworkMgr in onCreate and unregisters in onDestroy, so API replies reach
 * onApiCallFinished only during that span.
 */
public class SettingsActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    private static final String GA_PREFIX = "setup";
    /**
     * Request code for LoginActivity, checked in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 188;
    /**
     * Message code the cache-clearing worker sends to the handler when it is done.
     */
    private static final int CACHE_FINISH = 234;
    /**
     * Created lazily by whichever runs first, authSNS or the share button, then shared by both.
     */
    private UMSocialService controller;
    /**
     * Rebuilt on each successful link, so onApiCallFinished matches the reply by reference against
     * the newest request only.
     */
    private BindThirdPartyApi bindApi;
    private LogoutApi logoutApi;
    /**
     * Created once in onCreate and reused for every unlink; its target type is set just before
     * each send.
     */
    private UnbindThirdPartyApi unbindApi;
    /**
     * Mirrors the "3G" flag in the "Setting" preferences; true means mobile networks may be used
     * for downloading and playback.
     */
    private boolean is3GAllowed;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ImageView userPhoto;
    private TextView userName;

    private ProgressDialog dialog;
    /**
     * Type code of the platform last handled by checkAccount (1, 2 or 3); it is read when the bind
     * request is built.
     */
    private int typeSns;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The isShowing check leaves an already closed dialog alone.
            if (msg.what == CACHE_FINISH && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * type is the account code (1, 2 or 3) for platform, and desc fills the confirm message. There
     * are three outcomes: logged out opens login, an existing link asks to unlink, and no link
     * starts OAuth to add one.
     */
    private void authSNS(final TextView textView, final int type, final SHARE_MEDIA platform, String desc) {
        if (AccountManager.getInstance().isLogin()) {
            final ThirdPartyAccount thirdAccount = AccountManager.getInstance().getThirdPartyAccount(type);
            if (thirdAccount != null) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("确定解除" + desc + "的账号关联吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label switches to the bind prompt at once, without waiting
                                // for the server's reply.
                                unbindApi.setT(type);
                                NetworkMgr.getInstance().startSync(unbindApi);
                                textView.setText("点击绑定");
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();

            } else {
                if (controller == null) {
                    controller = UMServiceFactory.getUMSocialService(getClass().getName(), RequestType.SOCIAL);
                }
                // The OAuth bundle is checked for null in onComplete; a cancel or an error only
                // logs or does nothing, and the label is left unchanged.
                controller.doOauthVerify(this, platform, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA media) {

                    }

                    @Override
                    public void onError(SocializeException exception, SHARE_MEDIA media) {
                        Log.e(GA_PREFIX, exception.toString());
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA media) {
                        if (value != null) {
                            // The fetched user carries every social account the SDK holds, not
                            // only the one just authorised, so the list is filtered by platform
                            // below.
                            controller.getUserInfo(SettingsActivity.this, new SocializeListeners.FetchUserListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onComplete(int status, SocializeUser socialUser) {
                                    // A null user or an empty account list shows the failure
                                    // toast; a non-empty list with no account for this platform
                                    // ends with no toast at all.
                                    if (socialUser != null && socialUser.accounts != null && socialUser.accounts.size() >= 1) {
                                        List<SnsAccount> accounts = socialUser.accounts;
                                        // Must run before the bind request is built, because it
                                        // also sets typeSns, which becomes the request's type.
                                        SnsAccount userAccount = checkAccount(accounts, platform);
                                        if (userAccount != null) {
                                            Toast.makeText(SettingsActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                                            textView.setText(userAccount.getUserName());
                                            // Example: linking SINA makes checkAccount set typeSns
                                            // to 1, the same code the WeiboLine row passes as
                                            // type.
                                            bindApi = new BindThirdPartyApi(typeSns, userAccount.getUsid());
                                            bindApi.setNick(AccountManager.getInstance().getNick());
                                            JSONObject extraInfo = new JSONObject();
                                            try {
                                                // The SnsAccount is stored under the key
                                                // "SnsAccount", and the whole object is sent as a
                                                // JSON string in the request's extra info.
                                                extraInfo.putOpt("SnsAccount", userAccount);
                                                bindApi.setExtraInfo(extraInfo.toString());
                                                // The reply is handled in onApiCallFinished, which
                                                // replaces the stored user with the server's copy.
                                                NetworkMgr.getInstance().startSync(bindApi);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        Toast.makeText(SettingsActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(SettingsActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA media) {

                    }
                });
            }
        } else {
            // The type code travels under the "keyword" extra; the result comes back to
            // onActivityResult under REQUEST_LOGIN.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("keyword", type);
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }


    /**
     * Returns the first account whose platform string is "sina", "tencent" or "qzone" for the
     * matching media, or null. It also sets typeSns to that platform's code even when no account
     * matches; any other media leaves typeSns unchanged and returns null.
     */
    private SnsAccount checkAccount(List<SnsAccount> accounts, SHARE_MEDIA media) {
        SnsAccount currentAccount = null;
        switch (media) {
            case SINA:
                for (SnsAccount account : accounts) {
                    if (account.getPlatform() != null && account.getPlatform().equals("sina")) {
                        currentAccount = account;
                        break;
                    }
                }
                typeSns = 1;
                break;
            case TENCENT:
                for (SnsAccount account : accounts) {
                    if (account.getPlatform() != null && account.getPlatform().equals("tencent")) {
                        currentAccount = account;
                        break;
                    }
                }
                typeSns = 3;
                break;
            case QZONE:
                for (SnsAccount account : accounts) {
                    if (account.getPlatform() != null && account.getPlatform().equals("qzone")) {
                        currentAccount = account;
                        break;

                    }
                }
                typeSns = 2;
                break;
        }
        return currentAccount;
    }

    /**
     * Each row shows the linked account's nick or the bind prompt. Codes 2, 1 and 3 go to the
     * QQSpaceState, WeiboState and TencentState labels, the same codes the row click handlers pass
     * to authSNS.
     */
    private void checkAuthState() {
        // When logged out, all three rows show the prompt whatever link data AccountManager may
        // hold.
        if (AccountManager.getInstance().isLogin()) {
            if (AccountManager.getInstance().getThirdPartyAccount(2) == null) {
                ((TextView) findViewById(R.id.QQSpaceState)).setText("点击绑定");
            } else {
                ((TextView) findViewById(R.id.QQSpaceState)).setText(AccountManager.getInstance().getThirdPartyAccount(2).getNick());
            }

            if (AccountManager.getInstance().getThirdPartyAccount(1) == null) {
                ((TextView) findViewById(R.id.WeiboState)).setText("点击绑定");
            } else {
                ((TextView) findViewById(R.id.WeiboState)).setText(AccountManager.getInstance().getThirdPartyAccount(1).getNick());
            }

            if (AccountManager.getInstance().getThirdPartyAccount(3) == null) {
                ((TextView) findViewById(R.id.TencentState)).setText("点击绑定");
            } else {
                ((TextView) findViewById(R.id.TencentState)).setText(AccountManager.getInstance().getThirdPartyAccount(3).getNick());
            }
        } else {
            ((TextView) findViewById(R.id.WeiboState)).setText("点击绑定");
            ((TextView) findViewById(R.id.QQSpaceState)).setText("点击绑定");
            ((TextView) findViewById(R.id.TencentState)).setText("点击绑定");
        }
    }

    /**
     * When logged out, or when the avatar URL is null or empty, the image view is not touched, so
     * any image already shown stays.
     */
    private void loadUserInfo() {
        if (AccountManager.getInstance().isLogin()) {
            userName.setText(AccountManager.getInstance().getNick());
            String avatarUrl = AccountManager.getInstance().getAvatarUrl();
            if (avatarUrl != null && !"".equals(avatarUrl)) {
                ImageLoader.getInstance().displayImage(avatarUrl, userPhoto);
            }
        } else {
            userName.setText("点击登录");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == LoginActivity.RESULT_CODE_LOGIN) {
            // Both refreshes read the current state from AccountManager; any other request or
            // result code leaves the screen unchanged.
            loadUserInfo();
            checkAuthState();
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Replies are matched by comparing the response's request object with the fields, so
        // replies to requests made elsewhere fall through every branch.
        if (response.getApi() == logoutApi) {
            // do nothing
        } else if (response.getApi() == bindApi) {   // bind the third party
            if (response.getData() != null) {
                User user = (User) response.getData();
                // Logging in with the returned User replaces the stored account, including the
                // third-party links that checkAuthState and authSNS read.
                AccountManager.getInstance().login(user);
            }
        } else if (response.getApi() == unbindApi) {    // unbind third party
            if (response.getData() != null) {
                User user = (User) response.getData();
                Log.i("devlog", String.valueOf(user.getThirdPartyAccounts().size()));
                // Same as binding: the server's updated User, now without the unlinked account,
                // replaces the stored one.
                AccountManager.getInstance().login(user);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        // Needs only the content view, so it can run before userName and userPhoto are bound;
        // loadUserInfo must come after them.
        checkAuthState();

        userName = (TextView) findViewById(R.id.UserName);
        userPhoto = (ImageView) findViewById(R.id.UserPhoto);
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        loadUserInfo();

        findViewById(R.id.UserBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user gets no action from this button.
                if (!AccountManager.getInstance().isLogin()) {
                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }
        });

        // Mode 0 is MODE_PRIVATE; the one editor is kept for the toggle's later writes.
        sharedPreferences = getSharedPreferences("Setting", 0);
        editor = sharedPreferences.edit();
        // Defaults to false, so mobile data stays off until the user confirms the warning.
        is3GAllowed = sharedPreferences.getBoolean("3G", false);

        if (is3GAllowed) {
            ((ImageView) findViewById(R.id.WifiIcon)).setImageResource(R.drawable.network_open);
        }


        findViewById(R.id.WifiIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off takes effect at once, while turning on waits for the warning
                // dialog's confirm. Each commit writes synchronously before the click returns.
                if (is3GAllowed) {
                    ((ImageView) findViewById(R.id.WifiIcon)).setImageResource(R.drawable.network_close);
                    is3GAllowed = false;
                    editor.putBoolean("3G", is3GAllowed);
                    editor.commit();
                } else {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle("警告")
                            .setMessage("使用2G/3G网络下载播放，会产生流量费用，确定使用")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((ImageView) findViewById(R.id.WifiIcon)).setImageResource(R.drawable.network_open);
                                    is3GAllowed = true;
                                    editor.putBoolean("3G", is3GAllowed);
                                    editor.commit();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        findViewById(R.id.Copyright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PageActivity.class);
                intent.putExtra("title", "版权通知");
                intent.putExtra("pageUrl", "http://video.example/page/video_copyright_issue/?appendTitles[]=%E5%9C%A8%E7%BA%BF%E8%A7%86%E9%A2%91");
                startActivity(intent);
                trackEvent(GA_PREFIX, "banquan");
            }
        });

        findViewById(R.id.ShareToFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is an online config parameter read through MobclickAgent, so it
                // can change without a new build.
                String sharingText = MobclickAgent.getConfigParams(SettingsActivity.this,Config.UMENG_KEY_WEIBO_SHARING_APP);
                if (controller == null) {
                    controller = UMServiceFactory.getUMSocialService(getClass().getName(), RequestType.SOCIAL);
                }
                UMShareMsg shareMsg = new UMShareMsg();
                shareMsg.text = sharingText;
                // Posts one message to SINA, TENCENT and QZONE together; the toast tells success
                // (code 200) from failure.
                controller.postShareMulti(SettingsActivity.this, shareMsg, new SocializeListeners.MulStatusListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(MultiStatus status, int eCode, SocializeEntity entity) {
                        Toast.makeText(SettingsActivity.this, eCode == 200 ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
                    }
                },SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.QZONE);
                trackEvent(GA_PREFIX, "share");
            }
        });


        findViewById(R.id.ClearCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(GA_PREFIX, "clean");
                // Kept in the field so the handler can dismiss it when the worker finishes.
                dialog = ProgressDialog.show(SettingsActivity.this, "请稍候", "正在清除缓存");
                // Cache and file deletion runs off the main thread; the progress dialog stays up
                // until CACHE_FINISH reaches the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.getInstance().getMemoryCache().clear();
                        ImageLoader.getInstance().clearDiscCache();
                        // After the image loader's own caches, the image/ folder in the app's
                        // cache directory is deleted, then the wider application data through
                        // DataCleanMgr.
                        File cacheDir = StorageUtils.getOwnCacheDirectory(SettingsActivity.this, "image/");
                        DataCleanMgr.deleteFilesByDirectory(cacheDir);
                        DataCleanMgr.cleanApplicationData(SettingsActivity.this);
                        // Sent last, so the dialog closes only after every deletion step has
                        // returned.
                        handler.sendEmptyMessage(CACHE_FINISH);
                    }
                }).start();
            }
        });


        findViewById(R.id.WeiboLine).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("InlinedApi")
            public void onClick(View view) {
                // Code 1 with SINA, code 2 with QZONE and code 3 with TENCENT must agree with
                // checkAccount and checkAuthState, or labels and bind requests go to the wrong
                // account.
                authSNS((TextView)findViewById(R.id.WeiboState), 1, SHARE_MEDIA.SINA, "新浪微博");
                trackEvent(GA_PREFIX, "sina");
            }
        });

        findViewById(R.id.QQSpaceSNS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authSNS((TextView)findViewById(R.id.QQSpaceState), 2, SHARE_MEDIA.QZONE, "QQ");
                trackEvent(GA_PREFIX, "qq");
            }
        });

        findViewById(R.id.TecentSNS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authSNS((TextView)findViewById(R.id.TencentState), 3, SHARE_MEDIA.TENCENT, "腾讯微博");
                trackEvent(GA_PREFIX, "tencent");
            }
        });

        findViewById(R.id.LogoutLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager.getInstance().isLogin()) {
                    logoutApi = new LogoutApi();
                    NetworkMgr.getInstance().startSync(logoutApi);
                    AccountManager.getInstance().logout();
                    loadUserInfo();
                    checkAuthState();
                    trackEvent(GA_PREFIX, "logout");
                }
            }
        });

        // Created here, before the screen takes input, so the unlink confirm button always has a
        // request object to send.
        unbindApi = new UnbindThirdPartyApi();
        // Paired with the removal in onDestroy.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        trackPageView(GA_PREFIX);
    }

    @Override
    protected void onDestroy() {
        // Removing the listener before the activity goes away stops later replies from reaching
        // it.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }
}
