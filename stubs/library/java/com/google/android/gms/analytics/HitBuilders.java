// Stand-in for Google Analytics for Android's HitBuilders (com.google.android.gms.analytics):
// written from this app's calls; the analytics library is not served.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    /**
     * Builds a screen view hit.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
