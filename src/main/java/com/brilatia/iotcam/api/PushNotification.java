/*
 * Sends push messages through two HTTP push services using Ion's asynchronous client, reporting
 * the outcome through the caller's callback. The first service's path adds fixed fields to the
 * caller's JSON and signs the key-sorted pairs with an MD5 over method, URL, pairs and secret key.
 * It then posts the pairs as a form-encoded body. The second path adds priority fields and posts
 * the JSON with a key header. Both paths change the caller's JsonObject and run a one-time Ion
 * setup through a static flag before the first request.
 */
package com.brilatia.iotcam.api;

import android.content.Context;
import android.util.Log;

import com.brilatia.iotcam.util.HexUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class PushNotification {

    private static final String LOG_TAG = Cloud.class.getSimpleName();
    private static final boolean ION_USE_DEFAULT_CONFIG = false;

    private static boolean mIonConfigured = false;

    /**
     * Sets the hostname verifier of Ion's default client to the platform default. After the first
     * call, later calls do nothing.
     */
    private static void ionConfigure(Context context) {
        if (!mIonConfigured) {
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            mIonConfigured = true;
        }
    }

    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * The object is serialized and parsed again only so Gson can print it with indentation for the
     * log.
     */
    private static String prettyJson(JsonObject jsonObject) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        JsonElement je = jp.parse(jsonObject.toString());
        return gson.toJson(je);
    }

    /**
     * Gson's JsonObject keeps insertion order, so re-adding the entries in String.compareTo order
     * (uppercase before lowercase) makes the result iterate by key. Keys that share a prefix sort
     * shorter first, e.g. "msg" before "msg_type".
     */
    private static JsonObject sortJsonByKey(JsonObject jsonObject) {
        List<Map.Entry<String, JsonElement>> entryList = new ArrayList<>();
        entryList.addAll(jsonObject.entrySet());

        Collections.sort(entryList, new Comparator<Map.Entry<String, JsonElement>>() {
            @Override
            public int compare(Map.Entry<String, JsonElement> e1, Map.Entry<String, JsonElement> e2) {
                return (e1.getKey().compareTo(e2.getKey()));
            }
        });

        JsonObject sortJsonObject = new JsonObject();
        for (Map.Entry<String, JsonElement> e : entryList) {
            sortJsonObject.add(e.getKey(), e.getValue());
        }

        return sortJsonObject;
    }

    /**
     * Joins the sorted pairs with "&", URL-encoding each value as UTF-8 but leaving keys as they
     * are. For example, {"b":"x y","a":1} becomes "a=1&b=x+y". Values must be JSON primitives for
     * getAsString to work.
     */
    private static String convertToQueryString(JsonObject jsonObject, String[] ignoreKeys) {
        JsonObject sortJsonObject = sortJsonByKey(jsonObject);
        String queryString = "";
        Set<Map.Entry<String, JsonElement>> entries = sortJsonObject.entrySet();
        for (Map.Entry<String, JsonElement> e : entries) {
            String key = e.getKey();
            JsonElement val = e.getValue();

            boolean hasIgKey = false;
            for (String igKey : ignoreKeys) {
                if (igKey.equals(key)) {
                    hasIgKey = true;
                    break;
                }
            }
            if (hasIgKey) continue;

            try {
                queryString = queryString
                        + ((queryString == null || queryString == "") ? "" : "&")
                        + key + "=" + URLEncoder.encode(val.getAsString(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

        }

        return queryString;
    }

    public static class BaiduCloudMessaging {
        public static final String API_KEY = "YOUR_BAIDU_API_KEY";
        public static final String SECRET_KEY = "YOUR_BAIDU_SECRET_KEY";
        public static final String PUSH_API_URL = "https://api.tuisong.baidu.com/rest/3.0/push/single_device";

        /**
         * Concatenates the sorted pairs with no separator, e.g. "a=1b=2", between the upper-cased
         * method with the URL and the secret key. It URL-encodes the whole string, MD5-hashes it
         * and returns the digest as hex, or null if the encoding or algorithm is unavailable.
         */
        private static String generateSign(String httpMethod, JsonObject jsonObject, String[] ignoreKeys) {
            JsonObject sortJsonObject = sortJsonByKey(jsonObject);
            String kvPairs = "";
            Set<Map.Entry<String, JsonElement>> entries = sortJsonObject.entrySet();
            for (Map.Entry<String, JsonElement> e : entries) {
                String key = e.getKey();
                JsonElement val = e.getValue();

                boolean hasIgKey = false;
                for (String igKey : ignoreKeys) {
                    if (igKey.equals(key)) {
                        hasIgKey = true;
                        break;
                    }
                }
                if (hasIgKey) continue;

                kvPairs = kvPairs + key + "=" + val.getAsString();
            }
            String combined = httpMethod.toUpperCase() + PUSH_API_URL + kvPairs + SECRET_KEY;
            String sign = null;
            try {
                sign = HexUtil.byteArrayToHex(MessageDigest.getInstance("MD5").digest(URLEncoder.encode(combined, "UTF-8").getBytes()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return sign;
        }

        private static void buildPushData(JsonObject jsonObject) {
            // The timestamp is in seconds, not milliseconds.
            long timestamp = System.currentTimeMillis() / 1000;
            jsonObject.addProperty("apikey", API_KEY);
            jsonObject.addProperty("device_type", 3);
            jsonObject.addProperty("msg_expires", 600);
            jsonObject.addProperty("msg_type", 0);
            jsonObject.addProperty("timestamp", timestamp);
            // The sign is computed before it is added, so it covers every other field, including
            // the timestamp above.
            jsonObject.addProperty("sign", generateSign("POST", jsonObject, new String[]{}));
        }

        /**
         * Mutates the caller's object through buildPushData. The body comes from a key-sorted copy
         * in the same order the sign used, and the callback receives Ion's response wrapper around
         * the parsed JSON reply.
         */
        public static Future<?> pushBaiduMessagingAsync(JsonObject jsonObject, FutureCallback callback, Context context) {
            buildPushData(jsonObject);
            JsonObject sortJsonObject = sortJsonByKey(jsonObject);
            Log.d(LOG_TAG, prettyJson(sortJsonObject));

            ionConfigure(context);

            return Ion.with(context)
                    .load(String.format("%s", PUSH_API_URL))
                    .setTimeout(CONNECTION_TIMEOUT)
                    .setHeader("User-Agent", "BCCS_SDK/3.0 (Android 6; 6.0.1; Exynos7420) JAVA/1.8.0_71 (Baidu Push Server SDK V.2.0.0)")
                    .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .setStringBody(convertToQueryString(sortJsonObject, new String[]{}))
                    .asJsonObject().withResponse()
                    .setCallback(callback);
        }
    }

    public static class FirebaseCloudMessaging {
        public static final String API_KEY = "YOUR_FCM_API_KEY";
        public static final String PUSH_API_URL = "https://fcm.googleapis.com/fcm/send";

        /**
         * addProperty replaces any "priority" or "content_available" the caller already set.
         */
        private static void buildPushData(JsonObject jsonObject) {
            jsonObject.addProperty("priority", "HIGH");
            jsonObject.addProperty("content_available", true);
        }

        /**
         * Adds the fields to the caller's object, then sends it as the JSON body with the key in
         * the Authorization header. The callback receives the response wrapper.
         */
        public static Future<?> pushFirebaseMessagingAsync(JsonObject jsonObject, FutureCallback callback, Context context) {
            buildPushData(jsonObject);
            Log.d(LOG_TAG, prettyJson(jsonObject));

            ionConfigure(context);

            return Ion.with(context)
                    .load(String.format("%s", PUSH_API_URL))
                    .setTimeout(CONNECTION_TIMEOUT)
                    .setHeader("Authorization", String.format("key=%s", API_KEY))
                    .setHeader("Content-Type", "application/json")
                    .setJsonObjectBody(jsonObject)
                    .asJsonObject().withResponse()
                    .setCallback(callback);
        }
    }

}
