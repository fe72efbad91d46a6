/*
 * Builds the home screen's search tab: a list whose header holds a search box and whose rows are
 * search categories read from a local cache, which is refreshed from the server when missing or
 * stale. Both the search button and the Enter key open SearchActivity with the typed text under
 * the "keyword" extra and send an analytics event. showConfigCategory reads the cache, fills the
 * adapter and may start a sync of configShowApi. onApiCallFinished stores the result under the
 * same cache key and calls showConfigCategory again. Results only arrive between onCreate, which
 * registers this tab with NetworkMgr, and onDestroy, which removes it.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.api.ConfigShowListApi;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.ConfigSearchCategory;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.ocher.lewa.HomeActivity;
import tv.renvalio.android.ocher.lewa.OcherUtils;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.SearchActivity;
import tv.renvalio.android.ocher.lewa.widget.ConfigSearchCategoryAdapter;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

public class HomeActivitySearchTab implements IHomeActivityTab, NetworkMgr.OnApiCallFinishedListener {
    private static final String GA_PREFIX = "category";

    /**
     * Cache age limit in milliseconds: 1000 * 60 * 60 = 3,600,000, which is one hour.
     */
    private static final long SEARCH_CONFIG_CATEGORY_EXPIRE_TIME = 1000 * 60 * 60;

    private final HomeActivity activity;
    private final ListView listView;
    private final View listTop;
    private final Button btnBottom;
    private final ConfigSearchCategoryAdapter adapter;

    /**
     * Kept so onApiCallFinished can pick out its own response by reference; it is also the request
     * that showConfigCategory sends again on each sync.
     */
    private ConfigShowListApi<ConfigSearchCategory> configShowApi;

    public HomeActivitySearchTab(final HomeActivity activity, ViewGroup container) {
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.home_tab_search, container);
        // Header and footer are inflated without a parent so they can be handed to the list; the
        // footer's button serves as a status line rather than an action.
        View listBottom = inflater.inflate(R.layout.list_btn, null);
        listTop = inflater.inflate(R.layout.home_tab_search_top, null);
        btnBottom = (Button)listBottom.findViewById(R.id.Btn);

        this.activity = activity;
        listView = (ListView)container.findViewById(R.id.Categories);
        adapter = new ConfigSearchCategoryAdapter(activity, GA_PREFIX);
        // Header and footer are added before setAdapter, which older ListView releases required
        // for header views.
        listView.addHeaderView(listTop);
        listView.addFooterView(listBottom);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        listTop.findViewById(R.id.BtnSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The text field is looked up through the activity rather than the header view; an
                // empty field does nothing.
                TextView txtSearch = (TextView) activity.findViewById(R.id.TxtSearch);
                if (txtSearch.getText().length() > 0) {
                    Intent intent = new Intent(activity, SearchActivity.class);
                    intent.putExtra("keyword", txtSearch.getText().toString());
                    activity.startActivity(intent);
                    activity.trackEvent(GA_PREFIX, "search");
                }
            }
        });
        EditText txtSearch = (EditText)listTop.findViewById(R.id.TxtSearch);
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key-down is handled; anything else, including IME actions that
                // arrive with a null event, returns false and is left to default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // hide software keyboard
                    Intent intent = new Intent(activity, SearchActivity.class);
                    String keyword = v.getText().toString();
                    intent.putExtra("keyword", keyword);
                    activity.startActivity(intent);
                    activity.trackEvent(GA_PREFIX, "search_" + v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        configShowApi = new ConfigShowListApi<>(ConfigSearchCategory[].class, "search_categories");
        // When a cached list exists, showConfigCategory hides the footer at once, so the loading
        // text set after it only shows while nothing is cached.
        showConfigCategory();
        btnBottom.setText("正在载入中，请稍候...");
        btnBottom.setEnabled(false);
    }

    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Compared by reference, so only results for this tab's own request object are handled.
        if (response.getApi() == configShowApi) {
            // On success the data is saved with the current time, so the age check in the
            // following showConfigCategory call passes.
            if (response.isSucceeded() && response.getData() != null) {
                CachedData data = new CachedData();
                data.setData(response.getData());
                data.setUpdatedAt(System.currentTimeMillis());
                data.save(DataMgr.getInstance(), "Home.SearchTab.ConfigCategory");
                showConfigCategory();
            } else {
                // On failure the footer stays disabled and shows one of two messages, depending on
                // whether the device currently has a network connection.
                if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    btnBottom.setText("服务器开小差了，稍等一会吧...");
                } else {
                    btnBottom.setText("您的网络好像不给力哦～");
                }
            }
        }

    }

    /**
     * Must run for this tab to receive any API result, including the sync the constructor may
     * already have started.
     */
    public void onCreate() {
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        activity.trackPageView(GA_PREFIX);
    }

    /**
     * Unregisters so NetworkMgr stops delivering results to this tab.
     */
    public void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    public void onPause() {

    }

    public void onRefresh() {

    }

    public void onResume() {

    }

    /**
     * Shows whatever is cached, then decides whether to fetch: a sync starts when there is no
     * cache entry, when its data is null, or when it was last updated more than an hour ago; stale
     * data is still displayed while the sync runs.
     */
    private void showConfigCategory() {
        boolean syncNeeded = false;
        CachedData data = CachedData.readFromDatabase("Home.SearchTab.ConfigCategory");
        ConfigSearchCategory[] configs = null;
        if (data != null) {
            configs = (ConfigSearchCategory[]) data.getData();
            // Example: updatedAt = now - 3,700,000 is below now - 3,600,000, so syncNeeded becomes
            // true.
            syncNeeded |= data.getUpdatedAt() < System.currentTimeMillis() - SEARCH_CONFIG_CATEGORY_EXPIRE_TIME;
        } else {
            syncNeeded = true;
        }
        if (configs != null) {
            List<ConfigSearchCategory> list = new ArrayList<>();
            for (ConfigSearchCategory config : configs) {
                // Categories whose URL OcherUtils cannot turn into an Intent are left out of the
                // displayed list.
                Intent intent = OcherUtils.getIntentFromUrl(activity, config.getUrl());
                // 无法打开 Url 时应该把对应的 category 删除掉
                if (intent != null) {
                    list.add(config);
                }
            }
            adapter.setListData(list);
            // Once any list is set, the footer status button is hidden, even if the filtered list
            // is empty; nothing in this class makes it visible again.
            btnBottom.setVisibility(View.GONE);
        } else {
            syncNeeded = true;
        }
        if (syncNeeded) {
            NetworkMgr.getInstance().startSync(configShowApi);
        }
    }
}
