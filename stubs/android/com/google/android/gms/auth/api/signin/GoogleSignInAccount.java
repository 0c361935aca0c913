/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services
 * auth, which needs Play services and a Google account on the device. A run or test supplies one
 * through GoogleSignIn.setAccount; the display name is the given and family names joined by a
 * space.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {

    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_GIVEN_NAME = "googleSignInAccount.givenName";
    private static final String EXTRA_FAMILY_NAME = "googleSignInAccount.familyName";

    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String id, String email, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        if (givenName == null)
            return familyName;
        return familyName == null ? givenName : givenName + " " + familyName;
    }

    void putInto(Intent intent) {
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_GIVEN_NAME, givenName);
        intent.putExtra(EXTRA_FAMILY_NAME, familyName);
    }

    /** The account an intent from putInto carries, or null when it carries none. */
    static GoogleSignInAccount from(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ID))
            return null;
        return new GoogleSignInAccount(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_EMAIL),
                intent.getStringExtra(EXTRA_GIVEN_NAME), intent.getStringExtra(EXTRA_FAMILY_NAME));
    }
}
