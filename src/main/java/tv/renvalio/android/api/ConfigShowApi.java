/*
 * One entry of the app's config on the server, read into the given type.
 */
package tv.renvalio.android.api;

import java.util.Map;

import tv.renvalio.peterson.api.AbsApi;

public class ConfigShowApi<T> extends AbsApi<T> {
    private final String key;

    public ConfigShowApi(Class<T> dataClass, String key) {
        super("config/show", dataClass, false);
        this.key = key;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("key", key);
    }
}
