/*
 * Stand-in for Google Analytics: a tracker that logs each hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mId;
    private String mScreenName;

    Tracker(String id) {
        mId = id;
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setAppName(String appName) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Hits are only logged here; Google Analytics sends them.
     */
    public void send(Map<String, String> hit) {
        Log.d("Analytics", mId + " " + mScreenName + " " + hit);
    }
}
