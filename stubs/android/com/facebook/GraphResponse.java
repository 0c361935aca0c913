/*
 * Stand-in for com.facebook.GraphResponse of the Facebook SDK, which needs Facebook's servers.
 * The stand-in GraphRequest passes one with its answer; the app does not read it.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
