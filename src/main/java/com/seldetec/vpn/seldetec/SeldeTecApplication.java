/*
 * Creates a single analytics Tracker on first request from the global_tracker XML config and
 * returns it on every call after that; synchronized so concurrent first calls cannot create two.
 */
package com.seldetec.vpn.seldetec;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SeldeTecApplication extends Application {

    private Tracker tracker;

    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            tracker = ga.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
