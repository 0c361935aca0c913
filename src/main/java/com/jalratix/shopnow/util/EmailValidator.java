package com.jalratix.shopnow.util;

import android.util.Patterns;

public class EmailValidator {

    // True when the whole text is one e-mail address, e.g. "name@mail.example"
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
