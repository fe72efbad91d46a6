/*
 * An API call that answers one page of a list: offset and limit say which page, and the list
 * loader moves the offset on as the rows come in.
 */
package tv.renvalio.peterson.api;

import java.util.Map;

public abstract class AbsListApi<T> extends AbsApi<T[]> {
    public static final int DEFAULT_LIMIT = 20;

    private int offset;
    private int limit;

    protected AbsListApi(String path, Class<T[]> dataClass, int offset, int limit) {
        super(path, dataClass, false);
        this.offset = offset;
        this.limit = limit;
    }

    protected AbsListApi(String path, Class<T[]> dataClass) {
        this(path, dataClass, 0, DEFAULT_LIMIT);
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        params.put("offset", offset);
        params.put("limit", limit);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
