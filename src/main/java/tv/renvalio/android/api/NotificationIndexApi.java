/*
 * The notifications for this device.
 */
package tv.renvalio.android.api;

import java.util.Map;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.android.data.Notification;

/**
 * Takes no parameters and reads the whole answer as an array of Notification, not a page at a
 * time, since it extends AbsApi.
 */
public class NotificationIndexApi extends AbsApi<Notification[]> {

    public NotificationIndexApi() {
        super("notification/index", Notification[].class, false);
    }

    @Override
    protected void putParams(Map<String, Object> params) {
    }
}
