/*
 * One call of the app's API: the path under the API's base URL, the parameters it sends and the
 * type its answer's data is read into. NetworkMgr sends it and hands back an ApiCallResponse.
 */
package tv.renvalio.peterson.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsApi<T> {
    private final String path;
    private final Class<T> dataClass;
    private final boolean post;

    protected AbsApi(String path, Class<T> dataClass, boolean post) {
        this.path = path;
        this.dataClass = dataClass;
        this.post = post;
    }

    /**
     * Adds this call's parameters; a null value is left out.
     */
    protected void putParams(Map<String, Object> params) {
    }

    /**
     * The parameters as sent: an array becomes its values joined by commas, empty slots left out.
     */
    public final Map<String, String> getParams() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        putParams(values);
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof int[]) {
                value = join(Arrays.toString((int[]) value));
            } else if (value instanceof Object[]) {
                List<Object> items = new ArrayList<Object>(Arrays.asList((Object[]) value));
                items.removeAll(Collections.singleton(null));
                value = join(items.toString());
            }
            if (value != null) {
                params.put(entry.getKey(), String.valueOf(value));
            }
        }
        return params;
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    public String getPath() {
        return path;
    }

    public boolean isPost() {
        return post;
    }

    private static String join(String arrayText) {
        return arrayText.substring(1, arrayText.length() - 1).replace(", ", ",");
    }
}
