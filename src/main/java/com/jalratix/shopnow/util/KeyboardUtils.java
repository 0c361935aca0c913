package com.jalratix.shopnow.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard and screen size helpers. Sizes are in pixels unless the name says dp.
 */
public class KeyboardUtils {

    // Hides the soft keyboard from the focused view, or from the window when nothing has focus
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * For example, 480 px at density 3.0 (480 dpi) gives 160.0 dp.
     */
    public static float convertPxToDp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / metrics.density;
    }

    // Rounded to the nearest pixel: 320 dp at density 2.625 gives 840 px
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Places the dialog's window so that it keeps the given distances (px) from the left, top,
     * right and bottom screen edges.
     */
    public static void applyDialogMargins(Dialog dialog, int left, int top, int right, int bottom) {
        Window window = dialog.getWindow();
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = left;
        params.y = top;
        params.width = metrics.widthPixels - left - right;
        params.height = metrics.heightPixels - top - bottom;
        window.setAttributes(params);
    }
}
