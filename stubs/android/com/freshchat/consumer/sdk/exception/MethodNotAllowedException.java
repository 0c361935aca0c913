/*
 * Stand-in for com.freshchat.consumer.sdk.exception.MethodNotAllowedException of the Freshchat
 * SDK, which no registry serves here: thrown by the stand-in Freshchat.setUser before init.
 */
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
