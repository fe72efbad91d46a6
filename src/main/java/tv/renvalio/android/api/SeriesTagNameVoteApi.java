/*
 * Votes for a tag of a series by the tag's name, making the tag when it is new.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.SeriesTag;

public class SeriesTagNameVoteApi extends AbsApi<SeriesTag> {
    private final String seriesId;
    private final String tagName;
    private final int t;

    public SeriesTagNameVoteApi(String seriesId, String tagName, int t) {
        super("series_tag/name_vote", SeriesTag.class, true);
        this.seriesId = seriesId;
        this.tagName = tagName;
        this.t = t;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public int getT() {
        return t;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("series_id", seriesId);
        params.put("tag_name", tagName);
        params.put("t", t);
    }
}
