/*
 * Exercises the series page against the stub server: following, picking an episode and a source,
 * voting on tags, sharing, adding a desktop shortcut, and downloading movies and variety shows.
 * open builds SeriesActivity for a series id and blocks until the intro text is filled, so every
 * test begins after the series has loaded. Results are checked either through what the activity
 * started or broadcast, as recorded by Robolectric's shadows, or by fetching the series again with
 * call and waiting for its state to change, because the page sends its requests in the background.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import java.util.Arrays;

import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.deserializer.DeserializerUtils;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    private SeriesActivity open(String seriesId) {
        Intent intent = new Intent().putExtra("seriesId", seriesId);
        final SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        // Intro may not exist yet or may still be empty, so both conditions are checked before the
        // page counts as loaded.
        waitUntil(() -> activity.findViewById(R.id.Intro) != null
                && ((TextView) activity.findViewById(R.id.Intro)).getText().length() > 0);
        return activity;
    }

    @Test
    public void followAndUnfollowChangeTheServersState() {
        SeriesActivity activity = open("s2");
        activity.findViewById(R.id.FollowBtn).performClick();
        waitUntil(() -> call(new SeriesShowApi("s2")).isFollowed());
        // A second click on the same button toggles the follow state back, which the next wait
        // confirms on the server.
        activity.findViewById(R.id.FollowBtn).performClick();
        waitUntil(() -> !call(new SeriesShowApi("s2")).isFollowed());
    }

    @Test
    public void pickingAnEpisodeAndSourcePlaysItAndRecordsTheWatch() throws Exception {
        SeriesActivity activity = open("s1");
        // a video of the series without a number is passed over
        java.lang.reflect.Field field = SeriesActivity.class.getDeclaredField("series");
        // The series field is private, so reflection is used to reach the loaded model. Inserting
        // v0 at index 0 checks that the first episode button still resolves to v1, as the asserted
        // URL shows.
        field.setAccessible(true);
        ((tv.renvalio.android.data.Series) field.get(activity)).getVideos().add(0, DeserializerUtils.DEFAULT_OBJECT_MAPPER
                .readValue("{\"id\":\"v0\",\"t\":0}", tv.renvalio.android.data.Video.class));
        ViewGroup episodes = (ViewGroup) activity.findViewById(R.id.EpisodeList);
        ((ViewGroup) episodes.getChildAt(0)).getChildAt(0).performClick();
        // The source dialog and its list are built asynchronously, so the wait covers the dialog,
        // its ListView and its adapter.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the source at position 1 must start the player with that source's URL.
        shadowOf(dialog).clickOnItem(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The player is started by an action equal to its class name, not by a component, so the
        // action is what gets compared.
        assertEquals(VideoPlayerActivity.class.getName(), started.getAction());
        assertTrue(started.getStringExtra("videoPlayUrl").endsWith("video-v1-1.mp4"));
        // The watch is recorded in the background. It shows up on the server as a non-null follow
        // activity for the series.
        waitUntil(() -> call(new SeriesShowApi("s1")).getFollowActivity() != null);
    }

    /**
     * Reads s1 from the server and returns the voted flag of the c-good tag. A missing tag throws,
     * so it fails the test instead of reading as "not voted".
     */
    private boolean votedGood() {
        for (tv.renvalio.android.data.SeriesTag st : call(new SeriesShowApi("s1")).getSeriesTags()) {
            if (st.getTagId().equals("c-good")) {
                return st.isVoted();
            }
        }
        throw new AssertionError("no tag");
    }

    @Test
    public void votingATagAddingATagSharingAndTheShortcut() {
        SeriesActivity activity = open("s1");
        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.BriefCommentTagList);
        // The first click votes the tag up and the second click withdraws the vote; each change is
        // awaited on the server.
        tags.getChildAt(0).findViewById(R.id.btnUp).performClick();
        waitUntil(this::votedGood);
        tags.getChildAt(0).findViewById(R.id.btnUp).performClick();
        waitUntil(() -> !votedGood());

        activity.findViewById(R.id.BtnBriefCommentBottom).performClick();
        assertEquals(TagAddActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.IntroWrap).performClick();
        assertEquals(DetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnShare).performClick();
        // The text recorded by the share service must contain the series title.
        assertTrue(com.umeng.socialize.controller.UMSocialService.getShared().get(0).contains("长安夜话"));
        // the share is set up on the page's own service, the one its sign-in result reaches
        assertEquals(Arrays.asList(SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT), Arrays.asList(
                UMServiceFactory.getUMSocialService(SeriesActivity.class.getName(), RequestType.SOCIAL).getConfig().getPlatforms()));
        // a square cover goes into the shortcut and stays shown
        Bitmap cover = Bitmap.createBitmap(new int[64 * 64], 64, 64, Bitmap.Config.ARGB_8888);
        ((ImageView) activity.findViewById(R.id.Image)).setImageBitmap(cover);
        // The shortcut takes the cover bitmap from the ImageView, which still displays it, so the
        // bitmap must come back unrecycled.
        activity.findViewById(R.id.btnDesk).performClick();
        assertFalse(cover.isRecycled());
        // The newest broadcast is the shortcut install, carrying the series title as its name.
        Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(
                shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("长安夜话", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void moviesAndShowsGetTheirOwnViewsAndDownloadPages() {
        SeriesActivity movie = open("s3");
        movie.findViewById(R.id.MovieDownBtn).performClick();
        // Confirming the movie download dialog must start the download service with type 2,
        // followed by the success toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> {
            Intent service = shadowOf(movie).getNextStartedService();
            return service != null && service.getIntExtra("type", -1) == 2;
        });
        waitUntil(() -> "下载任务添加完成:)".equals(ShadowToast.getTextOfLatestToast()));

        SeriesActivity show = open("s4");
        show.findViewById(R.id.VarietyDownBtn).performClick();
        // For a show, the download button opens DownloadVarietyActivity instead of a dialog; that
        // activity is then built from the recorded intent.
        Intent next = shadowOf(show).getNextStartedActivity();
        assertEquals(DownloadVarietyActivity.class.getName(), next.getComponent().getClassName());
        DownloadVarietyActivity download = Robolectric.buildActivity(DownloadVarietyActivity.class, next).setup().get();
        ViewGroup issues = (ViewGroup) download.findViewById(R.id.EpisodeList);
        // Two passes each select one issue and confirm it, so the second batch is added while the
        // same page is still open.
        for (int i = 0; i < 2; i++) {
            // a second batch on the same page is added as the first
            issues.getChildAt(i).performClick();
            download.findViewById(R.id.btnSelect).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> {
                Intent service = shadowOf(download).getNextStartedService();
                return service != null && service.getIntExtra("type", -1) == 2;
            });
            // isRunning must go false before the next pass, so the second batch only starts after
            // the first has been handed off.
            waitUntil(() -> !download.isRunning);
        }
    }
}
