/*
 * The play record: the series whose videos were watched, newest first, by the signed-in user or
 * else this device; a row opens its series.
 */
package tv.renvalio.android.ocher.lewa;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import tv.renvalio.android.api.DeviceActivityApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.ocher.lewa.widget.ActivitySeriesFollowAdapter;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.peterson.network.NetworkMgr;

public class PlayRecordActivity extends BaseActivity {
    /**
     * Passed to the adapter and to trackPageView, so the page and its rows are tracked under the
     * same name.
     */
    private static final String GA_PREFIX = "play_record";

    private HHApiListLoader<Activity> loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_record);
        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.List);
        View bottom = getLayoutInflater().inflate(R.layout.list_btn, null);
        final Button btnBottom = (Button) bottom.findViewById(R.id.Btn);
        bottom.findViewById(R.id.CopyRightText).setVisibility(View.GONE);
        // The footer is added before setAdapter, the order older ListView versions require; its
        // button shows the loading state below the rows.
        listView.addFooterView(bottom);
        ActivitySeriesFollowAdapter adapter = new ActivitySeriesFollowAdapter(this, GA_PREFIX);
        listView.setAdapter(adapter);

        AbsListApi<Activity> api;
        // A signed-in user's record comes from their account, else from this device's; each API is
        // given its own type code.
        if (AccountManager.getInstance().isLogin()) {
            api = new UserActivityApi(AccountManager.getInstance().getUserId(), new int[] {110500});
        } else {
            api = new DeviceActivityApi("-", new int[] {110600});
        }
        loader = new HHApiListLoader<Activity>(adapter, listView, api);
        // The listener only changes the footer's text: a waiting message when loading starts, a
        // no-more-records message when the list ends, and a server-trouble message on failure;
        // success leaves the text as it is.
        loader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                btnBottom.setText("正在载入中，请稍候...");
            }

            @Override
            public void onLoadingSucceeded() {
            }

            @Override
            public void onLoadingFinished() {
                btnBottom.setText("没有更多播放记录了...");
            }

            @Override
            public void onLoadingFailed() {
                btnBottom.setText("服务器开小差了，稍等一会吧...");
            }
        });
        // Registering the loader lets it receive the results of API calls; onDestroy removes it
        // again, as otherwise NetworkMgr would keep holding the loader, and with it the list view
        // and this activity's views, after the activity is gone.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
        // init comes after the listener is set, so the footer's text follows loading from the
        // start.
        loader.init();
        trackPageView(GA_PREFIX);
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
        super.onDestroy();
    }
}
