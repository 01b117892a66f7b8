// Stand-in for Google Analytics v3: keeps the fields set on it and, instead of sending hits,
// logs each one under "Analytics" merged with those fields.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new TreeMap<String, String>(fields);
        if (hit != null) {
            merged.putAll(hit);
        }
        Log.i("Analytics", "hit " + merged);
    }
}
