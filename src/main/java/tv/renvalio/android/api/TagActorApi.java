/*
 * The star tags.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.Tag;

/**
 * Takes no arguments, so its request carries only what the base list class adds.
 */
public class TagActorApi extends AbsListApi<Tag> {

    public TagActorApi() {
        super("tag/actor", Tag[].class);
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // This override adds nothing beyond the base list parameters.
        super.putParams(params);
    }
}
