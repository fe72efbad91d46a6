/*
 * Lets the user pick episodes of a series and queues each picked episode as a download task. init
 * builds a grid of numbered buttons from the Series passed in the intent and marks episodes
 * already in DownloadManager's records; button taps collect episode numbers in tags. Confirming
 * starts a chain that handles one selected episode at a time, indexed by pointer: a DownloadUrlApi
 * call, then a VideoParseJavascriptApi call, and, when that gives no direct URL, a WebView run of
 * the returned script whose result comes back through JavaScriptHandler. Each resolved episode
 * goes to the download service by intent, and messages to handler close the batch on the UI
 * thread.
 */
package tv.renvalio.android.ocher.lewa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tv.renvalio.android.api.DownloadUrlApi;
import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DownloadUrl;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Video;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.data.VideoPlayUrl;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.lewa.download.DownloadManager;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Registered as a NetworkMgr listener from onCreate until onDestroy, so finished calls started
 * elsewhere also arrive here; onApiCallFinished keeps only its own by comparing request objects.
 */
public class DownloadSelectionActivity extends BaseActivity implements
        NetworkMgr.OnApiCallFinishedListener {
    /**
     * Category string passed to every trackEvent and trackPageView call in this activity.
     */
    private static final String GA_PREFIX = "download";

    /**
     * What codes for handler: success is sent after the last selected episode has been handed to
     * the download service, failure as soon as any step of the chain breaks.
     */
    private static final int TASK_ADD_SUCCEEDED = 1;
    private static final int TASK_ADD_FAILED = 3;

    private TextView btnSelect;
    private LinearLayout btnContainer;
    private WebView webView;
    /**
     * These view ids serve only as keys for View.setTag(key, value) on grid buttons: countTag
     * holds the episode number, checkTag whether it is selected and finishTag whether a download
     * already exists for it.
     */
    private int checkTag = R.id.Button2;
    private int countTag = R.id.Button1;

    /**
     * Script text from the latest parse response; the WebView client injects it after each page
     * load.
     */
    private String parseScript;
    /**
     * One DownloadUrl per episode whose URL call succeeded, appended in processing order, so index
     * pointer addresses the same episode here and in videos.
     */
    private List<DownloadUrl> targetUrls;
    private DownloadUrlApi urlApi;
    private VideoParseJavascriptApi videoParseJavascriptApi;
    /**
     * Toggles one episode button. For example, tapping unselected button 3 gives it the checked
     * background, empty text and checkTag true, and tags becomes {3}; tapping it again restores
     * the text "3" and removes 3. Buttons flagged by finishTag only show a toast and never change
     * tags.
     */
    private View.OnClickListener episodeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trackEvent(GA_PREFIX, "choice");
            int tag = (Integer) v.getTag(countTag);
            boolean check = (Boolean) v.getTag(checkTag);
            boolean finish = (Boolean) v.getTag(finishTag);
            if (finish) {
                Toast.makeText(DownloadSelectionActivity.this,
                        "下载任务已存在，请到下载管理中查看:)", Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (check) {
                    v.setBackgroundResource(R.drawable.btn_white_background);
                    ((Button) v).setText("" + tag);
                    v.setTag(checkTag, false);
                    tags.remove(tag);
                } else {
                    v.setBackgroundResource(R.drawable.btn_checked);
                    v.setTag(checkTag, true);
                    ((Button) v).setText("");
                    tags.add(tag);
                }

                // The action button label depends only on whether any episode is selected after
                // this tap.
                if (tags.size() > 0) {
                    btnSelect.setText("完成");
                } else {
                    btnSelect.setText("下载");
                }
            }
        }
    };
    /**
     * Latest parse response; setResult also reads its page URL when building the task.
     */
    private VideoParseJavascript script;
    private Series series;
    private int finishTag = R.id.Button3;
    /**
     * Selected episode numbers; filled by episodeClick, read by the action button and handler,
     * emptied after each batch.
     */
    private HashSet<Integer> tags;
    /**
     * Episode numbers of this series, matched by series name, that already have a download record.
     */
    private HashSet<Integer> finishedVideo;

    /**
     * Numbers of the episodes the series actually contains; grid numbers outside this set stay
     * disabled.
     */
    HashSet<Integer> allVideoNumbers;

    /**
     * One VideoData per selected episode that has downloadable video ids, rebuilt on every
     * action-button click.
     */
    private List<VideoData> videos;

    /**
     * Created during field initialisation on the main thread, so messages sent from the WebView's
     * JavaScript thread in setResult are handled on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == TASK_ADD_SUCCEEDED) {

                hideLoadingNotification();

                // Only children tagged with linearTag are treated as rows, and only their children
                // carrying countTag as episode buttons.
                for (int i = 0; i < btnContainer.getChildCount(); i++) {
                    View child = btnContainer.getChildAt(i);
                    if (child != null && child.getTag(linearTag) != null) {
                        LinearLayout childContainer = (LinearLayout) child;
                        for (int k = 0; k < childContainer.getChildCount(); k++) {
                            if (childContainer.getChildAt(k) != null
                                    && childContainer.getChildAt(k).getTag(countTag) != null) {
                                // Already-downloaded buttons keep their state; every other button
                                // is reset to unselected with its number shown.
                                if (!(Boolean) childContainer.getChildAt(k).getTag(finishTag)) {
                                    childContainer.getChildAt(k)
                                            .setBackgroundResource(R.drawable.btn_white_background);
                                    Integer count = (Integer) childContainer.getChildAt(k).getTag(countTag);
                                    ((Button) childContainer.getChildAt(k)).setText(String.valueOf(count));
                                    childContainer.getChildAt(k)
                                            .setTag(checkTag, false);
                                    // Episodes that were part of this batch are disabled so they
                                    // cannot be picked again on this screen.
                                    if (tags.contains(
                                            count)) {
                                        childContainer.getChildAt(k)
                                                .setEnabled(false);
                                    }
                                }

                            }
                        }
                    }
                }
                tags.clear();
                webView.loadUrl("");
                btnSelect.setText("下载");
                trackEvent(GA_PREFIX, "ok");
                Toast.makeText(DownloadSelectionActivity.this,
                        "下载成功添加，可在我的中管理下载任务",
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == TASK_ADD_FAILED){
                hideLoadingNotification();
                tags.clear();
                webView.loadUrl("");
                Toast.makeText(DownloadSelectionActivity.this,
                        "下载任务添加失败:)", Toast.LENGTH_SHORT).show();
                btnSelect.setText("下载");
                trackEvent(GA_PREFIX, "failure");
            }

        }
    };

    /**
     * True from showLoadingNotification until hideLoadingNotification; while set, both the back
     * button and the back key ask before closing.
     */
    boolean isRunning = false;
    /**
     * Key for View.setTag on each inflated row, letting handler tell rows apart from other
     * children of btnContainer.
     */
    private int linearTag = R.id.Button4;
    /**
     * Index of the episode being processed in videos and targetUrls; it is reset on each click and
     * advanced after each task is sent.
     */
    private int pointer = 0;

    /**
     * Undoes showLoadingNotification: makes the action button clickable, clears isRunning and
     * hides the popup; the listener stops the indicator and shows the grid once the fade ends.
     */
    private void hideLoadingNotification() {
        Animation loadingHideAnim = AnimationUtils
                .loadAnimation(getApplicationContext(), R.anim.fade_out);
        loadingHideAnim.setFillBefore(true);
        loadingHideAnim.setFillAfter(true);
        findViewById(R.id.btnSelect).setClickable(true);
        isRunning = false;
        findViewById(R.id.DownPopupLoadingNotification).setVisibility(
                View.GONE);
        findViewById(R.id.DownPopupLoadingNotification).setAnimation(
                loadingHideAnim);

        loadingHideAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.DownLoadingIndicator).setAnimation(null);
                findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Needs series to be set, so onCreate calls it after reading the intent extra and setting the
     * content view.
     */
    private void init() {
        tags = new HashSet<Integer>();
        finishedVideo = new HashSet<Integer>();
        allVideoNumbers = new HashSet<Integer>();

        targetUrls = new ArrayList<DownloadUrl>();
        videos = new ArrayList<VideoData>();

        webView = (WebView) findViewById(R.id.Web);

        btnContainer = (LinearLayout) findViewById(R.id.btnContainer);
        // Clearing first means the grid holds only the rows built below.
        btnContainer.removeAllViews();
        for (Video video : series.getVideos()) {
            allVideoNumbers.add(video.getNumber());
        }

        int[] buttonIds = { R.id.Button1, R.id.Button2, R.id.Button3,
                R.id.Button4, R.id.Button5 };
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        int count = 0;
        // The grid length comes from the latest episode's number when there is one, otherwise from
        // the video count; with 12 episodes, lines is 12 / 5 + 1 = 3.
        int videoNumbers = series.getLatestVideo() != null ? series
                .getLatestVideo().getNumber() : series.getVideos().size();
        int lines = videoNumbers % 5 == 0 ? videoNumbers / 5
                : videoNumbers / 5 + 1;
        List<VideoDownloadInfo> downloadInfos = DownloadManager
                .getDownloadInfo();
        // getDownloadInfo can return null, which leaves finishedVideo empty.
        if (downloadInfos != null) {
            for (int l = 0; l < downloadInfos.size(); l++) {
                if (downloadInfos.get(l).getSeriesName()
                        .equals(series.getName())) {
                    finishedVideo.add(downloadInfos.get(l).getNumber());
                }
            }
        }
        for (int i = 0; i < lines; i++) {
            Button[] buttons = new Button[5];
            View buttonLines = getLayoutInflater().inflate(
                    R.layout.tag_5buttons_line, null);
            buttonLines.setTag(linearTag, "linear");
            // Buttons are numbered 1 to videoNumbers in order, five per row; the last row gets
            // min(5, 12 - 2 * 5) = 2 buttons for 12 episodes, and unused buttons keep their layout
            // visibility.
            buttonLines.setTag(true);
            for (int j = 0; j < Math.min(5, videoNumbers - i * 5); j++) {
                count++;
                buttons[j] = (Button) buttonLines.findViewById(buttonIds[j]);
                buttons[j].setVisibility(View.VISIBLE);
                buttons[j].setTag(countTag, count);
                buttons[j].setTag(checkTag, false);
                // Episodes with an existing download are flagged and disabled.
                if (finishedVideo.contains(count)) {
                    buttons[j].setTag(finishTag, true);
                    buttons[j].setEnabled(false);
                } else {
                    buttons[j].setTag(finishTag, false);
                }

                buttons[j].setOnClickListener(episodeClick);
                // Numbers missing from the series, such as gaps below the latest number, cannot be
                // pressed.
                if (!allVideoNumbers.contains(count)) {
                    buttons[j].setEnabled(false);
                    buttons[j].setClickable(false);
                }
                buttons[j].setText(count + "");
            }

            btnContainer.addView(buttonLines, lp);
        }

        btnSelect = (TextView) findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent(GA_PREFIX, "click");
                // each selection starts a fresh batch
                videos.clear();
                targetUrls.clear();
                String source = "未知源";
                // Iterates a HashSet, so the batch follows the set's iteration order rather than
                // ascending episode numbers. Only videos that are downloadable, have this number
                // and have getT equal to 0 supply ids.
                for (Integer tag : tags) {
                    List<String> videoIds = new ArrayList<String>();
                    List<String> videoSource = new ArrayList<String>();
                    for (Video video : series.getVideos()) {
                        if (video.getDownloadable() && video.getNumber().equals(tag)
                                && video.getT().equals(0)) {
                            videoIds.add(video.getId());
                            if (!videoSource.contains(video.getSource()))
                                videoSource.add(video.getSource());
                        }
                            
                    }
                    
                    // Picks the first entry of the series' source order that any collected video
                    // has: with order [A, B, C] and sources [C, B], A finds no match, B matches
                    // and the loop stops. source lives outside the tag loop, so the dialog shows
                    // the value left after the last tag.
                    for(int i = 0 ; i<series.getVideoSourceOrder().size();i++){
                        for(int j = 0 ; j<videoSource.size();j++){
                            if (videoSource.get(j).equals(series.getVideoSourceOrder().get(i))){
                                source  = series.getVideoSourceOrder().get(i);
                                break;
                            }
                        }
                        if (!source.equals("未知源")){
                            break;
                        }
                    }

                    // Episodes with no matching video ids are skipped; if every selected episode
                    // is skipped, the toast below asks for a selection instead of opening the
                    // dialog.
                    if (videoIds != null && videoIds.size() > 0) {
                        pointer = 0;
                        String[] ids = new String[videoIds.size()];
                        for (int i = 0; i < videoIds.size(); i++) {
                            ids[i] = videoIds.get(i);
                        }
                        VideoData vd = new VideoData(tag, ids);
                        videos.add(vd);
                    }
                }
                if (videos == null || videos.size() <= 0) {
                    Toast.makeText(DownloadSelectionActivity.this,
                            "请选择待下载剧集:)", Toast.LENGTH_SHORT).show();
                } else {
                    String fsource = source;
                    new AlertDialog.Builder(DownloadSelectionActivity.this)
                            .setTitle("温馨提示")
                            .setMessage("即将下载来自" + fsource + "的视频")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Only the first episode's request starts here; each
                                            // later one starts from onApiCallFinished or setResult
                                            // once the previous task has been sent.
                                            showLoadingNotification();
                                            urlApi = new DownloadUrlApi(
                                                    videos.get(0).getVideos());
                                            trackEvent(GA_PREFIX, "ok");
                                            NetworkMgr.getInstance().startSync(
                                                    urlApi);
                                        }
                                    })
                            .setNegativeButton("取消下载",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                        }
                                    }).create().show();
                }
            }
        });
        // While a batch runs, leaving needs confirmation because the remaining chain steps would
        // be lost.
        findViewById(R.id.BtnBack).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isRunning) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    DownloadSelectionActivity.this);
                            builder.setTitle("警告").setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            trackEvent(GA_PREFIX, "back_confirm");
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            trackEvent(GA_PREFIX, "back_cancel");
                                        }
                                    }).create().show();
                        } else {
                            trackEvent(GA_PREFIX, "back");
                            finish();
                        }
                    }
                });
    }

    /**
     * Drives the per-episode chain. A URL response takes the first returned DownloadUrl and asks
     * for its parse script; a parse response either yields a direct video URL, which is queued at
     * once, or a page URL and script for the WebView.
     */
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Identity checks against the latest request objects drop responses from other screens and
        // from requests these fields no longer point to.
        if (response.getApi() == urlApi) {
            // A failed call counts like an empty result and ends the batch with failure; of
            // several returned URLs only the first is used.
            DownloadUrl[] urls = response.isSucceeded() ? (DownloadUrl[]) response.getData() : null;
            if (urls != null && urls.length > 0) {
                targetUrls.add(urls[0]);
                videoParseJavascriptApi = new VideoParseJavascriptApi(
                        new String[] { urls[0].getVideoId() });
                NetworkMgr.getInstance()
                        .startSync(videoParseJavascriptApi);
            } else {
                handler.sendEmptyMessage(TASK_ADD_FAILED);
            }
        } else if (response.getApi() == videoParseJavascriptApi) {
            if(response.isSucceeded()){
                if (response.getData() != null) {
                    script = (VideoParseJavascript) response.getData();
                    if (pointer < targetUrls.size()) {
                        // Direct path: the parse response already carries the playable URL, so no
                        // page needs to be loaded.
                        if (script.getVideoUrl() != null) {
                            if (pointer < targetUrls.size() && pointer < videos.size()) {
                                int sectionCount = 0;
                                // A missing section count is stored as 0.
                                if (script.getSectionCount() != null)
                                    sectionCount = script.getSectionCount();
                                VideoDownloadInfo video = new VideoDownloadInfo();
                                video.setSeriesId(series.getId());
                                video.setNumber(videos.get(pointer).getNumber());
                                video.setSectionCount(sectionCount);
                                video.setSeriesName(series.getName());
                                video.setUrl(script.getVideoUrl());
                                video.setVideoId(targetUrls.get(pointer).getVideoId());
                                video.setType(VideoDownloadInfo.TYPE_EPISODE);
                                video.setWebUrl(script.getVideoPageUrl());
                                // The download service is reached by action name; type 2 with the
                                // info extra is how a new task is handed over.
                                Intent intent = new Intent("tv.renvalio.android.ocher.lewa.download.service");
                                intent.putExtra("type", 2);
                                intent.putExtra("videoDownloadInfo", video);
                                startService(intent);
                                // Advancing pointer before checking videos decides between
                                // starting the next episode's URL call and ending the batch with
                                // success.
                                pointer++;
                                if (videos != null && videos.size() > pointer) {
                                    urlApi = new DownloadUrlApi(videos.get(pointer).getVideos());
                                    NetworkMgr.getInstance().startSync(urlApi);
                                } else {
                                    handler.sendMessage(handler.obtainMessage(TASK_ADD_SUCCEEDED));
                                }
                            } else {
                                handler.sendMessage(handler.obtainMessage(TASK_ADD_FAILED));
                            }
                        } else if (script.getVideoId().equals(targetUrls.get(pointer).getVideoId())
                                && !TextUtils.isEmpty(script.getVideoPageUrl())) {
                            parseScript = script.getScript();
                            showWebView(script.getVideoPageUrl());
                        } else {
                            handler.sendEmptyMessage(TASK_ADD_FAILED);
                        }
                    }
                } else {
                    handler.sendEmptyMessage(TASK_ADD_FAILED);
                }
            } else {
                handler.sendEmptyMessage(TASK_ADD_FAILED);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_select);
        // init reads series, so it must be set before init runs.
        series = (Series) getIntent().getSerializableExtra("series");
        // Registered before any request can start, so no response is missed.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        trackPageView(GA_PREFIX);
        init();
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) (webView.getParent())).removeAllViews();
        webView.destroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key so the activity only closes if the dialog is
        // confirmed; other keys and the idle case use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("警告").setMessage("强制退出将导致下载任务无法正常添加，确定退出？")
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

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets isRunning, hides the episode grid and makes the action button unclickable so a second
     * batch cannot start while one runs.
     */
    private void showLoadingNotification() {
        isRunning = true;
        findViewById(R.id.DownPopupLoadingNotification).setVisibility(
                View.VISIBLE);
        findViewById(R.id.DownPopupLoadingNotification).setAnimation(null);
        Animation rotate = AnimationUtils.loadAnimation(
                DownloadSelectionActivity.this, R.anim.rotate);
        findViewById(R.id.DownLoadingIndicator).startAnimation(rotate);
        findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnSelect).setClickable(false);
        ((TextView) findViewById(R.id.DownPopText)).setText("正在添加下载任务...");
    }

    /**
     * Opens a video page whose injected script reports the playable URL to
     * JavaScriptHandler.setResult through the AndroidUtils bridge.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void showWebView(final String url) {
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        // Plugin support uses setPluginState from SDK 8 and the older boolean setter below that.
        if (Build.VERSION.SDK_INT >= 8) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
            webView.getSettings().setPluginsEnabled(true);
        }
        // WebView database storage goes to the app's private "database" directory.
        String databasePath = this.getApplication()
                .getDir("database", MODE_PRIVATE).getPath();
        // A fixed mobile user-agent string is sent with every page load.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings()
                .setUserAgentString(
                        "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        // A new handler object per page, so its one-result flag starts false for each episode.
        webView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
        webView.setWebViewClient(new WebViewClient() {

            // Runs after every finished load, including same-host links followed below, so the
            // script may run several times per episode.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!TextUtils.isEmpty(parseScript))
                    view.loadUrl("javascript:" + parseScript);

            }

            // Returning true in every case stops the WebView from navigating by itself; only
            // same-host links are loaded, through loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // The bridge stays with the video page's site: links to other hosts are not followed.
                if (TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(url).getHost())) {
                    view.loadUrl(link);
                }
                return true;
            }
        });
    }

    /**
     * Bridge object exposed to page JavaScript as AndroidUtils; videoPlayerStarted makes sure at
     * most one task is queued per instance.
     */
    public class JavaScriptHandler {
        private boolean videoPlayerStarted = false;

        /**
         * Called by the injected script with a JSON string. It runs on the WebView's JavaScript
         * thread, which is why results go to the UI through handler.
         */
        @JavascriptInterface
        public void setResult(String url) {
            if (!videoPlayerStarted) {
                try {
                    VideoPlayUrl videoPlayUrl = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(url,
                            VideoPlayUrl.class);
                    // A result without a URL changes nothing, leaving the handler ready for a
                    // later call.
                    if (videoPlayUrl.getUrl() != null && !"".equals(videoPlayUrl.getUrl())) {
                        // a later call of the same page adds nothing more
                        videoPlayerStarted = true;
                        // If pointer is out of range no task is queued and no message is sent.
                        if (pointer < targetUrls.size() && pointer < videos.size()) {
                            VideoDownloadInfo video = new VideoDownloadInfo();
                            video.setSeriesId(series.getId());
                            video.setNumber(videos.get(pointer).getNumber());
                            video.setSectionCount(videoPlayUrl.getSectionCount());
                            video.setSeriesName(series.getName());
                            video.setUrl(videoPlayUrl.getUrl());
                            video.setVideoId(targetUrls.get(pointer).getVideoId());
                            video.setType(VideoDownloadInfo.TYPE_EPISODE);
                            // The page URL is added only when a parse response has been stored.
                            if (script != null)
                                video.setWebUrl(script.getVideoPageUrl());
                            Intent intent = new Intent("tv.renvalio.android.ocher.lewa.download.service");
                            intent.putExtra("type", 2);
                            intent.putExtra("videoDownloadInfo", video);
                            startService(intent);
                            pointer++;
                            if (videos != null && videos.size() > pointer) {
                                urlApi = new DownloadUrlApi(videos.get(pointer).getVideos());
                                NetworkMgr.getInstance().startSync(urlApi);

                            } else {
                                handler.sendMessage(handler.obtainMessage(TASK_ADD_SUCCEEDED));
                            }
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(TASK_ADD_FAILED);
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(TASK_ADD_FAILED);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(TASK_ADD_FAILED);
                }
            }
        }
    }

    /**
     * One selected episode: its number and the ids of its downloadable videos, which are what
     * DownloadUrlApi is built with.
     */
    private class VideoData {
        private String image;
        private int number;
        private String[] videos;

        /**
         * The id array is kept as passed, and image stays null unless setImage is called.
         */
        public VideoData(int number, String[] videos) {
            super();
            this.number = number;
            this.videos = videos;

        }

        public String getImage() {
            return image;
        }

        public int getNumber() {
            return number;
        }

        public String[] getVideos() {
            return videos;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public void setVideos(String[] videos) {
            this.videos = videos;
        }

    }

}
