package com.brilatia.iotcam;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

/**
 * App-wide settings.
 */
public class AppConfig {

    /**
     * Where downloaded images and image caches are kept.
     */
    public static final String APP_MULTIMEDIA_PATH =
            Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DCIM;

    /**
     * Process-wide and not saved, so it is false again after every process start.
     */
    private static boolean mDevDebug = false;

    /**
     * 1 runs the portal and device list screens; 2 would run HomeActivity.
     */
    public static int getAppGenerationNum() {
        return 1;
    }

    public static boolean isDevDebug() {
        return mDevDebug;
    }

    public static void setDevDebug(boolean devDebug) {
        mDevDebug = devDebug;
    }

    /**
     * For example "Android 7.1.1" when the release string is "7.1.1".
     */
    public static String getDeviceOS() {
        return String.format("Android %s", Build.VERSION.RELEASE);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Motion events are shown in red, every other event type in light blue.
     */
    public static int getEventColor(Context context, String type) {
        return ContextCompat.getColor(context, "motion".equals(type) ? R.color.md_red_600 : R.color.md_light_blue_600);
    }

    /**
     * Any non-empty serial counts as supporting lighting schedules; null or "" does not.
     */
    public static boolean isSupportLightingSchedule(String deviceSn) {
        return !TextUtils.isEmpty(deviceSn);
    }
}
