/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services, which needs Play
 * services on the device. It only names an API a GoogleApiClient is built with
 * (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
