/* Stand-in for Google Analytics (com.google.android.gms.analytics): builders of the hits a
   Tracker sends, as maps of Measurement Protocol parameters. */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * Lacks the library's setLabel and setValue, so an event carries only category and action.
     */
    public static class EventBuilder {
        private final String category, action;

        public EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
            return hit;
        }
    }
}
