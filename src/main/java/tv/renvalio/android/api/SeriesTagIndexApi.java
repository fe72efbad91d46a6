/*
 * The series tags of one curated list.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.SeriesTag;

/**
 * Sends the same keys as SeriesTagApi but to tag/series_tag_index. Here seriesCategories is a
 * final constructor argument rather than a setter.
 */
public class SeriesTagIndexApi extends AbsListApi<SeriesTag> {
    private final String tagId;
    private final String[] seriesCategories;

    public SeriesTagIndexApi(String tagId, String[] seriesCategories) {
        super("tag/series_tag_index", SeriesTag[].class);
        this.tagId = tagId;
        this.seriesCategories = seriesCategories;
    }

    public String getTagId() {
        return tagId;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // The base list parameters go first, and then the two values fixed at construction are
        // added.
        super.putParams(params);
        params.put("tag_id", tagId);
        params.put("series_categories", seriesCategories);
    }
}
