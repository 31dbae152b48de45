/*
 * Stand-in for Google Analytics: trackers that log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics mInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GoogleAnalytics();
        }
        return mInstance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }

    /**
     * Unlike Google Analytics, the configuration resource goes unread here.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker("config " + configResId);
    }
}
