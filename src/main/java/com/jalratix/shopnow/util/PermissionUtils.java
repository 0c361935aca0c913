package com.jalratix.shopnow.util;

import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * True when any permission of the request was granted, e.g. coarse location without fine. A
     * cancelled request has no results and gives false.
     */
    public static boolean anyGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
