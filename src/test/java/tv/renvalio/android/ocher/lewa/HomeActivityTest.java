package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    @Test
    public void startShowsListTabFilledFromServer() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView seriesList = (ListView) activity.findViewById(R.id.SeriesList);
        waitUntil(() -> seriesList.getAdapter().getCount() > 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TabBottomHome).getVisibility());
    }
}
