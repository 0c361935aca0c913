/*
 * Stand-in for the Intercom SDK (io.intercom.android.sdk), which no registry serves here.
 * It keeps the user the app registered and records what the app asked of the chat service
 * (launcher visibility, bottom padding, push token, handed-over pushes) instead of talking to
 * Intercom's servers. Tests read that state through the getters of Intercom.client().
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {

    public enum Visibility { VISIBLE, GONE }

    private static Intercom client;

    private final String appId;
    private Registration registration;
    private boolean unidentifiedUser;
    private Visibility launcherVisibility = Visibility.GONE;
    private int bottomPadding;
    private String pushToken;
    private Map<String, String> lastPush;

    private Intercom(String appId) {
        this.appId = appId;
    }

    /** Starts a fresh client for this application; client() returns it from now on. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize must be called before Intercom.client()");
        }
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
        this.unidentifiedUser = false;
    }

    public void registerUnidentifiedUser() {
        this.registration = null;
        this.unidentifiedUser = true;
    }

    /** Ends the session: no user stays registered. */
    public void logout() {
        registration = null;
        unidentifiedUser = false;
    }

    public void setLauncherVisibility(Visibility visibility) {
        this.launcherVisibility = visibility;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /** Called by the stand-in IntercomPushClient.sendTokenToIntercom. */
    public void receivePushToken(String token) {
        this.pushToken = token;
    }

    /** Called by the stand-in IntercomPushClient.handlePush. */
    public void receivePush(Map<String, String> push) {
        this.lastPush = push;
    }

    public String getAppId() {
        return appId;
    }

    /** The identified user, or null when none is registered or the user is unidentified. */
    public Registration getRegistration() {
        return registration;
    }

    public boolean isUnidentifiedUser() {
        return unidentifiedUser;
    }

    public Visibility getLauncherVisibility() {
        return launcherVisibility;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public String getPushToken() {
        return pushToken;
    }

    public Map<String, String> getLastPush() {
        return lastPush;
    }
}
