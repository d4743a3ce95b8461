package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.pushnotification.bcm.MyPushMessageReceiver;
import com.brilatia.iotcam.util.FileUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.List;

public class PushTest extends AppTestBase {

    /**
     * The push text gives this time in GMT, and the event overlay must show it as "2016-12-20
     * 15:17:48".
     */
    private static final long EVENT_MILLIS = 1482247068000L;  /* 2016-12-20 15:17:48 GMT */
    /**
     * The picture part here is not a record the server holds, so this event suits only tests that
     * never open its image.
     */
    private static final String EVENT = event("201612201514822182681");

    private final Context mCtx = RuntimeEnvironment.getApplication();
    private Intent mTapped;

    /** The push text of a CAM1 motion event at EVENT_MILLIS whose picture is imageInfo. */
    private static String event(String imageInfo) {
        return "2016-12-20 15:17:48 SN:CAM1 motion event" + imageInfo + "-G";
    }

    /** Opens the app's log-in screen, whose start binds Baidu push; returns the channel id the receiver got. */
    private String bindBaidu() {
        Robolectric.buildActivity(PortalActivity.class).setup();
        // Lets the bind broadcast from PushManager reach the receiver before the channel id is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String channelId = mCtx.getSharedPreferences("com.baidu.android.pushservice.standin", Context.MODE_PRIVATE).getString("channel_id", null);
        assertNotNull(channelId);
        // The id PushManager kept and the one the receiver was handed must agree, or the app would
        // sync a token that pushes never use.
        assertEquals(channelId, MyPushMessageReceiver.getBindChannelId());
        return channelId;
    }

    /** Delivers a Baidu pass-through message to the app, as the push service does. */
    private void push(String title, String description) {
        JsonObject message = new JsonObject();
        message.addProperty("title", title);
        message.addProperty("description", description);
        // The package limits the broadcast to this app's receivers.
        mCtx.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(mCtx.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message.toString()));
        // Runs the receiver now, so any notification is already posted when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Starts the list and waits until its profile and devices have been asked for and answered. */
    private DeviceListActivity openList(ActivityController<DeviceListActivity> controller) {
        DeviceListActivity list = controller.setup().get();
        // Both signs must clear: the processing screen hides once the profile is answered, and the
        // refresh stops once the devices are.
        waitFor("the device list", () -> list.findViewById(R.id.rlyt_processing_screen).getVisibility() != View.VISIBLE && !refreshing(list));
        return list;
    }

    private static boolean refreshing(DeviceListActivity list) {
        return ((SwipeRefreshLayout) list.findViewById(R.id.w_swipe_refresh_layout)).isRefreshing();
    }

    /** The stand-in holds the account's tokens and the app has noted them as sent. */
    private boolean synced(String account, String baiduToken, String firebaseToken) {
        // Order matters: the server list must be the Baidu token, then the Firebase one. The
        // hashes bind each token to the account, so another account makes them stale.
        return String.join(" ", mCloud.getPushTokens(account)).equals(baiduToken + " " + firebaseToken)
                && mPrefs.getBaiduTokenHashFromSharedPreferences().equals(AppSharedPreferences.createTokenHash(account, baiduToken))
                && mPrefs.getGoogleTokenHashFromSharedPreferences().equals(AppSharedPreferences.createTokenHash(account, firebaseToken));
    }

    @Test
    public void tokenSyncSendsBothTokensForEachAccount() {
        signUpAndLogIn("ann@example.com", "secret1");
        String channelId = bindBaidu();
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class);
        openList(controller);
        waitFor("ann's tokens", () -> synced("ann@example.com", channelId, firebaseToken));

        // Noted as sent per account: resumed with another account, the list sends them again.
        signUpAndLogIn("bob@example.com", "secret2");
        // Resuming is what makes the list check the hashes again; bob's hashes differ from ann's,
        // so both tokens go out again.
        controller.pause().resume();
        waitFor("bob's tokens", () -> synced("bob@example.com", channelId, firebaseToken));
    }

    @Test
    public void pushPostsNotificationUnlessTurnedOffOnTestScreen() {
        String channelId = bindBaidu();
        NotificationTestActivity test = Robolectric.buildActivity(NotificationTestActivity.class).setup().get();
        EditText deviceId = test.findViewById(R.id.et_device_id);
        // The test screen opens on the Firebase tab.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), deviceId.getText().toString());
        click(test, R.id.llyt_baidu_tab);
        assertEquals(channelId, deviceId.getText().toString());

        push("motion alert!", EVENT);
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        // Pushes that arrive through Baidu get "[B]" before their title.
        assertEquals("[B]motion alert!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("SN:CAM1", notification.extras.getString(Notification.EXTRA_TEXT));

        // With notifications turned off, the second push is received but posts nothing, so the
        // count stays 1.
        shadowOf(test).clickMenuItem(R.id.action_toggle_notification);
        push("motion alert!", EVENT);
        assertEquals(1, posted().size());
    }

    @Test
    public void pushesMissingAPartAreDropped() {
        // A full event is "time SN:serial motion event" + picture + "-G". Each line below lacks
        // one more piece: the type, then the picture, then the "-G" ending.
        push("motion alert!", "2016-12-20 15:17:48 SN:CAM1");
        push("motion alert!", "2016-12-20 15:17:48 SN:CAM1 motion event");
        push("motion alert!", "2016-12-20 15:17:48 SN:CAM1 motion event201612201514822182681");
        assertEquals(0, posted().size());
    }

    /**
     * Taps the notification of a CAM1 event whose picture is a record the stand-in holds, as Android
     * does: the splash it opens starts a new device list in place of the running one. That list
     * points the server at the event's https host, where there is no session yet, so its reload opens
     * the Portal with the notification; Log In there opens the list that shows the event. Returns that
     * list once its image has come, after checking that it is the record's picture.
     */
    private DeviceListActivity openEvent(boolean oldFormat, String host) throws Exception {
        // Tapping an event points the app at an https host, so the server must listen there too.
        // The trust store from the system properties lets its certificate be accepted.
        mCloud.startHttps(443, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        signUpAndLogIn("ann@example.com", "secret1");
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.addDeviceAsync("Porch", "CAM1", cb, mCtx))));
        // A second record one minute earlier checks that the event picks the record at its own
        // time, not just any CAM1 record.
        mCloud.addRecord("CAM1", EVENT_MILLIS - 60000);
        // Record numbers are padded to ten digits, so record 7 is named "0000000007".
        String fileName = String.format("%010d", mCloud.addRecord("CAM1", EVENT_MILLIS));
        openList(Robolectric.buildActivity(DeviceListActivity.class));

        // The old format puts a time-like prefix before the file name. Both formats choose the
        // server host, as the two callers' hosts show.
        push("motion alert!", event((oldFormat ? "2016122015" : "") + fileName + "1"));
        // The intent the notification's PendingIntent would start on a tap.
        mTapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), mTapped.getComponent().getClassName());
        // With everything granted, the splash goes on without asking, as StartTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppPermission.NEED_USER_GRANT_PERMISSIONS);
        // A copy, so the second tap later starts from the same intent as the first.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(mTapped)).setup().get();
        DeviceListActivity list = startNext(splash, DeviceListActivity.class);
        assertEquals(host, mPrefs.getServerUriFromSharedPreferences());
        waitFor("the log-in screen", () -> shadowOf(list).peekNextStartedActivity() != null);

        PortalActivity portal = startNext(list, PortalActivity.class);
        type(portal, R.id.et_account, "ann@example.com");
        type(portal, R.id.et_password, "secret1");
        click(portal, R.id.btn_log_in);
        waitFor("the event's list", () -> shadowOf(portal).peekNextStartedActivity() != null);
        DeviceListActivity eventList = startNext(portal, DeviceListActivity.class);
        ImageView image = eventList.findViewById(R.id.iv_event_image);
        // The picture is fetched straight from the server, so the overlay is compared with the
        // real record pixel for pixel.
        Bitmap record = BitmapFactory.decodeStream(new URL(serverUri() + "/_app/API/" + fileName + ".jpg").openStream());
        waitFor("the record's image", () -> eventList.findViewById(R.id.ibtn_event_image_download).isEnabled()
                && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(record));
        assertEquals(View.VISIBLE, eventList.findViewById(R.id.rlyt_event_image_view).getVisibility());
        return eventList;
    }

    @Test
    public void notificationOpensEventOverlayWhoseCloseOpensTheDevice() throws Exception {
        DeviceListActivity list = openEvent(true, "tw.cloud-server.example");
        assertEquals("CAM1", ((TextView) list.findViewById(R.id.tv_event_device_sn)).getText().toString());
        assertEquals("2016-12-20 15:17:48", ((TextView) list.findViewById(R.id.tv_event_time)).getText().toString());
        Spanned type = (Spanned) ((TextView) list.findViewById(R.id.tv_event_type)).getText();
        assertEquals("[ motion ]", type.toString());
        ForegroundColorSpan[] spans = type.getSpans(0, type.length(), ForegroundColorSpan.class);
        // Only the RGB bits are compared; the mask drops alpha.
        assertEquals(ContextCompat.getColor(mCtx, R.color.md_red_600) & 0xFFFFFF, spans[0].getForegroundColor() & 0xFFFFFF);

        // Download saves the event image under the device, named by the event's time and type.
        click(list, R.id.ibtn_event_image_download);
        // A non-empty file at this path shows the download wrote the picture.
        assertTrue(FileUtil.generateImageRecordFile("CAM1", "2016-12-20 15:17:48", "motion").length() > 0);

        click(list, R.id.ibtn_event_image_view_close);
        Intent device = shadowOf(list).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertTrue(device.getBundleExtra("DeviceListActivity").getString("selectedDevice").contains("\"sn\":\"CAM1\""));

        // Tapped again, the same notification only starts the app as usual.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, new Intent(mTapped)).setup().get();
        // Lets the splash's delayed start run, which takes up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PortalActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newFormatNotificationFetchesTheImageByFileName() throws Exception {
        openEvent(false, "r1.cloud-server.example");
    }
}
