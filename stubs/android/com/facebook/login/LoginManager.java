/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook SDK, which needs a Facebook app id,
 * Facebook's login screen and servers. The account the user would log in with is supplied by a
 * run or test with setAccount (id null: the user cancels). logInWithReadPermissions starts a login
 * intent for result (request code 64206) that stands for Facebook's login screen and carries that
 * account's profile (its e-mail only when the "email" permission is asked for). A run or test
 * returns that same intent as the activity result; the app passes it to its CallbackManager, and
 * the login then succeeds with a fresh 60-day AccessToken for that profile, or is cancelled when
 * the result is not RESULT_OK or carries no account.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final String EXTRA_PROFILE = "facebookLogin.profile";
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;
    private static JSONObject account;

    private LoginManager() {
    }

    /** Test hook: the account the user logs in with next; an id of null makes the user cancel. */
    public static void setAccount(String id, String email, String firstName, String lastName) {
        if (id == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("email", email).put("first_name", firstName)
                    .put("last_name", lastName).put("name", firstName + " " + lastName);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    public static LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (account != null) {
            JSONObject profile = account;
            if (!permissions.contains("email")) {
                try {
                    profile = new JSONObject(account.toString());
                } catch (JSONException e) {
                    throw new FacebookException(e.getMessage());
                }
                profile.remove("email");
            }
            intent.putExtra(EXTRA_PROFILE, profile.toString());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Completes a login from the result of the login intent. */
    public boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String profile = data == null ? null : data.getStringExtra(EXTRA_PROFILE);
        if (resultCode != Activity.RESULT_OK || profile == null) {
            callback.onCancel();
            return true;
        }
        try {
            AccessToken token = new AccessToken(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS),
                    new JSONObject(profile));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } catch (JSONException e) {
            callback.onError(new FacebookException(e.getMessage()));
        }
        return true;
    }
}
