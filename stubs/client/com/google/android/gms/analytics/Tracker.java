/* Stand-in for Google Analytics (com.google.android.gms.analytics): a tracker that logs each hit
   it is sent instead of sending it. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sent with every later hit, as "&cd". */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(TAG, "Hit for " + trackingId + ": " + hit);
    }
}
