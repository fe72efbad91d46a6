/*
 * Which platforms the app shares to by itself.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.AutoShare;

public class AutoShareApi extends AbsApi<AutoShare> {

    public AutoShareApi() {
        super("config/auto_share", AutoShare.class, false);
    }

    @Override
    protected void putParams(Map<String, Object> params) {
    }
}
