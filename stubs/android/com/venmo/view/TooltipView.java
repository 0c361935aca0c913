/*
 * Stand-in for com.venmo.view.TooltipView, which no registry serves here. The app only inflates
 * it from layouts and shows or hides it, so it is a plain TextView (the tooltip's text comes
 * from the layout's android:text).
 */
package com.venmo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TooltipView extends TextView {

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
