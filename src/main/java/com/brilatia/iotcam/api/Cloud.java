package com.brilatia.iotcam.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.brilatia.iotcam.AppConfig;
import com.brilatia.iotcam.AppSharedPreferences;
import com.brilatia.iotcam.HomeActivity;
import com.brilatia.iotcam.PortalActivity;
import com.brilatia.iotcam.R;
import com.brilatia.iotcam.util.Common;
import com.brilatia.iotcam.util.FileUtil;
import com.brilatia.iotcam.util.HashUtil;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.TransformFuture;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;
import com.koushikdutta.ion.ImageViewBitmapInfo;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("unused")
public class Cloud {

    private static final String LOG_TAG = Cloud.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Timeout in milliseconds (10 seconds) given to the Ion builder in requestAsync and in all
     * three requestImageAsync variants.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final boolean ION_USE_DEFAULT_CONFIG = false;

    /**
     * Static, so once ionConfigure has set it, the TLS setup on Ion's default client is not
     * repeated for the rest of the process.
     */
    private static boolean mIonConfigured = false;
    /**
     * Created lazily by whichever of getUrl or getAppKey runs first, from the Context passed in,
     * and reused by both afterwards.
     */
    private static AppSharedPreferences mAppSharedPreferences;

    public static String getUrl(Context ctx) {
        String url, serverUri;

        if (mAppSharedPreferences == null) {
            mAppSharedPreferences = new AppSharedPreferences(ctx);
        }

        serverUri = mAppSharedPreferences.getServerUriFromSharedPreferences();

        if (!serverUri.startsWith("http://") && !serverUri.startsWith("https://")) {
            String httpPrefix;
            if (Common.isIp(serverUri)) {
                httpPrefix = "http";
            } else {
                httpPrefix = "https";
            }
            serverUri = String.format("%s://%s", httpPrefix, serverUri);
        }
        // The path is appended with a leading slash, so the stored URI is expected not to end in
        // one.
        url = String.format("%s/_app/API", serverUri);

        return url;
    }

    /**
     * Builds the appKey sent with each action: the current day as yyyyMMdd in a chosen zone is
     * appended to the literal "appkeysalt", MD5-hashed, uppercased and cut to ten characters. The
     * key therefore changes at midnight of that zone, and the server must derive it from the same
     * day for requests to match.
     */
    private static String getAppKey(Context ctx) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String timeZoneID = null;

        if (mAppSharedPreferences == null) {
            mAppSharedPreferences = new AppSharedPreferences(ctx);
        }
        // With the flag off the day is taken in GMT; with it on the ID stays null, and
        // createTimeZone(null, true) falls back to the fixed offset from getTimeZoneOffset_TW
        // instead of the device zone.
        if (!mAppSharedPreferences.getServerUseOldAppkeyFlagFromSharedPreferences()) {
            timeZoneID = "GMT";
        }

        // Passing "GMT" satisfies the prefix test in createTimeZone, so the second argument
        // matters only for the null ID.
        sdf.setTimeZone(RecordRangeManager.createTimeZone(timeZoneID, true));
        String originalString = String.format("appkeysalt%s", sdf.format(new Date()));
        String hashString = HashUtil.md5(originalString).toUpperCase();

        // A hex MD5 digest is 32 characters; substring(7, 17) keeps the ten characters at indexes
        // 7 through 16. Any other length yields an empty appKey rather than an exception.
        if (hashString != null && hashString.length() == 32) {
            return hashString.substring(7, 17);
        } else {
            return "";
        }
    }

    /**
     * Succeeds only when the "status" member reads as the string "1"; Gson's getAsString turns the
     * number 1 into "1", so numeric and string forms both pass. A null object or a missing member
     * gives false.
     */
    public static boolean isSuccess(JsonObject respResult) {
        if (respResult != null) {
            String status = respResult.has("status") ? respResult.get("status").getAsString() : null;
            return "1".equals(status);
        } else {
            return false;
        }
    }

    /**
     * Returns null both for a null reply and for one without "message", so callers cannot tell
     * these apart.
     */
    public static String getMessage(JsonObject respResult) {
        return ((respResult != null) && respResult.has("message")) ? respResult.get("message").getAsString() : null;
    }

    /**
     * Returns the "others" member cast to an object, or null when the reply or member is absent.
     */
    public static JsonObject getOthers(JsonObject respResult) {
        return ((respResult != null) && respResult.has("others")) ? respResult.getAsJsonObject("others") : null;
    }

    public static boolean reloginIfNeed(Context ctx, String respMessage) {
        // Same check with no extras added to the relaunch intent.
        return reloginIfNeed(ctx, respMessage, null);
    }

    /**
     * Returns true when the message contains "login first" in any letter case, and false for null,
     * empty or other messages. On a match it opens HomeActivity when AppConfig reports generation
     * 2 and PortalActivity otherwise, copies intentExtras onto the intent, and then closes the
     * current task's stack of activities with this affinity.
     */
    public static boolean reloginIfNeed(Context ctx, String respMessage, Bundle intentExtras) {
        boolean need;

        if (!TextUtils.isEmpty(respMessage) && respMessage.toLowerCase().contains("login first")) {
            need = true;

            // The context is cast to Activity, so callers must pass an Activity; any other Context
            // throws ClassCastException on a matching message.
            Activity activity = (Activity) ctx;
            // When the activity is already finishing nothing is launched, yet the method still
            // returns true so callers stop handling the reply.
            if (!activity.isFinishing()) {
                Intent intent = new Intent(ctx, (AppConfig.getAppGenerationNum() == 2) ?
                        HomeActivity.class : PortalActivity.class);
                if (intentExtras != null) {
                    intent.putExtras(intentExtras);
                }
                ctx.startActivity(intent);  /* Relogin */
                // The new screen is started before finishAffinity closes the current activity and
                // those below it, so the task does not end up with no activity.
                ActivityCompat.finishAffinity(activity);
            }
        } else {
            need = false;
        }

        return need;
    }

    /**
     * Default device settings sent by addDeviceAsync; the values are sent as decimal strings.
     * CAPTURE_MODE_SET2 and IMAGE_ROTATION_SET2 replace CAPTURE_MODE_SET and IMAGE_ROTATION_SET
     * when apiVersion is 2 or higher.
     */
    public static class DeviceConfiguration {
        public static final int HEART_BEAT_TIME_SET = 15;
        public static final int DEVICE_INFO_TIME_SET = 60;
        public static final int UPLOAD_FILE_TIME_SET = 30;
        public static final int CAPTURE_MODE_SET = 1;
        public static final int CAPTURE_MODE_SET2 = 3;
        public static final int EVENT_LIGHTING_TIME_SET = 30;
        public static final int EVENT_LIGHTING_TIME_SET_MAX = 255;
        public static final String EVENT_LIGHTING_ACTIVE_TIME_SET = "";
        public static final int LIGHTING_TIME_BRIGHTNESS_SET = 200;
        public static final int LIGHTING_TIME_BRIGHTNESS_SET_MAX = 255;
        public static final int IMAGE_ROTATION_SET = 0;
        public static final int IMAGE_ROTATION_SET2 = 3;
        public static final int MOTION_SENSITIVITY_SET = 100;
        public static final int MOTION_SENSITIVITY_SET_MAX = 255;
        public static final int FREQUENCY_SET = 60;
        public static final int PHOTO_B_SET = 200;
        public static final int PHOTO_A_SET = 800;
        public static final int PHOTO_G_SET = 250;
    }

    /**
     * Registers with apiVersion 1, so the first capture mode (1) and rotation (0) defaults are
     * sent.
     */
    public static Future<Response<JsonObject>> addDeviceAsync(String deviceName, String sn,
                                                              FutureCallback futureCallback,
                                                              Context ctx) {
        return addDeviceAsync(deviceName, sn, 1, futureCallback, ctx);
    }

    /**
     * Sends "devicesAdd" with the serial number, an optional name, every DeviceConfiguration
     * default, the device's current UTC offset and the appKey. The sn key is put even when sn is
     * null, in which case its list holds a null element.
     */
    public static Future<Response<JsonObject>> addDeviceAsync(String deviceName, String sn,
                                                              int apiVersion,
                                                              FutureCallback futureCallback,
                                                              Context ctx) {
        // HashMap.put replaces an existing key, which the apiVersion block below relies on to
        // overwrite two defaults; the order of fields in the request body is not fixed.
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesAdd"));
        if (!TextUtils.isEmpty(deviceName)) {
            postData.put("name", typedValue(deviceName));
        }
        postData.put("sn", typedValue(sn));
        // String.valueOf of an int is never empty, so each of these int defaults is put; the
        // checks give the same shape as editDeviceAsync.
        String heartBeatTimeSet = String.valueOf(DeviceConfiguration.HEART_BEAT_TIME_SET);
        if (!TextUtils.isEmpty(heartBeatTimeSet)) {
            postData.put("heartBeatTimeSet", typedValue(heartBeatTimeSet));
        }
        String deviceInfoTimeSet = String.valueOf(DeviceConfiguration.DEVICE_INFO_TIME_SET);
        if (!TextUtils.isEmpty(deviceInfoTimeSet)) {
            postData.put("deviceInfoTimeSet", typedValue(deviceInfoTimeSet));
        }
        String uploadFileTimeSet = String.valueOf(DeviceConfiguration.UPLOAD_FILE_TIME_SET);
        if (!TextUtils.isEmpty(uploadFileTimeSet)) {
            postData.put("uploadFileTimeSet", typedValue(uploadFileTimeSet));
        }
        String captureModeSet = String.valueOf(DeviceConfiguration.CAPTURE_MODE_SET);
        if (!TextUtils.isEmpty(captureModeSet)) {
            postData.put("captureModeSet", typedValue(captureModeSet));
        }
        String eventLightingTimeSet = String.valueOf(DeviceConfiguration.EVENT_LIGHTING_TIME_SET);
        if (!TextUtils.isEmpty(eventLightingTimeSet)) {
            postData.put("eventLightingTimeSet", typedValue(eventLightingTimeSet));
        }
        // The condition also accepts exactly "", so this field is sent with an empty value; only a
        // null value would leave it out.
        String eventLightingActiveTimeSet = DeviceConfiguration.EVENT_LIGHTING_ACTIVE_TIME_SET;
        if (!TextUtils.isEmpty(eventLightingActiveTimeSet) || "".equals(eventLightingActiveTimeSet)) {
            postData.put("eventLightingActiveTimeSet", typedValue(eventLightingActiveTimeSet));
        }
        String lightingTimeBrightnessSet = String.valueOf(DeviceConfiguration.LIGHTING_TIME_BRIGHTNESS_SET);
        if (!TextUtils.isEmpty(lightingTimeBrightnessSet)) {
            postData.put("lightingTimeBrightnessSet", typedValue(lightingTimeBrightnessSet));
        }
        String imageRotationSet = String.valueOf(DeviceConfiguration.IMAGE_ROTATION_SET);
        if (!TextUtils.isEmpty(imageRotationSet)) {
            postData.put("imageRotationSet", typedValue(imageRotationSet));
        }
        String motionSensitivitySet = String.valueOf(DeviceConfiguration.MOTION_SENSITIVITY_SET);
        if (!TextUtils.isEmpty(motionSensitivitySet)) {
            postData.put("motionSensitivitySet", typedValue(motionSensitivitySet));
        }
        String frequencySet = String.valueOf(DeviceConfiguration.FREQUENCY_SET);
        if (!TextUtils.isEmpty(frequencySet)) {
            postData.put("frequencySet", typedValue(frequencySet));
        }
        // The three photo values are sent together or not at all.
        String photoBSet = String.valueOf(DeviceConfiguration.PHOTO_B_SET);
        String photoASet = String.valueOf(DeviceConfiguration.PHOTO_A_SET);
        String photoGSet = String.valueOf(DeviceConfiguration.PHOTO_G_SET);
        if (!TextUtils.isEmpty(photoBSet) && !TextUtils.isEmpty(photoASet) && !TextUtils.isEmpty(photoGSet)) {
            postData.put("photoBSet", typedValue(photoBSet));
            postData.put("photoASet", typedValue(photoASet));
            postData.put("photoGSet", typedValue(photoGSet));
        }
        // getTimeZoneOffset gives the device zone's current offset including daylight saving, for
        // example "+05:30" or "-03:30".
        String timezone = RecordRangeManager.getTimeZoneOffset();
        if (!TextUtils.isEmpty(timezone)) {
            postData.put("timezone", typedValue(timezone));
        }
        // The appKey is computed at call time, so a request built near the key zone's midnight
        // carries that day's key.
        postData.put("appKey", typedValue(getAppKey(ctx)));
        /*
         * Modify configuration for use the latest api version.
         */
        if (apiVersion >= 2) {
            // For apiVersion 2 and up, capture mode 1 becomes 3 and image rotation 0 becomes 3 by
            // replacing the keys already put above.
            captureModeSet = String.valueOf(DeviceConfiguration.CAPTURE_MODE_SET2);
            if (!TextUtils.isEmpty(captureModeSet)) {
                postData.put("captureModeSet", typedValue(captureModeSet));
            }
            imageRotationSet = String.valueOf(DeviceConfiguration.IMAGE_ROTATION_SET2);
            if (!TextUtils.isEmpty(imageRotationSet)) {
                postData.put("imageRotationSet", typedValue(imageRotationSet));
            }
        }
        // requestAsync returns Future<?>; the cast matches the JSON-with-Response future it
        // builds.
        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "devicesEdit" with only the settings the caller supplies: null or empty strings are
     * left out, except eventLightingActiveTimeSet, for which an empty string is still sent. The
     * serial number and appKey are put unconditionally.
     */
    public static Future<Response<JsonObject>> editDeviceAsync(String deviceName, String sn,
                                                               String heartBeatTimeSet,
                                                               String deviceInfoTimeSet,
                                                               String uploadFileTimeSet,
                                                               String captureModeSet,
                                                               String eventLightingTimeSet,
                                                               String eventLightingActiveTimeSet,
                                                               String lightingTimeBrightnessSet,
                                                               String imageRotationSet,
                                                               String motionSensitivitySet,
                                                               String frequencySet,
                                                               String photoBSet, String photoASet,
                                                               String photoGSet, String timezone,
                                                               FutureCallback futureCallback,
                                                               Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesEdit"));
        if (!TextUtils.isEmpty(deviceName)) {
            postData.put("name", typedValue(deviceName));
        }
        postData.put("sn", typedValue(sn));
        if (!TextUtils.isEmpty(heartBeatTimeSet)) {
            postData.put("heartBeatTimeSet", typedValue(heartBeatTimeSet));
        }
        if (!TextUtils.isEmpty(deviceInfoTimeSet)) {
            postData.put("deviceInfoTimeSet", typedValue(deviceInfoTimeSet));
        }
        if (!TextUtils.isEmpty(uploadFileTimeSet)) {
            postData.put("uploadFileTimeSet", typedValue(uploadFileTimeSet));
        }
        if (!TextUtils.isEmpty(captureModeSet)) {
            postData.put("captureModeSet", typedValue(captureModeSet));
        }
        if (!TextUtils.isEmpty(eventLightingTimeSet)) {
            postData.put("eventLightingTimeSet", typedValue(eventLightingTimeSet));
        }
        // Only null omits this field; "" is sent as an empty value, unlike every other optional
        // setting here.
        if (!TextUtils.isEmpty(eventLightingActiveTimeSet) || "".equals(eventLightingActiveTimeSet)) {
            postData.put("eventLightingActiveTimeSet", typedValue(eventLightingActiveTimeSet));
        }
        if (!TextUtils.isEmpty(lightingTimeBrightnessSet)) {
            postData.put("lightingTimeBrightnessSet", typedValue(lightingTimeBrightnessSet));
        }
        if (!TextUtils.isEmpty(imageRotationSet)) {
            postData.put("imageRotationSet", typedValue(imageRotationSet));
        }
        if (!TextUtils.isEmpty(motionSensitivitySet)) {
            postData.put("motionSensitivitySet", typedValue(motionSensitivitySet));
        }
        if (!TextUtils.isEmpty(frequencySet)) {
            postData.put("frequencySet", typedValue(frequencySet));
        }
        // If any one of the three photo values is missing, none of them is sent.
        if (!TextUtils.isEmpty(photoBSet) && !TextUtils.isEmpty(photoASet) && !TextUtils.isEmpty(photoGSet)) {
            postData.put("photoBSet", typedValue(photoBSet));
            postData.put("photoASet", typedValue(photoASet));
            postData.put("photoGSet", typedValue(photoGSet));
        }
        if (!TextUtils.isEmpty(timezone)) {
            postData.put("timezone", typedValue(timezone));
        }
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "devicesDel" with just the serial number and appKey.
     */
    public static Future<Response<JsonObject>> deleteDeviceAsync(String sn,
                                                                 FutureCallback futureCallback,
                                                                 Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesDel"));
        postData.put("sn", typedValue(sn));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "devicesGuestAdd"; id uses the same field name that login and signup use for the user
     * id.
     */
    public static Future<Response<JsonObject>> addDeviceGuestAsync(String sn, String id,
                                                                   FutureCallback futureCallback,
                                                                   Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesGuestAdd"));
        postData.put("sn", typedValue(sn));
        postData.put("id", typedValue(id));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Counterpart of addDeviceGuestAsync with "devicesGuestDel".
     */
    public static Future<Response<JsonObject>> deleteDeviceGuestAsync(String sn, String id,
                                                                      FutureCallback futureCallback,
                                                                      Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesGuestDel"));
        postData.put("sn", typedValue(sn));
        postData.put("id", typedValue(id));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "devicesList" with only the appKey; the session identity is left to Ion's request
     * state, since no user field is sent.
     */
    public static Future<Response<JsonObject>> getDeviceListAsync(FutureCallback futureCallback,
                                                                  Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesList"));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "devicesRecordInfoGet"; startTime and endTime are forwarded as given, with no
     * formatting or zone conversion here.
     */
    public static Future<Response<JsonObject>> getDeviceImageRecordsAsync(String sn, String startTime,
                                                                          String endTime,
                                                                          FutureCallback futureCallback,
                                                                          Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesRecordInfoGet"));
        postData.put("sn", typedValue(sn));
        postData.put("startTime", typedValue(startTime));
        postData.put("endTime", typedValue(endTime));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "devicesRecordDel" for the record index given, as a string.
     */
    public static Future<Response<JsonObject>> delDeviceImageRecordsAsync(String sn, String devicesRecordIndex,
                                                                          FutureCallback futureCallback,
                                                                          Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesRecordDel"));
        postData.put("sn", typedValue(sn));
        postData.put("devicesRecordIndex", typedValue(devicesRecordIndex));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Same field layout as the image record query, with "devicesHumidityInfoGet".
     */
    public static Future<Response<JsonObject>> getDeviceHumidityRecordsAsync(String sn, String startTime,
                                                                             String endTime,
                                                                             FutureCallback futureCallback,
                                                                             Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesHumidityInfoGet"));
        postData.put("sn", typedValue(sn));
        postData.put("startTime", typedValue(startTime));
        postData.put("endTime", typedValue(endTime));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Same field layout as the image record query, with "devicesTemperatureInfoGet".
     */
    public static Future<Response<JsonObject>> getDeviceTemperatureRecordsAsync(String sn, String startTime,
                                                                                String endTime,
                                                                                FutureCallback futureCallback,
                                                                                Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesTemperatureInfoGet"));
        postData.put("sn", typedValue(sn));
        postData.put("startTime", typedValue(startTime));
        postData.put("endTime", typedValue(endTime));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Requests a record image by year, date and file name (as produced by parseFileInfo) and
     * caches it in cacheFile. When cacheFile already decodes to a bitmap, the callback runs at
     * once on the calling thread and the returned future is null.
     */
    public static Future<Bitmap> getDeviceImageAsync(String sn, String year, String date, String fileName,
                                                     FutureCallback futureCallback,
                                                     Context ctx, File cacheFile) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesRecordImageGet"));
        postData.put("sn", typedValue(sn));
        postData.put("year", typedValue(year));
        postData.put("date", typedValue(date));
        postData.put("fileName", typedValue(fileName));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Bitmap>) requestImageAsync(ctx, futureCallback, getUrl(ctx), postData, cacheFile);
    }

    /**
     * Same cache-first load for a full image URL; no form fields are posted.
     */
    public static Future<Bitmap> getDeviceImageAsync(String url,
                                                     FutureCallback futureCallback,
                                                     Context ctx, File cacheFile) {
        return (Future<Bitmap>) requestImageAsync(ctx, futureCallback, url, null, cacheFile);
    }

    /**
     * Fetches the record image with a bitmap callback and a JSON callback; nothing is cached and
     * no future is returned.
     */
    public static void getDeviceImageAsync(String sn, String year, String date, String fileName,
                                           FutureCallback futureCallbackSuccess,
                                           FutureCallback futureCallbackFailure,
                                           Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesRecordImageGet"));
        postData.put("sn", typedValue(sn));
        postData.put("year", typedValue(year));
        postData.put("date", typedValue(date));
        postData.put("fileName", typedValue(fileName));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        requestImageAsync(ctx, futureCallbackSuccess, futureCallbackFailure, getUrl(ctx), postData);
    }

    /**
     * Two-callback load for a full image URL, with no form fields.
     */
    public static void getDeviceImageAsync(String url,
                                           FutureCallback futureCallbackSuccess,
                                           FutureCallback futureCallbackFailure,
                                           Context ctx) {
        requestImageAsync(ctx, futureCallbackSuccess, futureCallbackFailure, url, null);
    }

    /**
     * Loads a record image into imageView through LoadImage on the thread pool. LoadImage's
     * constructor runs here and changes the view, so this must be called on the UI thread.
     */
    public static void getDeviceImageAsync(String sn, String year, String date, String fileName,
                                           Context ctx, ImageView imageView, File cacheFile) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesRecordImageGet"));
        postData.put("sn", typedValue(sn));
        postData.put("year", typedValue(year));
        postData.put("date", typedValue(date));
        postData.put("fileName", typedValue(fileName));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        mCachedThreadPool.execute(
                new LoadImage(ctx, imageView, getUrl(ctx), postData, cacheFile));
    }

    /**
     * ImageView load for a full URL; the URL itself becomes the view's tag.
     */
    public static void getDeviceImageAsync(String url,
                                           Context ctx, ImageView imageView, File cacheFile) {
        mCachedThreadPool.execute(
                new LoadImage(ctx, imageView, url, null, cacheFile));
    }

    /**
     * Sends "getProfile" with just the appKey.
     */
    public static Future<Response<JsonObject>> getProfileAsync(FutureCallback futureCallback,
                                                               Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("getProfile"));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "profile" with only the fields supplied. The password fields go together only when
     * both old and new passwords are non-empty; appMessageTime is sent even when it is "" and
     * omitted only when null.
     */
    public static Future<Response<JsonObject>> setProfileAsync(String userName, String userPassword,
                                                               String userNewPassword, String userMobile,
                                                               String appMessage, String appMessageWay, String appMessageTime,
                                                               FutureCallback futureCallback,
                                                               Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("profile"));
        if (!TextUtils.isEmpty(userName)) {
            postData.put("name", typedValue(userName));
        }
        if (!TextUtils.isEmpty(userPassword) && !TextUtils.isEmpty(userNewPassword)) {
            postData.put("password", typedValue(userPassword));
            postData.put("newPassword", typedValue(userNewPassword));
        }
        if (!TextUtils.isEmpty(userMobile)) {
            postData.put("mobile", typedValue(userMobile));
        }
        if (!TextUtils.isEmpty(appMessage)) {
            postData.put("appMessage", typedValue(appMessage));
        }
        if (!TextUtils.isEmpty(appMessageWay)) {
            postData.put("appMessageWay", typedValue(appMessageWay));
        }
        if (!TextUtils.isEmpty(appMessageTime) || "".equals(appMessageTime)) {
            postData.put("appMessageTime", typedValue(appMessageTime));
        }
        // A fixed accumulation value of "10" is sent on every profile update.
        String appMessageAccumulationTime = "10";
        if (!TextUtils.isEmpty(appMessageAccumulationTime)) {
            postData.put("appMessageAccumulationTime", typedValue(appMessageAccumulationTime));
        }
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends the verification code under "code" with apiAction "authentication".
     */
    public static Future<Response<JsonObject>> verifyAsync(String verifyCode,
                                                           FutureCallback futureCallback,
                                                           Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("authentication"));
        postData.put("code", typedValue(verifyCode));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Asks the server to resend the verification code; only the appKey is posted.
     */
    public static Future<Response<JsonObject>> resendVerificationCodeAsync(FutureCallback futureCallback,
                                                                           Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("resendAuthCode"));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "register"; the verification code goes under the field name "sms", not "code" as in
     * verifyAsync.
     */
    public static Future<Response<JsonObject>> signupAsync(String userId, String userPassword,
                                                           String userName, String userMobile,
                                                           String verifyCode,
                                                           FutureCallback futureCallback,
                                                           Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("register"));
        postData.put("id", typedValue(userId));
        postData.put("password", typedValue(userPassword));
        postData.put("name", typedValue(userName));
        postData.put("mobile", typedValue(userMobile));
        postData.put("sms", typedValue(verifyCode));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "forgotPassword" with the user id and mobile number.
     */
    public static Future<Response<JsonObject>> forgotPasswordAsync(String userId, String userMobile,
                                                                   FutureCallback futureCallback,
                                                                   Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("forgotPassword"));
        postData.put("id", typedValue(userId));
        postData.put("mobile", typedValue(userMobile));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "login" with credentials, the OS and model string, the phone's device ID and whichever
     * push identifiers are non-empty.
     */
    public static Future<Response<JsonObject>> loginAsync(String userId, String userPassword,
                                                          String baiduChannelID, String firebaseUID,
                                                          FutureCallback futureCallback,
                                                          Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("login"));
        postData.put("id", typedValue(userId));
        postData.put("password", typedValue(userPassword));
        postData.put("modelVersion", typedValue(getDeviceModelVersion()));
        // getDeviceIMEI substitutes a fixed value when the device reports none, so the IMEI field
        // is present in practice.
        String IMEI = getDeviceIMEI(ctx);
        if (!TextUtils.isEmpty(IMEI)) {
            postData.put("IMEI", typedValue(IMEI));
        }
        if (!TextUtils.isEmpty(baiduChannelID)) {
            postData.put("baiduChannelID", typedValue(baiduChannelID));
        }
        if (!TextUtils.isEmpty(firebaseUID)) {
            postData.put("firebaseUID", typedValue(firebaseUID));
        }
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Sends "logout" with just the appKey.
     */
    public static Future<Response<JsonObject>> logoutAsync(FutureCallback futureCallback,
                                                           Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("logout"));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Re-registers the Baidu push channel together with the OS and model string, under
     * "baiduToken".
     */
    public static Future<Response<JsonObject>> updateBaiduTokenAsync(String baiduChannelID,
                                                                     FutureCallback futureCallback,
                                                                     Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("baiduToken"));
        postData.put("modelVersion", typedValue(getDeviceModelVersion()));
        postData.put("baiduChannelID", typedValue(baiduChannelID));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Re-registers the Firebase push id together with the OS and model string, under
     * "firebaseToken".
     */
    public static Future<Response<JsonObject>> updateGoogleTokenAsync(String firebaseUID,
                                                               FutureCallback futureCallback,
                                                               Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("firebaseToken"));
        postData.put("modelVersion", typedValue(getDeviceModelVersion()));
        postData.put("firebaseUID", typedValue(firebaseUID));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * "devicesAction" is shared by several device jobs; jobType selects this one, and deviceTime
     * is sent in the caller's format.
     */
    public static Future<Response<JsonObject>> changeDeviceTimeAsync(String sn, String deviceTime,
                                                                     FutureCallback futureCallback,
                                                                     Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesAction"));
        postData.put("sn", typedValue(sn));
        postData.put("jobType", typedValue("changeDeviceTime"));
        postData.put("deviceTime", typedValue(deviceTime));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Same "devicesAction" call with jobType "rebootDevice" and the caller's rebootTime.
     */
    public static Future<Response<JsonObject>> rebootDeviceAsync(String sn, String rebootTime,
                                                                 FutureCallback futureCallback,
                                                                 Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("devicesAction"));
        postData.put("sn", typedValue(sn));
        postData.put("jobType", typedValue("rebootDevice"));
        postData.put("rebootTime", typedValue(rebootTime));
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Triggers a snapshot with apiVersion 1 parameters.
     */
    public static Future<Response<JsonObject>> cmdTriggerSnapshotAsync(String sn,
                                                                       FutureCallback futureCallback,
                                                                       Context ctx) {
        return cmdTriggerSnapshotAsync(sn, 1, futureCallback, ctx);
    }

    /**
     * Sends the "photo" command through setDeviceCommandAsync; its parameter is "getpic" for
     * apiVersion 2 and up and "-g2" otherwise.
     */
    public static Future<Response<JsonObject>> cmdTriggerSnapshotAsync(String sn,
                                                                       int apiVersion,
                                                                       FutureCallback futureCallback,
                                                                       Context ctx) {
        Future<Response<JsonObject>> futureResponse = null;

        if (apiVersion >= 2) {
            futureResponse =
                    setDeviceCommandAsync(sn, "photo", "getpic", futureCallback, ctx);
        } else {
            futureResponse =
                    setDeviceCommandAsync(sn, "photo", "-g2", futureCallback, ctx);
        }

        return futureResponse;
    }

    /**
     * Sends an arbitrary command under "customCommandSet"; the param field is omitted when null or
     * empty.
     */
    public static Future<Response<JsonObject>> setDeviceCommandAsync(String sn, String cmd, String param,
                                                                     FutureCallback futureCallback,
                                                                     Context ctx) {
        Map<String, List<String>> postData = new HashMap<>();
        postData.put("apiAction", typedValue("customCommandSet"));
        postData.put("sn", typedValue(sn));
        postData.put("cmd", typedValue(cmd));
        if (!TextUtils.isEmpty(param)) {
            postData.put("param", typedValue(param));
        }
        postData.put("appKey", typedValue(getAppKey(ctx)));

        return (Future<Response<JsonObject>>) requestAsync(ctx, futureCallback, getUrl(ctx), postData);
    }

    /**
     * Shared sender for the JSON actions. ionConfigure runs first so Ion's default client has its
     * TLS setup before the first request. The query string is the MD5 of the map's toString
     * followed by the current time in milliseconds, for example 32 hex characters then a 13-digit
     * number, so repeating identical fields still yields a new URL. The reply is parsed as a
     * JsonObject wrapped in a Response, and the future returned by setCallback can be passed to
     * cancelAsyncReq.
     */
    private static Future<?> requestAsync(Context ctx,
                                          FutureCallback futureCallback, String url,
                                          Map<String, List<String>> postData) {
        ionConfigure(ctx);

        return Ion.with(ctx)
                .load(String.format("%s?%s", url, (HashUtil.md5(postData.toString()) + System.currentTimeMillis())))
                .setTimeout(CONNECTION_TIMEOUT)
                .setMultipartParameters(postData)
                .asJsonObject()
                .withResponse()
                .setCallback(futureCallback);
    }

    /**
     * Cache-first image load. A bitmap that decodes from cacheFile is handed to the callback with
     * a null exception, synchronously, and null is returned. Otherwise the image is downloaded,
     * written to cacheFile in a transform step, and only then passed on, so the callback sees a
     * bitmap that has already been cached.
     */
    private static Future<?> requestImageAsync(final Context ctx,
                                                     FutureCallback futureCallback,
                                                     String url,
                                                     Map<String, List<String>> postData,
                                                     final File cacheFile) {
        ionConfigure(ctx);

        Future<?> future = null;
        Bitmap cacheBitmap = FileUtil.getBitmapByFile(cacheFile);
        if (cacheBitmap != null) {
            futureCallback.onCompleted(null, cacheBitmap);
        } else {
            // Without form fields, the URL itself is hashed for the query, followed by the current
            // milliseconds as in requestAsync.
            Builders.Any.B builderB = Ion.with(ctx)
                    .load(String.format("%s?%s", url, (HashUtil.md5((postData != null) ? postData.toString() : url) + System.currentTimeMillis())))
                    .setTimeout(CONNECTION_TIMEOUT);
            // Multipart parameters make Ion send a POST; with no fields the builder is left as a
            // plain load of the URL.
            if (postData != null) {
                builderB.setMultipartParameters(postData);
            }

            future = builderB
                    .asBitmap()
                    .then(new TransformFuture<Bitmap, Bitmap>() {
                        // Saving happens before setComplete, so a later call for the same
                        // cacheFile can take the cache path.
                        @Override
                        protected void transform(Bitmap bitmap) throws Exception {
                            FileUtil fileUtil = new FileUtil(ctx);
                            fileUtil.saveBitmapToFileForCache(bitmap, cacheFile);
                            setComplete(bitmap);
                        }
                    })
                    .setCallback(futureCallback);

        }

        return future;
    }

    /**
     * Builds one request and then calls both asBitmap and asJsonObject on that builder:
     * futureCallbackImg receives the body decoded as a Bitmap, and futureCallbackMsg receives it
     * parsed as JSON with the Response. No cache file is read or written, and callers get no
     * future to cancel.
     */
    private static void requestImageAsync(Context ctx,
                                          FutureCallback futureCallbackImg,
                                          FutureCallback futureCallbackMsg,
                                          String url,
                                          Map<String, List<String>> postData) {
        ionConfigure(ctx);

        Builders.Any.B builderB = Ion.with(ctx)
                .load(String.format("%s?%s", url, (HashUtil.md5((postData != null) ? postData.toString() : url) + System.currentTimeMillis())))
                .setTimeout(CONNECTION_TIMEOUT);
        if (postData != null) {
            builderB.setMultipartParameters(postData);
        }

        builderB.asBitmap()
                .setCallback(futureCallbackImg);
        builderB.asJsonObject()
                .withResponse()
                .setCallback(futureCallbackMsg);
    }

    /**
     * Image load used by LoadImage after a cache miss, called on the UI thread. The query is only
     * the MD5 of the fields or URL, without the time suffix the other variants add, so identical
     * requests share a URL. The default device picture shows while loading and on error, and a
     * successful bitmap is written to cacheFile for later LoadImage runs.
     */
    private static void requestImageAsync(final Context ctx,
                                          ImageView imageView,
                                          String url,
                                          Map<String, List<String>> postData,
                                          final File cacheFile) {
        ionConfigure(ctx);

        Builders.Any.B builderB = Ion.with(ctx)
                .load(String.format("%s?%s", url, (HashUtil.md5((postData != null) ? postData.toString() : url))))
                .setTimeout(CONNECTION_TIMEOUT);
        if (postData != null) {
            builderB.setMultipartParameters(postData);
        }

        builderB.withBitmap()
                .placeholder(R.mipmap.default_device_picture)
                .error(R.mipmap.default_device_picture)
                .intoImageView(imageView)
                .withBitmapInfo()
                .setCallback(new FutureCallback<ImageViewBitmapInfo>() {
                    @Override
                    public void onCompleted(Exception e, ImageViewBitmapInfo result) {
                        // Only a load without exception is cached; on error Ion has already put
                        // the error picture into the view.
                        if (e == null) {
                            Bitmap bitmap = null;
                            try {
                                bitmap = result.getBitmapInfo().bitmap;
                            } catch (NullPointerException ex) {
                                return;
                            } finally {
                                FileUtil fileUtil = new FileUtil(ctx);
                                fileUtil.saveBitmapToFileForCache(bitmap, cacheFile);
                            }
                        }
                    }
                });
    }

    /**
     * Runs its setup once per process, guarded by mIonConfigured. It builds a TLS SSLContext with
     * the platform's default trust managers and no client keys, then installs that context, the
     * trust managers and HttpsURLConnection's default hostname verifier on the SSL middleware of
     * Ion's default instance, which Ion.with(ctx) uses.
     */
    private static void ionConfigure(Context ctx) {
        if (!mIonConfigured) {
            SSLContext sslContext = null;
            TrustManager[] trustManagers = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trust anchors.
                trustManagerFactory.init((KeyStore) null);
                trustManagers = trustManagerFactory.getTrustManagers();
                try {
                    // An empty KeyManager array means no client certificate is offered during the
                    // handshake.
                    sslContext.init(new KeyManager[0], trustManagers, new SecureRandom());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            SpdyMiddleware sm = Ion.getDefault(ctx).getHttpClient().getSSLSocketMiddleware();
            sm.setSSLContext(sslContext);
            sm.setTrustManagers(trustManagers);
            sm.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // The flag is set after the middleware is changed, even when one of the caught
            // exceptions occurred above.
            mIonConfigured = true;
        }
    }

    /**
     * Accepts null so the null future from a cache hit in requestImageAsync can be passed without
     * a check.
     */
    public static void cancelAsyncReq(Future<?> request) {
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Wraps one value in a list, the shape setMultipartParameters takes; the double-brace form
     * creates an anonymous ArrayList subclass, and a null value becomes a list holding null.
     */
    private static List<String> typedValue(final String val) {
        return new ArrayList<String>() {{add(val);}};
    }

    /**
     * Reads the telephony device ID; any exception, such as a SecurityException when the
     * phone-state permission is missing, is printed and ignored. A null or empty result is
     * replaced with a fixed string of fifteen nines, so callers receive a non-empty value.
     */
    private static String getDeviceIMEI(Context ctx) {
        String IMEI = null;

        try {
            TelephonyManager telephonyMgr =
                    (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = telephonyMgr.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(IMEI)) {
            IMEI = "999999999999999";
        }

        return IMEI;
    }

    /**
     * Formats as OS followed by the model in brackets, in the form "OS-[model]", using AppConfig's
     * values.
     */
    private static String getDeviceModelVersion() {
        return String.format(
                "%s-[%s]",
                AppConfig.getDeviceOS(), AppConfig.getDeviceModel());
    }

    /**
     * Any string of 20 or more characters counts as the old layout of 4 year, 6 date and 10 file
     * name characters plus a type; shorter strings are the new layout. A null argument throws
     * NullPointerException.
     */
    public static boolean isOldFormatNotification(String fileInfo) {
        /* Old format: year (4) + date (6) + file name (10) + file type. */
        return (fileInfo.length() >= 20);
    }

    /**
     * Splits a notification file string into the year, date and fileName fields that
     * getDeviceImageAsync sends. The last character is the type code in both layouts and is
     * removed from the name even when specifyFileType overrides it; the code, 1 to 6, becomes an
     * extension appended to fileName, and anything else becomes ".???". The result has no separate
     * type entry. Any exception leaves the defaults, so an empty or null string yields year
     * "0000", date "000000" and fileName "0000000000.???".
     */
    public static Map<String, String> parseFileInfo(String fileInfo, String specifyFileType) {
        String year = "0000", date = "000000", fileName = "0000000000", fileType = null;
        try {
            if (isOldFormatNotification(fileInfo)) {  /* Old format. */
                // The default strings double as field widths: year's length is 4 and year plus
                // date is 10, which still holds after year is replaced by a 4-character substring.
                year = fileInfo.substring(0, year.length());
                date = fileInfo.substring(year.length(), year.concat(date).length());
                // For a 21-character string, indexes 0 to 3 give year, 4 to 9 date and 10 to 19
                // fileName, leaving index 20 as the type; longer strings make fileName longer, not
                // the type.
                fileName = fileInfo.substring(year.concat(date).length(), fileInfo.length() - 1);
                if (!TextUtils.isEmpty(specifyFileType)) {
                    fileType = specifyFileType;
                } else {
                    fileType = fileInfo.substring(year.concat(date).concat(fileName).length());
                }
            } else {
                // New layout: all but the last character is the name, so "abc1" gives fileName
                // "abc" and type "1", which becomes "abc.jpg".
                fileName = fileInfo.substring(0, fileInfo.length() - 1);
                // specifyFileType must itself be one of the codes "1" to "6", since it goes
                // through the same mapping below.
                if (!TextUtils.isEmpty(specifyFileType)) {
                    fileType = specifyFileType;
                } else {
                    fileType = fileInfo.substring(fileName.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("1".equals(fileType)) {
            fileType = ".jpg";
        } else if ("2".equals(fileType)) {
            fileType = ".avi";
        } else if ("3".equals(fileType)) {
            fileType = ".mov";
        } else if ("4".equals(fileType)) {
            fileType = ".mpg";
        } else if ("5".equals(fileType)) {
            fileType = ".mp4";
        } else if ("6".equals(fileType)) {
            fileType = ".mkv";
        } else {  /* Unknown type. */
            fileType = ".???";
        }

        fileName += fileType;

        Map<String, String> fileInfoMap = new HashMap<>();
        fileInfoMap.put("year", year);
        fileInfoMap.put("date", date);
        fileInfoMap.put("fileName", fileName);

        return fileInfoMap;
    }

    /**
     * Static time helpers used by the request methods and by callers that build record time
     * ranges.
     */
    public static class RecordRangeManager {

        /**
         * Guesses the unit from the decimal digit count and scales toward a 13-digit millisecond
         * value: 16 digits divide by 1000, 15 by 100, 14 by 10, 12 multiply by 10, 11 by 100 and
         * 10 by 1000, so 1000000000 becomes 1000000000000 and 1000000000000000 becomes
         * 1000000000000. Other lengths are returned unchanged, and a minus sign counts as a digit.
         */
        public static long convertToMillis(long time) {
            String _time = String.valueOf(time);
            if (_time.length() == 16) {  /* ms and μs. */
                time = (long) Math.floor(time / 1000L);  /* Convert μs to ms. */
            } else if (_time.length() == 15) {  /* μs. */
                time = (long) Math.floor(time / 100L);  /* Convert μs to ms. */
            } else if (_time.length() == 14) {  /* ms and 0μs. */
                time = (long) Math.floor(time / 10L);  /* Convert 0μs to ms. */
            } else if (_time.length() == 13) {  /* ms. */
                /* Already in ms. */
            } else if (_time.length() == 12) {  /* s and μs. */
                time = time * 10;  /* Convert s and μs to ms. */
            } else if (_time.length() == 11) {  /* s and 0μs. */
                time = time * 100;  /* Convert s and 0μs to ms. */
            } else if (_time.length() == 10) {  /* s. */
                time = time * 1000;  /* Convert s to ms. */
            }
            return time;
        }

        /**
         * Copies the wall-clock fields into a default-zone calendar and prints them, so the source
         * calendar's fields appear unchanged whatever zone it had.
         */
        public static String formatToSec(Calendar calendar) {
            Calendar calendar1 = updateCalendar(calendar);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return sdf.format(calendar1.getTime());
        }

        /**
         * Formats a timestamp with milliseconds plus any digits the scaling to milliseconds
         * dropped. For 1000000000000123 (16 digits) the millisecond value has 13 digits, so "123"
         * is kept and appended to the pattern after SSS, where digits print literally; 10 and 13
         * digit inputs get "000". A null dstTimezone prints in the device zone.
         */
        public static String formatToMicroSec(long timestamp, TimeZone dstTimezone) {
            long t2Millis = convertToMillis(timestamp);
            String _t = String.valueOf(timestamp);
            String _tMillis = String.valueOf(t2Millis);
            String s = (_t.length() > _tMillis.length()) ? _t.substring(_tMillis.length()) : "000";

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(t2Millis);
            calendar = updateCalendar(calendar);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS" + s, Locale.US);
            if (dstTimezone != null) {
                sdf.setTimeZone(dstTimezone);
            }

            return sdf.format(calendar.getTime());
        }

        /**
         * Parses "yyyy-MM-dd HH:mm:ss" for format 0 or any other value, and "yyyy/MM/dd HH:mm:ss"
         * for format 1. A null zone means the device default; unparseable text returns null after
         * printing the exception.
         */
        public static Date parseDateTime(String datetime, TimeZone srcTimezone, int format) {
            Date date;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            switch (format) {
                case 1:
                    sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                    break;
            }
            if (srcTimezone != null) {
                sdf.setTimeZone(srcTimezone);
            }

            try {
                date = sdf.parse(datetime);
            } catch (ParseException e) {
                e.printStackTrace();
                date = null;
            }

            return date;
        }

        /**
         * Converts a date-time string from one zone to another while keeping its fractional
         * seconds text. The part after a dot is put into the output pattern as literal text, so
         * ".123456" comes back unchanged while the seconds part is reparsed in srcTimezone and
         * printed in dstTimezone. With either zone null, or with more than one dot, the input is
         * returned as is.
         */
        private static String convertDateTime(String datetime,
                                              TimeZone srcTimezone, TimeZone dstTimezone) {
            if (srcTimezone != null && dstTimezone != null) {
                String[] splitDatetime = datetime.split("\\.");
                if (splitDatetime.length <= 2) {
                    String df = "yyyy-MM-dd HH:mm:ss" + ((splitDatetime.length == 2) ? ("." + splitDatetime[1]) : "");
                    SimpleDateFormat sdf = new SimpleDateFormat(df, Locale.US);
                    sdf.setTimeZone(dstTimezone);
                    datetime = sdf.format(parseDateTime(splitDatetime[0], srcTimezone, 0));
                }
            }

            return datetime;
        }

        /**
         * An empty or null source zone ID returns the input unchanged rather than converting from
         * the device zone.
         */
        public static String convert2GMT(String datetime, String srcTimezoneId) {
            if (!TextUtils_isEmpty(srcTimezoneId)) {
                datetime = convertDateTime(
                        datetime, createTimeZone(srcTimezoneId), createTimeZone("GMT"));
            }

            return datetime;
        }

        /**
         * An empty or null destination ID makes createTimeZone return the device default zone, so
         * the result is in device local time.
         */
        public static String convertGMT2Locale(String datetime, String dstTimezoneId) {
            return convertDateTime(datetime, createTimeZone("GMT"), createTimeZone(dstTimezoneId));
        }

        /**
         * Formats the timestamp in GMT with its sub-millisecond digits, then converts that text to
         * the target zone.
         */
        public static String convertGMT2Locale(long timestamp, String dstTimezoneId) {
            String datetime = formatToMicroSec(timestamp, createTimeZone("GMT"));

            return convertGMT2Locale(datetime, dstTimezoneId);
        }

        public static TimeZone createTimeZone(String timezoneId) {
            return createTimeZone(timezoneId, false);
        }

        /**
         * Only IDs starting with "GMT", "+" or "-" are parsed; an offset like "+05:30" becomes
         * TimeZone.getTimeZone("GMT+05:30"). Region names and empty or null IDs fall back to the
         * fixed offset from getTimeZoneOffset_TW when defaultTimezoneIsTW is set, otherwise to the
         * device default. TimeZone.getTimeZone returns GMT for an ID it cannot parse.
         */
        public static TimeZone createTimeZone(String timezoneId, boolean defaultTimezoneIsTW) {
            TimeZone tz;
            if (!TextUtils_isEmpty(timezoneId) && (
                    timezoneId.startsWith("GMT") || timezoneId.startsWith("+") || timezoneId.startsWith("-")
            )) {
                tz = TimeZone.getTimeZone(
                        (timezoneId.startsWith("GMT") ? "" : "GMT") + timezoneId);
            } else {
                if (defaultTimezoneIsTW) {
                    // The fallback string starts with "+", so this recursive call takes the
                    // parsing branch and does not recurse again.
                    tz = createTimeZone(getTimeZoneOffset_TW());
                } else {
                    tz = TimeZone.getDefault();
                }
            }

            return tz;
        }

        public static String getTimeZoneStr(String timezoneOffset, int format) {
            return getTimeZoneStr(timezoneOffset, format, false);
        }

        /**
         * Prefixes the offset with "Z" for format 1 and "UTC" for any other format, so "+08:00"
         * becomes "Z+08:00" or "UTC+08:00". An empty offset is replaced first by the fixed
         * fallback or by the device's current offset.
         */
        public static String getTimeZoneStr(String timezoneOffset, int format, boolean defaultTimezoneIsTW) {
            if (TextUtils_isEmpty(timezoneOffset)) {
                if (defaultTimezoneIsTW) {
                    timezoneOffset = getTimeZoneOffset_TW();
                } else {
                    timezoneOffset = getTimeZoneOffset();
                }
            }
            String s;

            switch (format) {
                case 1:
                    s = "Z" + timezoneOffset;
                    break;
                default:
                    s = "UTC" + timezoneOffset;
                    break;
            }

            return s;
        }

        /**
         * Uses getOffset at the current time, so daylight saving is included. For an offset of
         * -12600000 ms, hours are -12600000 / 3600000 = -3 and minutes (-210) % 60 = -30; with
         * absolute values and the sign taken from the total, this gives "-03:30".
         */
        public static String getTimeZoneOffset() {
            TimeZone tz = TimeZone.getDefault();
            Calendar calendar = GregorianCalendar.getInstance(tz);
            int offsetInMillis = tz.getOffset(calendar.getTimeInMillis());

            return String.format("%s%02d:%02d",
                    (offsetInMillis < 0) ? "-" : "+",
                    Math.abs(offsetInMillis / 3600000),
                    Math.abs((offsetInMillis / 60000) % 60));
        }

        public static String getTimeZoneOffset_TW() {
            return "+08:00";
        }

        /**
         * Collects the distinct raw offsets of the platform's zone IDs as "+hh:mm" strings in
         * ascending order, by insertion into an already sorted list. Raw offsets leave out
         * daylight saving.
         */
        public static List<String> getTimeZoneOffsetList() {
            String[] ids = TimeZone.getAvailableIDs();
            List<String> tzList = new ArrayList<>();
            for (String id : ids) {
                TimeZone timeZone = TimeZone.getTimeZone(id);
                // toHours truncates toward zero and m is the remainder, so -12600000 ms gives h =
                // -3 and m = -30, printed as "-03:30".
                long h = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
                long m = TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - TimeUnit.HOURS.toMinutes(h);
                String tz = String.format("%s%02d:%02d", (h < 0) ? "-" : "+", Math.abs(h), Math.abs(m));

                String[] tzSplit = tz.split(":");
                int tzH, tzM;
                try {
                    // Integer.parseInt accepts a leading "+" or "-", so "+05" parses as 5 and
                    // "-03" as -3; minutes are compared without sign.
                    tzH = Integer.parseInt(tzSplit[0]);
                    tzM = Integer.parseInt(tzSplit[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    break;
                }
                if (tzList.size() != 0) {
                    boolean add = false;
                    for (int i = 0; i < tzList.size(); i++) {
                        String[] _tzSplit = tzList.get(i).split(":");
                        int _tzH, _tzM;
                        try {
                            _tzH = Integer.parseInt(_tzSplit[0]);
                            _tzM = Integer.parseInt(_tzSplit[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            break;
                        }
                        // An equal hour and minute pair is a duplicate and is not added again.
                        if ((tzH == _tzH) && (tzM == _tzM)) {
                            add = true;
                            break;
                        } else if ((tzH < _tzH) || (((tzH == _tzH) && ((tzH < 0) ? (tzM > _tzM) : (tzM < _tzM))))) {
                            tzList.add(i, tz);
                            add = true;
                            break;
                        }
                    }
                    // An offset larger than every entry goes at the end.
                    if (!add) {
                        tzList.add(tz);
                    }
                } else {
                    tzList.add(tz);
                }
            }

            return tzList;
        }

        /**
         * Same null-or-empty test as TextUtils.isEmpty, but without the Android class.
         */
        private static boolean TextUtils_isEmpty(String val) {
            return ((val == null) || (val.length() == 0));
        }

        /**
         * Returns a new default-zone calendar with the same year, month, day, hour, minute, second
         * and millisecond fields as the input; the input's zone is not carried over and the input
         * is not changed.
         */
        public static Calendar updateCalendar(Calendar _calendar) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(_calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH),
                    _calendar.get(Calendar.DATE), _calendar.get(Calendar.HOUR_OF_DAY),
                    _calendar.get(Calendar.MINUTE), _calendar.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, _calendar.get(Calendar.MILLISECOND));

            return calendar;
        }

        /**
         * Returns the 23:59:59 span of the day that contains reference in the given offset zone,
         * as device-zone calendars. With a GMT device zone, "+08:00" and a reference of 20:00,
         * shifting by 8 hours gives 04:00 the next day, truncating gives 00:00, and shifting back
         * gives 16:00 on the reference day as start and 15:59:59 the next day as end. An empty ID
         * uses offset 0, which is the device zone's own midnight.
         */
        public static Map<String, Calendar> getDateRange(Calendar reference, String timezoneId) {
            int rawOffset = 0;
            if (!TextUtils_isEmpty(timezoneId)) {
                // getRawOffset excludes daylight saving, so a zone in summer time is off by its
                // daylight saving amount.
                rawOffset = createTimeZone(timezoneId).getRawOffset();
            }

            Calendar startTime = updateCalendar(reference);
            startTime.add(Calendar.MILLISECOND, rawOffset);
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.add(Calendar.MILLISECOND, rawOffset * -1);
            Calendar endTime = updateCalendar(startTime);
            endTime.add(Calendar.HOUR_OF_DAY, 23);
            endTime.add(Calendar.MINUTE, 59);
            endTime.add(Calendar.SECOND, 59);

            Map<String, Calendar> range = new HashMap<>();
            range.put("startTime", startTime);
            range.put("endTime", endTime);

            return range;
        }

    }

    /**
     * Shared by LoadImage tasks; a cached pool reuses idle threads and creates new ones when all
     * are busy.
     */
    private static final ExecutorService mCachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Two-stage ImageView load: the constructor, on the caller's UI thread, shows the placeholder
     * and tags the view with this request's key; run, on the pool, reads the cache file off the UI
     * thread and posts back to the UI thread. There the tag is compared again, so a view that was
     * given to a later request in the meantime, such as a reused list row, is not overwritten.
     */
    private static class LoadImage implements Runnable {

        private final Context context;
        private final ImageView imageView;
        private final String url;
        private final Map<String, List<String>> data;
        private final File cacheFile;

        public LoadImage(Context _context, ImageView _imageView,
                         String _url, Map<String, List<String>> _data, File _cacheFile) {
            context = _context;
            imageView = _imageView;
            url = _url;
            data = _data;
            cacheFile = _cacheFile;

            if (imageView != null) {
                imageView.setImageResource(R.mipmap.default_device_picture);
                // The tag is the field map when present, otherwise the URL; HashMap.equals
                // compares contents, so a later request with equal fields also matches.
                imageView.setTag((data != null) ? data : url);
            }
        }

        @Override
        public void run() {
            // Decoding the cache file here keeps disk reads off the UI thread.
            final Bitmap bitmap = FileUtil.getBitmapByFile(cacheFile);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // context must be an Activity for runOnUiThread; with data null, the URL
                    // string is the key compared.
                    if((data != null) ? imageView.getTag().equals(data) : imageView.getTag().equals(url)) {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            // On a cache miss the network load starts from the UI thread, and its
                            // success writes cacheFile for the next run.
                            requestImageAsync(context, imageView, url, data, cacheFile);
                        }
                    }
                }
            });
        }

    }

}
