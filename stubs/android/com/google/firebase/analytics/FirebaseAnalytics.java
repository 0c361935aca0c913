/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics of Firebase, which sends events to
 * Google's servers. Logged events are kept, in order, where a run or test reads them
 * (loggedEvents: name and a copy of the parameters).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;
    private static final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(Pair.create(name, params == null ? null : new Bundle(params)));
        }
    }

    /** Test hook: the events logged so far, oldest first (the live list; a test may clear it). */
    public static List<Pair<String, Bundle>> loggedEvents() {
        return events;
    }
}
