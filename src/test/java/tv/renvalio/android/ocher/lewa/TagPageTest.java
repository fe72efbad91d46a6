/*
 * Tests the tag list page: reaching it from the home feed, voting on and sharing a list, adding a
 * series found by search, keeping a cached list when the refresh fails, and dropping a pending
 * search when the add page closes. votes reads one series' vote count in list-1 from the server
 * and returns -1 when the series is absent. listed reads the series ids held by the page's own
 * adapter, unwrapping the HeaderViewListAdapter that the ListView puts around it. Indices from
 * listed are therefore one lower than ListView positions, which count the header row.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.umeng.socialize.controller.UMSocialService;

import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.peterson.network.NetworkMgr;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagPageTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    private int votes(String seriesId) {
        for (SeriesTag st : call(new TagShowApi("list-1", null)).getSeriesTags()) {
            if (st.getSeriesId().equals(seriesId)) {
                return st.getVoteCount();
            }
        }
        return -1;
    }

    private static List<String> listed(ListView list) {
        List<String> ids = new ArrayList<String>();
        // Each row of the wrapped adapter is a SeriesTag; only its series id is kept.
        for (Object row : ((IHHListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListData()) {
            ids.add(((SeriesTag) row).getSeriesId());
        }
        return ids;
    }

    @Test
    public void aListIsLikedSharedAndGetsASeriesFoundBySearch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        final ListView featured = (ListView) home.findViewById(R.id.SeriesList);
        // The home page counts as ready only when the feed has rows and the banner is visible.
        waitUntil(() -> featured.getAdapter().getCount() > 3
                && home.findViewById(R.id.Banner).getVisibility() == View.VISIBLE);
        // Row 2 of the featured feed must open list-1, as the started intent's tagId shows.
        featured.getAdapter().getView(2, null, featured).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("list-1", intent.getStringExtra("tagId"));
        TagActivity activity = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.List);
        waitUntil(() -> listed(list).contains("s2"));
        // settle lets remaining loads finish, so the exact order compared next cannot change
        // afterwards.
        AppTestSupport.settle();
        assertEquals(Arrays.asList("s1", "s2"), listed(list));

        int before = votes("s2");
        int s2 = listed(list).indexOf("s2");
        // One is added to the index to skip the header row.
        View row = list.getAdapter().getView(s2 + 1, null, list);
        row.findViewById(R.id.btnUp).performClick();
        waitUntil(() -> votes("s2") == before + 1);

        // the first series' cover may be a placeholder that is no bitmap
        ((ImageView) list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.Image))
                .setImageDrawable(new ColorDrawable(Color.GRAY));
        activity.findViewById(R.id.ShareBtn).performClick();
        assertTrue(UMSocialService.getShared().get(0).contains("必看宫廷剧"));

        activity.findViewById(R.id.BtnAddSeriesToTag).performClick();
        // The add page is started for a result, and that result is passed back by hand further
        // down.
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        SeriesAddActivity adding = Robolectric.buildActivity(SeriesAddActivity.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.TxtSearch)).setText("疾风");
        final ListView found = (ListView) adding.findViewById(R.id.seriesList);
        // The search for this name must give exactly two results before the first one is added.
        waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2);
        found.getAdapter().getView(0, null, found).findViewById(R.id.BtnAdd).performClick();
        // Adding s3 to list-1 gives it one vote on the server.
        waitUntil(() -> votes("s3") == 1);
        adding.findViewById(R.id.btnBack).performClick();
        // Robolectric does not deliver activity results by itself, so the add page's result code
        // and intent are handed to the list page to make it reload.
        shadowOf(activity).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        waitUntil(() -> listed(list).contains("s3"));
    }

    @Test
    public void aStaleCachedListStaysWhenItsRefreshFailsAndNamesANamelessCreator() throws Exception {
        // Managers are set up first because the cache is written here before any activity exists.
        OcherUtils.initManagers(RuntimeEnvironment.getApplication());
        CachedData cached = new CachedData();
        // The JSON is written with single quotes and turned into double quotes before parsing.
        cached.setData(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(("{'id':'list-1','displayedName':'必看宫廷剧',"
                + "'voteCount':1,'creator':{'id':'u123456789','nick':''},'seriesTags':[]}").replace('\'', '"'), Tag.class));
        // An updatedAt of 1 makes the cached entry stale, so the page both shows it and tries to
        // refresh it. The cache key is the TagShowApi class name followed by the list id.
        cached.setUpdatedAt(1);
        cached.save(DataMgr.getInstance(), TagShowApi.class.getName() + "list-1");
        // With the server stopped, the refresh is bound to fail.
        AppTestSupport.stopServer();
        TagActivity activity = Robolectric.buildActivity(TagActivity.class, new Intent().putExtra("tagId", "list-1"))
                .setup().get();
        // An empty nick is replaced by "用户" plus the first eight characters of the creator id:
        // "u123456789" gives "u1234567".
        assertEquals("用户u1234567", ((TextView) activity.findViewById(R.id.CreatorName)).getText().toString());
        waitUntil(() -> "您的网络好像不给力哦～".equals(ShadowToast.getTextOfLatestToast()));
        AppTestSupport.settle();
        // After the network toast the page must stay open and keep showing the cached list.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSearchStillWaitingWhenTheAddPageClosesIsDropped() throws Exception {
        OcherUtils.initManagers(RuntimeEnvironment.getApplication());
        // NetworkMgr's private listener list is read by reflection so its size can be compared
        // before and after.
        Field field = NetworkMgr.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(NetworkMgr.getInstance());
        int before = listeners.size();
        Intent intent = new Intent().putExtra("tag", call(new TagShowApi("list-1", null)));
        ActivityController<SeriesAddActivity> adding = Robolectric.buildActivity(SeriesAddActivity.class, intent).setup();
        ((EditText) adding.get().findViewById(R.id.TxtSearch)).setText("疾风");
        // The page is destroyed right after the search text is typed, and the looper is then
        // advanced by a second so that any delayed search runs. The listener count must end as it
        // began.
        adding.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, listeners.size());
    }
}
