/*
 * The series of one tag, as series tags.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.SeriesTag;

/**
 * Pages through series_tag/index for one tag. tagId is fixed, and seriesCategories is optional: it
 * is put as null when setSeriesCategories was not called before the request is built.
 */
public class SeriesTagApi extends AbsListApi<SeriesTag> {
    private final String tagId;
    private String[] seriesCategories;

    public SeriesTagApi(String tagId) {
        super("series_tag/index", SeriesTag[].class);
        this.tagId = tagId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setSeriesCategories(String[] seriesCategories) {
        this.seriesCategories = seriesCategories;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // The base list parameters are added before tag_id and series_categories.
        super.putParams(params);
        params.put("tag_id", tagId);
        params.put("series_categories", seriesCategories);
    }
}
