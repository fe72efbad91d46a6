/*
 * Signs the user out.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;

/**
 * Sends no parameters of its own, and the answer is read as a Boolean.
 */
public class LogoutApi extends AbsApi<Boolean> {

    public LogoutApi() {
        super("user/logout", Boolean.class, true);
    }

    /**
     * Left empty because there is nothing to add to the map.
     */
    @Override
    protected void putParams(Map<String, Object> params) {
    }
}
