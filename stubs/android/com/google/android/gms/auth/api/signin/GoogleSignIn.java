/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of Google Play services auth,
 * which needs Play services and a Google account on the device. The account the user would pick
 * is supplied by a run or test with setAccount (id null: the user cancels). See GoogleSignInClient
 * for the round trip through the sign-in intent. A cancelled sign-in fails with an ApiException
 * of status 12501 (sign-in cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static GoogleSignInAccount account;
    static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** Test hook: the account the user picks at the next sign-in; an id of null cancels it. */
    public static void setAccount(String id, String email, String givenName, String familyName) {
        account = id == null ? null : new GoogleSignInAccount(id, email, givenName, familyName);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount signedIn = GoogleSignInAccount.from(data);
        if (signedIn == null)
            return Tasks.forException(new ApiException(new Status(12501)));
        lastSignedIn = signedIn;
        return Tasks.forResult(signedIn);
    }
}
