// Stand-in for Google Analytics' HitBuilders.ScreenViewBuilder (not served): builds a screen view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class i {
    private final Map<String, String> a = new HashMap<>();

    public i() {
        a.put("&t", "screenview");
    }

    public Map<String, String> a() {
        return new HashMap<>(a);
    }
}
