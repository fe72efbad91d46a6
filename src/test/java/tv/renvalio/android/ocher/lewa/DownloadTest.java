/*
 * Drives downloads through the app: episodes are picked on a download page and confirmed, the
 * service intents the app starts are collected from Robolectric's record, and each is handed by
 * hand to a DownloadService built with Robolectric, which does not run started services on its
 * own. Files then land under StorageUtils.FILE_ROOT from the stub server, and the mine tab lists
 * and deletes them. Other tests cover a failed URL request with the server stopped, and a download
 * info added while unfinished ones are already stored. setUp wipes the storage root, so files left
 * by an earlier test are never counted.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.ocher.lewa.download.DownloadManager;
import tv.renvalio.android.ocher.lewa.download.DownloadService;
import tv.renvalio.apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        StorageUtils.delete(new File(StorageUtils.FILE_ROOT));
    }

    @Test
    public void choosingTwoEpisodesDownloadsBothToStorage() throws Exception {
        // The series comes from the stub server first; call fails the test at once if that request
        // does not succeed.
        Intent intent = new Intent().putExtra("series", call(new SeriesShowApi("s1")));
        DownloadSelectionActivity activity = Robolectric.buildActivity(DownloadSelectionActivity.class, intent)
                .setup().get();
        // The first child of btnContainer is a row of episode buttons; its first two are chosen.
        ViewGroup line = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.btnContainer)).getChildAt(0);
        line.findViewById(R.id.Button1).performClick();
        line.findViewById(R.id.Button2).performClick();
        activity.findViewById(R.id.btnSelect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // getNextStartedService takes each recorded intent off the list once, so the intents are
        // gathered across wait steps until both have appeared.
        final List<Intent> started = new ArrayList<Intent>();
        waitUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedService();
            if (next != null) {
                started.add(next);
            }
            return started.size() == 2;
        });
        // the system runs the download service for the intents the app sent
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent("tv.renvalio.android.ocher.lewa.download.service").putExtra("type", 1)).create();
        service.startCommand(0, 1);
        for (Intent i : started) {
            service.withIntent(i).startCommand(0, 2);
        }
        // Downloading from the stub takes longer than the default wait, so this waits up to 30
        // seconds.
        waitUntil(() -> DownloadManager.getFileList().size() == 2, 30000);
        // Each file is expected to be exactly ApiServer.SECTION_SIZE bytes long, under a name made
        // of the series title, the episode and a numeric suffix.
        assertEquals(ApiServer.SECTION_SIZE, new File(StorageUtils.FILE_ROOT, "长安夜话 第1集-2.mp4").length());
        assertEquals(ApiServer.SECTION_SIZE, new File(StorageUtils.FILE_ROOT, "长安夜话 第2集-1.mp4").length());
        assertEquals(4, DownloadManager.getFileList().get(0).getState());

        // the mine tab lists both; in edit mode a click deletes one, files and task
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.TabMy).performClick();
        ListView downloads = (ListView) home.findViewById(R.id.downList);
        assertEquals(2, downloads.getAdapter().getCount());
        home.findViewById(R.id.mine_edit_btn).performClick();
        // getView builds the row for position 0 so its title can be read and the same row clicked.
        View row = downloads.getAdapter().getView(0, null, downloads);
        String title = ((TextView) row.findViewById(R.id.list_title)).getText().toString();
        // A file whose name starts with the same title but has more before the suffix; it is
        // expected to survive, so deletion must match the exact file name, not a prefix.
        File others = new File(StorageUtils.FILE_ROOT, title + "花絮-1.mp4");
        assertTrue(others.createNewFile());
        downloads.performItemClick(row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's click posted before the list and files are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, downloads.getAdapter().getCount());
        assertFalse(new File(StorageUtils.FILE_ROOT, title + "-1.mp4").exists());
        assertTrue(others.exists());
        // Earlier recorded service intents are skipped until the one of type 6, which is then
        // given to the service so its file list drops to one.
        Intent delete = shadowOf(home).getNextStartedService();
        while (delete.getIntExtra("type", -1) != 6) {
            delete = shadowOf(home).getNextStartedService();
        }
        service.withIntent(delete).startCommand(0, 3);
        assertEquals(1, DownloadManager.getFileList().size());
    }

    @Test
    public void aFailedUrlRequestEndsTheBatchOfEitherDownloadPageWithAMessage() {
        Intent intent = new Intent().putExtra("series", call(new SeriesShowApi("s1")));
        // Both series are fetched while the server is still up, since call requires success; the
        // stop below then makes only the download URL requests fail.
        Intent show = new Intent().putExtra("series", call(new SeriesShowApi("s4")));
        DownloadSelectionActivity activity = Robolectric.buildActivity(DownloadSelectionActivity.class, intent)
                .setup().get();
        AppTestSupport.stopServer();
        ViewGroup line = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.btnContainer)).getChildAt(0);
        line.findViewById(R.id.Button1).performClick();
        activity.findViewById(R.id.btnSelect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first page shows its failure toast and is expected to end its batch, so isRunning
        // turns false.
        waitUntil(() -> "下载任务添加失败:)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isRunning);

        // so does a show's download page
        DownloadVarietyActivity variety = Robolectric.buildActivity(DownloadVarietyActivity.class, show).setup().get();
        ((ViewGroup) variety.findViewById(R.id.EpisodeList)).getChildAt(0).performClick();
        variety.findViewById(R.id.btnSelect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second toast, from the show's page, brings the count to 2 and carries the same
        // message.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("下载任务添加失败:)", ShadowToast.getTextOfLatestToast());
        assertFalse(variety.isRunning);
    }

    @Test
    public void aTaskAddedBeforeTheManagerRunsKeepsTheUnfinishedOnes() {
        // The managers are set up here because the test writes to DataMgr before any activity or
        // service exists.
        OcherUtils.initManagers(RuntimeEnvironment.getApplication());
        VideoDownloadInfo paused = new VideoDownloadInfo();
        paused.setVideoId("v5");
        paused.setSeriesName("都市心跳");
        paused.setNumber(1);
        paused.setState(2);
        // The stored list holds one unfinished entry with state 2 before the service starts.
        DataMgr.getInstance().updateSetting(new Setting("Download.Info", new ArrayList<VideoDownloadInfo>(Arrays.asList(paused))));
        VideoDownloadInfo added = new VideoDownloadInfo();
        added.setVideoId("v6");
        added.setSeriesName("都市心跳");
        added.setNumber(2);

        // The service is created with a type 2 intent that carries the new download info.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent("tv.renvalio.android.ocher.lewa.download.service").putExtra("type", 2)
                        .putExtra("videoDownloadInfo", added)).create();
        service.startCommand(0, 1);
        // The stored entry comes first and the added one after it, and both are written back, so
        // the stored list now has 2.
        assertEquals(Arrays.asList(paused, added), DownloadManager.getDownloadInfo());
        assertEquals(2, DataMgr.getInstance().getSetting("Download.Info").getListValue().size());
        service.withIntent(new Intent("tv.renvalio.android.ocher.lewa.download.service").putExtra("type", 3))
                .startCommand(0, 2);
    }
}
