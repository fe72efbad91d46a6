/*
 * One list entry of the app's config on the server, a page at a time.
 */
package tv.renvalio.android.api;

import java.util.Map;

import tv.renvalio.peterson.api.AbsListApi;

public class ConfigShowListApi<T> extends AbsListApi<T> {
    private final String key;

    public ConfigShowListApi(Class<T[]> dataClass, String key) {
        super("config/show", dataClass);
        this.key = key;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        super.putParams(params);
        params.put("key", key);
    }
}
