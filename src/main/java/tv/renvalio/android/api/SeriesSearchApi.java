/*
 * Series found by keyword and tags.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.Series;

/**
 * keyword is fixed at construction. tags and seriesCategories are optional and must be set before
 * the request is built, because putParams reads them only then.
 */
public class SeriesSearchApi extends AbsListApi<Series> {
    private final String keyword;
    private String[] tags;
    private String[] seriesCategories;

    public SeriesSearchApi(String keyword) {
        super("series/search", Series[].class);
        this.keyword = keyword;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setSeriesCategories(String[] seriesCategories) {
        this.seriesCategories = seriesCategories;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // Base list parameters go first. Of the three keys that follow, tags and series_categories
        // are put as null when their setters never ran.
        super.putParams(params);
        params.put("keyword", keyword);
        params.put("tags", tags);
        params.put("series_categories", seriesCategories);
    }
}
