/*
 * Hands every broadcast this receiver gets to NotificationUtils.registerNotificationAlarm, which
 * sets up the notification alarm again.
 */
package tv.renvalio.android.ocher.lewa.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.registerNotificationAlarm(context);
    }

}
