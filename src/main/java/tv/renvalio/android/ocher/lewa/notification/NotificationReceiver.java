/*
 * Fetches notifications from the server at most once an hour and posts them as system
 * notifications. onReceive checks the stored "Notification.UpdatedAt" time and, if it is stale,
 * calls NotificationIndexApi through NetworkMgr on a new thread. When that call succeeds with
 * data, it passes the array to showNotifications and then saves the current time.
 * showNotifications posts nothing at night. Otherwise it logs a page view, vibrates, and posts one
 * notification for each unread entry whose URL resolves to an intent.
 */
package tv.renvalio.android.ocher.lewa.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;

import tv.renvalio.android.api.NotificationIndexApi;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Notification;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.ocher.lewa.OcherUtils;
import tv.renvalio.android.ocher.lewa.R;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationReceiver.class.getName();
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long NOTIFICATION_EXPIRE_TIME = 60 * 60 * 1000;
    private static final int POP_SHOW = 1;
    /**
     * Created lazily by getTracker and kept for the life of this receiver instance.
     */
    GoogleAnalyticsTracker tracker;
    
    /**
     * On the first call, gets the shared tracker and starts a session, passing 5 as the dispatch
     * period. Later calls return the same tracker.
     */
    private GoogleAnalyticsTracker getTracker(Context context) {
    	if (tracker == null) {
    		tracker = GoogleAnalyticsTracker.getInstance();
    		tracker.startNewSession("UA-28361364-16", 5, context);
    	}
    	return tracker;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The managers must be set up before DataMgr.getInstance is used on the next lines.
        OcherUtils.initManagers(context.getApplicationContext());
        // 检查更新, 判断是否更新等
        Log.i(TAG, "Recevier started ...");

        // The default of 0 means that, if no fetch time has been saved, the check below always
        // passes.
        long notificationUpdateTime = DataMgr.getInstance().getSettingLongValueWithDefault("Notification.UpdatedAt", 0);

        // For example, with the last fetch at 09:00, a broadcast at 09:30 does nothing, while one
        // at 10:01 starts a fetch.
        if (notificationUpdateTime < System.currentTimeMillis() - NOTIFICATION_EXPIRE_TIME) {
            // The network call runs on its own thread, so onReceive returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NotificationIndexApi api = new NotificationIndexApi();
                    ApiCallResponse<Notification[]> response = (ApiCallResponse<Notification[]>) NetworkMgr.doApiCall(context.getApplicationContext(), api);

                    // The time is saved only on success with non-null data, so a failed call is
                    // tried again on the next broadcast.
                    if (response.isSucceeded()) {
                        if (response.getData() != null) {
                            showNotifications(context, response.getData());

                            DataMgr
                                    .getInstance()
                                    .updateSetting(new Setting("Notification.UpdatedAt", System.currentTimeMillis()));
                        }
                    }

                    Log.i(TAG, "Notification fetched ...");
                }
            }).start();
        }
    }

    public void showNotifications(Context context, Notification[] notifications) {
    	Calendar calendar = Calendar.getInstance();
    	// Hours 0 to 9 and 23 return early. At 22:45 the hour is 22 and entries are shown, while
    	// at 23:05 nothing is shown, and the caller still saves the fetch time.
    	if ( calendar.get(Calendar.HOUR_OF_DAY) < 10 || calendar.get(Calendar.HOUR_OF_DAY) > 22) {
    		// no pushes to the user at night
    		return;
    	}
    	
    	// The page view is logged before any filtering, even for an empty array.
    	getTracker(context).trackPageView(context.getString(R.string.AppVersion) + "/click/push_received");
    	
        NotificationManager nm =  (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        
        // Vibrates once per batch, even if every entry is skipped below. The -1 means the pattern
        // does not repeat.
        if (notifications.length > 0) {
        	// notifications has received, vibrate
			Vibrator vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
			
			// vibration pattern
			vibrator.vibrate(new long[]{500, 200, 500, 200}, -1);
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Stays empty if the package lookup fails, and is used as the ticker text.
        String appName = "";
        if (applicationInfo != null) {
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        }

        for (Notification notification : notifications) {
            android.app.Notification stylishNotification = new android.app.Notification(R.drawable.ic_launcher, appName, System.currentTimeMillis());
            final String appUrl = notification.getAppUrl();

            // Entries already read, or with no URL, get no notification.
            if (notification.isRead() || TextUtils.isEmpty(appUrl)) { continue; }

            stylishNotification.flags = android.app.Notification.FLAG_AUTO_CANCEL; // cancel automatically on user touches it

            final Intent intent = OcherUtils.getIntentFromUrl(context, appUrl);
            // A URL that gives no intent is skipped without any notice.
            if (intent != null) {
            	intent.putExtra("pushIntent", "push");
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            	
                // Masking the time to 28 bits keeps the request code a non-negative int. A
                // different code per call keeps each pending intent separate instead of updating
                // an earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The title and body come from the fetched entry. The random notify id makes each
                // post add a new notification rather than replace an earlier one.
                stylishNotification.setLatestEventInfo(context, notification.getTitle(), notification.getContent(), pendingIntent);

                // send notification
                nm.notify((int)(Math.random()*Integer.MAX_VALUE), stylishNotification);                
                
            }
        }
    }
}
