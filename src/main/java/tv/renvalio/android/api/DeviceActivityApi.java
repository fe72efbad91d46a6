/*
 * A device's activities of the types; "-" is this device.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsListApi;
import tv.renvalio.android.data.Activity;

/**
 * Lists a device's activities a page at a time. deviceId and the array t are fixed at construction
 * and are sent beside the base list parameters.
 */
public class DeviceActivityApi extends AbsListApi<Activity> {
    private final String deviceId;
    private final int[] t;

    public DeviceActivityApi(String deviceId, int[] t) {
        super("activity/device", Activity[].class);
        this.deviceId = deviceId;
        this.t = t;
    }

    public int[] getT() {
        return t;
    }

    @Override
    protected void putParams(Map<String, Object> params) {
        // The base list class adds its own parameters first, and then this call's two keys go in
        // beside them.
        super.putParams(params);
        params.put("device_id", deviceId);
        params.put("t", t);
    }
}
