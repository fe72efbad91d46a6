/*
 * Tags found by type and ancestor.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.Tag;

/**
 * Has two constructors: one passes offset and limit to the base list class, and the other leaves
 * them to that class.
 */
public class TagSearchApi extends AbsListApi<Tag> {
    public static final int TYPE_SERIES_GROUP = 10;
    public static final String MONGOID_SERIES = "tag-series";
    public static final String MONGOID_MOVIE = "tag-movie";

    private int[] t;
    private String ancestorTagIds;

    public TagSearchApi(int offset, int limit) {
        super("tag/search", Tag[].class, offset, limit);
    }

    public TagSearchApi() {
        super("tag/search", Tag[].class);
    }

    /**
     * t and ancestorTagIds are both optional. ancestorTagIds is a single String, not an array, and
     * is sent under ancestor_tag_ids as given.
     */
    public void setT(int[] t) {
        this.t = t;
    }

    public void setAncestorTagIds(String ancestorTagIds) {
        this.ancestorTagIds = ancestorTagIds;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // The base list parameters go first, and each unset optional value is then put as null.
        super.putParams(params);
        params.put("t", t);
        params.put("ancestor_tag_ids", ancestorTagIds);
    }
}
