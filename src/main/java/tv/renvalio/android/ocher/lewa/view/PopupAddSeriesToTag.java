/*
 * Shows a dialog for searching series by keyword and listing the results through an adapter that
 * is given a tag. A search from the button or the Enter key hides the keyboard, stores the keyword
 * and calls loadSeries, which replaces the current list loader with a new one built on a fresh
 * SeriesSearchApi. The footer line under the list reports the loader's state: a prompt before any
 * search, then loading, success, end-of-list or one of two failure messages. The active loader
 * stays registered with NetworkMgr until the next search or until onStop removes it.
 */
package tv.renvalio.android.ocher.lewa.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.android.ocher.lewa.widget.PopupAddSeriesToTagAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

public class PopupAddSeriesToTag extends Dialog {
    private static final String GA_PREFIX = "popupAddSeriesToTag";

    private final BaseActivity activity;
    private Button btnSearch;
    private TextView listIndicator;
    private ListView listView;
    private String keyword;
    /**
     * Null until the first search; replaced with a new loader on each search.
     */
    private HHApiListLoader<Series> seriesLoader;
    private PopupAddSeriesToTagAdapter seriesAdapter;
    private final Tag tag;


    /**
     * All three constructors set activity and tag before init, because init passes the tag to the
     * adapter and uses the activity for system services and tracking.
     */
    protected PopupAddSeriesToTag(BaseActivity context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener,Tag tag) {
        super(context, cancelable, cancelListener);
        activity = context;
        this.tag = tag;
        init();
    }

    public PopupAddSeriesToTag(BaseActivity context, int theme,Tag tag) {
        super(context, theme);
        activity = context;
        this.tag = tag;
        init();
    }

    public PopupAddSeriesToTag(BaseActivity context,Tag tag) {
        super(context);
        activity = context;
        this.tag = tag;
        init();
    }

    private void init() {
        // Used only for the footer view, since the dialog's own layout is set through
        // setContentView.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.setContentView(R.layout.popup_add_series_to_tag);
        listView = (ListView)findViewById(R.id.List);
        seriesAdapter = new PopupAddSeriesToTagAdapter(activity, GA_PREFIX,tag);

        btnSearch = (Button)findViewById(R.id.BtnSearch);

        // The footer is inflated without a parent and added to the list, so the status line
        // scrolls below the results.
        View listBottom = inflater.inflate(R.layout.popup_list_indicator, null);
        listIndicator = (TextView) listBottom.findViewById(R.id.Msg);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextView txtSearch = (TextView) findViewById(R.id.TxtSearch);
                // An empty field is ignored, so the button never starts a search with an empty
                // keyword.
                if (txtSearch.getText().length() > 0) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0); // hide software keyboard
                    keyword = txtSearch.getText().toString();
                    loadSeries(keyword);
                    activity.trackEvent(GA_PREFIX, "search_" + keyword);
                }
            }
        });

        EditText editTxtSearch = (EditText)findViewById(R.id.TxtSearch);
        editTxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key-down with a keyword starts a search, as the button does; a null
                // event, which some IME actions send, falls through to return false.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN
                        && v.getText().length() > 0) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // hide software keyboard
                    keyword = v.getText().toString();
                    loadSeries(keyword);
                    activity.trackEvent(GA_PREFIX, "search_" + keyword);
                    return true;
                }
                return false;
            }
        });


        findViewById(R.id.BtnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TextView txtSearch = (TextView) findViewById(R.id.TxtSearch);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0); // hide software keyboard
                // The keyboard is hidden before dismissing so that it does not stay open over the
                // activity.
                PopupAddSeriesToTag.this.dismiss();
            }
        });

        listIndicator.setText("请输入查询关键字。");
        listView.setDivider(null);
        // The footer is added before setAdapter, which older ListView releases required.
        listView.addFooterView(listBottom);
        listView.setAdapter(seriesAdapter);

        activity.trackPageView(GA_PREFIX);
    }

    private void loadSeries(String keyword) {
        // The previous loader is unregistered first, so its late responses no longer reach it
        // while it still holds the shared adapter.
        if (seriesLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
        }
        SeriesSearchApi api = new SeriesSearchApi(keyword);
        seriesLoader = new HHApiListLoader<>(seriesAdapter, listView, api);
        // Each callback sets the footer text for one loading state; onLoadingSucceeded clears it.
        seriesLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    listIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    listIndicator.setText("您的网络好像不给力哦～");
                }
            }

            public void onLoadingFinished() {
                listIndicator.setText("没有更多电视剧了...");
            }

            public void onLoadingSucceeded() {
                listIndicator.setText("");
            }

            public void onStartLoading() {
                listIndicator.setText("正在载入中，请稍候...");
            }
        });
        // Registered before init and load so that the response to this request can reach the
        // loader.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(seriesLoader);
        seriesLoader.init();
        seriesLoader.load();
    }
    @Override
    public void onStop() {
        // Unregisters the current loader when the dialog stops; the field keeps its reference.
        super.onStop();
        if (seriesLoader != null) {
            NetworkMgr.getInstance().removeOnApiCallFinishedListener(seriesLoader);
        }

    }

}
