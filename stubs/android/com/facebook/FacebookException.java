/*
 * Stand-in for com.facebook.FacebookException of the Facebook SDK, which needs a Facebook app id
 * and Facebook's servers.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
