package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.renvalio.android.api.SeriesShowApi;
import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.data.Tag;

@RunWith(RobolectricTestRunner.class)
public class TagListsTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    @Test
    public void tagAddRefusesAnEmptyNameThenMakesTheListWithTheSeries() {
        Intent intent = new Intent().putExtra("series", call(new SeriesShowApi("s2")));
        TagAddActivity activity = Robolectric.buildActivity(TagAddActivity.class, intent).setup().get();
        activity.findViewById(R.id.okBtn).performClick();
        assertEquals("请输入片单名称", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.etEdit)).setText("都市爱情精选");
        activity.findViewById(R.id.okBtn).performClick();
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Tag made = call(new TagShowApi(next.getStringExtra("tagId"), null));
        assertEquals("都市爱情精选", made.getDisplayedName());
        assertEquals("s2", made.getSeriesTags().get(0).getSeriesId());
    }

    @Test
    public void tagCreateFromTheSeriesTagPageMakesAListUnderTheTag() {
        Intent intent = new Intent().putExtra("tag", call(new TagShowApi("tag-movie", null))).putExtra("keyword", "movie");
        SeriesTagActivity page = Robolectric.buildActivity(SeriesTagActivity.class, intent).setup().get();
        page.findViewById(R.id.BtnAddSeriesToTag).performClick();
        Intent create = shadowOf(page).getNextStartedActivity();
        TagCreateActivity activity = Robolectric.buildActivity(TagCreateActivity.class, create).setup().get();
        ((EditText) activity.findViewById(R.id.etEdit)).setText("动作经典");
        ((EditText) activity.findViewById(R.id.TxtSearch)).setText("长安");
        activity.findViewById(R.id.okBtn).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有找到这部节目", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.TxtSearch)).setText("疾风");
        activity.findViewById(R.id.okBtn).performClick();
        waitUntil(activity::isFinishing);
        Tag made = call(new TagShowApi(shadowOf(activity).getNextStartedActivity().getStringExtra("tagId"), null));
        assertEquals("s3", made.getSeriesTags().get(0).getSeriesId());
    }
}
