/*
 * Every getter here reads a key from one private preferences file and falls back to a fixed
 * default when the key is absent, and every setter writes that key through a fresh editor. Push
 * tokens are never stored as given: the save methods keep only the hash from createTokenHash,
 * built from the account and the token. The notification data is stored as a JSON string and can
 * be read and removed in one call.
 */
package com.brilatia.iotcam;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilatia.iotcam.pushnotification.Notification;
import com.brilatia.iotcam.util.Common;
import com.brilatia.iotcam.util.HashUtil;

/**
 * The app's saved settings; every call reads or writes the preferences afresh.
 */
public class AppSharedPreferences {

    /**
     * All keys below live in this one file, so a key renamed here makes any earlier saved value
     * unreadable and its getter returns the default.
     */
    private static final String PREFERENCES_NAME = "app_shared_preferences";
    /**
     * Returned by the server URI getter until a URI has been saved.
     */
    private static final String DEFAULT_SERVER_URI = "tw.server.example";

    private static final String KEY_SERVER_URI = "serverUri";
    private static final String KEY_SERVER_URI_OTHERS_FLAG = "serverUriOthersFlag";
    private static final String KEY_SERVER_USE_OLD_APPKEY_FLAG = "serverUseOldAppkeyFlag";
    private static final String KEY_LOGIN_ACCOUNT = "loginAccount";
    private static final String KEY_LOGIN_PASSWORD = "loginPassword";
    private static final String KEY_BAIDU_TOKEN_HASH = "baiduTokenHash";
    private static final String KEY_GOOGLE_TOKEN_HASH = "googleTokenHash";
    private static final String KEY_NOTIFICATION_DATA = "notificationData";
    private static final String KEY_NOTIFICATION_DISABLED_FLAG = "notificationDisabledFlag";
    private static final String KEY_CLEAN_CACHE_FILES_FLAG = "cleanCacheFilesFlag";
    private static final String KEY_IMAGE_RECORD_LIST_GRIDVIEW_FLAG = "imageRecordListGridviewFlag";
    private static final String KEY_IMAGE_ROTATE_X = "imageRotateX";
    private static final String KEY_IMAGE_ROTATE_Y = "imageRotateY";
    private static final String KEY_SELECTED_DEVICE = "selectedDevice";

    private Context mContext;

    public AppSharedPreferences(Context context) {
        mContext = context;
    }

    /**
     * The preferences are looked up on every call rather than held in a field, so each read sees
     * whatever was last applied.
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a read straight
     * after sees the new value. Each put uses its own editor, so two puts do not form one atomic
     * change.
     */
    private void putString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    private void remove(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }

    /**
     * The hash kept for a push token, tied to the account it was sent for.
     */
    public static String createTokenHash(String account, String token) {
        // Example: account "a" and token "t" hash the text "a:t"; the same token under another
        // account gives another hash, so a stored hash matches only when both account and token
        // are unchanged.
        return HashUtil.md5(String.format("%s:%s", account, token));
    }

    /**
     * Gives DEFAULT_SERVER_URI until saveServerUriToSharedPreferences has been called.
     */
    public String getServerUriFromSharedPreferences() {
        return getSharedPreferences().getString(KEY_SERVER_URI, DEFAULT_SERVER_URI);
    }

    public void saveServerUriToSharedPreferences(String serverUri) {
        putString(KEY_SERVER_URI, serverUri);
    }

    public boolean getServerUriOthersFlagFromSharedPreferences() {
        return getSharedPreferences().getBoolean(KEY_SERVER_URI_OTHERS_FLAG, false);
    }

    public void saveServerUriOthersFlagToSharedPreferences(boolean serverUriIsOthers) {
        putBoolean(KEY_SERVER_URI_OTHERS_FLAG, serverUriIsOthers);
    }

    public boolean getServerUseOldAppkeyFlagFromSharedPreferences() {
        return getSharedPreferences().getBoolean(KEY_SERVER_USE_OLD_APPKEY_FLAG, false);
    }

    public void saveServerUseOldAppkeyFlagToSharedPreferences(boolean useOldAppkey) {
        putBoolean(KEY_SERVER_USE_OLD_APPKEY_FLAG, useOldAppkey);
    }

    /**
     * Empty string, not null, when no account has been saved.
     */
    public String getLoginAccountFromSharedPreferences() {
        return getSharedPreferences().getString(KEY_LOGIN_ACCOUNT, "");
    }

    public void saveLoginAccountToSharedPreferences(String account) {
        putString(KEY_LOGIN_ACCOUNT, account);
    }

    /**
     * Empty string when no password has been saved.
     */
    public String getLoginPasswordFromSharedPreferences() {
        return getSharedPreferences().getString(KEY_LOGIN_PASSWORD, "");
    }

    public void saveLoginPasswordToSharedPreferences(String password) {
        putString(KEY_LOGIN_PASSWORD, password);
    }

    public String getBaiduTokenHashFromSharedPreferences() {
        return getSharedPreferences().getString(KEY_BAIDU_TOKEN_HASH, "");
    }

    /**
     * Only the hash of the account and token is written; the raw token is not kept.
     */
    public void saveBaiduTokenHashToSharedPreferences(String account, String token) {
        putString(KEY_BAIDU_TOKEN_HASH, createTokenHash(account, token));
    }

    public String getGoogleTokenHashFromSharedPreferences() {
        return getSharedPreferences().getString(KEY_GOOGLE_TOKEN_HASH, "");
    }

    public void saveGoogleTokenHashToSharedPreferences(String account, String token) {
        putString(KEY_GOOGLE_TOKEN_HASH, createTokenHash(account, token));
    }

    /**
     * The last notification's data as JSON, or null; with remove, it is forgotten once read.
     */
    public String getNotificationDataFromSharedPreferences(boolean remove) {
        // The value is read before the removal, so the caller still gets it; the next call returns
        // null because apply() clears the in-memory copy at once.
        String data = getSharedPreferences().getString(KEY_NOTIFICATION_DATA, null);
        if (remove) {
            removeNotificationDataFromSharedPreferences();
        }
        return data;
    }

    public void saveNotificationDataToSharedPreferences(Notification.Data notificationData) {
        // Stored as the string from Common.objectToJsonString; the getter hands that string back
        // without parsing it.
        putString(KEY_NOTIFICATION_DATA, Common.objectToJsonString(notificationData));
    }

    public void removeNotificationDataFromSharedPreferences() {
        remove(KEY_NOTIFICATION_DATA);
    }

    public boolean getNotificationDisabledFlagFromSharedPreferences() {
        return getSharedPreferences().getBoolean(KEY_NOTIFICATION_DISABLED_FLAG, false);
    }

    public void saveNotificationDisabledFlagToSharedPreferences(boolean disabled) {
        putBoolean(KEY_NOTIFICATION_DISABLED_FLAG, disabled);
    }

    /**
     * True until the cache has been cleaned once.
     */
    public boolean getCleanCacheFilesFlagFromSharedPreferences() {
        // Defaults to true, so a fresh install reports that the cache still needs cleaning.
        return getSharedPreferences().getBoolean(KEY_CLEAN_CACHE_FILES_FLAG, true);
    }

    public void saveCleanCacheFilesFlagToSharedPreferences(boolean clean) {
        putBoolean(KEY_CLEAN_CACHE_FILES_FLAG, clean);
    }

    public boolean getImageRecordListGridviewFlagFromSharedPreferences() {
        return getSharedPreferences().getBoolean(KEY_IMAGE_RECORD_LIST_GRIDVIEW_FLAG, false);
    }

    public void saveImageRecordListGridviewFlagToSharedPreferences(boolean useGridView) {
        putBoolean(KEY_IMAGE_RECORD_LIST_GRIDVIEW_FLAG, useGridView);
    }

    /**
     * 1 shows images as they are, -1 mirrors them; it feeds setScaleX.
     */
    public int getImageRotateXFromSharedPreferences() {
        return getSharedPreferences().getInt(KEY_IMAGE_ROTATE_X, 1);
    }

    public void saveImageRotateXToSharedPreferences(int rotateX) {
        // Written through its own editor since the helpers only cover strings and booleans.
        getSharedPreferences().edit().putInt(KEY_IMAGE_ROTATE_X, rotateX).apply();
    }

    /**
     * 1 shows images as they are, -1 flips them; it feeds setScaleY.
     */
    public int getImageRotateYFromSharedPreferences() {
        return getSharedPreferences().getInt(KEY_IMAGE_ROTATE_Y, 1);
    }

    public void saveImageRotateYToSharedPreferences(int rotateY) {
        getSharedPreferences().edit().putInt(KEY_IMAGE_ROTATE_Y, rotateY).apply();
    }

    /**
     * This class only removes the selected-device key; it has no method here to read or save it.
     */
    public void removeSelectedDeviceFromSharedPreferences() {
        remove(KEY_SELECTED_DEVICE);
    }
}
