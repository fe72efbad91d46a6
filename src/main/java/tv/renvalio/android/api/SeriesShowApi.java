/*
 * One series with its videos and tags.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.Series;

/**
 * Reads one series whole. seriesTagsT and seriesTagsLimit are optional values for the tags part of
 * the request.
 */
public class SeriesShowApi extends AbsApi<Series> {
    private final String seriesId;
    private int[] seriesTagsT;
    /**
     * Because this is Integer rather than int, an unset limit stays null instead of 0, so the map
     * gets null and not a zero limit.
     */
    private Integer seriesTagsLimit;

    public SeriesShowApi(String seriesId) {
        super("series/show", Series.class, false);
        this.seriesId = seriesId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesTagsT(int[] seriesTagsT) {
        this.seriesTagsT = seriesTagsT;
    }

    public void setSeriesTagsLimit(Integer seriesTagsLimit) {
        this.seriesTagsLimit = seriesTagsLimit;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // series_id is always set, while the two tag keys are put as null unless their setters ran
        // first.
        params.put("series_id", seriesId);
        params.put("series_tags_t", seriesTagsT);
        params.put("series_tags_limit", seriesTagsLimit);
    }
}
