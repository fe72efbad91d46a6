/*
 * Robolectric tests that bind a row, then bind the same row again for another item by passing it
 * as convertView. This catches visibility, text, image or tag state left over from the previous
 * item. Fixtures are JSON written with single quotes, which read turns into double quotes before
 * the app's shared ObjectMapper binds them. The HomeActivity from setUp is the context for every
 * adapter.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.Series;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.data.VideoPlaySelectionItem;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.android.ocher.lewa.widget.ActivitySeriesFollowAdapter;
import tv.renvalio.android.ocher.lewa.widget.DownloadingAdapter;
import tv.renvalio.android.ocher.lewa.widget.PopupAddSeriesToTagAdapter;
import tv.renvalio.android.ocher.lewa.widget.SeriesTagAdapter;
import tv.renvalio.android.ocher.lewa.widget.VideoSelectionAdapter;

/**
 * The list rows that the screens recycle show only what their new item has.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRowsTest {
    /**
     * A series tag reused by the airing and unaired fixtures; the movie fixture uses its own tag
     * name.
     */
    private static final String TV = "{'t':4,'name':'电视剧'}";
    /**
     * Gives a series an image URL, so it has a cover where the other fixture has none.
     */
    private static final String COVER = "'image':{'url':'http://127.0.0.1:18480/files/s1.png'}";

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Every single quote becomes a double quote, so fixture text cannot contain a literal
     * apostrophe.
     */
    private static <T> T read(String json, Class<T> type) throws Exception {
        return DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(json.replace('\'', '"'), type);
    }

    /**
     * Wraps a series as the related object of an Activity. The watched video is added only when
     * given, so null leaves the field out entirely.
     */
    private static Activity follow(String series, String watched) throws Exception {
        return read("{'t':110300,'relatedObject':" + series
                + (watched == null ? "" : ",'watchedLatestVideo':" + watched) + "}", Activity.class);
    }

    @Test
    public void aRecycledFollowRowShowsItsOwnEpisodeLinesAndBadge() throws Exception {
        // Records episode 1 as viewed for series "a" before binding the rows.
        OcherUtils.setSeriesViewedVideoNumber("a", 1);
        Activity airing = follow("{'id':'a','name':'A','tags':[" + TV + "],'totalEpisodeCount':5,"
                + "'latestVideo':{'number':3}}", "{'number':2}");
        // Has no latest video and no watched video, so neither episode line should show.
        Activity unaired = follow("{'id':'b','name':'B','tags':[" + TV + "]}", null);
        Activity movie = follow("{'id':'m','name':'M','tags':[{'t':4,'name':'电影'}]}", null);
        ActivitySeriesFollowAdapter adapter = new ActivitySeriesFollowAdapter(home, "mine");
        adapter.setListData(Arrays.asList(unaired, airing, movie));

        // A fresh row for the unaired series starts with both episode lines hidden.
        View row = adapter.getView(0, null, null);
        TextView update = (TextView) row.findViewById(R.id.UpdateState);
        TextView watched = (TextView) row.findViewById(R.id.FollowerState);
        TextView badge = (TextView) row.findViewById(R.id.UpdateTip);
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(View.GONE, watched.getVisibility());

        // The same row rebound for the airing series must show the latest-episode line, the
        // watched line and the badge.
        adapter.getView(1, row, null);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("更新到3集", update.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals("我看到：第2集", watched.getText().toString());

        // The movie must hide the airing series' badge and watched line. The badge is INVISIBLE,
        // not GONE.
        adapter.getView(2, row, null);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(View.GONE, watched.getVisibility());

        // Rebinding in both directions checks that each bind sets visibility both ways, not only
        // once.
        adapter.getView(1, row, null);
        assertEquals(View.VISIBLE, watched.getVisibility());

        adapter.getView(0, row, null);
        assertEquals(View.GONE, watched.getVisibility());
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void aRecycledRowWithoutAnImageDropsThePreviousOne() throws Exception {
        String withCover = "{'id':'a','name':'A','tags':[],'followCount':0," + COVER + "}";
        String without = "{'id':'b','name':'B','tags':[],'followCount':0}";
        Drawable cover = new BitmapDrawable(home.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        SeriesTagAdapter seriesTags = new SeriesTagAdapter(home, "tag");
        seriesTags.setListData(new ArrayList<SeriesTag>(Arrays.asList(
                read("{'id':'st1','series':" + withCover + "}", SeriesTag.class),
                read("{'id':'st2','series':" + without + "}", SeriesTag.class))));
        View row = seriesTags.getView(0, null, null);
        ImageView image = (ImageView) row.findViewById(R.id.Image);
        // Sets a drawable by hand to stand for a loaded cover, so no image has to be downloaded.
        image.setImageDrawable(cover);
        seriesTags.getView(1, row, null);
        // Binding a series without a cover must replace the old drawable rather than keep it.
        assertNotSame(cover, image.getDrawable());

        // Same check for the add-to-tag popup rows, here with an empty Tag.
        PopupAddSeriesToTagAdapter found = new PopupAddSeriesToTagAdapter(home, "tag", new Tag());
        found.setListData(new ArrayList<Series>(Arrays.asList(read(withCover, Series.class), read(without, Series.class))));
        row = found.getView(0, null, null);
        image = (ImageView) row.findViewById(R.id.Image);
        image.setImageDrawable(cover);
        found.getView(1, row, null);
        assertNotSame(cover, image.getDrawable());

        // The first source has an icon and the second has none; after rebinding to the second, the
        // row must show no image at all.
        VideoSelectionAdapter sources = new VideoSelectionAdapter(home, Arrays.asList(
                read("{'videoId':'v1','name':'本地','icon':'default_image'}", VideoPlaySelectionItem.class),
                read("{'videoId':'v1','name':'网页'}", VideoPlaySelectionItem.class)));
        row = sources.getView(0, null, null);
        sources.getView(1, row, null);
        assertNull(((ImageView) row.findViewById(R.id.Image)).getDrawable());
    }

    @Test
    public void aDownloadRowUpdatedInPlaceStandsForTheNewTask() throws Exception {
        VideoDownloadInfo waiting = new VideoDownloadInfo();
        waiting.setVideoId("v1");
        waiting.setState(3);
        List<VideoDownloadInfo> tasks = new ArrayList<VideoDownloadInfo>(Arrays.asList(waiting));
        DownloadingAdapter adapter = new DownloadingAdapter(home, tasks);
        ListView list = new ListView(home);
        // Gives the adapter the ListView, so updateItem can find the visible row.
        adapter.setList(list);
        list.setAdapter(adapter);
        // Measuring and laying out the list makes it create its child rows; without this,
        // getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        VideoDownloadInfo running = new VideoDownloadInfo();
        running.setVideoId("v1");
        running.setState(1);
        // The new object has the same video id but is a different instance. The visible row's tag
        // must now be that new instance, not the one first bound.
        adapter.updateItem(running);
        assertSame(running, list.getChildAt(0).getTag(R.id.Url));
    }
}
