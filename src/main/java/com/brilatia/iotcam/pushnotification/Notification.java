/*
 * Turns a push message's title and body into an Android status-bar notification.
 * parseMessageAndNotify cuts the body into time, serial number, type and image info, and returns
 * without notifying when any piece is missing. Unless the stored disabled flag is set, it hands a
 * Data object to notify. notify posts the notification with an id from a process-wide counter and
 * attaches a tap intent to SplashActivity whose extras hold Data as JSON; getNotificationData
 * reads that JSON back from the launched activity's extras.
 */
package com.brilatia.iotcam.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.brilatia.iotcam.AppSharedPreferences;
import com.brilatia.iotcam.R;
import com.brilatia.iotcam.SplashActivity;
import com.brilatia.iotcam.util.Common;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and posts system notifications from push messages; a message must read "<time>
 * SN:<serial> <type> [event] <digits...>-<suffix>" or it is dropped.
 */
public class Notification {

    /**
     * Values carried into one notification and serialized into its tap intent; from holds
     * FROM_BAIDU or FROM_GOOGLE, which picks the icon and title prefix.
     */
    public class Data {

        public static final String FROM_BAIDU = "B";
        public static final String FROM_GOOGLE = "G";

        /**
         * Stays Integer.MIN_VALUE until notify assigns the posted id, which it does before
         * serializing the object.
         */
        public int id = Integer.MIN_VALUE;
        public String title = "";
        public String type = "";
        public String time = "";
        public String deviceSn = "";
        public String imageInfo = "";
        public String from = "";

        /**
         * A null or empty argument keeps the field's empty default, so notify's emptiness checks
         * see "" rather than null.
         */
        Data(String _title, String _type, String _time, String _deviceSn, String _imageInfo, String _from) {
            this.title = TextUtils.isEmpty(_title) ? this.title : _title;
            this.type = TextUtils.isEmpty(_type) ? this.type : _type;
            this.time = TextUtils.isEmpty(_time) ? this.time : _time;
            this.deviceSn = TextUtils.isEmpty(_deviceSn) ? this.deviceSn : _deviceSn;
            this.imageInfo = TextUtils.isEmpty(_imageInfo) ? this.imageInfo : _imageInfo;
            this.from = TextUtils.isEmpty(_from) ? this.from : _from;
        }

        public boolean isFromBaidu() {
            return FROM_BAIDU.equals(this.from);
        }

    }

    public Notification(Context context) {
        mContext = context;
        mAppSharedPreferences = new AppSharedPreferences(context);
    }

    public void parseMessageAndNotify(String title, String content) {
        parseMessageAndNotify(title, content, false);
    }

    /**
     * Example: "10:00:05 SN:CAM01 Motion Event 123456-7" gives time "10:00:05", deviceSn "CAM01",
     * type "motion" and imageInfo "123456". Each step returns silently when its marker is missing:
     * no "SN:", no whitespace after the serial, no digit after the type, or no hyphen in the rest.
     */
    public void parseMessageAndNotify(String title, String content, boolean isBaidu) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            return;
        }

        String keyword = "SN:";
        String time;
        String deviceSn;
        String type;
        String[] splitContent;
        String imageInfo;
        String suffix;

        int indexOfKeyword = content.indexOf(keyword);
        if (indexOfKeyword < 0) {
            return;
        }
        // The text before the serial number (SN) is the time.

        time = content.substring(0, indexOfKeyword).trim();
        String snAndRest = content.substring(indexOfKeyword).trim();

        // Get SN
        {
            // The first whitespace ends the serial, which starts after the three characters of
            // "SN:"; in "SN:CAM01 Motion..." the space is at index 8, giving "CAM01".
            indexOfKeyword = indexOf(Pattern.compile("\\s"), snAndRest);
            if (indexOfKeyword < 0) {
                return;
            }
            deviceSn = snAndRest.substring(keyword.length(), indexOfKeyword).trim();
            String typeAndRest = snAndRest.substring(indexOfKeyword).trim();

            // Get type
            indexOfKeyword = indexOf(Pattern.compile("\\d"), typeAndRest);
            if (indexOfKeyword < 0) {
                return;
            }
            // The type runs up to the first digit, so a digit inside the type would cut it short;
            // "Motion Event " ends at index 13 and becomes "motion event", and the next step cuts
            // it at its last space to "motion".
            type = typeAndRest.substring(0, indexOfKeyword).trim().toLowerCase();
            // Drop the trailing " event" word from the type.
            if (type.contains(" event")) {
                type = type.substring(0, type.lastIndexOf(" "));
            }
            // Splits the digit-led rest on "-"; element 0 is imageInfo and element 1 the suffix,
            // so a rest without a hyphen is dropped.
            splitContent = typeAndRest.substring(indexOfKeyword).trim().split("-");
            if (splitContent.length < 2) {
                return;
            }
            imageInfo = splitContent[0];
            suffix = splitContent[1];
        }

        // Send the notification unless notifications are disabled
        if (!mAppSharedPreferences.getNotificationDisabledFlagFromSharedPreferences()) {
            notify(new Data(
                    title,
                    type,
                    time,
                    deviceSn,
                    imageInfo,
                    isBaidu ? Data.FROM_BAIDU : Data.FROM_GOOGLE
            ));
        }
    }

    /**
     * Call this method when you need to know that activity has launched by notification.
     *
     * @param intentExtras The extras of the launching intent
     * @return If the activity was launched by notification ,it'll return the data in string.
     * If it was launched by else, just return null.
     */
    public static String getNotificationData(Bundle intentExtras) {
        // Reads what notify stores: a bundle under the key Notification.class.getSimpleName()
        // holding the JSON under "notificationData", so both key names must stay in step with
        // notify.
        String dataJsonString = null;

        if (intentExtras != null) {
            Bundle intentBundle = intentExtras.getBundle(Notification.class.getSimpleName());

            if (intentBundle != null) {
                dataJsonString = intentBundle.getString("notificationData");

                if (!TextUtils.isEmpty(dataJsonString)) {
                    return dataJsonString;
                }
            }
        }
        return null;
    }

    /**
     * Static, so ids are unique across all instances in the process; the first posted notification
     * gets id 1.
     */
    private static final AtomicInteger mAtomicInteger = new AtomicInteger(0);

    private Context mContext;
    private AppSharedPreferences mAppSharedPreferences;

    private void notify(Data data) {
        String title = data.title;
        String type = data.type;
        String time = data.time;
        String deviceSn = data.deviceSn;
        String imageInfo = data.imageInfo;

        // Time is empty when the body begins with "SN:", so such a message is dropped here.
        if (TextUtils.isEmpty(title) ||
                TextUtils.isEmpty(type) ||
                TextUtils.isEmpty(time) ||
                TextUtils.isEmpty(deviceSn) ||
                TextUtils.isEmpty(imageInfo)) {
            return;
        }

        int iconResId;
        if (data.isFromBaidu()) {
            iconResId = R.mipmap.ic_notification_baidu;
        } else {
            iconResId = R.mipmap.ic_notification_google;
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The title reads, for example, "[B]Alert" for a Baidu push; the content text joins the
        // R.string.sn label and the serial with a colon.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(iconResId)
                        .setContentTitle(String.format("[%s]%s", data.isFromBaidu() ? "B" : "G", title))
                        .setContentText(String.format("%s:%s", mContext.getString(R.string.sn), deviceSn))
                        .setSubText(time)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setLights(Color.BLUE, 1000, 2000);

        // A new id per post means a later message adds a notification instead of replacing an
        // earlier one.
        int id = mAtomicInteger.incrementAndGet();
        data.id = id;

        Intent resultIntent = new Intent(mContext, SplashActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("notificationData", Common.objectToJsonString(data));
        resultIntent.putExtra(Notification.class.getSimpleName(), bundle);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id doubles as the request code; with FLAG_UPDATE_CURRENT, matching intents with the
        // same request code would share one PendingIntent and overwrite its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* Sets an activity indent to resume when user clicks the notification text */
        notificationBuilder.setContentIntent(resultPendingIntent);

        // Send the notification
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Returns the start of the pattern's first match in s, or -1 when there is none.
     */
    private int indexOf(Pattern pattern, String s) {
        Matcher matcher = pattern.matcher(s);
        return matcher.find() ? matcher.start() : -1;
    }

}
