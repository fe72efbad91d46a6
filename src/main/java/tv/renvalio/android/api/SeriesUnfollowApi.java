/*
 * Unfollows a series.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;

/**
 * The reverse of SeriesFollowApi, with the same single series_id key. Its answer is read as a
 * Boolean in the same way.
 */
public class SeriesUnfollowApi extends AbsApi<Boolean> {
    private final String seriesId;

    public SeriesUnfollowApi(String seriesId) {
        super("series/unfollow", Boolean.class, true);
        this.seriesId = seriesId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("series_id", seriesId);
    }
}
