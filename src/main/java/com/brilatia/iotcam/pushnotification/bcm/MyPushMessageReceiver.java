/*
 * Receives Baidu push callbacks, logs each one and forwards data messages to Notification with the
 * Baidu source set. A successful bind stores the channel id in a static field that
 * getBindChannelId exposes, and a successful unbind clears it. The tag callbacks only log their
 * results.
 */
package com.brilatia.iotcam.pushnotification.bcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.brilatia.iotcam.pushnotification.Notification;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notification broadcast receiver
 */
@SuppressWarnings("FieldCanBeLocal")
public class MyPushMessageReceiver extends PushMessageReceiver {
    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Static so the id is shared by every receiver instance and readable through getBindChannelId;
     * null until a bind succeeds and again after a successful unbind.
     */
    private static String mBindChannelId;

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        Log.d(LOG_TAG, String.format("onBind:\nerrorCode=%d\nappid=%s\nuserId=%s\nchannelId=%s\nrequestId=%s",
                errorCode, appid, userId, channelId, requestId));

        // Error code 0 is the success case; any other code leaves the stored channel id unchanged.
        if (errorCode == 0) {
            Log.d(LOG_TAG, "綁定成功");
            mBindChannelId = channelId;
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        Log.d(LOG_TAG, String.format("onMessage:\nmessage=%s\ncustomContentString=%s", message, customContentString));

        // The message must be a JSON object with "title" and "description"; the description
        // carries the "<time> SN:..." text that Notification parses.
        if (!TextUtils.isEmpty(message)) {
            String title = null;
            String description = null;

            try {
                JSONObject jsonObject = new JSONObject(message);

                if (jsonObject.has("title")) {
                    title = jsonObject.getString("title");
                }

                if (jsonObject.has("description")) {
                    description = jsonObject.getString("description");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If parsing fails partway, a title already read stays set while description stays
            // null, so this check drops the message.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)) {
                // true marks the source as Baidu, which gives the notification the Baidu icon and
                // a [B] title prefix.
                new Notification(context).parseMessageAndNotify(title, description, true);
            }
        }
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        Log.d(LOG_TAG, String.format("onNotificationArrived:\ntitle=%s\ndescription=%s\ncustomContentString=%s", title, description, customContentString));

        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;

            try {
                customJson = new JSONObject(customContentString);
                String myValue = null;

                // isNull is true for both a missing key and a JSON null, so getString is reached
                // only for a present value.
                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Log.d(LOG_TAG, String.format("onNotificationClicked:\ntitle=%s\ndescription=%s\ncustomContentString=%s", title, description, customContentString));

        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson;

            try {
                customJson = new JSONObject(customContentString);
                String myValue = null;

                if (!customJson.isNull("mykey")) {
                    myValue = customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        // The tag lists are turned to strings directly, so this expects non-null lists.
        Log.d(LOG_TAG, String.format("onSetTags:\nerrorCode=%d\nsuccessTags=%s\nfailTags=%s\nrequestId=%s", errorCode, successTags.toString(), failTags.toString(), requestId));
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.d(LOG_TAG, String.format("onDelTags:\nerrorCode=%d\nsuccessTags=%s\nfailTags=%s\nrequestId=%s", errorCode, successTags.toString(), failTags.toString(), requestId));
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        Log.d(LOG_TAG, String.format("onListTags:\nerrorCode=%d\ntags=%s\nrequestId=%s", errorCode, tags.toString(), requestId));
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        Log.d(LOG_TAG, String.format("onUnbind:\nerrorCode=%d\nrequestId=%s", errorCode, requestId));

        // Only a successful unbind clears the channel id; a failed one keeps it.
        if (errorCode == 0) {
            Log.d(LOG_TAG, "解綁成功");
            mBindChannelId = null;
        }
    }

    /**
     * Returns the channel id from the last successful bind, or null when none has succeeded or a
     * successful unbind came after it.
     */
    public static String getBindChannelId() {
        return mBindChannelId;
    }

}
