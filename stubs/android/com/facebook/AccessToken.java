/*
 * Stand-in for com.facebook.AccessToken of the Facebook SDK, which needs a Facebook app id and
 * Facebook's servers. The stand-in login (LoginManager) makes one for the account it signs in;
 * the token carries that account's profile, which the stand-in GraphRequest answers from.
 */
package com.facebook;

import java.util.Date;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken current;

    private final Date expires;
    final JSONObject profile;

    public AccessToken(Date expires, JSONObject profile) {
        this.expires = expires;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
