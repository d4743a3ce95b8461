/*
 * Runs a test screen that sends a single push notification through either Google (Firebase) or
 * Baidu and shows the server's reply. Tapping a tab highlights it, records it in mCurrentTabId and
 * fills the device id field with that channel's token. The send button checks the three fields,
 * builds a JSON payload in the selected channel's format and posts it asynchronously. A processing
 * overlay stays up until the callback shows the response in a toast. The options menu flips a
 * stored notification-disabled flag and redraws its icon. onCreate must bind every view before it
 * simulates the first tab click.
 */
package com.brilatia.iotcam;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatia.iotcam.api.PushNotification;
import com.brilatia.iotcam.pushnotification.bcm.MyPushMessageReceiver;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

public class NotificationTestActivity extends AppCompatActivity
{
    /**
     * Built from the runtime class's simple name, so log lines carry this activity's class name.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    private AppSharedPreferences mAppSharedPreferences;

    // UI Modules
    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;
    //------------------------

    private EditText mDeviceId_Et;
    private EditText mTitle_Et;
    private EditText mContent_Et;

    private LinearLayout mGoogleTab_Llyt;
    private TextView mGoogleTab_Tv;
    private LinearLayout mBaiduTab_Llyt;
    private TextView mBaiduTab_Tv;

    /**
     * View id of the tab layout last passed to changeTab; the send handler compares it with both
     * tab ids, and if neither matches, a tap on send builds and sends nothing.
     */
    private int mCurrentTabId;
    /**
     * Both colors are resolved once in setupTabColor, which must run before the first changeTab or
     * the tabs get painted with 0 (transparent).
     */
    private int mTabNormalColor;
    private int mTabSelectedColor;

    /**
     * Prefills the title and content fields in onCreate so a test can be sent without typing.
     */
    private final String DEFAULT_NOTIFICATION_TITLE = "motion alert!";
    private final String DEFAULT_NOTIFICATION_CONTENT = "2016-12-20 15:17:48.000000 SN:00000000247260032EAD motion event201612201514822182681-G";


    /**
     * Needs setContentView to have run, because ProcessingScreen is handed rlyt_processing_screen
     * from the inflated layout.
     */
    private void initUiModule()
    {
        // Toast
        {
            mToast = new Toast(this);
        }
        // SoftKeyboard
        {
            mSoftKeyboard = new SoftKeyboard(this);
        }
        // ProcessingScreen
        {
            mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
        }
    }

    /**
     * The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which maps it
     * to onBackPressed.
     */
    private void setupAppBar()
    {
        Toolbar toolbar_Wg = (Toolbar) findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle("Notification Test");
        // A zero start inset places the title right beside the up arrow instead of at the default
        // navigation inset.
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupTabColor()
    {
        mTabNormalColor = ContextCompat.getColor(this, R.color.colorPrimary);
        mTabSelectedColor = ContextCompat.getColor(this, R.color.md_blue_200);
    }

    /**
     * Resets both tabs first, then styles only the one whose id matches; an unknown id leaves both
     * tabs plain but is still stored in mCurrentTabId.
     */
    private void changeTab(int viewId)
    {
        // Reset tab background, text style and color
        mGoogleTab_Llyt.setBackgroundColor(mTabNormalColor);
        mGoogleTab_Tv.setTypeface(null, Typeface.NORMAL);
        mBaiduTab_Llyt.setBackgroundColor(mTabNormalColor);
        mBaiduTab_Tv.setTypeface(null, Typeface.NORMAL);

        if(viewId == mGoogleTab_Llyt.getId())
        {
            mGoogleTab_Llyt.setBackgroundColor(mTabSelectedColor);
            mGoogleTab_Tv.setTypeface(null, Typeface.ITALIC);

            // Switching to this tab overwrites any typed device id with the current Firebase
            // token; if no token exists yet the field ends up empty and send refuses it.
            mDeviceId_Et.setText(FirebaseInstanceId.getInstance().getToken());
        }
        else if(viewId == mBaiduTab_Llyt.getId())
        {
            mBaiduTab_Llyt.setBackgroundColor(mTabSelectedColor);
            mBaiduTab_Tv.setTypeface(null, Typeface.ITALIC);

            // The Baidu tab fills the field with the channel id that MyPushMessageReceiver
            // reports.
            mDeviceId_Et.setText(MyPushMessageReceiver.getBindChannelId());
        }

        mCurrentTabId = viewId;


        // Hide input method
        mSoftKeyboard.hide();

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // AppSharedPreferences
        {
            mAppSharedPreferences = new AppSharedPreferences(this);
        }

        setContentView(R.layout.activity_notification_test);

        // UI Module
        {
            setupAppBar();
            setupTabColor();
            initUiModule();
        }

        // Initialize
        {
            // One listener serves both tabs; the clicked view's id is what lets changeTab tell
            // them apart.
            View.OnClickListener tabOnClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    changeTab(view.getId());
                }
            };

            mGoogleTab_Llyt = (LinearLayout) findViewById(R.id.llyt_google_tab);
            mGoogleTab_Llyt.setOnClickListener(tabOnClickListener);
            mGoogleTab_Tv = (TextView) findViewById(R.id.tv_google_tab);

            mBaiduTab_Llyt = (LinearLayout) findViewById(R.id.llyt_baidu_tab);
            mBaiduTab_Llyt.setOnClickListener(tabOnClickListener);
            mBaiduTab_Tv = (TextView) findViewById(R.id.tv_baidu_tab);

            mDeviceId_Et = (EditText) findViewById(R.id.et_device_id);
            mTitle_Et = (EditText) findViewById(R.id.et_title);
            mTitle_Et.setText(DEFAULT_NOTIFICATION_TITLE);
            mContent_Et = (EditText) findViewById(R.id.et_content);
            mContent_Et.setText(DEFAULT_NOTIFICATION_CONTENT);

            Button send_Btn = (Button) findViewById(R.id.btn_send);
            send_Btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String deviceId = mDeviceId_Et.getText().toString();
                    String title = mTitle_Et.getText().toString();
                    String content = mContent_Et.getText().toString();

                    // Any zero-length field stops the send with a toast, and nothing is posted.
                    if(TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(title) || TextUtils.isEmpty(content))
                    {
                        mToast.show("All fields can't empty!");
                        return;
                    }
                    else
                    {
                        // Google payload traced with the defaults:
                        // {"registration_ids":["<token>"],"data":{"title":"motion
                        // alert!","body":"2016-12-20 ..."}}, a one-element id array plus a data
                        // object.
                        if(mCurrentTabId == mGoogleTab_Llyt.getId())
                        {
                            JsonObject firebaseMessage = new JsonObject();
                            JsonArray registrationIds = new JsonArray();
                            registrationIds.add(new JsonPrimitive(deviceId));

                            firebaseMessage.add("registration_ids", registrationIds);
                            {
                                JsonObject data = new JsonObject();
                                data.addProperty("title", title);
                                data.addProperty("body", content);

                                firebaseMessage.add("data", data);
                            }

                            pushFirebaseMessaging(firebaseMessage);
                        }
                        else if(mCurrentTabId == mBaiduTab_Llyt.getId())
                        {
                            // Baidu payload: channel_id holds the device id, and msg holds title
                            // and description, so the defaults give msg = "{\"title\":\"motion
                            // alert!\",\"description\":\"2016-12-20 ...\"}".
                            JsonObject baiduMessage = new JsonObject();
                            baiduMessage.addProperty("channel_id", deviceId);

                            JsonObject msg = new JsonObject();
                            msg.addProperty("title", title);
                            msg.addProperty("description", content);

                            // The message body is sent as a JSON string
                            baiduMessage.addProperty("msg", msg.toString());

                            pushBaiduMessaging(baiduMessage);
                        }
                    }
                }
            });

            // Fires the tab listener so the Google tab starts selected with its token loaded; it
            // has to come last because changeTab touches mDeviceId_Et and mSoftKeyboard.
            mGoogleTab_Llyt.performClick();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Common.freeMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_notification_test_options, menu);

        // Notification toggle icon
        {
            // Shows the off icon when the stored disabled flag is true and the on icon otherwise;
            // this runs again after every invalidateOptionsMenu.
            menu.findItem(R.id.action_toggle_notification).setIcon(mAppSharedPreferences.getNotificationDisabledFlagFromSharedPreferences() ? R.mipmap.ic_notification_off : R.mipmap.ic_notification_on);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as handled; only items that are neither home nor the toggle fall through to the
        // superclass result.
        boolean isSuccess = true;
        int itemId = item.getItemId();

        if(itemId == android.R.id.home)
        {
            onBackPressed();
        }
        else if(itemId == R.id.action_toggle_notification)
        {
            // Change NotificationDisabledFlag
            {
                // Writes the inverted flag first, so that the menu rebuild triggered by
                // invalidateOptionsMenu reads the new value when it picks the icon.
                boolean notificationDisabledFlag = mAppSharedPreferences.getNotificationDisabledFlagFromSharedPreferences();
                mAppSharedPreferences.saveNotificationDisabledFlagToSharedPreferences(!notificationDisabledFlag);
            }

            // Refresh option menu
            invalidateOptionsMenu();
        }
        else
        {
            isSuccess = super.onOptionsItemSelected(item);
        }

        return isSuccess;
    }

    //region api-handle methods
    private Future<Response<JsonObject>> pushFirebaseMessaging(JsonObject jsonObject)
    {
        // Shows the overlay before the request; the callback hides it on both the success and
        // failure paths.
        mProcessingScreen.show();

        return (Future<Response<JsonObject>>) PushNotification.FirebaseCloudMessaging.pushFirebaseMessagingAsync(jsonObject, new FutureCallback<Response<JsonObject>>()
        {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r)
            {
                // Kept when an exception arrives; on success the toast shows the response JSON as
                // text, or "null" if the result is null, because of String.valueOf.
                String resMessage = "Send google notification fail!";

                if (e == null)
                {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();

                    resMessage = String.valueOf(resResult);
                }
                else
                {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();
            }
        }, this);
    }

    /**
     * Same flow as pushFirebaseMessaging, but posted through the Baidu sender with its own failure
     * message.
     */
    private Future<Response<JsonObject>> pushBaiduMessaging(JsonObject jsonObject)
    {
        mProcessingScreen.show();

        return (Future<Response<JsonObject>>) PushNotification.BaiduCloudMessaging.pushBaiduMessagingAsync(jsonObject, new FutureCallback<Response<JsonObject>>()
        {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r)
            {
                String resMessage = "Send baidu notification fail!";

                if (e == null)
                {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();

                    resMessage = String.valueOf(resResult);
                }
                else
                {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();
            }
        }, this);
    }
    //endregion
}
