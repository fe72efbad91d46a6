/*
 * Stand-in for the Google Analytics tracker, which can't be had here: it takes the tracking calls
 * and does nothing else.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String page) {
    }
}
