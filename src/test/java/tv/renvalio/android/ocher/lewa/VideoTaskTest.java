/*
 * Robolectric tests of VideoTask downloads. Each test builds an episode record and runs a task
 * with a listener that adds the name of each callback to a shared list. The test polls that list
 * with waitUntil until an expected name appears, then checks the file under StorageUtils.FILE_ROOT
 * and the record's counters. Before each test, setUp calls AppTestSupport.freshApp, runs
 * OcherUtils.initManagers and passes the FILE_ROOT folder to StorageUtils.delete, so files from
 * one test do not reach the next.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.lewa.download.DownloadTaskListener;
import tv.renvalio.android.ocher.lewa.download.VideoTask;
import tv.renvalio.apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTaskTest {
    private Application app;
    /**
     * Holds "pre", "finish", "error" and "fail" in arrival order; updateProcess and requestPause
     * add nothing. JUnit makes a new instance for each test, so the list starts empty.
     */
    private final List<String> told = new ArrayList<String>();
    private final DownloadTaskListener listener = new DownloadTaskListener() {
        public void preDownload(VideoTask task) {
            told.add("pre");
        }

        public void updateProcess(VideoTask task) {
        }

        public void finishDownload(VideoTask task) {
            told.add("finish");
        }

        public void errorDownload(String error) {
            told.add("error");
        }

        public void requestPause(VideoTask task) {
        }

        public void failTask(VideoTask task) {
            told.add("fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        OcherUtils.initManagers(app);
        StorageUtils.delete(new File(StorageUtils.FILE_ROOT));
    }

    /**
     * Only the video id and the episode number change between tests; the series name and type are
     * the same every time.
     */
    private VideoDownloadInfo episode(String videoId, int number) {
        VideoDownloadInfo info = new VideoDownloadInfo();
        info.setVideoId(videoId);
        info.setSeriesName("都市心跳");
        info.setNumber(number);
        info.setType(VideoDownloadInfo.TYPE_EPISODE);
        return info;
    }

    @Test
    public void noDownloadOverAMobileNetworkUnlessTheSettingAllowsIt() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, with the "3G" setting not yet turned on.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        VideoDownloadInfo info = episode("v5", 1);
        VideoTask task = new VideoTask(app, info, listener);
        task.execute();
        waitUntil(() -> told.contains("fail"));
        // The task ended in "fail", and "error" must also be present, so errorDownload ran as
        // well.
        assertTrue(told.contains("error"));
        assertFalse(new File(StorageUtils.FILE_ROOT, info.getTitle() + "-1.mp4").exists());

        // commit writes synchronously, so the setting is in place before the second execute on the
        // same task.
        app.getSharedPreferences("Setting", 0).edit().putBoolean("3G", true).commit();
        task.execute();
        waitUntil(() -> told.contains("finish"));
        assertEquals(100, info.getDownloadPercent());
    }

    @Test
    public void aResumedDownloadKeepsWhatWasWrittenAndFetchesTheRest() throws Exception {
        VideoDownloadInfo info = episode("v6", 2);
        File file = new File(StorageUtils.FILE_ROOT, info.getTitle() + "-1.mp4");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // A three-byte partial file stands in for an interrupted download.
        out.write(new byte[] {1, 2, 3});
        out.close();
        new VideoTask(app, info, listener).execute();
        waitUntil(() -> told.contains("finish"));
        // SECTION_SIZE is 256 * 1024 = 262144. If the download keeps the 3 bytes and fetches the
        // remaining 262141, the file ends at 262144. Fetching the whole section again and
        // appending it would give 262147 instead.
        assertEquals(ApiServer.SECTION_SIZE, file.length());
        assertEquals(ApiServer.SECTION_SIZE, info.getTotalSize());
        assertEquals(1, java.nio.file.Files.readAllBytes(file.toPath())[0]);
    }
}
