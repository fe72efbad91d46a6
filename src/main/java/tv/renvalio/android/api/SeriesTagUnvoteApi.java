/*
 * Takes back a vote for a tag of a series; answers the series tag.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.SeriesTag;

/**
 * The mirror of SeriesTagVoteApi: it sends the same two keys, series_id and tag_id, to
 * series_tag/unvote. The getters let the caller tell which series and tag an answer belongs to.
 */
public class SeriesTagUnvoteApi extends AbsApi<SeriesTag> {
    private final String seriesId;
    private final String tagId;

    public SeriesTagUnvoteApi(String seriesId, String tagId) {
        super("series_tag/unvote", SeriesTag.class, true);
        this.seriesId = seriesId;
        this.tagId = tagId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getTagId() {
        return tagId;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("series_id", seriesId);
        params.put("tag_id", tagId);
    }
}
