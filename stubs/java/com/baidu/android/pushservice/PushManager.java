// Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice), written from the
// app's call PushManager.startWork(context, 0, apiKey). Nothing leaves the device: "binding" makes a
// random channel id (kept per app in SharedPreferences) and reports it to the app's own
// PushMessageReceiver with an ACTION_RECEIVE broadcast (EXTRA_METHOD = METHOD_BIND).
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.UUID;

public class PushManager {
    private static final String PREFS_NAME = "com.baidu.android.pushservice.standin";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_ID = "user_id";
    // Only the API-key login type (0) is understood.
    private static final int LOGIN_TYPE_API_KEY = 0;
    private static final int ERROR_BIND_FAILED = 1;
    private static final SecureRandom sRandom = new SecureRandom();

    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());

        if (loginType != LOGIN_TYPE_API_KEY || TextUtils.isEmpty(apiKey)) {
            intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_BIND_FAILED);
        } else {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
            intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, UUID.nameUUIDFromBytes(apiKey.getBytes()).toString());
            intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, storedId(prefs, KEY_USER_ID));
            intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, storedId(prefs, KEY_CHANNEL_ID));
        }
        appContext.sendBroadcast(intent);
    }

    // A random 19-digit number made on first use and kept afterwards.
    private static synchronized String storedId(SharedPreferences prefs, String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = String.valueOf(1000000000000000000L + (sRandom.nextLong() & Long.MAX_VALUE) % 8000000000000000000L);
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
