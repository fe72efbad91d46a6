/*
 * Data an API answered, with the time it was fetched, kept in the database under a key so that a
 * screen can show it at once and fetch again only when it is too old.
 */
package tv.renvalio.android.data;

public class CachedData {
    private Object data;
    private long updatedAt;

    /**
     * The data stored under the key, or null when there is none.
     */
    public static CachedData readFromDatabase(String key) {
        return DataMgr.getInstance().readCachedData(key);
    }

    public Object getData() {
        return data;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void save(DataMgr dataMgr, String key) {
        dataMgr.saveCachedData(key, data, updatedAt);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
