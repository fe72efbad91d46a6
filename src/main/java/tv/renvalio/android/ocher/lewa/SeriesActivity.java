/*
 * Shows one series, loaded by id through NetworkMgr, and runs playing, downloading, sharing and
 * desktop shortcuts for it. Every API result arrives in onApiCallFinished, which tells requests
 * apart by the request object kept in a field (or by type for SeriesShowApi) and moves each flow
 * to its next step. Playing runs requestForVideoPlay, responsePlay, a source choice and then
 * playUrl. A movie download runs responseDownload, DownloadUrlApi and VideoParseJavascriptApi,
 * then either starts the download service at once or loads the video page in the hidden WebView so
 * an injected script can report the address through JavaScriptHandler. The series, movieDownInfo,
 * script and parseScript fields carry state between these steps, and isRunning makes leaving ask
 * first while a download task is being added.
 */
package tv.renvalio.android.ocher.lewa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.media.UMImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.SeriesSeriesTagIndexApi;
import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.api.VideoPlaySelectionApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.app.WebVideoActivity;
import tv.renvalio.android.data.AppInstallConfigItem;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.misc.InfoQuery;
import tv.renvalio.android.ocher.lewa.view.AbsSeriesActivity;
import tv.renvalio.android.ocher.lewa.view.ISeriesActivityView;
import tv.renvalio.android.ocher.lewa.view.SeriesActivityMovieView;
import tv.renvalio.android.ocher.lewa.view.SeriesActivityTVSeriesView;
import tv.renvalio.android.ocher.lewa.view.SeriesActivityVarietyView;
import tv.renvalio.android.ocher.lewa.widget.VideoSelectionAdapter;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.misc.ApplicationUtils;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

/**
 * Registers itself on the shared NetworkMgr in onCreate and unregisters in onDestroy, so each
 * branch of onApiCallFinished must match the request it started before acting on a result.
 */
public class SeriesActivity extends AbsSeriesActivity implements NetworkMgr.OnApiCallFinishedListener {

    /**
     * Message codes for handler; both end the progress display and differ only in the toast shown.
     */
    private static final int MOVIE_TASK_ADD_SUCCEEDED = 1;
    private static final int MOVIE_TASK_ADD_FAILED = 2;

    /**
     * Request code used when WebVideoActivity is opened for a result; onActivityResult passes it
     * on to the superclass only.
     */
    private static final int REQUEST_CODE_VIDEO_CALLBACK = 0;

    /**
     * Event category for trackEvent; the action is the current category key plus a suffix such as
     * _back, _share or _download.
     */
    private static final String GA_PREFIX = "series";

    /**
     * Layout chosen in showSeries from the series' category tags; null until the first
     * SeriesShowApi result arrives, which is why onResume, the share button and playUrl check it.
     */
    private ISeriesActivityView seriesView;
    /**
     * Video ids of the episode being played, stored by responsePlay and sent in the play-selection
     * request.
     */
    private String[] currentVideoIds;
    /**
     * Created lazily on the first play request and reused afterwards; dismissed when the
     * play-selection result arrives, whatever its outcome.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts as the series extra, or as a bare Series holding only an id, and is replaced by the
     * full SeriesShowApi result.
     */
    private Series series;
    /**
     * Latest play-selection request; responses are matched by identity, so once a new request is
     * started the reply to an older one is no longer handled.
     */
    private VideoPlaySelectionApi playSelectionAPI;
    /**
     * Prepared with the series id in onCreate; its result is matched by identity and handed to the
     * view as brief comment tags.
     */
    public SeriesSeriesTagIndexApi seriesTagIndexApi;
    private SeriesShowApi seriesShowApi;
    /**
     * Hidden page used only in the movie download flow, to run the parse script when the server
     * gives no direct video address.
     */
    private WebView webView;
    /**
     * Second step of a movie download: asks for a parse result for the video id of the first
     * download url.
     */
    private VideoParseJavascriptApi videoParseJavascriptApi;
    /**
     * Latest parse result; the JavaScript bridge also copies its page url into the download info.
     */
    private VideoParseJavascript script;
    /**
     * Maps category tag names to the ascii keys used in analytics events; filled by initCateMap
     * before any call to getCategory.
     */
    private HashMap<String, String> cateMap = null;
    /**
     * Analytics key from getCategory, such as movie, used as the prefix of every tracked event
     * action.
     */
    public String category;
    /**
     * Passed on to WebVideoActivity as the source extra.
     */
    public String source;
    /**
     * Script text injected into the video page each time a page finishes loading.
     */
    private String parseScript;
    /**
     * First download url of the current movie download; its video id is checked against the parse
     * result and written into the download info.
     */
    private DownloadUrl movieDownInfo;
    /**
     * Matched by identity in onApiCallFinished and replaced on each confirmed movie download.
     */
    DownloadUrlApi urlApi;// 电影下载地址获去API
    /**
     * Read from the Setting preferences in onCreate; when true, playing and downloading on 2G/3G
     * skip the cost warning.
     */
    private boolean is3GAllowed;
    /**
     * Layout kind set in showSeries: 1 for movie, 2 for variety, 3 for TV series; sent to
     * WebVideoActivity as the type extra.
     */
    private int pageType;

    /**
     * Created with the activity on the main thread, so messages sent from the JavaScript bridge
     * are handled there, where views and toasts may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MOVIE_TASK_ADD_SUCCEEDED) {
                hideProgressNotification();
                webView.loadUrl("");
                Toast.makeText(SeriesActivity.this, "下载任务添加完成:)", Toast.LENGTH_SHORT).show();
            } else if (msg.what == MOVIE_TASK_ADD_FAILED) {
                hideProgressNotification();
                webView.loadUrl("");
                Toast.makeText(SeriesActivity.this, "下载任务添加失败:)", Toast.LENGTH_SHORT).show();
            }
        }

    };
    /**
     * True from showProgressNotification until hideProgressNotification; while true, the back
     * button and back key ask before finishing, since leaving stops the task being added.
     */
    boolean isRunning = false;

    /**
     * Entry point of downloading: goes straight to responseDownload when mobile data use is
     * allowed or the network is not 2G/3G, otherwise only after the user confirms the cost
     * warning; cancelling does nothing.
     */
    public void downBtnClick() {
        if (is3GAllowed || !InfoQuery.checkIs3Gand2G(SeriesActivity.this)) {
            responseDownload();
        } else {
            new AlertDialog.Builder(SeriesActivity.this).setTitle("警告")
                    .setMessage("您正在使用2G/3G网络,继续下载会产生流量费用")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            responseDownload();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }

    /**
     * Builds the analytics key from the tags of type 4, mapping each name through cateMap and
     * joining with underscores; tags 电视剧 and 动漫 give tvplay_anime, and no tags give an empty
     * string.
     */
    private String getCategory(Series series) {
        StringBuilder builder = new StringBuilder();
        List<Tag> tags = series.getTagsOfType(4);
        if (series == null || tags == null || tags.size() == 0) {
            return "";
        } else {
            for (int i = 0; i < tags.size(); i++) {
                builder.append(cateMap.get(tags.get(i).getName()));
                if (i + 1 < tags.size()) {
                    builder.append("_");
                }
            }
            return builder.toString();
        }
    }

    /**
     * Fades out the loading popup after the series has arrived; the spinner's animation is cleared
     * when the fade ends.
     */
    private void hideLoadingNotification() {
        Animation animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        animOut.setFillBefore(true);
        animOut.setFillAfter(true);
        findViewById(R.id.PopupLoadingNotification).setAnimation(animOut);
        // Main is made visible at once, not when the fade ends, so the content appears under the
        // fading popup.
        findViewById(R.id.Main).setVisibility(View.VISIBLE);

        animOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
            }
        });
    }

    /**
     * Ends the download-task progress display: clears isRunning, hides the popup and restores Main
     * in the fade's end callback.
     */
    private void hideProgressNotification() {
        Animation animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        animOut.setFillBefore(true);
        animOut.setFillAfter(true);
        isRunning = false;
        findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.GONE);
        findViewById(R.id.DownPopupLoadingNotification).setAnimation(animOut);

        animOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.DownLoadingIndicator).setAnimation(null);
                findViewById(R.id.Main).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must run before getCategory, which reads cateMap; only these six tag names have a key.
     */
    private void initCateMap() {
        cateMap = new HashMap<String, String>();
        cateMap.put("电视剧", "tvplay");
        cateMap.put("电影", "movie");
        cateMap.put("明星", "star");
        cateMap.put("综艺", "variety");
        cateMap.put("动漫", "anime");
        cateMap.put("纪录片", "documentary");
    }

    /**
     * Shows the loading popup and starts SeriesShowApi; onApiCallFinished then builds the view, or
     * finishes the activity when the request fails.
     */
    @Override
    public void loadSeries(String seriesId) {
        showLoadingNotification();
        seriesShowApi = new SeriesShowApi(seriesId);
        seriesShowApi.setSeriesTagsT(new int[] { 9, 3 });
        seriesShowApi.setSeriesTagsLimit(7);
        NetworkMgr.getInstance().startSync(seriesShowApi);
    }

    /**
     * Hands the result to the Umeng Sina SSO handler when the request code matches, so a login
     * started from the share panel can complete; any other code only reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSocialService controller = UMServiceFactory.getUMSocialService(this.getClass().getName(),
                RequestType.SOCIAL);
        UMSsoHandler sinaSsoHandler = controller.getConfig().getSinaSsoHandler();
        if (sinaSsoHandler != null) {
            if (requestCode == 64132) {
                sinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Single dispatch point for all API results; SeriesShowApi is matched by type and series id,
     * the others by the request object held in a field, so a result with no matching request falls
     * through without effect.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        if (response.getApi() instanceof SeriesShowApi) {
            SeriesShowApi seriesAPI = (SeriesShowApi) response.getApi();
            if (seriesAPI.getSeriesId() == series.getId()) {
                // Success replaces the series and builds the view; failure or empty data shows a
                // network toast and closes the screen, since there is nothing to show.
                if (response.isSucceeded() && response.getData() != null) {
                    series = (Series) response.getData();
                    showSeries();
                } else {
                    Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else if (response.getApi() == this.playSelectionAPI) {
            // Closes the dialog opened in responsePlay whether or not the request succeeded.
            progressDialog.dismiss();
            if (response.isSucceeded()) {
                VideoPlaySelectionItem[] items = (VideoPlaySelectionItem[]) response.getData();
                AppInstallConfigItem[] configItems = OcherUtils
                        .getAppInstallConfig(SeriesActivity.this);
                final List<VideoPlaySelectionItem> validItems = new ArrayList<VideoPlaySelectionItem>();
                for (VideoPlaySelectionItem item : items) {
                    if (item.getUrl().startsWith("intent://")) {
                        String url = item.getUrl();
                        int lastPosition = url.indexOf('/', 9);
                        if (lastPosition == -1) {
                            lastPosition = url.length();
                        }
                        String appName = url.substring(9, lastPosition);
                        if (ApplicationUtils.isIntentAvailable(getApplicationContext(), appName)) {
                            validItems.add(item);
                        } else if (ApplicationUtils.isPackageAvailable(getApplicationContext(),
                                appName)) {
                            validItems.add(item);
                        } else if (appName.equals(WebVideoActivity.class.getName())) {
                            validItems.add(item);
                        } else if (appName.equals(VideoPlayerActivity.class.getName())) {
                            validItems.add(item);
                        } else if (configItems != null) {
                            for (AppInstallConfigItem configItem : configItems) {
                                if (url.startsWith(configItem.getUrlPrefix())) {
                                    validItems.add(item);
                                    break;
                                }
                            }
                        }
                    } else {
                        validItems.add(item);
                    }
                }
                // A single usable source is played directly; otherwise the user picks one from a
                // list built by VideoSelectionAdapter.
                if (validItems.size() == 1) {
                    this.playUrl(validItems.get(0).getVideoId(), validItems.get(0).getUrl());
                } else {
                    final VideoSelectionAdapter sa = new VideoSelectionAdapter(
                            SeriesActivity.this, validItems);
                    new AlertDialog.Builder(this).setAdapter(sa, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            playUrl(validItems.get(which).getVideoId(), validItems.get(which).getUrl());
                        }
                    }).show();
                }
            } else {
                Toast.makeText(this, "片源载入失败...", Toast.LENGTH_LONG).show();
            }
        } else if (response.getApi() == this.seriesTagIndexApi) {
            // Null data or a failed call leaves the view's tags as they are.
            SeriesTag[] seriesTagsArray = (SeriesTag[]) response.getData();
            if (response.isSucceeded() && seriesTagsArray != null) {
                seriesView.showBriefCommentTags(Arrays.asList(seriesTagsArray));
            }
        } else if (response.getApi() == this.urlApi) {
            if (response.isSucceeded() && response.getData() != null) {
                // Only the first url is used; an empty list ends the task as failed.
                DownloadUrl[] urls = (DownloadUrl[]) response.getData();
                if (urls != null && urls.length > 0) {
                    // Kept so the parse result can be checked against this video id and the
                    // download info can take it.
                    movieDownInfo = urls[0];
                    videoParseJavascriptApi = new VideoParseJavascriptApi(
                            new String[] { urls[0].getVideoId() });
                    NetworkMgr.getInstance().startSync(videoParseJavascriptApi);// 执行script解析视频真实地址
                } else {
                    handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                }
            } else {
                handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
            }
        } else if (response.getApi() == this.videoParseJavascriptApi) {

            if (response.isSucceeded() && response.getData() != null) {
                script = (VideoParseJavascript) response.getData();
                // 确保返回的视频id与获取下载地址时相同
                if (script.getVideoId().equals(movieDownInfo.getVideoId())) {
                    // A direct video address lets the download start at once; a page url without
                    // one means the address must come from the page through the parse script; with
                    // neither, the task fails.
                    if (script.getVideoUrl() != null) {
                        VideoDownloadInfo info = new VideoDownloadInfo();
                        info.setSeriesId(series.getId());
                        info.setNumber(0);
                        info.setSectionCount(script.getSectionCount());
                        info.setSeriesName(series.getName());
                        info.setUrl(script.getVideoUrl());
                        info.setVideoId(movieDownInfo.getVideoId());
                        info.setType(VideoDownloadInfo.TYPE_MOVIE);
                        info.setWebUrl(script.getVideoPageUrl());

                        // Action string and type 2 ask the download service to add the filled
                        // VideoDownloadInfo as a movie task; the handler then reports success.
                        Intent downloadIntent = new Intent(
                                "tv.renvalio.android.ocher.lewa.download.service");
                        downloadIntent.putExtra("type", 2);
                        downloadIntent.putExtra("videoDownloadInfo", info);
                        startService(downloadIntent);
                        handler.sendEmptyMessage(MOVIE_TASK_ADD_SUCCEEDED);
                    } else if (!TextUtils.isEmpty(script.getVideoPageUrl())) {
                        // Stored before the page is loaded, because onPageFinished reads it to
                        // inject the script.
                        parseScript = script.getScript();
                        showWebView(script.getVideoPageUrl());
                    } else {
                        handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                    }
                } else {
                    handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                }

            } else {
                handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
            }
        }
    }

    /**
     * Builds the series from the intent, wires the buttons, adds the API listener and only then
     * starts loading, so the listener is in place when the series result is delivered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series);
        // A pushIntent extra equal to push counts as a click on a notification and is tracked.
        if (getIntent().getStringExtra("pushIntent") != null
                && getIntent().getStringExtra("pushIntent").equals("push")) {
            this.trackEvent("push", "click");
        }
        initCateMap();
        is3GAllowed = getSharedPreferences("Setting", MODE_PRIVATE).getBoolean("3G", false);
        this.series = (Series) getIntent().getSerializableExtra("series");
        // Without a series extra, a bare Series holding only seriesId is used, and category stays
        // unset until showSeries fills it from the loaded data.
        if (this.series == null) {
            String seriesId = (String) getIntent().getSerializableExtra("seriesId");
            Series series = new Series();
            series.setId(seriesId);
            this.series = series;
        } else {
            this.category = getCategory(series);
        }
        // The title is set early only when the passed series already has a name.
        if (this.series.getName() != null) {
            ((TextView) findViewById(R.id.Title)).setText(this.series.getName());
        }
        webView = (WebView) findViewById(R.id.Web);
        // Tracks the back event, then finishes, unless a download task is being added, in which
        // case the user must confirm leaving.
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent(GA_PREFIX, category + "_back");
                if (!isRunning) {
                    finish();
                } else {
                    new AlertDialog.Builder(SeriesActivity.this).setTitle("警告")
                            .setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }
            }
        });
        // Fills the sharing template from the Umeng online config by replacing %name, %followCount
        // and %id, picks a share image, configures the share controller and opens the share panel
        // for the three platforms set.
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sharingText = MobclickAgent.getConfigParams(SeriesActivity.this,
                        Config.UMENG_KEY_WEIBO_SHARING_SERIES);
                sharingText = sharingText.replace("%name", series.getName());
                sharingText = sharingText.replace("%followCount",
                        String.valueOf(series.getFollowCount()));
                sharingText = sharingText.replace("%id", series.getId());
                UMSocialService controller = UMServiceFactory.getUMSocialService(SeriesActivity.this.getClass()
                        .getName(), RequestType.SOCIAL);
                controller.setShareContent(sharingText);
                UMImage umImage = null;
                if (series != null && series.getImage() != null && series.getImage().getUrl() != null) {
                    umImage = new UMImage(SeriesActivity.this, series.getImage().getUrl());
                }
                // The cover bitmap already on screen takes precedence over the series image url
                // when both exist.
                if (seriesView != null && seriesView.getBitmapFromImage() != null) {
                    umImage = new UMImage(SeriesActivity.this, seriesView.getBitmapFromImage());

                }
                if (umImage != null) {
                    controller.setShareImage(umImage);
                }
                String appId = "YOUR_WX_APP_ID";
                UMWXHandler.WX_APPID = appId;
                controller.getConfig().setShareMail(false);
                controller.getConfig().setShareSms(false);
                controller.getConfig().supportWXPlatform(SeriesActivity.this);

                controller.getConfig().supportWXPlatform(SeriesActivity.this,
                        UMServiceFactory.getUMWXHandler(SeriesActivity.this).setToCircle(true));
                UMWXHandler.CONTENT_URL = "http://share.example/series/" + series.getId();
                UMWXHandler.WX_CONTENT_TITLE = MobclickAgent.getConfigParams(SeriesActivity.this,
                        "WX_CONTENT_TITLE");
                UMWXHandler.WXCIRCLE_CONTENT_TITLE = sharingText;
                controller.getConfig().setPlatforms(SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA,
                        SHARE_MEDIA.TENCENT);
                controller.openShare(SeriesActivity.this, false);
                trackEvent(GA_PREFIX, category + "_share");
            }
        });
        // Broadcasts the launcher's install-shortcut action with an intent that opens HomeActivity
        // for this series id, named after the series; without a series name only a failure toast
        // is shown.
        findViewById(R.id.btnDesk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	trackEvent(GA_PREFIX, category + "_add2task");
                if (series != null && series.getName() != null) {
                    Intent target = new Intent(SeriesActivity.this, HomeActivity.class);
                    target.putExtra("seriesId", series.getId());

                    Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, series.getName());// 快捷方式名称

                    // Icon edge in pixels from the platform dimension, so the scaled shortcut icon
                    // matches launcher icons.
                    int size = (int) getResources().getDimension(android.R.dimen.app_icon_size);
                    if (findViewById(R.id.Image) != null
                            && ((ImageView) findViewById(R.id.Image)).getDrawable() != null) {
                        Drawable drawable = ((ImageView) findViewById(R.id.Image)).getDrawable();
                        // The cast requires the image view's drawable to be a BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        Bitmap bitmapShortcut = null;
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        // An empty bitmap makes the click end here, with no broadcast and no
                        // toast.
                        if (width <= 0 || height <= 0) {
                            return;
                        }
                        // 从图片中央裁出正方形
                        int cropSize;
                        int cropX;
                        int cropY;
                        // A 300x400 cover gives cropSize 300, cropX 0, cropY 50; a 400x300 cover
                        // gives cropSize 300, cropX 50, cropY 0.
                        if (width < height) {
                            cropSize = width;
                            cropX = 0;
                            cropY = (height - width) / 2;
                        } else {
                            cropSize = height;
                            cropY = 0;
                            cropX = (width - height) / 2;
                        }
                        bitmapShortcut = Bitmap.createBitmap(bitmap, cropX, cropY, cropSize, cropSize);
                        if (bitmapShortcut != null && !bitmapShortcut.isRecycled()) {
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap
                                    .createScaledBitmap(bitmapShortcut, size, size, false));
                            // a square cover comes back as the shown bitmap itself, which stays
                            if (bitmapShortcut != bitmap) {
                                bitmapShortcut.recycle();
                            }
                        } else {
                            // Falls back to the app launcher icon when no cropped bitmap is
                            // available.
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(SeriesActivity.this,
                                            R.drawable.ic_launcher));// 加载图标
                        }
                    } else {
                        // No cover shown yet, so the launcher icon is used.
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(SeriesActivity.this,
                                        R.drawable.ic_launcher));
                    }
                    shortcutIntent.putExtra("duplicate", false);// 是否允许重复创建
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);// 载入intent对象
                    sendBroadcast(shortcutIntent);
                    Toast.makeText(SeriesActivity.this, "该剧已添加到桌面", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SeriesActivity.this, "该集添加到桌面失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Created and given the series id here; onCreate does not start it, and onApiCallFinished
        // matches its result by identity.
        seriesTagIndexApi = new SeriesSeriesTagIndexApi();
        seriesTagIndexApi.setSeriesId(series.getId());
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        loadSeries(series.getId());
    }

    /**
     * Detaches the WebView from its parent before destroying it, and stops receiving API results
     * so no later callback touches this finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ViewGroup) webView.getParent()).removeAllViews();
        webView.destroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Consumes the back key while a download task is being added and asks before leaving; any
        // other key, or back when idle, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && isRunning) {
            result = true;
            new AlertDialog.Builder(SeriesActivity.this).setTitle("警告")
                    .setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Redraws the view with the current series on return, so changes made while away are shown;
     * before the first load there is no view to refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.seriesView != null) {
            this.seriesView.showSeries(this.series);
        }
    }

    @SuppressLint("InlinedApi")
    private void playUrl(String videoId, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setDataAndType(Uri.parse(url), "text/html");
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browserIntent);
        } else if (url.startsWith("intent://" + WebVideoActivity.class.getName())) {
            Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
            List<String> urls = params.get("url");
            // Needs a url query value and a video id; the selected section, source, series and
            // page type travel along as extras.
            if (urls != null && urls.size() > 0 && !TextUtils.isEmpty(videoId)) {
                Intent intent = new Intent(this, WebVideoActivity.class);
                intent.putExtra("videoId", videoId);
                intent.putExtra("videoPageUrl", urls.get(0));
                intent.putExtra("section", selectedNum);
                intent.putExtra("source", this.source);
                intent.putExtra("seriesId",series.getId());
                intent.putExtra("seriesName",series.getName());
                intent.putExtra("type", this.pageType);
                startActivityForResult(intent, REQUEST_CODE_VIDEO_CALLBACK);
            } else {
                Toast.makeText(SeriesActivity.this, "片源载入失败...", Toast.LENGTH_LONG).show();
            }
        } else if (url.startsWith("intent://")) {
            // Same name parsing as the source filter in onApiCallFinished.
            int lastPosition = url.indexOf('/', 9);
            if (lastPosition == -1) {
                lastPosition = url.length();
            }
            String appName = url.substring(9, lastPosition);
            Map<String, List<String>> params = NetworkUtils.getQueryParams(url);
            // A registered intent action is opened with each single-valued query parameter copied
            // as a string extra; parameters with several values are left out.
            if (ApplicationUtils.isIntentAvailable(getApplicationContext(), appName)) {
                Intent intent = new Intent(appName);
                Iterator<java.util.Map.Entry<String, List<String>>> it = params.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    java.util.Map.Entry<String, List<String>> pairs = it.next();
                    if (pairs.getValue().size() == 1) {
                        intent.putExtra(pairs.getKey(), pairs.getValue().get(0));
                    }
                }
                startActivity(intent);
            } else if (ApplicationUtils.isPackageAvailable(getApplicationContext(), appName)) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setPackage(appName);
                List<String> uri = params.get("uri");
                if (uri != null && uri.size() > 0) {
                    intent.setData(Uri.parse(uri.get(0)));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Otherwise the first config item whose prefix matches offers to open its install
                // url; with no match nothing opens.
                AppInstallConfigItem[] configItems = OcherUtils
                        .getAppInstallConfig(SeriesActivity.this);
                if (configItems != null) {
                    for (final AppInstallConfigItem configItem : configItems) {
                        if (url.startsWith(configItem.getUrlPrefix())) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(
                                    SeriesActivity.this,
                                    android.R.style.Theme_DeviceDefault_Dialog));

                            alert.setTitle(configItem.getName());
                            alert.setMessage(configItem.getMessage());

                            alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse(configItem.getInstallUrl()));
                                    startActivity(intent);
                                }
                            });

                            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                            break;
                        }
                    }
                }
            }
        }
        // Runs after every branch, even when nothing could be opened.
        NetworkMgr.getInstance().startSync(new VideoWatchApi(videoId));
        if (seriesView != null) {
            seriesView.videoWatched(series, videoId);
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void requestForVideoPlay(final String[] videoIds, final int selectedNum) {
        
        if (is3GAllowed || !InfoQuery.checkIs3Gand2G(SeriesActivity.this)) {
            responsePlay(videoIds, selectedNum);
        } else {
            new AlertDialog.Builder(SeriesActivity.this).setTitle("警告")
                    .setMessage("您正在使用2G/3G网络,继续播放会产生流量费用")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            responsePlay(videoIds, selectedNum);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }
    

    /**
     * Variety and TV series layouts pass the series to their own download selection screens; a
     * movie is added here as one task after the user confirms the source.
     */
    private void responseDownload() {
        trackEvent(GA_PREFIX, category + "_download");
        if (seriesView instanceof SeriesActivityVarietyView) {
            Intent intent = new Intent(SeriesActivity.this, DownloadVarietyActivity.class);
            intent.putExtra("series", series);
            startActivity(intent);

        } else if (seriesView instanceof SeriesActivityMovieView) {
            if (series != null && series.getVideos() != null) {
                String[] sVideos = new String[series.getVideos().size()];
                Video video;
                List<Video> downloadableVideos = new ArrayList<Video>();
                String source;
                for (int i = 0; i < series.getVideos().size(); i++) {
                    video = series.getVideos().get(i);
                    // A video counts only when it is downloadable and its T value equals 0.
                    if (video.getDownloadable() && video.getT().equals(0)) {
                        downloadableVideos.add(video);
                    }
                }
                // No downloadable video means a failure toast and no dialog.
                if (downloadableVideos.size() == 0) {
                    Toast.makeText(SeriesActivity.this, "暂无片源，添加下载失败:)", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < downloadableVideos.size(); i++) {
                    sVideos[i] = downloadableVideos.get(i).getId();
                }
                // The source named in the confirm message is the first entry of the series' source
                // order, or else the source of the first downloadable video.
                if (series.getVideoSourceOrder() != null
                        && series.getVideoSourceOrder().size() > 0) {
                    source = series.getVideoSourceOrder().get(0);
                } else {
                    source = downloadableVideos.get(0).getSource();
                }
                new AlertDialog.Builder(SeriesActivity.this).setTitle("温馨提示")
                        .setMessage("即将下载" + source + "的视频")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress display comes first so isRunning already guards
                                // leaving while the url request runs.
                                showProgressNotification();
                                urlApi = new DownloadUrlApi(sVideos);
                                NetworkMgr.getInstance().startSync(urlApi);
                            }
                        }).setNegativeButton("取消下载", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            } else {
                Toast.makeText(SeriesActivity.this, "暂无片源，添加下载失败:)", Toast.LENGTH_SHORT).show();
            }
        } else if (seriesView instanceof SeriesActivityTVSeriesView) {
            Intent intent = new Intent(SeriesActivity.this, DownloadSelectionActivity.class);
            intent.putExtra("series", series);
            startActivity(intent);
        }
    }

    /**
     * Episode number of the latest play request, sent to WebVideoActivity as the section extra.
     */
    private int selectedNum = 0;

    /**
     * Stores the ids and number, shows the shared progress dialog and asks the server which
     * sources can play, sending the url prefixes of apps found through the Umeng configuration
     * plus those of the built-in player.
     */
    private void responsePlay(final String[] videoIds, final int num) {
        this.currentVideoIds = videoIds;
        selectedNum = num;
        
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
            progressDialog.setMessage("正在获取资源，请稍候...");
        }
        progressDialog.show();

        playSelectionAPI = new VideoPlaySelectionApi(currentVideoIds);

        List<String> playableUrlPrefixes = OcherUtils
                .checkInstalledAppsByUmengConfiguration(getApplicationContext());
        playableUrlPrefixes.add(VideoPlayerActivity.getPlayableUrlPrefixes());
        playSelectionAPI.setPlayableUrlPrefixes(playableUrlPrefixes.toArray(new String[] {}));

        NetworkMgr.getInstance().startSync(playSelectionAPI);
    }

    /**
     * Hides Main and spins the loading indicator until hideLoadingNotification runs after the
     * series arrives.
     */
    private void showLoadingNotification() {
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.rotate));
        findViewById(R.id.Main).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets isRunning, shows the download popup with its spinner and text, and hides Main;
     * hideProgressNotification undoes these steps.
     */
    private void showProgressNotification() {
        isRunning = true;
        findViewById(R.id.DownPopupLoadingNotification).setVisibility(View.VISIBLE);
        findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
        findViewById(R.id.DownLoadingIndicator).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.rotate));
        findViewById(R.id.Main).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.DownPopText)).setText("正在添加下载任务...");
    }

    /**
     * Chooses the layout from the tags of type 4: 综艺 gives the variety view, 电影 the movie view,
     * anything else the TV series view. If both tags occur, the later one in the list wins, since
     * each match replaces seriesView and pageType.
     */
    private void showSeries() {
        this.category = getCategory(series);
        List<Tag> categoryTags = this.series.getTagsOfType(4);
        boolean found = false;
        if (categoryTags != null) {
            for (Tag tag : categoryTags) {
                if ("综艺".equals(tag.getName())) {
                    this.seriesView = new SeriesActivityVarietyView(this,
                            (ViewGroup) findViewById(R.id.Main));
                    found = true;
                    pageType = 2;
                } else if ("电影".equals(tag.getName())) {
                    this.seriesView = new SeriesActivityMovieView(this,
                            (ViewGroup) findViewById(R.id.Main));
                    found = true;
                    pageType = 1;
                }
            }
        }
        if (!found) {
            this.seriesView = new SeriesActivityTVSeriesView(this,
                    (ViewGroup) findViewById(R.id.Main));
            pageType = 3;
        }
        // The view is drawn before the loading popup fades, so content is ready when Main is
        // shown.
        this.seriesView.showSeries(this.series);
        hideLoadingNotification();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void showWebView(final String videoPageUrl) {
        webView.loadUrl(videoPageUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        // Plugin state exists from API level 8; older releases use the boolean setter.
        if (Build.VERSION.SDK_INT >= 8) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            webView.getSettings().setPluginsEnabled(true);
        }
        String databaseDir = getApplication().getDir("database", MODE_PRIVATE).getPath();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(databaseDir);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings()
                .setUserAgentString(
                        "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, including same-host pages loaded through
                // shouldOverrideUrlLoading, so the script may report more than once.
                if (!TextUtils.isEmpty(parseScript)) {
                    view.loadUrl("javascript:" + parseScript);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridge stays with the video page's site: links to other hosts are not followed.
                if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(videoPageUrl).getHost())) {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView from loading the url by itself; only the
                // same-host call above loads it.
                return true;
            }
        });
    }

    /**
     * Bridge object whose methods are called from page script on a WebView thread rather than the
     * main thread, which is why outcomes reach the UI through handler.
     */
    public class JavaScriptHandler {
        /**
         * Set on the first usable address; later results are ignored, so one page starts at most
         * one download.
         */
        private boolean videoPlayerStarted = false;
        @JavascriptInterface
        public void setResult(String result) {
            if (!videoPlayerStarted) {
                try {
                    VideoPlayUrl url = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result,
                            VideoPlayUrl.class);
                    if (url.getUrl() != null && !"".equals(url.getUrl())) {
                        // a later call of the same page adds nothing more
                        videoPlayerStarted = true;
                        VideoDownloadInfo info = new VideoDownloadInfo();
                        info.setSeriesId(series.getId());
                        info.setNumber(0);
                        info.setSectionCount(url.getSectionCount());
                        info.setSeriesName(series.getName());
                        info.setUrl(url.getUrl());
                        info.setVideoId(movieDownInfo.getVideoId());
                        info.setType(VideoDownloadInfo.TYPE_MOVIE);
                        // The page url is copied only when a parse result is held.
                        if (script != null) {
                            info.setWebUrl(script.getVideoPageUrl());
                        }
                        Intent downloadIntent = new Intent(
                                "tv.renvalio.android.ocher.lewa.download.service");
                        downloadIntent.putExtra("type", 2);
                        downloadIntent.putExtra("videoDownloadInfo", info);
                        startService(downloadIntent);
                        handler.sendEmptyMessage(MOVIE_TASK_ADD_SUCCEEDED);
                    } else {
                        handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                    }
                } catch (JsonParseException e) {
                    // Each failure is logged and also ends the progress display through handler.
                    e.printStackTrace();
                    handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MOVIE_TASK_ADD_FAILED);
                }
            }
        }
    }
}
