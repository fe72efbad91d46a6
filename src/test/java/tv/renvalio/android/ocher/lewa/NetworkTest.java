/*
 * Checks the network layer without any screens: query string parsing, how API objects turn their
 * fields into request parameters, how activity JSON picks its class, and how a server error or a
 * stopped server reaches the caller of NetworkMgr.doApiCall.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tv.renvalio.android.api.LoginApi;
import tv.renvalio.android.api.SeriesSearchApi;
import tv.renvalio.android.api.UserActivityApi;
import tv.renvalio.android.data.Activity;
import tv.renvalio.android.data.ActivityDeviceSeriesAutoFollow;
import tv.renvalio.android.data.ActivityUserSeriesFollow;
import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;
import tv.renvalio.peterson.network.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    @Test
    public void queryParamsKeepEveryValueDecoded() {
        // Repeated keys keep every value in order, percent escapes are decoded as UTF-8, a key
        // with no equals sign gets an empty string, and the fragment is not part of the last
        // value; a URL with no query gives an empty map.
        Map<String, List<String>> params = NetworkUtils.getQueryParams(
                "intent://x.Y/?a=1&a=2&title=%E7%94%B5%E5%BD%B1&flag#frag");
        assertEquals(Arrays.asList("1", "2"), params.get("a"));
        assertEquals(Arrays.asList("电影"), params.get("title"));
        assertEquals(Arrays.asList(""), params.get("flag"));
        assertTrue(NetworkUtils.getQueryParams("http://host/path").isEmpty());
    }

    @Test
    public void requestParamsJoinArraysAndLeaveOutNulls() {
        // A null keyword leaves that key out; a null array element is dropped and the rest are
        // joined with commas; numbers become decimal strings.
        SeriesSearchApi api = new SeriesSearchApi(null);
        api.setTags(new String[] {"古装", null, "电视剧"});
        api.setOffset(20);
        Map<String, String> params = api.getParams();
        assertEquals("古装,电视剧", params.get("tags"));
        assertEquals("20", params.get("offset"));
        assertFalse(params.containsKey("keyword"));
        assertEquals("110100,110500", new UserActivityApi("u1", new int[] {110100, 110500}).getParams().get("t"));
    }

    @Test
    public void activitiesAreReadIntoTheClassOfTheirKind() throws Exception {
        // The t field selects the subclass: 110100 and 110600 map to their own classes, while an
        // unknown t such as 1 falls back to Activity itself; the unknown property inside
        // relatedObject must not make reading fail.
        Activity[] activities = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(
                "[{\"t\":110100,\"relatedObject\":{\"id\":\"s1\",\"unknown\":1}},{\"t\":110600},{\"t\":1}]",
                Activity[].class);
        assertTrue(activities[0] instanceof ActivityUserSeriesFollow);
        assertEquals("s1", activities[0].getRelatedObject().getId());
        assertTrue(activities[1] instanceof ActivityDeviceSeriesAutoFollow);
        assertEquals(Activity.class, activities[2].getClass());
    }

    @Test
    public void anErrorAnswerOrADownServerReachesTheCallerAsNotSucceeded() {
        // A refusal from the server comes back as not succeeded, with its message passed through
        // in getError.
        ApiCallResponse<?> refused = NetworkMgr.doApiCall(RuntimeEnvironment.getApplication(),
                new LoginApi("lihua", "wrong"));
        assertFalse(refused.isSucceeded());
        assertEquals("wrong name or password", refused.getError());

        AppTestSupport.stopServer();
        // With the server stopped, the same call shape also comes back as not succeeded, and with
        // no data.
        ApiCallResponse<?> down = NetworkMgr.doApiCall(RuntimeEnvironment.getApplication(),
                new LoginApi("lihua", "secret1"));
        assertFalse(down.isSucceeded());
        assertNull(down.getData());
    }
}
