/*
 * Checks the read and write external storage permissions in turn. On the first one not granted, it
 * asks for both at once.
 */
package cn.tallarel.appplus.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionsHelper {
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Asks for the storage permissions unless they are all granted already.
     */
    public static void requireStoragePermissions(Activity activity) {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together, with request code 0, even when only one
                // is missing. The return ends the loop, so at most one request is made.
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 0);
                return;
            }
        }
    }
}
