/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Play services
 * auth, which needs Play services and a Google account on the device. The sign-in intent stands
 * for Google's account picker: it carries the account set with GoogleSignIn.setAccount (without
 * its e-mail unless requestEmail was asked for), or none, which means the user cancelled. A run
 * or test returns that same intent as the activity result, and
 * GoogleSignIn.getSignedInAccountFromIntent reads the account from it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInAccount account = GoogleSignIn.account;
        if (account != null) {
            new GoogleSignInAccount(account.getId(), options.requestEmail ? account.getEmail() : null,
                    account.getGivenName(), account.getFamilyName()).putInto(intent);
        }
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Tasks.forResult(null);
    }
}
