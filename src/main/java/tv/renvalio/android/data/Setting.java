/*
 * One named setting: a map, a list or a number, kept by DataMgr.
 */
package tv.renvalio.android.data;

import java.util.List;
import java.util.Map;

public class Setting {
    private final String key;
    private final Object value;

    /**
     * Takes any object, so DataMgr can wrap what it read back; the public constructors allow only
     * a map, a list or a long.
     */
    Setting(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Setting(String key, Map<?, ?> value) {
        this(key, (Object) value);
    }

    public Setting(String key, List<?> value) {
        this(key, (Object) value);
    }

    /**
     * The long is boxed to Long, the type getLongValue casts to and getSettingLongValueWithDefault
     * checks for.
     */
    public Setting(String key, long value) {
        this(key, (Object) value);
    }

    public String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    public List<?> getListValue() {
        return value instanceof List ? (List<?>) value : null;
    }

    public long getLongValue() {
        // Throws ClassCastException when the value isn't a Long, unlike the list and map getters,
        // which give null.
        return (Long) value;
    }

    public Map<?, ?> getMapValue() {
        return value instanceof Map ? (Map<?, ?>) value : null;
    }
}
