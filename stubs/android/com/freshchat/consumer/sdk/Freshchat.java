/*
 * Stand-in for the Freshchat SDK (com.freshchat.consumer.sdk), which no registry serves here.
 * One instance per application keeps the config and the user the app set, and counts the
 * conversation screens the app asked for instead of opening the SDK's own screens. Tests read
 * that state through Freshchat.getInstance(context).
 */
package com.freshchat.consumer.sdk;

import android.content.Context;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

public class Freshchat {

    private static Freshchat instance;

    private final Context appContext;
    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private int conversationsShown;

    private Freshchat(Context appContext) {
        this.appContext = appContext;
    }

    /** A new application (e.g. a new test) gets a new instance. */
    public static synchronized Freshchat getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new Freshchat(appContext);
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    /** A copy of the current user, to be filled in and handed back with setUser. */
    public FreshchatUser getUser() {
        return new FreshchatUser(user);
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
        if (config == null) {
            throw new MethodNotAllowedException("setUser called before init");
        }
        this.user = new FreshchatUser(user);
    }

    public static void showConversations(Context context) {
        getInstance(context).conversationsShown++;
    }

    public static void resetUser(Context context) {
        getInstance(context).user = new FreshchatUser();
    }

    public FreshchatConfig getConfig() {
        return config;
    }

    public int getConversationsShownCount() {
        return conversationsShown;
    }
}
