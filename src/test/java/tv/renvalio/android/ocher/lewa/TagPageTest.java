package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.call;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.umeng.socialize.controller.UMSocialService;

import tv.renvalio.android.api.TagShowApi;
import tv.renvalio.android.data.SeriesTag;
import tv.renvalio.android.widget.IHHListAdapter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagPageTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    private int votes(String seriesId) {
        for (SeriesTag st : call(new TagShowApi("list-1", null)).getSeriesTags()) {
            if (st.getSeriesId().equals(seriesId)) {
                return st.getVoteCount();
            }
        }
        return -1;
    }

    @Test
    public void aListIsLikedSharedAndGetsASeriesFoundBySearch() {
        Intent intent = new Intent().putExtra("tagId", "list-1").putExtra("seriesCategories", new String[] {"电视剧"});
        TagActivity activity = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.List);
        waitUntil(() -> list.getAdapter().getCount() >= 4);

        int before = votes("s2");
        List<?> rows = ((IHHListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListData();
        int s2 = 0;
        while (!((SeriesTag) rows.get(s2)).getSeriesId().equals("s2")) {
            s2++;
        }
        View row = list.getAdapter().getView(s2 + 1, null, list);
        row.findViewById(R.id.btnUp).performClick();
        waitUntil(() -> votes("s2") == before + 1);

        activity.findViewById(R.id.ShareBtn).performClick();
        assertTrue(UMSocialService.getShared().get(0).contains("必看宫廷剧"));

        activity.findViewById(R.id.BtnAddSeriesToTag).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        SeriesAddActivity adding = Robolectric.buildActivity(SeriesAddActivity.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.TxtSearch)).setText("疾风");
        final ListView found = (ListView) adding.findViewById(R.id.seriesList);
        waitUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2);
        found.getAdapter().getView(0, null, found).findViewById(R.id.BtnAdd).performClick();
        waitUntil(() -> votes("s3") == 1);
    }
}
