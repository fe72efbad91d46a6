/*
 * A user's activities of the types.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.Activity;

/**
 * The user counterpart of DeviceActivityApi. userId and the array t are fixed at construction and
 * sent after the base list parameters, and both have getters so a caller can match an answer to
 * its request.
 */
public class UserActivityApi extends AbsListApi<Activity> {
    private final String userId;
    private final int[] t;

    public UserActivityApi(String userId, int[] t) {
        super("activity/user", Activity[].class);
        this.userId = userId;
        this.t = t;
    }

    public String getUserId() {
        return userId;
    }

    public int[] getT() {
        return t;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        super.putParams(params);
        params.put("user_id", userId);
        params.put("t", t);
    }
}
