// Stand-in for Google Analytics' Tracker (not served): keeps the hits it is sent instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    // Sets the screen name that later hits carry.
    public void a(String screenName) {
        this.screenName = screenName;
    }

    // Sends a hit: records it with the tracking id and current screen name.
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&tid", trackingId);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        hits.add(sent);
    }

    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
