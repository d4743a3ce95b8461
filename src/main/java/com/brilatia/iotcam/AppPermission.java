package com.brilatia.iotcam;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the runtime permissions the app needs.
 */
public class AppPermission {

    public static final String[] NEED_USER_GRANT_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private Activity mActivity;

    public AppPermission(Activity activity) {
        mActivity = activity;
    }

    /**
     * Asks for those of the permissions not granted yet; the answer comes to the activity's
     * onRequestPermissionsResult with this request code.
     *
     * @return The number of permissions asked for; 0 when all are granted already.
     */
    public int request(String[] permissions, int requestCode) {
        // Only permissions still missing are asked for, so granted ones never prompt the user
        // again.
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        // Before Android 6.0 there is no runtime request, so nothing is asked and 0 is returned
        // even if a check failed.
        if (!notGranted.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The framework call, since the support library's rejects codes above 16 bits.
            mActivity.requestPermissions(notGranted.toArray(new String[0]), requestCode);
            // A non-zero count tells the caller to wait for onRequestPermissionsResult before
            // going on.
            return notGranted.size();
        }
        return 0;
    }
}
