/*
 * The tags of one series.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.SeriesTag;

/**
 * Unlike most calls here, seriesId is not a constructor argument. setSeriesId must run before the
 * request is built, or series_id is put as null.
 */
public class SeriesSeriesTagIndexApi extends AbsListApi<SeriesTag> {
    private String seriesId;

    public SeriesSeriesTagIndexApi() {
        super("series/series_tag_index", SeriesTag[].class);
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // The base list parameters are added before series_id.
        super.putParams(params);
        params.put("series_id", seriesId);
    }
}
