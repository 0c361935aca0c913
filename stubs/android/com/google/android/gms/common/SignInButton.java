/*
 * Stand-in for com.google.android.gms.common.SignInButton of Google Play services, whose drawing
 * needs the play-services-base resources. A plain button labelled "Sign in"; clicks go to the
 * listener the app sets.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    public void setSize(int buttonSize) {
    }
}
