/*
 * Stand-in for com.facebook.appevents.AppEventsLogger of the Facebook SDK, which sends app events
 * to Facebook's servers. activateApp only records that it ran (isActivated).
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private static boolean activated;

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        activated = true;
    }

    /** Test hook: whether activateApp has run. */
    public static boolean isActivated() {
        return activated;
    }
}
