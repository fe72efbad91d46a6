/*
 * The featured tags under a key.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.Tag;

/**
 * The only constructor takes offset and limit and hands them to the base list class. key is
 * optional and is put as null if setKey was not called.
 */
public class TagFeaturedApi extends AbsListApi<Tag> {
    private String key;

    public TagFeaturedApi(int offset, int limit) {
        super("tag/featured", Tag[].class, offset, limit);
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        super.putParams(params);
        params.put("key", key);
    }
}
