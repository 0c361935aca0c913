/*
 * Stand-in for io.intercom.android.sdk.identity.Registration of the Intercom SDK, which no
 * registry serves here: the identity handed to Intercom.client().registerIdentifiedUser.
 */
package io.intercom.android.sdk.identity;

public class Registration {

    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
