/*
 * Lists the series found by the "keyword" extra, or under the "tagName" extra (a category such as
 * a channel or a star), and by what is typed in its search box; a row opens SeriesActivity.
 */
package tv.renvalio.android.ocher.lewa;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.ocher.lewa.widget.SeriesAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

/**
 * Search results screen. A single HHApiListLoader at a time fills a fresh SeriesAdapter, and a
 * footer button under the list shows whether loading is in progress, finished, empty or failed.
 */
public class SearchActivity extends BaseActivity {
    private static final String GA_PREFIX = "search";

    private ListView listView;
    private Button btnBottom;
    /**
     * When set, every search on this screen, typed or initial, is limited to this one tag.
     */
    private String tagName;
    /**
     * Replaced on each search; only the current loader stays registered with NetworkMgr.
     */
    private HHApiListLoader<Series> loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        String keyword = getIntent().getStringExtra("keyword");
        tagName = getIntent().getStringExtra("tagName");
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.Title)).setText(
                title != null ? title : tagName != null ? tagName : keyword);
        final EditText txtSearch = (EditText) findViewById(R.id.TxtSearch);
        txtSearch.setText(keyword);

        listView = (ListView) findViewById(R.id.searchList);
        // The footer is a status line, not a button that loads more: each loader callback disables
        // it and sets its text.
        View bottom = getLayoutInflater().inflate(R.layout.list_btn, null);
        btnBottom = (Button) bottom.findViewById(R.id.Btn);
        bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        listView.addFooterView(bottom);

        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.BtnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(txtSearch.getText().toString().trim());
                trackEvent(GA_PREFIX, "search");
            }
        });
        // The first search uses the extra's keyword untrimmed; a null keyword lists any series
        // under the tag.
        search(keyword);
        trackPageView(GA_PREFIX);
    }

    /**
     * Lists the series of the keyword (any series when it is empty) under the screen's tag.
     */
    private void search(String keyword) {
        // The old loader is unregistered so that a late page for the previous search cannot reach
        // it. Its scroll listener is replaced, because the new loader's constructor sets the
        // list's single scroll listener.
        if (loader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
        }
        // An empty or null keyword is sent as null, which the search treats as "no keyword".
        SeriesSearchApi api = new SeriesSearchApi(TextUtils.isEmpty(keyword) ? null : keyword);
        if (tagName != null) {
            api.setTags(new String[] {tagName});
        }
        // A new adapter for each search makes sure that rows from the previous search never mix
        // with the new ones.
        SeriesAdapter adapter = new SeriesAdapter(this, GA_PREFIX);
        listView.setAdapter(adapter);
        loader = new HHApiListLoader<Series>(adapter, listView, api);
        loader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                btnBottom.setEnabled(false);
                btnBottom.setText("正在载入中，请稍候...");
            }

            @Override
            public void onLoadingSucceeded() {
            }

            @Override
            public void onLoadingFinished() {
                btnBottom.setEnabled(false);
                // The list's adapter wraps the footer, so its count includes that row: a count of
                // 1 means no series were found, and 2 or more means at least one.
                btnBottom.setText(listView.getAdapter().getCount() > 1 ? "没有更多了..." : "没有找到相关的节目");
            }

            @Override
            public void onLoadingFailed() {
                btnBottom.setEnabled(false);
                // A failure with the network up is shown as a server problem, and one without the
                // network as a connection problem.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
            }
        });
        // Registration comes before init, because init can start the first request straight away.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
        loader.init();
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
        super.onDestroy();
    }
}
