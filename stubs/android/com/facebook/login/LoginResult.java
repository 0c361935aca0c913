/*
 * Stand-in for com.facebook.login.LoginResult of the Facebook SDK, which needs a Facebook app id
 * and Facebook's servers. The token of a successful stand-in login.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
