/*
 * What every screen of the app shares: the managers set up before the screen's own onCreate, and
 * the analytics tracking of its events and page views.
 */
package tv.renvalio.android.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import tv.renvalio.android.ocher.lewa.OcherUtils;
import tv.renvalio.android.ocher.lewa.R;

public class BaseActivity extends Activity {
    private static final String TRACKER_ACCOUNT = "UA-28361364-16";

    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OcherUtils.initManagers(this);
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(TRACKER_ACCOUNT, 5, getApplicationContext());
    }

    /**
     * The screens start the download service by its action; Android 5 and later take only explicit
     * service intents, so one with no component or package is aimed at this app's own package.
     */
    @Override
    public ComponentName startService(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null) {
            service.setPackage(getPackageName());
        }
        return super.startService(service);
    }

    public void trackEvent(String category, String action) {
        tracker.trackEvent(getString(R.string.AppVersion) + "/" + category, action, "", 0);
    }

    public void trackPageView(String page) {
        tracker.trackPageView(getString(R.string.AppVersion) + "/" + page);
    }
}
