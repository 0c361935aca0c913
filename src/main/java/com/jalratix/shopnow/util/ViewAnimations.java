/*
 * Each helper loads an animation resource, starts it on the given view immediately, and returns
 * the started Animation. That lets callers inspect it or attach further behaviour. The four
 * helpers differ only in the resource: push down out, push up in, slide in right, and slide out
 * right.
 */
package com.jalratix.shopnow.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalratix.shopnow.R;

public class ViewAnimations {
    public static Animation pushDownOut(Context context, View view) {
        Animation pushDown = AnimationUtils.loadAnimation(context,
                R.anim.push_down_out);
        view.startAnimation(pushDown);
        return pushDown;
    }

    public static Animation pushUpIn(Context context, View view) {
        Animation pushUp = AnimationUtils.loadAnimation(context,
                R.anim.push_up_in);
        view.startAnimation(pushUp);
        return pushUp;
    }

    public static Animation slideInRight(Context context, View view) {
        Animation slideIn = AnimationUtils.loadAnimation(context,
                R.anim.slide_in_right);
        view.startAnimation(slideIn);
        return slideIn;
    }

    public static Animation slideOutRight(Context context, View view) {
        Animation slideOut = AnimationUtils.loadAnimation(context,
                R.anim.slide_out_right);
        view.startAnimation(slideOut);
        return slideOut;
    }
}
