package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.app.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    private SeriesActivity open(String seriesId) {
        Intent intent = new Intent().putExtra("seriesId", seriesId);
        final SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.Intro) != null
                && ((TextView) activity.findViewById(R.id.Intro)).getText().length() > 0);
        return activity;
    }

    @Test
    public void followAndUnfollowChangeTheServersState() {
        SeriesActivity activity = open("s2");
        activity.findViewById(R.id.FollowBtn).performClick();
        waitUntil(() -> call(new SeriesShowApi("s2")).isFollowed());
        activity.findViewById(R.id.FollowBtn).performClick();
        waitUntil(() -> !call(new SeriesShowApi("s2")).isFollowed());
    }

    @Test
    public void pickingAnEpisodeAndSourcePlaysItAndRecordsTheWatch() {
        SeriesActivity activity = open("s1");
        ViewGroup episodes = (ViewGroup) activity.findViewById(R.id.EpisodeList);
        ((ViewGroup) episodes.getChildAt(0)).getChildAt(0).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getAction());
        assertTrue(started.getStringExtra("videoPlayUrl").endsWith("video-v1-1.mp4"));
        waitUntil(() -> call(new SeriesShowApi("s1")).getFollowActivity() != null);
    }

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
        assertTrue(com.umeng.socialize.controller.UMSocialService.getShared().get(0).contains("长安夜话"));
        activity.findViewById(R.id.btnDesk).performClick();
        Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(
                shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("长安夜话", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void moviesAndShowsGetTheirOwnViewsAndDownloadPages() {
        SeriesActivity movie = open("s3");
        movie.findViewById(R.id.MovieDownBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> {
            Intent service = shadowOf(movie).getNextStartedService();
            return service != null && service.getIntExtra("type", -1) == 2;
        });

        SeriesActivity show = open("s4");
        show.findViewById(R.id.VarietyDownBtn).performClick();
        Intent next = shadowOf(show).getNextStartedActivity();
        assertEquals(DownloadVarietyActivity.class.getName(), next.getComponent().getClassName());
        DownloadVarietyActivity download = Robolectric.buildActivity(DownloadVarietyActivity.class, next).setup().get();
        ViewGroup issues = (ViewGroup) download.findViewById(R.id.EpisodeList);
        issues.getChildAt(0).performClick();
        download.findViewById(R.id.btnSelect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> {
            Intent service = shadowOf(download).getNextStartedService();
            return service != null && service.getIntExtra("type", -1) == 2;
        });
    }
}
