/*
 * One tag with its series tags.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.Tag;

/**
 * Reads one tag whole. tagId and the array seriesCategories are both fixed at construction, and
 * the array is sent as one value under series_categories.
 */
public class TagShowApi extends AbsApi<Tag> {
    private final String tagId;
    private final String[] seriesCategories;

    public TagShowApi(String tagId, String[] seriesCategories) {
        super("tag/show", Tag.class, false);
        this.tagId = tagId;
        this.seriesCategories = seriesCategories;
    }

    public String getTagId() {
        return tagId;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("tag_id", tagId);
        params.put("series_categories", seriesCategories);
    }
}
