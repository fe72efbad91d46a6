/*
 * Tests under Robolectric that the boot receiver sets an hourly alarm again, and that the
 * notification receiver fetches unread entries at most once an hour, recording each fetch time in
 * the "Notification.UpdatedAt" setting. setUp resets the app and moves the JVM-wide default time
 * zone so that local time is now noon, and tearDown puts the saved zone back so the shift does not
 * leak into later tests. The notification test uses updatedAt to tell whether a fetch ran, and
 * rewrites the setting between receiver calls to pretend an earlier fetch happened.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.ocher.lewa.notification.BootReceiver;
import tv.renvalio.android.ocher.lewa.notification.NotificationReceiver;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private TimeZone timeZone;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // a time zone in which it is now noon, when notifications are shown
        timeZone = TimeZone.getDefault();
        // The offset is chosen so that UTC plus the offset gives hour 12. For example, at 15:00
        // UTC, (12 - 15 + 24) % 24 = 21, which is above 12 and so becomes -3, giving "GMT-3". At
        // 03:00 UTC it gives 9, or "GMT+9". The mapping keeps offsets in -11..+12, and %+d always
        // writes the sign the GMT ID needs.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = (12 - utcHour + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault changes the whole JVM, so the zone saved in setUp must be restored
        // here.
        TimeZone.setDefault(timeZone);
    }

    private long updatedAt() {
        // A default of 0 means no fetch has been recorded yet, which is why the first test waits
        // for a positive value.
        return DataMgr.getInstance().getSettingLongValueWithDefault("Notification.UpdatedAt", 0);
    }

    @Test
    public void bootSetsTheAlarmAgain() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the repeat interval of the next scheduled alarm is checked, and it must be exactly
        // one hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().interval);
    }

    @Test
    public void postsEachUnreadEntryWithAnAppUrlAtMostHourly() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new NotificationReceiver().onReceive(app, new Intent());
        // The receiver fetches in the background, so the stored timestamp becoming positive is the
        // sign that the fetch has finished.
        waitUntil(() -> updatedAt() > 0);
        // n1 opens a series; n2 has no URL
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // A non-null contentIntent means the posted notification opens something when tapped,
        // namely the app URL of the series entry.
        assertNotNull(shadowOf(manager).getAllNotifications().get(0).contentIntent);

        // fetched half an hour ago: no fetch
        long halfAnHourAgo = System.currentTimeMillis() - 30 * 60 * 1000L;
        DataMgr.getInstance().updateSetting(new Setting("Notification.UpdatedAt", halfAnHourAgo));
        new NotificationReceiver().onReceive(app, new Intent());
        // settle lets any pending work run, so an unchanged timestamp afterwards shows the
        // receiver skipped the fetch rather than not having reached it yet.
        AppTestSupport.settle();
        assertEquals(halfAnHourAgo, updatedAt());

        // over an hour ago: fetched again, and the entries already given are read now
        long overAnHourAgo = System.currentTimeMillis() - 61 * 60 * 1000L;
        DataMgr.getInstance().updateSetting(new Setting("Notification.UpdatedAt", overAnHourAgo));
        new NotificationReceiver().onReceive(app, new Intent());
        waitUntil(() -> updatedAt() > overAnHourAgo);
        // The count stays at one: the entry posted earlier is now read, so the new fetch adds no
        // notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
