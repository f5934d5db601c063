// Stand-in for Google Analytics for Android's Tracker (com.google.android.gms.analytics): written
// from this app's calls; the analytics library is not served, and nothing is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records each hit, with the screen name set at the time under "&cd", and sends nothing.
 */
public final class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }

    /** The hits recorded so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
