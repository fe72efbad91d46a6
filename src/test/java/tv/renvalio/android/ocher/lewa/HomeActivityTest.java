/*
 * Starts HomeActivity against the stub API server and checks its tabs, what it schedules and
 * starts on launch, the screens its rows, banner, channels and search open, the exit confirmation
 * on back, and that destroying it leaves no mine-tab listener in NetworkMgr. Robolectric records
 * started activities and services instead of running them, so each test reads them back through
 * shadowOf. Each test starts from freshApp, and list content arrives from background calls, hence
 * the waits.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import tv.renvalio.android.api.SeriesFollowApi;
import tv.renvalio.android.ocher.lewa.view.HomeActivityMineTab;
import tv.renvalio.peterson.network.NetworkMgr;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    /**
     * setup takes the activity through create, start and resume before it is returned.
     */
    private HomeActivity start(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsListTabFilledFromServerAndSetsUpTheApp() {
        HomeActivity activity = start(new Intent());
        final ListView seriesList = (ListView) activity.findViewById(R.id.SeriesList);
        // Both the list rows and the banner come from background calls, so the test waits until
        // more than three rows exist and the banner is visible.
        waitUntil(() -> seriesList.getAdapter().getCount() > 3
                && activity.findViewById(R.id.Banner).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TabBottomHome).getVisibility());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Some alarm must have been scheduled by the time the activity has started.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The first service the activity started is expected to be the download service with type
        // 1.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("tv.renvalio.android.ocher.lewa.download.service", service.getAction());
        assertEquals(1, service.getIntExtra("type", -1));

        // a featured list's row opens its tag page
        seriesList.getAdapter().getView(2, null, seriesList).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("list-1", next.getStringExtra("tagId"));

        // the banner opens its series, a channel its series tag page
        activity.findViewById(R.id.Banner).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("seriesId"));
        android.view.ViewGroup channels = (android.view.ViewGroup) activity.findViewById(R.id.channelContainer);
        // Channels are added as they load; the test waits for a second child and clicks the first
        // button of that one.
        waitUntil(() -> channels.getChildCount() > 1);
        channels.getChildAt(1).findViewById(R.id.channelElementBtn1).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesTagActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeavingAndTheMineTabLeavesNoListenerBehind() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity activity = controller.get();
        activity.findViewById(R.id.TabMy).performClick();
        // Back is sent as a key down then a key up; the activity only shows a dialog and keeps
        // running until it is confirmed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出星河吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, after which the activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Having opened the mine tab above, the activity is taken to destroy, and NetworkMgr's
        // private listeners list is read by reflection; no entry may be a HomeActivityMineTab.
        controller.pause().stop().destroy();
        Field listeners = NetworkMgr.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.get(NetworkMgr.getInstance())) {
            assertFalse(listener instanceof HomeActivityMineTab);
        }
    }

    @Test
    public void seriesIdExtraForwardsToSeriesActivity() {
        // With a seriesId extra, the first started activity is expected to be SeriesActivity with
        // that same id.
        HomeActivity activity = start(new Intent().putExtra("seriesId", "s1"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("seriesId"));
    }

    @Test
    public void mineTabListsTheDevicesFollowedSeries() {
        // s3 is followed through the API before the activity starts, so the mine tab's saved list
        // is loaded with it; the test expects its title in row 1.
        call(new SeriesFollowApi("s3"));
        HomeActivity activity = start(new Intent());
        activity.findViewById(R.id.TabMy).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TabBottomMy).getVisibility());
        final ListView saved = (ListView) activity.findViewById(R.id.saveList);
        waitUntil(() -> saved.getAdapter().getCount() > 2);
        View row = saved.getAdapter().getView(1, null, saved);
        assertEquals("疾风行动", ((android.widget.TextView) row.findViewById(R.id.Title)).getText().toString());
    }

    @Test
    public void searchTabShowsConfigCategoriesAndSearchesByKeyword() {
        HomeActivity activity = start(new Intent());
        activity.findViewById(R.id.TabSearch).performClick();
        final ListView categories = (ListView) activity.findViewById(R.id.Categories);
        // The search tab's categories are expected to number exactly four once loaded.
        waitUntil(() -> categories.getAdapter().getCount() == 4);
        ((EditText) activity.findViewById(R.id.TxtSearch)).setText("长安");
        // The button starts SearchActivity with the typed text as its keyword extra, and the
        // search tab stays visible.
        activity.findViewById(R.id.BtnSearch).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("长安", next.getStringExtra("keyword"));
        assertTrue(activity.findViewById(R.id.TabBottomSearch).getVisibility() == View.VISIBLE);
    }
}
