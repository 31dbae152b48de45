/*
 * Stand-in for Google Analytics: hits as maps of their fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public ScreenViewBuilder set(String key, String value) {
            mHit.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return mHit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        /**
         * Google Analytics keys these &ec, &ea and &el and adds a hit type; this stub does
         * neither.
         */
        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return mHit;
        }
    }
}
