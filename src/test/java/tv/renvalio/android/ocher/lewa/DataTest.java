/*
 * Exercises the app's data layer on a fresh app state: settings stored in the database with
 * defaults when missing, data cleaning that removes cached rows and cache files but keeps
 * settings, and the paging list loader with its database cache against the stub API server. Each
 * test first calls freshApp and then OcherUtils.initManagers, so the managers it reads are built
 * anew for that test. The nested Rows class is both the loader's adapter and its load listener, so
 * one object holds the rows and counts the finished and failed callbacks.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.Application;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataCleanMgr;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.widget.HHApiListLoader;
import tv.renvalio.android.widget.IHHListAdapter;
import tv.renvalio.peterson.network.NetworkMgr;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Order matters: freshApp clears the per-process manager singletons, and only then are the
        // managers set up again, so nothing a previous test stored in them is seen here.
        AppTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        OcherUtils.initManagers(app);
    }

    @Test
    public void settingsRoundTripThroughTheDatabaseWithADefaultWhenMissing() throws Exception {
        DataMgr data = DataMgr.getInstance();
        // A missing setting reads as null, while the long getter falls back to the default it is
        // given, 7 here.
        assertNull(data.getSetting("Series.Viewed.Video.Number"));
        assertEquals(7, data.getSettingLongValueWithDefault("Notification.UpdatedAt", 7));
        OcherUtils.setSeriesViewedVideoNumber("s1", 3);
        // The stored value comes back as a HashMap keyed by series id, so s1 maps to the 3 just
        // written.
        HashMap<?, ?> map = (HashMap<?, ?>) data.getSetting("Series.Viewed.Video.Number").getMapValue();
        assertEquals(3, map.get("s1"));
        // the app starts again: a new viewed number keeps the stored ones
        java.lang.reflect.Field viewed = OcherUtils.class.getDeclaredField("viewedVideoNumbers");
        viewed.setAccessible(true);
        viewed.set(null, null);
        OcherUtils.setSeriesViewedVideoNumber("s2", 1);
        map = (HashMap<?, ?>) data.getSetting("Series.Viewed.Video.Number").getMapValue();
        assertEquals(3, map.get("s1"));
        // List values are compared element by element, so a fresh Arrays.asList of the same
        // strings matches what is read back.
        data.updateSetting(new Setting("Download.File", new ArrayList<String>(Arrays.asList("a", "b"))));
        assertEquals(Arrays.asList("a", "b"), data.getSetting("Download.File").getListValue());
        // Written as a Long, so the long getter reads 42 and ignores its default of 0.
        data.updateSetting(new Setting("Notification.UpdatedAt", 42L));
        assertEquals(42, data.getSettingLongValueWithDefault("Notification.UpdatedAt", 0));
    }

    @Test
    public void cleaningRemovesCachedDataAndFilesButKeepsSettings() throws Exception {
        CachedData cached = new CachedData();
        cached.setData(new Tag[0]);
        cached.setUpdatedAt(5);
        cached.save(DataMgr.getInstance(), "Home.HomeTab.ChannelMovie");
        // Reading the row back before cleaning proves it was saved, so the null after cleaning is
        // due to the clean alone.
        assertEquals(5, CachedData.readFromDatabase("Home.HomeTab.ChannelMovie").getUpdatedAt());
        DataMgr.getInstance().updateSetting(new Setting("Notification.UpdatedAt", 9L));
        // A file in an image folder under the app's cache directory, made only so its removal can
        // be checked.
        File cacheFile = new File(new File(app.getCacheDir(), "image"), "x.png");
        cacheFile.getParentFile().mkdirs();
        assertTrue(cacheFile.createNewFile());

        DataCleanMgr.cleanApplicationData(app);
        assertNull(CachedData.readFromDatabase("Home.HomeTab.ChannelMovie"));
        assertFalse(cacheFile.exists());
        // The setting written before cleaning still reads 9, not the default 0, so settings
        // survive the clean.
        assertEquals(9, DataMgr.getInstance().getSettingLongValueWithDefault("Notification.UpdatedAt", 0));
    }

    /**
     * Counts what the loader hands over and tells.
     */
    private static class Rows implements IHHListAdapter<Tag>, HHApiListLoader.OnLoadListener {
        /**
         * setListData replaces this list wholesale with the one the loader hands over.
         */
        List<Tag> data = new ArrayList<Tag>();
        int finished;
        int failed;

        public List<Tag> getListData() {
            return data;
        }

        public boolean setListData(List<Tag> list) {
            data = list;
            return false;
        }

        public void onStartLoading() {
        }

        public void onLoadingSucceeded() {
        }

        public void onLoadingFinished() {
            finished++;
        }

        public void onLoadingFailed() {
            failed++;
        }
    }

    /**
     * Each loader is built on a new ListView, gets the Rows object as its listener, and is added
     * to NetworkMgr's API-call-finished listeners; every loader in the test is made the same way.
     */
    private HHApiListLoader<Tag> loader(Rows rows, TagSearchApi api) {
        HHApiListLoader<Tag> loader = new HHApiListLoader<Tag>(rows, new ListView(app), api);
        loader.setOnLoadListener(rows);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
        return loader;
    }

    @Test
    public void loaderPagesUntilAShortPageAndServesAFreshCacheWithoutCalling() throws Exception {
        // 5 a page, until a page of fewer ends the list
        int all = AppTestSupport.call(new TagSearchApi(0, 1000)).length;
        Rows rows = new Rows();
        HHApiListLoader<Tag> loader = loader(rows, new TagSearchApi(0, 5));
        // The cache key is test.tags and a cached result stays fresh for one hour, 60 * 60 * 1000
        // = 3,600,000 ms.
        loader.setUpCache("test.tags", 60 * 60 * 1000L);
        loader.init();
        waitUntil(() -> rows.data.size() == 5);
        // load is called on each wait step until finished reaches 1; with 5 a page and, say, 12
        // tags, pages of 5, 5 and 2 arrive and the short page of 2 ends the list.
        waitUntil(() -> {
            loader.load();
            return rows.finished == 1;
        });
        assertEquals(all, rows.data.size());
        // A load after the list has ended must add nothing; settle gives any background work time
        // to post its result first.
        loader.load();
        AppTestSupport.settle();
        assertEquals(all, rows.data.size());

        // With the server stopped, anything the next loader shows can only come from the cache
        // written above.
        AppTestSupport.stopServer();
        Rows cachedRows = new Rows();
        HHApiListLoader<Tag> cachedLoader = loader(cachedRows, new TagSearchApi(0, 5));
        cachedLoader.setUpCache("test.tags", 60 * 60 * 1000L);
        cachedLoader.init();
        // No wait is needed: init alone fills every row and reports finished once, so a fresh
        // cache is served at once.
        assertEquals(all, cachedRows.data.size());
        assertEquals(1, cachedRows.finished);

        // a stale cache is not served: the call is made, and with the server down it fails
        CachedData stale = CachedData.readFromDatabase("test.tags");
        // Two hours back is older than the one-hour limit, so this cache counts as stale.
        stale.setUpdatedAt(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
        stale.save(DataMgr.getInstance(), "test.tags");
        Rows staleRows = new Rows();
        HHApiListLoader<Tag> staleLoader = loader(staleRows, new TagSearchApi(0, 5));
        staleLoader.setUpCache("test.tags", 60 * 60 * 1000L);
        staleLoader.init();
        waitUntil(() -> staleRows.failed == 1);
        // The failed call leaves the stale rows unserved, so the list stays empty.
        assertTrue(staleRows.data.isEmpty());
    }
}
