/*
 * Smoke tests that each secondary screen, launched with the extras it reads, shows or loads what
 * the stub server provides. Each test starts from freshApp, builds the activity through
 * Robolectric, and blocks with waitUntil on lists that background requests fill; several then
 * click a row and check which activity was started next. Some extras are model objects fetched
 * beforehand with call, so those screens get their data directly instead of by id. The last test
 * calls the WebView client and the VideoView completion listener by hand, because the shadows only
 * record what they are asked to load or play.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.api.VideoWatchApi;
import tv.renvalio.android.data.Tag;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    @Test
    public void searchActivityListsWhatTheKeywordFindsAndOpensIt() {
        Intent intent = new Intent().putExtra("keyword", "长安");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.searchList);
        // The adapter is filled asynchronously; the search for this keyword must yield exactly two
        // rows.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Passing a null convertView builds a fresh row whose click listener runs, and
        // getNextStartedActivity returns the intent that the click recorded.
        list.getAdapter().getView(0, null, list).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void detailActivityShowsTheIntroduction() {
        // The series object itself is the extra, so the description is already present after setup
        // and no wait is needed.
        Intent intent = new Intent().putExtra("series", call(new SeriesShowApi("s1")));
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The expected text keeps its line break, so the description must be shown with newlines
        // preserved.
        assertEquals("长安城里的\n一段往事。",
                ((TextView) activity.findViewById(R.id.Description)).getText().toString());
    }

    @Test
    public void pageActivityLoadsItsPageUrl() {
        Intent intent = new Intent().putExtra("title", "版权通知").putExtra("pageUrl", "http://127.0.0.1:18480/files/page-about.html");
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        // ShadowWebView records the last URL passed to the WebView, which must be the pageUrl
        // extra unchanged.
        assertEquals("http://127.0.0.1:18480/files/page-about.html",
                shadowOf((WebView) activity.findViewById(R.id.Main)).getLastLoadedUrl());
    }

    @Test
    public void tagActivityShowsTheListsSeries() {
        Intent intent = new Intent().putExtra("tagId", "list-1");
        TagActivity activity = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.List);
        waitUntil(() -> list.getAdapter().getCount() >= 4);
        // The title comes from the list's name, checked once the series rows have arrived.
        assertEquals("必看宫廷剧", ((TextView) activity.findViewById(R.id.Title)).getText().toString());
    }

    @Test
    public void seriesTagActivityShowsTheSeriesUnderTheTag() {
        // The Tag is fetched first and passed whole, together with a keyword, as the screen's
        // extras.
        Tag tag = call(new TagShowApi("g-ancient", null));
        Intent intent = new Intent().putExtra("tag", tag).putExtra("keyword", "tvplay");
        SeriesTagActivity activity = Robolectric.buildActivity(SeriesTagActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.tagList);
        // This wait is the test's only check: it needs at least two series under the tag.
        waitUntil(() -> list.getAdapter().getCount() >= 2);
    }

    @Test
    public void playRecordListsTheWatchedSeries() {
        // Recording a watch of v5 on the server gives the play record something to list.
        call(new VideoWatchApi("v5"));
        PlayRecordActivity activity = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.List);
        waitUntil(() -> list.getAdapter().getCount() >= 2);
        list.getAdapter().getView(0, null, list).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void webVideoRunsTheParseScriptOnThePageAndThePlayerPlaysTheSections() {
        Intent intent = new Intent().putExtra("videoId", "v1")
                .putExtra("videoPageUrl", "http://127.0.0.1:18480/files/page-v1.html");
        tv.renvalio.android.app.WebVideoActivity web = Robolectric.buildActivity(
                tv.renvalio.android.app.WebVideoActivity.class, intent).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:18480/files/page-v1.html", shadowOf(webView).getLastLoadedUrl());
        // onPageFinished is invoked by hand. The activity is then expected to load a javascript:
        // URL, which is how the parse script runs on the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:18480/files/page-v1.html");
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));

        // The player is given two section URIs. It starts on the first and moves to the next when
        // playback completes.
        Intent play = new Intent().putExtra("videoPlayUris", new String[] {"file:///a-1.mp4", "file:///a-2.mp4"});
        tv.renvalio.android.app.VideoPlayerActivity player = Robolectric.buildActivity(
                tv.renvalio.android.app.VideoPlayerActivity.class, play).setup().get();
        android.widget.VideoView video = (android.widget.VideoView) player.findViewById(R.id.player_surface);
        assertEquals("file:///a-1.mp4", shadowOf(video).getVideoURIString());
        // The null stands in for the MediaPlayer argument. The completion alone must advance the
        // VideoView to the second URI.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("file:///a-2.mp4", shadowOf(video).getVideoURIString());
    }
}
