/*
 * Tests adding tags to a series and creating a tag list from the series-tag page. seriesPage opens
 * a series and waits until the bottom button reads "添加标签", which shows that the page has loaded.
 * addTag clicks that button and builds the recorded TagAddActivity, waiting until its tag list has
 * rows. add finds a row by displayed name and clicks its add button, expecting the page to finish.
 * add relies on the rows that addTag waited for, so the helpers are called in that order.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.data.Tag;
import tv.renvalio.android.ocher.lewa.widget.PopupAddTagToSeriesAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TagListsTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    private static SeriesActivity seriesPage(String seriesId) {
        Intent intent = new Intent().putExtra("seriesId", seriesId);
        SeriesActivity page = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        waitUntil(() -> page.findViewById(R.id.BtnBriefCommentBottom) != null
                && ((TextView) page.findViewById(R.id.BtnBriefCommentBottom)).getText().toString().equals("添加标签"));
        return page;
    }

    private static TagAddActivity addTag(SeriesActivity page) {
        page.findViewById(R.id.BtnBriefCommentBottom).performClick();
        TagAddActivity activity = Robolectric.buildActivity(TagAddActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.List);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    private static void add(TagAddActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.List);
        List<Tag> tags = ((PopupAddTagToSeriesAdapter) list.getAdapter()).getListData();
        int i = 0;
        // A linear scan by displayed name; a name that is not listed ends in an
        // IndexOutOfBoundsException from get rather than an assertion.
        while (!tags.get(i).getDisplayedName().equals(name)) {
            i++;
        }
        list.getAdapter().getView(i, null, list).findViewById(R.id.BtnAdd).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tagAddRefusesAnEmptyNameThenAddsAListedTagAndATypedOneToTheSeries() {
        SeriesActivity page = seriesPage("s2");
        TagAddActivity activity = addTag(page);
        // Pressing OK with an empty name shows the prompt toast and keeps the page open, so a
        // listed tag can still be added from it.
        activity.findViewById(R.id.okBtn).performClick();
        assertEquals("请输入标签名称", ShadowToast.getTextOfLatestToast());
        add(activity, "好看");

        activity = addTag(page);
        ((EditText) activity.findViewById(R.id.etEdit)).setText("剧情紧凑");
        activity.findViewById(R.id.okBtn).performClick();
        add(activity, "剧情紧凑");

        // The additions are sent in the background, so the test waits until the server reports
        // three tags for s2 before reopening the page.
        waitUntil(() -> call(new SeriesShowApi("s2")).getSeriesTags().size() == 3);
        ViewGroup shown = (ViewGroup) seriesPage("s2").findViewById(R.id.BriefCommentTagList);
        Set<String> names = new HashSet<String>();
        // The last child is left out of the loop. The names are collected into a set, so their
        // order does not matter.
        for (int i = 0; i < shown.getChildCount() - 1; i++) {
            names.add(((TextView) shown.getChildAt(i).findViewById(R.id.Name)).getText().toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("好看", "剧情紧凑")), names);
    }

    @Test
    public void tagCreateFromTheSeriesTagPageMakesAListUnderTheTag() {
        // The series-tag page is given the fetched Tag and the keyword "movie".
        Intent intent = new Intent().putExtra("tag", call(new TagShowApi("tag-movie", null))).putExtra("keyword", "movie");
        SeriesTagActivity page = Robolectric.buildActivity(SeriesTagActivity.class, intent).setup().get();
        page.findViewById(R.id.BtnAddSeriesToTag).performClick();
        Intent create = shadowOf(page).getNextStartedActivity();
        TagCreateActivity activity = Robolectric.buildActivity(TagCreateActivity.class, create).setup().get();
        ((EditText) activity.findViewById(R.id.etEdit)).setText("动作经典");
        ((EditText) activity.findViewById(R.id.TxtSearch)).setText("长安");
        activity.findViewById(R.id.okBtn).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The first search finds nothing under this keyword, so a toast appears and the page stays
        // open for a second search.
        assertEquals("没有找到这部节目", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.TxtSearch)).setText("疾风");
        activity.findViewById(R.id.okBtn).performClick();
        waitUntil(activity::isFinishing);
        // On success the page finishes and starts the new list's page. Its tagId extra is used to
        // fetch the list, whose first entry must be s3.
        Tag made = call(new TagShowApi(shadowOf(activity).getNextStartedActivity().getStringExtra("tagId"), null));
        assertEquals("s3", made.getSeriesTags().get(0).getSeriesId());
    }
}
