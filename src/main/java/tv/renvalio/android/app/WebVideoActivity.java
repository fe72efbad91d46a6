/*
 * Plays a video on its web page: the "videoPageUrl" extra opens in a WebView, and when the API
 * gives a parse script for the "videoId" extra, the script runs on the page once it has loaded.
 */
package tv.renvalio.android.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tv.renvalio.android.api.VideoParseJavascriptApi;
import tv.renvalio.android.data.VideoParseJavascript;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

/**
 * Two events arrive in either order: the page finishing and the API answer. runScript is called
 * from both and acts only once the page has loaded and a script is there.
 */
public class WebVideoActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
    private static final String GA_PREFIX = "web_video";

    private WebView webView;
    private VideoParseJavascriptApi parseApi;
    /**
     * Holds the script between the API answer and the page load, and is cleared once the script
     * has run.
     */
    private String script;
    private boolean pageLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_video);
        ((TextView) findViewById(R.id.Title)).setText(getIntent().getStringExtra("seriesName"));
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webView);
        // JavaScript must be enabled for the "javascript:" URL that runScript loads to run on the
        // page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag stays true for the life of the activity, so a script that arrives after
                // any page finish still runs at once.
                pageLoaded = true;
                runScript();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("videoPageUrl"));

        String videoId = getIntent().getStringExtra("videoId");
        if (!TextUtils.isEmpty(videoId)) {
            parseApi = new VideoParseJavascriptApi(new String[] {videoId});
            // The listener is added before the call starts, so an answer delivered straight away
            // is not missed.
            NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
            NetworkMgr.getInstance().startSync(parseApi);
        }
        trackPageView(GA_PREFIX);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Only the answer to this activity's own parseApi is used, compared by identity, and only
        // when it succeeded and carries data. Answers to any other call are ignored.
        if (response.getApi() == parseApi && response.isSucceeded() && response.getData() != null) {
            script = ((VideoParseJavascript) response.getData()).getScript();
            runScript();
        }
    }

    private void runScript() {
        if (pageLoaded && !TextUtils.isEmpty(script)) {
            webView.loadUrl("javascript:" + script);
            // Clearing the script means later page finishes, such as a reload, do not run it
            // again.
            script = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps NetworkMgr from calling back into the finished activity. The WebView
        // is then released before the base class's onDestroy runs.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        webView.destroy();
        super.onDestroy();
    }
}
