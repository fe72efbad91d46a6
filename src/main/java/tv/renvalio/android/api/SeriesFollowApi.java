/*
 * Follows a series, for the user or else the device.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;

/**
 * Sends only series_id and reads the answer as a Boolean. getSeriesId lets whoever holds the call
 * match that answer back to its series.
 */
public class SeriesFollowApi extends AbsApi<Boolean> {
    private final String seriesId;

    public SeriesFollowApi(String seriesId) {
        super("series/follow", Boolean.class, true);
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
