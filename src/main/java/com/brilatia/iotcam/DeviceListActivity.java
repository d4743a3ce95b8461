/*
 * Shows the user's devices as a pull-to-refresh list and opens, shares or deletes them. It also
 * displays the snapshot attached to an incoming push notification. An intent carrying notification
 * data is parsed in onNewIntent, which picks a server and loads the device list; once the notified
 * device is found, its event image is fetched into a full-screen overlay, and closing that overlay
 * opens the device. Each resume reloads the profile, which may show an unverified-account dialog
 * and starts a timer that uploads push tokens, and reloads the list unless the overlay is up.
 * Cloud calls are asynchronous and their callbacks update the shared view fields and the adapter.
 */
package com.brilatia.iotcam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.pushnotification.Notification;
import com.brilatia.iotcam.pushnotification.bcm.MyPushMessageReceiver;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.ui.imagescaling.PinchImageView;
import com.brilatia.iotcam.util.Common;
import com.brilatia.iotcam.util.FileUtil;
import com.brilatia.iotcam.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

// Activity for showing Device List
public class DeviceListActivity extends AppCompatActivity {
    private final String LOG_TAG = this.getClass().getSimpleName();

    private Toast mToast;
    /**
     * Blocking progress overlay shown around profile, delete, logout and notification-driven list
     * calls; each show is paired with a hide in the matching callback, except deleteDevice, whose
     * hide comes through the list reload it triggers.
     */
    private ProcessingScreen mProcessingScreen;
    /**
     * Built once on the first profile response and reused; later profile loads only show or hide
     * it.
     */
    private AlertDialog mAccountUnverifiedDialog;
    /**
     * Rebuilt on each long press and kept here so onPause can dismiss it.
     */
    private AlertDialog mDeviceActionOptionsDialog;
    private AlertDialog mDeviceDeleteConfirmDialog;

    /**
     * Holds the chosen server URI and the hashes of the last uploaded push tokens, read and
     * written by the notification path and the token task.
     */
    private AppSharedPreferences mAppSharedPreferences;
    /**
     * Repeating timer for token uploads; replaced on each successful profile load and cancelled in
     * onDestroy so its thread stops with the activity.
     */
    private Timer mCheckPushNotificationTokenUpdateStatusTimer;

    private FileUtil mFileUtil;
    /**
     * Time in ms of the last back press that showed the exit hint; it starts at 0, so the first
     * press always counts as more than 2000 ms after it.
     */
    private long mPressBackTime;

    private SwipeRefreshLayout mSwipeRefreshLayout_Wg;
    /**
     * Created in onCreate before onNewIntent runs, because the overlay close path and the list
     * callback both read or replace its data.
     */
    private DeviceListAdapter mDeviceListAdapter;

    /**
     * Full-screen event image overlay; its visibility is the flag that onResume and onBackPressed
     * read.
     */
    private RelativeLayout mEventImageView_Rlyt;
    private ImageButton mEventImageViewClose_Ibtn;
    private ImageButton mEventImageDownload_Ibtn;
    private TextView mEventDeviceSn_Tv;
    private TextView mEventTime_Tv;
    private TextView mEventType_Tv;
    private ProgressBar mEventImageLoading_Pb;
    private ImageView mEventImage_Iv;
    /**
     * Notification whose image the overlay shows; set only when all four of its fields are
     * non-empty, and read by the download button and when the overlay closes.
     */
    private Notification.Data mNotificationData;

    /**
     * Must run after setContentView, since the processing screen is bound to a view in the
     * inflated layout.
     */
    private void initUiModule() {
        mToast = new Toast(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    /**
     * The home slot shows an account icon; onOptionsItemSelected maps android.R.id.home to the
     * user profile screen instead of navigating up.
     */
    private void setupAppBar() {
        Toolbar toolbar_Wg = (Toolbar) findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.device_list);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);

        ActionBar supportActionBar = getSupportActionBar();

        supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_account);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Looks up the overlay's views and wires its buttons; it must run before onNewIntent, which
     * writes into these text views.
     */
    private void setupEventImageView() {
        mEventImageView_Rlyt = (RelativeLayout) findViewById(R.id.rlyt_event_image_view);
        mEventImageView_Rlyt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps on the overlay from reaching the device list
                // underneath.
                return true;
            }
        });

        mEventImageViewClose_Ibtn = (ImageButton) findViewById(R.id.ibtn_event_image_view_close);
        mEventImageViewClose_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing also opens the device for the shown event, as done in
                // setEventImageViewVisible.
                setEventImageViewVisible(false);
            }
        });

        mEventImageDownload_Ibtn = (ImageButton) findViewById(R.id.ibtn_event_image_download);
        mEventImageDownload_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads whatever bitmap is in the image view, which is the placeholder until the
                // bitmap callback replaces it; the button stays disabled while loading.
                final Bitmap bitmap = ((BitmapDrawable)mEventImage_Iv.getDrawable()).getBitmap();

                if (mNotificationData != null) {
                    final String type       = mNotificationData.type;
                    final String time       = mNotificationData.time;
                    final String deviceSn   = mNotificationData.deviceSn;
                    final String imageInfo  = mNotificationData.imageInfo;

                    // Saving needs all four fields, since the file name is built from serial, time
                    // and type, and imageInfo may supply the year.
                    if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(time) && !TextUtils.isEmpty(deviceSn) && !TextUtils.isEmpty(imageInfo)) {
                        String recordTime = time;

                        // Slash-style times are normalized to a 24-hour form for the file name;
                        // dash-style times are passed on unchanged.
                        if (recordTime.contains("/")) {
                            String compliantTimeStr = recordTime;

                            // A slash at index 2 means the time starts with the month rather than
                            // the year, so the first four characters of imageInfo are prepended as
                            // the year to fit the yyyy/MM/dd pattern.
                            if (recordTime.indexOf("/") == 2) {
                                compliantTimeStr = String.format("%s/%s", imageInfo.substring(0, 4), recordTime);
                            }

                            // yyyy/mm/dd AMPMhh:mm:ss => yyyy-mm-dd HH:mm:ss
                            Calendar calendar = Calendar.getInstance();

                            try {
                                // The pattern puts the AM/PM marker before the hour and uses
                                // Locale.US, so a time part like PM03:04:05 comes out as 15:04:05
                                // after reformatting with HH.
                                calendar.setTime(new SimpleDateFormat("yyyy/MM/dd ahh:mm:ss", Locale.US).parse(compliantTimeStr));
                                recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if (recordTime.contains("-")) {
                            // TODO: yyyy-mm-dd hh:mm:ss => yyyy-mm-dd HH:mm:ss
                        }

                        mFileUtil.saveBitmapToFile(bitmap, FileUtil.generateImageRecordFile(deviceSn, recordTime, type));
                    }
                }
            }
        });

        mEventDeviceSn_Tv = (TextView) findViewById(R.id.tv_event_device_sn);
        mEventTime_Tv = (TextView) findViewById(R.id.tv_event_time);
        mEventType_Tv = (TextView) findViewById(R.id.tv_event_type);
        mEventImageLoading_Pb = (ProgressBar) findViewById(R.id.pb_event_image_loading);
        mEventImage_Iv = (ImageView) findViewById(R.id.iv_event_image);
    }

    /**
     * Hiding the overlay is also a navigation step: each device in the adapter whose serial equals
     * the notification's serial is opened in DeviceActivity, so mNotificationData must already be
     * set. Showing it has no side effect.
     */
    private void setEventImageViewVisible(boolean yes) {
        if (mEventImageView_Rlyt != null) {
            if (yes) {
                mEventImageView_Rlyt.setVisibility(View.VISIBLE);
            } else {
                mEventImageView_Rlyt.setVisibility(View.GONE);

                // Open the device the event belongs to
                List<Device> deviceList = mDeviceListAdapter.getData();
                for (Device device : deviceList) {
                    if (device.sn.equals(mNotificationData.deviceSn)) {
                        startDeviceActivity(device);
                    }
                }
            }
        }
    }

    /**
     * Null-safe, so it can be called before the overlay has been looked up.
     */
    private boolean isEventImageViewVisible() {
        return (mEventImageView_Rlyt == null) ? false : (mEventImageView_Rlyt.getVisibility() == View.VISIBLE);
    }

    /**
     * Order matters: preferences and the file helper come first, then layout, app bar, overlay and
     * UI helpers, then the list. Last, the launch intent is routed through onNewIntent, so a
     * notification that started the activity is handled like one that arrives later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAppSharedPreferences = new AppSharedPreferences(this);
        mFileUtil = new FileUtil(this);

        setContentView(R.layout.activity_device_list);

        setupAppBar();
        setupEventImageView();

        initUiModule();

        mSwipeRefreshLayout_Wg = (SwipeRefreshLayout) findViewById(R.id.w_swipe_refresh_layout);
        mSwipeRefreshLayout_Wg.setColorSchemeResources(R.color.md_light_blue_600);
        mSwipeRefreshLayout_Wg.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down reloads the list without notification parameters, so no event image
                // is fetched.
                getDeviceList();
            }
        });

        mDeviceListAdapter = new DeviceListAdapter();

        ListView deviceList_Lv = (ListView) findViewById(R.id.lv_device_list);
        // The empty view shows whenever the adapter reports zero items, including before the first
        // response.
        deviceList_Lv.setEmptyView(findViewById(R.id.emptyview_no_device));
        deviceList_Lv.setAdapter(mDeviceListAdapter);

        onNewIntent(getIntent());
    }

    /**
     * Acts only when the extras hold notification JSON that parses into a Notification.Data with
     * non-empty type, time, serial and image info; otherwise the intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String notificationDataString  = Notification.getNotificationData(intent.getExtras());

        if (!TextUtils.isEmpty(notificationDataString)) {
            Notification.Data notificationData = (Notification.Data) Common.jsonStringToObject(notificationDataString, Notification.Data.class);
            if (notificationData != null) {
                final String type      = notificationData.type;
                final String time      = notificationData.time;
                final String deviceSn  = notificationData.deviceSn;
                final String imageInfo = notificationData.imageInfo;

                if (    !TextUtils.isEmpty(type)
                    &&  !TextUtils.isEmpty(time)
                    &&  !TextUtils.isEmpty(deviceSn)
                    &&  !TextUtils.isEmpty(imageInfo)
                ) {
                    mNotificationData = notificationData;

                    mEventDeviceSn_Tv.setText(deviceSn);
                    mEventTime_Tv.setText(time);
                    // The type label is built as HTML, coloured with the app's colour for that
                    // event type, wrapped in square brackets, then converted for the TextView.
                    mEventType_Tv.setText(Common.fromHtml(String.format("[ %s ]", String.format("<font color=%s>%s</font>", Common.colorIntToHexString(AppConfig.getEventColor(this, type)), type))));

                    // Picks one of two server hosts depending on whether imageInfo is in the old
                    // notification format, and clears the others flag, before any request is sent
                    // for this notification.
                    mAppSharedPreferences.saveServerUriToSharedPreferences(Cloud.isOldFormatNotification(imageInfo) ? "tw.cloud-server.example" : "r1.cloud-server.example");
                    mAppSharedPreferences.saveServerUriOthersFlagToSharedPreferences(false);

                    // Loads the list with the serial and image info so its callback can find the
                    // device and fetch the event image.
                    getDeviceList(deviceSn, imageInfo);
                }
            }
        }
    }

    /**
     * The profile is loaded on every resume; the list reload is skipped while the event overlay is
     * showing, so the open event stays in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getProfile();

        if (!isEventImageViewVisible()) {
            getDeviceList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passing null takes the dismiss branch of each helper, so no action dialog is left open
        // when the activity returns.
        showDeviceActionOptionsDialogIfNeed(null);
        showDeviceDeleteConfirmDialogIfNeed(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the token task's timer thread so it does not keep calling the server for a
        // destroyed activity.
        if (mCheckPushNotificationTokenUpdateStatusTimer != null) {
            mCheckPushNotificationTokenUpdateStatusTimer.cancel();
        }

        Common.freeMemory();
    }

    /**
     * Back first closes the overlay, which also opens the event's device. Otherwise a first press
     * shows a hint and a second press within 2000 ms logs out with exit set. Example: presses at
     * 10000 and 11500 ms differ by 1500, so the second logs out. A second press at 12500 only
     * shows the hint again and moves the reference time.
     */
    @Override
    public void onBackPressed() {
        if (isEventImageViewVisible()) {
            setEventImageViewVisible(false);
        } else {
            long currentTime = System.currentTimeMillis();

            if ((currentTime - mPressBackTime) > 2000) {
                mPressBackTime = currentTime;
                mToast.show(getString(R.string.msg_press_again_to_exit), android.widget.Toast.LENGTH_SHORT);
            } else {
                // With exit true, logout only finishes this activity and opens no other screen.
                logout(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_list_options, menu);
        return true;
    }

    /**
     * Returns true for the two handled items and the superclass result otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean      success = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                startUserProfileActivity();
                break;
            case R.id.action_add_device:
                startDeviceConnectAddActivity();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    /**
     * Requests the profile under the processing screen. The message starts as a local failure text
     * and becomes the server's message once a response arrives. It is cleared only when the call
     * succeeds with an others object. On that success the unverified dialog is shown or hidden and
     * the token upload timer is started.
     */
    private Future<Response<JsonObject>> getProfile() {
        mProcessingScreen.show();

        return Cloud.getProfileAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_get_profile_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    resMessage = Cloud.getMessage(resResult);
                    // When reloginIfNeed returns true, the rest of the response is ignored.
                    if (!Cloud.reloginIfNeed(DeviceListActivity.this, resMessage, getIntent().getExtras())) {
                        if (Cloud.isSuccess(resResult)) {
                            JsonObject resOthers = Cloud.getOthers(resResult);
                            if (resOthers != null) {
                                String name     = resOthers.has("name")         ? resOthers.get("name").getAsString()       : "";
                                String account  = resOthers.has("account")      ? resOthers.get("account").getAsString()    : "";
                                String mobileAuth = resOthers.has("mobileAuth")   ? resOthers.get("mobileAuth").getAsString() : "";

                                // Any mobileAuth value other than "Y", including a missing field
                                // read as "", counts as unverified and shows the dialog.
                                showAccountUnverifiedDialogIfNeed("Y".equals(mobileAuth));

                                if (!TextUtils.isEmpty(account)) {
                                    // The old timer is cancelled before a new one is made, so
                                    // repeated resumes never leave two upload tasks running; the
                                    // new task starts at once and repeats every 5000 ms.
                                    if (mCheckPushNotificationTokenUpdateStatusTimer != null) {
                                        mCheckPushNotificationTokenUpdateStatusTimer.cancel();
                                        mCheckPushNotificationTokenUpdateStatusTimer.purge();
                                    }

                                    mCheckPushNotificationTokenUpdateStatusTimer = new Timer();
                                    mCheckPushNotificationTokenUpdateStatusTimer.schedule(new UpdatePushNotificationTokenTimerTask(account), 0, 5000);
                                }

                                resMessage = "";
                            }
                        }
                    }
                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();
            }
        }, this);
    }

    /**
     * Runs on the Timer thread. For each provider, each run compares a hash of account plus token
     * with the hash stored at the last upload, and sends only tokens that differ. The stored hash
     * is written only after the server reports success, so a failed upload is retried on the next
     * run.
     */
    private class UpdatePushNotificationTokenTimerTask extends TimerTask {
        /**
         * Counts runs that did not finish. The task cancels itself on the run that finds the count
         * at 6, so it makes at most seven runs spread over 30 seconds.
         */
        private int runCount = 0;
        private String loginAccount;

        public UpdatePushNotificationTokenTimerTask(String account) {
            super();

            loginAccount = account;
        }

        @Override
        public void run() {
            final String baiduToken         = MyPushMessageReceiver.getBindChannelId();
            final String googleToken        = FirebaseInstanceId.getInstance().getToken();

            final boolean isSameBaiduToken  = AppSharedPreferences.createTokenHash(loginAccount, baiduToken).equals(mAppSharedPreferences.getBaiduTokenHashFromSharedPreferences());
            final boolean isSameGoogleToken = AppSharedPreferences.createTokenHash(loginAccount, googleToken).equals(mAppSharedPreferences.getGoogleTokenHashFromSharedPreferences());

            // A flag becomes true only when its token is non-empty and already uploaded. An empty
            // token or a pending upload keeps it false, so the task stops early only when both
            // providers are confirmed.
            boolean success_1 = false;
            boolean success_2 = false;

            if (!TextUtils.isEmpty(baiduToken)) {
                if (!isSameBaiduToken) {
                    // The upload is asynchronous; if it has not completed before the next run, the
                    // hash still differs and the token is sent again.
                    Cloud.updateBaiduTokenAsync(baiduToken, new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> r) {
                            if (e == null) {
                                JsonObject resResult = r.getResult();

                                if (Cloud.isSuccess(resResult)) {
                                    mAppSharedPreferences.saveBaiduTokenHashToSharedPreferences(loginAccount, baiduToken);
                                }
                            }
                        }
                    }, DeviceListActivity.this);
                } else {
                    success_1 = true;
                }
            }

            if (!TextUtils.isEmpty(googleToken)) {
                if (!isSameGoogleToken) {
                    Cloud.updateGoogleTokenAsync(googleToken, new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> r) {
                            if (e == null) {
                                JsonObject resResult = r.getResult();

                                if (Cloud.isSuccess(resResult)) {
                                    mAppSharedPreferences.saveGoogleTokenHashToSharedPreferences(loginAccount, googleToken);
                                }
                            }
                        }
                    }, DeviceListActivity.this);
                } else {
                    success_2 = true;
                }
            }

            // Example: with a Google token but no Baidu token, success_1 stays false, so the task
            // keeps running until runCount reaches 6.
            if ((success_1 && success_2) || runCount >= 6) {
                cancel();
            } else {
                runCount++;
            }
        }
    }

    private Future<Response<JsonObject>> getDeviceList() {
        // Plain refresh with no notification parameters.
        return getDeviceList(null, null);
    }

    /**
     * Fetches all devices and, when both deviceSn and imageInfo are non-empty, also handles a
     * pending notification. The swipe spinner always runs, and the processing screen only in the
     * notification case; both are turned off in the callback whatever the outcome. On success the
     * adapter gets online devices first, then offline ones, each group in the order of the
     * server's others object.
     */
    private Future<Response<JsonObject>> getDeviceList(final String deviceSn, final String imageInfo) {
        final boolean hasNotification = !TextUtils.isEmpty(deviceSn) && !TextUtils.isEmpty(imageInfo);
        if (hasNotification) {
            mProcessingScreen.show();
        }

        mSwipeRefreshLayout_Wg.setRefreshing(true);

        return Cloud.getDeviceListAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = "";

                if (e == null) {
                    JsonObject resResult = r.getResult();

                    Logger.debugEntire(LOG_TAG, String.format("resResult:\n%s", Common.prettyJson(String.valueOf(resResult))));

                    resMessage = Cloud.getMessage(resResult);
                    Intent intent = getIntent();
                    if (!Cloud.reloginIfNeed(DeviceListActivity.this, resMessage, intent.getExtras())) {
                        if (Cloud.isSuccess(resResult)) {
                            // Always true here, so the unsorted branch is not taken; the append
                            // after the loop depends on this same flag.
                            boolean sortByOnlineStatus = true;
                            List<Device> deviceList = new ArrayList<>();
                            List<Device> onlineDeviceList = new ArrayList<>();
                            List<Device> offlineDeviceList = new ArrayList<>();
                            {
                                JsonObject resOthers = Cloud.getOthers(resResult);
                                if (resOthers != null) {
                                    Device tempDevice = null;

                                    // Each entry value of others is one device JSON object; the
                                    // keys are not used.
                                    for (Map.Entry<String, JsonElement> entry : resOthers.entrySet()) {
                                        Device device = new Device(entry.getValue().getAsJsonObject());

                                        if (sortByOnlineStatus) {
                                            if (device.online) {
                                                onlineDeviceList.add(device);
                                            } else {
                                                offlineDeviceList.add(device);
                                            }
                                        } else {
                                            deviceList.add(device);
                                        }

                                        // Keeps the first device whose serial matches the
                                        // notification, if any.
                                        if (tempDevice == null && hasNotification && deviceSn.equals(device.sn)) {
                                            tempDevice = device;
                                        }
                                    }

                                    if (hasNotification) {
                                        if (tempDevice != null) {
                                            // The device's media server is passed as the image
                                            // base path. If no device matches, no image is fetched
                                            // and the overlay stays hidden.
                                            getDeviceImage(deviceSn, tempDevice.mediaServer, imageInfo);
                                        }

                                        // The notification extra is removed from the activity
                                        // intent once handled, so later reads of
                                        // getIntent().getExtras() passed to reloginIfNeed no
                                        // longer carry it.
                                        intent.putExtra(Notification.class.getSimpleName(), (Bundle) null);
                                        intent.removeExtra(Notification.class.getSimpleName());
                                    }

                                    resMessage = "";
                                }
                            }

                            if (sortByOnlineStatus) {
                                deviceList.addAll(onlineDeviceList);
                                deviceList.addAll(offlineDeviceList);
                            }

                            // Reached on any success, so a response without others replaces the
                            // list with an empty one.
                            mDeviceListAdapter.setData(deviceList);
                        }
                    }
                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                if (hasNotification) {
                    mProcessingScreen.hide();
                }

                mSwipeRefreshLayout_Wg.setRefreshing(false);
            }
        }, this);
    }

    /**
     * Deletes by serial, then reloads the list whatever the result. The processing screen shown
     * here is not hidden in this callback; the reload's non-empty arguments make hasNotification
     * true, so its callback hides it.
     */
    private Future<Response<JsonObject>> deleteDevice(final String deviceSn) {
        mProcessingScreen.show();

        return Cloud.deleteDeviceAsync(deviceSn, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_delete_device_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    resMessage = Cloud.getMessage(resResult);
                    if (!Cloud.reloginIfNeed(DeviceListActivity.this, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            resMessage = "";
                        }
                    }
                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);

                getDeviceList("???", "???");
            }
        }, this);
    }

    /**
     * Opens the overlay in a loading state at once: placeholder image hidden behind a spinner,
     * pinch zoom reset and download disabled. The image is fetched with two callbacks. The bitmap
     * one only swaps in the picture, while the JSON one picks the message from the Content-Type
     * and the server message and restores the overlay controls.
     */
    private void getDeviceImage(final String deviceSn, final String filePath, final String imageInfo) {
        mEventImageLoading_Pb.setVisibility(View.VISIBLE);
        mEventImage_Iv.setVisibility(View.INVISIBLE);
        mEventImage_Iv.setImageResource(R.mipmap.default_device_picture);
        ((PinchImageView) mEventImage_Iv).reset(); // Avoid unexpected operation from previous pinch gesture
        setEventImageViewVisible(true);
        mEventImageDownload_Ibtn.setEnabled(false);

        FutureCallback<Bitmap> callbackBitmap = new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap r) {
                if (e == null) {
                    mEventImage_Iv.setImageBitmap(r);
                }
            }
        };

        FutureCallback<Response<JsonObject>> callbackJsonObject = new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_get_image_fail);

                if (e == null) {
                    String resContentType = r.getHeaders().getHeaders().get("Content-Type");
                    Log.d(LOG_TAG, String.format("resContentType: %s", resContentType));

                    JsonObject resResult = r.getResult();
                    Log.d(LOG_TAG, String.format("resResult: %s", resResult));

                    String message = Cloud.getMessage(resResult);
                    // The server message replaces the local failure text only when it is
                    // non-empty.
                    if (!TextUtils.isEmpty(message)) {
                        resMessage = message;
                    }

                    Intent intent = getIntent();
                    if (!Cloud.reloginIfNeed(DeviceListActivity.this, resMessage, intent.getExtras())) {
                        // A response whose Content-Type contains "image" counts as success and
                        // clears the message.
                        if (resContentType.toLowerCase().contains("image")) {
                            resMessage = "";
                        }
                    }
                } else {
                    e.printStackTrace();
                }

                // Views are touched only on the UI thread. The controls are restored on failure
                // too, leaving the placeholder visible and the download button usable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEventImageLoading_Pb.setVisibility(View.INVISIBLE);
                        mEventImage_Iv.setVisibility(View.VISIBLE);
                        mEventImageDownload_Ibtn.setEnabled(true);
                    }
                });

                mToast.show(resMessage);
            }
        };

        // Splits imageInfo into year, date and fileName; old-format notifications use all three,
        // new-format ones only the file name.
        Map<String, String> fileInfoMap = Cloud.parseFileInfo(imageInfo, "1");

        String year = fileInfoMap.get("year");
        String date = fileInfoMap.get("date");
        String fileName = fileInfoMap.get("fileName");

        if (Cloud.isOldFormatNotification(imageInfo)) {
            Cloud.getDeviceImageAsync(deviceSn, year, date, fileName, callbackBitmap, callbackJsonObject, this);
        } else {
            // In the new format the file lives under the device's media server, or under
            // Cloud.getUrl when that is empty; slashes are trimmed before joining the base with
            // "/" and the file name.
            String url = TextUtils.isEmpty(filePath) ? Cloud.getUrl(this) : filePath;
            String targetFilePath = Common.trimSlash(url);
            Cloud.getDeviceImageAsync(String.format("%s/%s", targetFilePath, fileName), callbackBitmap, callbackJsonObject, this);
        }
    }

    /**
     * Finishes the activity once the server answers or the call fails, whatever the result. With
     * exit false it first opens the entry screen: HomeActivity for app generation 2,
     * PortalActivity otherwise.
     */
    private Future<Response<JsonObject>> logout(final boolean exit) {
        mProcessingScreen.show();

        return Cloud.logoutAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = "";

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    resMessage = Cloud.getMessage(resResult);
                    if (Cloud.isSuccess(resResult)) {
                        ;
                    }
                } else {
                    e.printStackTrace();
                }

                if (!exit) {
                    Intent intent = new Intent(DeviceListActivity.this, AppConfig.getAppGenerationNum() == 2 ? HomeActivity.class : PortalActivity.class);
                    startActivity(intent);
                }

                finish();

                mProcessingScreen.hide();
            }
        }, this);
    }

    /**
     * Builds the dialog on the first call and reuses it. It cannot be cancelled, so the user
     * leaves it only through the profile or log-out button. Returns true only when it was shown,
     * that is, when verified is false.
     */
    private boolean showAccountUnverifiedDialogIfNeed(boolean verified) {
        boolean shown = false;

        if (mAccountUnverifiedDialog == null) {
            mAccountUnverifiedDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.account_unverified)
                .setMessage(R.string.account_unverified_expl)
                .setPositiveButton(R.string.btn_profile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUserProfileActivity();
                    }
                })
                .setNeutralButton(R.string.btn_log_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(false);
                    }
                })
                .create();

            mAccountUnverifiedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog dialog_ = (AlertDialog) dialog;

                    // Keeps button labels in their resource casing instead of all caps.
                    dialog_.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    dialog_.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    dialog_.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
            });
        }

        if (verified) {
            mAccountUnverifiedDialog.hide();
        } else {
            mAccountUnverifiedDialog.show();
            shown = true;
        }

        return shown;
    }

    /**
     * A device with a serial gets a fresh options dialog titled with its name; null or an empty
     * serial dismisses the current one. Owners get Share then Delete, others only Delete, so the
     * index in which maps to a different action in each branch.
     */
    private void showDeviceActionOptionsDialogIfNeed(final Device device) {
        if (device != null && !TextUtils.isEmpty(device.sn)) {
            if (device.isOwner()) {
                final String[] actionOptions = new String[]{
                    getString(R.string.opt_action_share),
                    getString(R.string.opt_action_delete)
                };

                mDeviceActionOptionsDialog = new AlertDialog.Builder(this)
                    .setTitle(device.name)
                    .setItems(actionOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // Share
                                    startDeviceShareActivity(device);
                                    break;
                                case 1: // Delete
                                    showDeviceDeleteConfirmDialogIfNeed(device);
                                    break;
                            }
                        }
                    })
                    .create();
            } else {
                final String[] actionOptions = new String[]{
                        getString(R.string.opt_action_delete)
                };

                mDeviceActionOptionsDialog = new AlertDialog.Builder(this)
                        .setTitle(device.name)
                        .setItems(actionOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // Delete
                                        showDeviceDeleteConfirmDialogIfNeed(device);
                                        break;
                                }
                            }
                        })
                        .create();
            }

            mDeviceActionOptionsDialog.show();
        } else {
            if (mDeviceActionOptionsDialog != null) {
                mDeviceActionOptionsDialog.dismiss();
            }
        }
    }

    /**
     * Same null-to-dismiss rule as the options dialog. OK deletes the device by serial, while the
     * neutral button only closes the dialog.
     */
    private void showDeviceDeleteConfirmDialogIfNeed(final Device device) {
        if (device != null && !TextUtils.isEmpty(device.sn)) {
            mDeviceDeleteConfirmDialog = new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.dlg_content_device_delete_confirm), device.name))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDevice(device.sn);
                    }
                })
                .setNeutralButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

            mDeviceDeleteConfirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog dialog_ = (AlertDialog) dialog;

                    dialog_.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    dialog_.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    dialog_.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
            });

            mDeviceDeleteConfirmDialog.show();
        } else {
            if (mDeviceDeleteConfirmDialog != null) {
                mDeviceDeleteConfirmDialog.dismiss();
            }
        }
    }

    private void startDeviceActivity(Device device) {
        Intent intent = new Intent(DeviceListActivity.this, DeviceActivity.class);

        Bundle extrasToDevice = new Bundle();
        // The whole device goes as JSON under "selectedDevice", inside a bundle keyed by this
        // class's simple name.
        extrasToDevice.putString("selectedDevice", Common.objectToJsonString(device));

        intent.putExtra(DeviceListActivity.class.getSimpleName(), extrasToDevice);

        startActivity(intent);
        Common.freeMemory();
    }

    private void startDeviceShareActivity(Device device) {
        Bundle extrasToDeviceShare = new Bundle();
        // Only the serial is sent, under "deviceSn", in a bundle keyed by this class's simple
        // name.
        extrasToDeviceShare.putString("deviceSn", device.sn);

        Intent intent = new Intent(DeviceListActivity.this, DeviceShareActivity.class);
        intent.putExtra(DeviceListActivity.class.getSimpleName(), extrasToDeviceShare);

        startActivity(intent);
        Common.freeMemory();
    }

    private void startUserProfileActivity() {
        Intent intent = new Intent(DeviceListActivity.this, UserProfileActivity.class);
        startActivity(intent);
        Common.freeMemory();
    }

    private void startDeviceConnectAddActivity() {
        Intent intent = new Intent(DeviceListActivity.this, DeviceConnectAddActivity.class);
        // Generation 2 of the app replaces the default add flow with ConnectDeviceActivity.
        if (AppConfig.getAppGenerationNum() == 2) {
            intent = new Intent(DeviceListActivity.this, ConnectDeviceActivity.class);
        }
        startActivity(intent);
        Common.freeMemory();
    }

    /**
     * Backs the ListView with a list of Device rows and binds each row through a ViewHolder. The
     * list is replaced wholesale by setData, and getData returns the live list that the overlay
     * close path searches.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<Device> mListData = new ArrayList<>();
        private LayoutInflater mLayoutInflator;

        class ViewHolder {
            LinearLayout device_Llyt;
            TextView deviceName_Tv;
            ImageView deviceStatus_Iv;
            ImageView devicePicture_Iv;

            LinearLayout debugInfo_Llyt;
            TextView updateTime_debug_Tv;
            TextView recordFormat_debug_Tv;
            TextView recordFormatTimezone_debug_Tv;
            TextView recordFormatTimezoneResult_debug_Tv;
        }

        /**
         * Uses the activity's inflater; the Context constructor takes the inflater from any given
         * context.
         */
        public DeviceListAdapter() {
            mLayoutInflator = DeviceListActivity.this.getLayoutInflater();
        }

        public DeviceListAdapter(Context context) {
            mLayoutInflator = LayoutInflater.from(context);
        }

        public List<Device> getData() {
            return mListData;
        }

        /**
         * Clears the held list in place, then swaps in a new empty list and notifies.
         */
        public void clearData() {
            mListData.clear();
            setData(new ArrayList<Device>());
        }

        public void setData(List<Device> data) {
            setData(data, true);
        }

        public void setData(List<Device> data, boolean notify) {
            // Keeps the passed list itself, so later changes by the caller appear at the next
            // redraw; notify false defers the refresh.
            mListData = data;

            if (notify) {
                notifyDataChanged();
            }
        }

        public void notifyDataChanged() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for any position outside 0 to getCount() minus 1.
            return (position >= 0 && position < getCount()) ? mListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so the same id can name a different device after a reload.
            return position;
        }

        /**
         * Inflates a row and caches its views in a ViewHolder on first use; recycled rows reuse
         * that holder. Everything, click listeners included, is re-bound on each call, because a
         * recycled row may have shown another device.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // General ListView optimization code
            final Device        device          = (Device) getItem(position);
            final Device.Picture devicePicture  = device.picture;
            ViewHolder          viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflator.inflate(R.layout.item_device, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.device_Llyt = (LinearLayout) convertView.findViewById(R.id.llyt_device);
                viewHolder.deviceName_Tv = (TextView) convertView.findViewById(R.id.tv_device_name);
                viewHolder.deviceStatus_Iv = (ImageView) convertView.findViewById(R.id.iv_device_status);
                viewHolder.devicePicture_Iv = (ImageView) convertView.findViewById(R.id.iv_device_picture);

                viewHolder.debugInfo_Llyt = (LinearLayout) convertView.findViewById(R.id.llyt_debug_info);
                viewHolder.updateTime_debug_Tv = (TextView) convertView.findViewById(R.id.debug_tv_update_time);
                viewHolder.recordFormat_debug_Tv = (TextView) convertView.findViewById(R.id.debug_tv_record_format);
                viewHolder.recordFormatTimezone_debug_Tv = (TextView) convertView.findViewById(R.id.debug_tv_record_format_timezone);
                viewHolder.recordFormatTimezoneResult_debug_Tv = (TextView) convertView.findViewById(R.id.debug_tv_record_format_timezone_result);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.deviceName_Tv.setText(device.name);
            // Owned devices show black names; devices the user does not own are shown in blue.
            viewHolder.deviceName_Tv.setTextColor(device.isOwner() ? ContextCompat.getColor(DeviceListActivity.this, R.color.md_black_1000) : ContextCompat.getColor(DeviceListActivity.this, R.color.md_blue_600));

            // Update ListView status
            viewHolder.deviceStatus_Iv.setImageResource(device.online ? R.mipmap.ic_device_status_online : R.mipmap.ic_device_status_offline);

            // Set ListView onClick action
            viewHolder.device_Llyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDeviceActivity(device);
                }
            });

            // Set ListView onLongClick action
            viewHolder.device_Llyt.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDeviceActionOptionsDialogIfNeed(device);

                    return true;
                }
            });

            // Update ListView picture
            if (!TextUtils.isEmpty(devicePicture.filePath)) {
                Cloud.getDeviceImageAsync(devicePicture.filePath, DeviceListActivity.this, viewHolder.devicePicture_Iv, FileUtil.generateImageRecordCacheFile(device.sn, Cloud.RecordRangeManager.formatToMicroSec(device.record, Cloud.RecordRangeManager.createTimeZone("GMT")), null));
            } else {
                Cloud.getDeviceImageAsync(device.sn, devicePicture.year, devicePicture.date, devicePicture.fileName, DeviceListActivity.this, viewHolder.devicePicture_Iv, FileUtil.generateImageRecordCacheFile(device.sn, Cloud.RecordRangeManager.formatToMicroSec(device.record, Cloud.RecordRangeManager.createTimeZone("GMT")), null));
            }

            // Debug rows appear only in developer debug mode. They show the raw update time, the
            // raw record value with its GMT text, the device timezone, and the same instant
            // converted to that timezone.
            if (AppConfig.isDevDebug()) {
                viewHolder.debugInfo_Llyt.setVisibility(View.VISIBLE);

                viewHolder.updateTime_debug_Tv.setText(String.valueOf(device.updateTime));

                String deviceTimezone = device.timezone;
                TimeZone timezone   = Cloud.RecordRangeManager.createTimeZone((!TextUtils.isEmpty(deviceTimezone)) ?  deviceTimezone : null, true);
                TimeZone timezoneGMT = Cloud.RecordRangeManager.createTimeZone((!TextUtils.isEmpty(deviceTimezone)) ? "GMT" : null, true);

                // A record of 0 or less gives an empty text, which also blanks the converted line
                // below.
                String recordFormat = device.record > 0 ? Cloud.RecordRangeManager.formatToMicroSec(device.record, Cloud.RecordRangeManager.createTimeZone("GMT")) : "";

                viewHolder.recordFormat_debug_Tv.setText(String.format("%s\n%s", String.valueOf(device.record), recordFormat));
                viewHolder.recordFormatTimezone_debug_Tv.setText(String.valueOf(device.timezone));

                // The GMT text is parsed back as GMT and formatted in the device's timezone, so
                // the two debug lines show one instant in both zones.
                if (!TextUtils.isEmpty(recordFormat)) {
                    Calendar calendarLocal = Calendar.getInstance(timezone);
                    calendarLocal.setTime(Cloud.RecordRangeManager.parseDateTime(recordFormat, timezoneGMT, 0));

                    viewHolder.recordFormatTimezoneResult_debug_Tv.setText(Cloud.RecordRangeManager.formatToSec(calendarLocal));
                } else {
                    viewHolder.recordFormatTimezoneResult_debug_Tv.setText("");
                }
            }

            return convertView;
        }
    }
}
