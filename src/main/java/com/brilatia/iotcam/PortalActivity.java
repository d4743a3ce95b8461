/*
 * Handles sign-in. onCreate starts Baidu push work, clears any stored selected device, prefills
 * remembered credentials and shows a version label whose long press toggles dev-debug mode. The
 * log-in button reads the Firebase token and Baidu channel id, resets mLoginCount and calls login.
 * login posts the credentials asynchronously. On success it saves or clears remembered
 * credentials, stores both tokens for the account, opens DeviceListActivity with this activity's
 * extras and finishes. When the reply mentions an appkey, it flips a stored flag and retries once.
 * Results from sign-up and forgot-password prefill the account field.
 */
package com.brilatia.iotcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.pushnotification.bcm.MyPushMessageReceiver;
import com.brilatia.iotcam.ui.CustomGestures;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

public class PortalActivity extends AppCompatActivity
{
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Both request codes exist only to tell the two sub-activities apart in onActivityResult.
     */
    private final static int ACTIVITY_REQUEST_CODE_SIGNUP = 10;
    private final static int ACTIVITY_REQUEST_CODE_FORGOT_PASSWORD = 11;

    /**
     * Counts the login attempts for one button press: it is reset to 0 on click and raised inside
     * login, which limits the appkey retry to a single extra attempt.
     */
    private int mLoginCount;
    private AppSharedPreferences mAppSharedPreferences;

    // UI Modules
    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;
    //------------------------

    private EditText mAccount_Et;
    private EditText mPassword_Et;
    private CheckBox mRememberMe_Cb;
    private TextView mVersionName_Tv;


    /**
     * Must run after setContentView, since ProcessingScreen is given a view from the inflated
     * layout.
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

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android bcm push notification
        PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");

        // AppSharedPreferences
        {
            // The stored selected device is cleared each time this screen is created, before any
            // view is bound.
            mAppSharedPreferences = new AppSharedPreferences(this);

            // Remove selected device from shared preferences
            mAppSharedPreferences.removeSelectedDeviceFromSharedPreferences();
        }

        setContentView(R.layout.activity_portal);

        // UI Module
        {
            initUiModule();
        }

        // 1. Account EditText
        // 2. Password EditText
        // 3. Remember Me CheckBox
        // 3. ibtn_login_info, Sign Up, Forgot Password
        // 4. Log In button
        {
            // 1. Account EditText
            mAccount_Et = (EditText) findViewById(R.id.et_account);
            // 2. Password EditText
            mPassword_Et = (EditText) findViewById(R.id.et_password);
            // 3. Remember Me CheckBox
            mRememberMe_Cb = (CheckBox) findViewById(R.id.cb_remember_me);

            // 3. ibtn_login_info, Sign Up, Forgot Password
            {
                ImageButton loginInfo_Ibtn = (ImageButton) findViewById(R.id.ibtn_login_info);
                loginInfo_Ibtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(PortalActivity.this, LoginInfoActivity.class);
                        startActivity(intent);
                    }
                });

                TextView signUp_Tv = (TextView) findViewById(R.id.tv_sign_up);
                signUp_Tv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(PortalActivity.this, SignUpActivity.class);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SIGNUP);
                    }
                });

                TextView forgotPassword_Tv = (TextView) findViewById(R.id.tv_forgot_password);
                forgotPassword_Tv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(PortalActivity.this, ForgotPasswordActivity.class);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FORGOT_PASSWORD);
                    }
                });
            }

            // 4. Log In button
            {
                Button logIn_Btn = (Button) findViewById(R.id.btn_log_in);
                logIn_Btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String accountValue = mAccount_Et.getText().toString();
                        String passwordValue = mPassword_Et.getText().toString();

                        // If either field is empty the tap does nothing, and no message is shown.
                        if(!TextUtils.isEmpty(accountValue) && !TextUtils.isEmpty(passwordValue))
                        {
                            // Get Android Google token and Android Baidu token.
                            String androidGoogleToken = FirebaseInstanceId.getInstance().getToken();
                            String androidBaiduToken = MyPushMessageReceiver.getBindChannelId();
                            // Reset before each fresh attempt so the retry limit in login counts
                            // from this press.
                            mLoginCount = 0;
                            login(accountValue, passwordValue, androidBaiduToken, androidGoogleToken);
                        }
                    }
                });
            }

            // 5. Set memory value
            String loginAccount = mAppSharedPreferences.getLoginAccountFromSharedPreferences();
            String loginPassword = mAppSharedPreferences.getLoginPasswordFromSharedPreferences();
            // Prefill happens only for a non-empty saved account; login saves "" when Remember Me
            // is unchecked, so the box comes back unchecked on the next visit.
            if(!TextUtils.isEmpty(loginAccount))
            {
                mAccount_Et.setText(loginAccount);
                mPassword_Et.setText(loginPassword);
                mRememberMe_Cb.setChecked(true);
            }

            // 6. Show version name
            //  Long click to toggle dev debug
            {
                // A "v" is prefixed unless the name already starts with v or V (case-insensitive),
                // so "02.04.00b01" is displayed as "v02.04.00b01".
                String versionName = "02.04.00b01";
                mVersionName_Tv = (TextView) findViewById(R.id.tv_version_name);
                mVersionName_Tv.setText(versionName.toLowerCase().startsWith("v") ? versionName : String.format("v%s", versionName));

                // The long-click listener handed to CustomGestures flips AppConfig's dev-debug
                // flag and recolors the label to match.
                CustomGestures customGesturesForVersionNameTv = new CustomGestures(mVersionName_Tv);
                customGesturesForVersionNameTv.bind6UpClickAndLongClick(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Reverse development debug mode
                        AppConfig.setDevDebug(!AppConfig.isDevDebug());

                        updateVersionNameTvColor();

                        return true;
                    }
                });

                // Colors the label once at startup to show the dev-debug state that is already
                // set.
                updateVersionNameTvColor();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Both cases do the same thing: read the bundle stored under the sub-activity's simple
        // name, drop it from the intent, and fill the account with an empty password. Other
        // request codes are ignored.
        switch (requestCode)
        {
            case ACTIVITY_REQUEST_CODE_SIGNUP:
            {
                if (resultCode == RESULT_OK)
                {
                    Bundle signupBundleExtra = data.getBundleExtra(SignUpActivity.class.getSimpleName());
                    // After these two calls the result intent no longer carries the bundle, while
                    // the local reference read above still holds it.
                    data.putExtra(SignUpActivity.class.getSimpleName(), (Bundle) null);
                    data.removeExtra(SignUpActivity.class.getSimpleName());

                    if (signupBundleExtra != null)
                    {
                        String account = signupBundleExtra.getString("account");
                        if (!TextUtils.isEmpty(account))
                        {
                            mAccount_Et.setText(account);
                            mPassword_Et.setText("");
                        }
                    }
                }
                break;
            }
            case ACTIVITY_REQUEST_CODE_FORGOT_PASSWORD:
            {
                if (resultCode == RESULT_OK)
                {
                    Bundle forgotPasswordBundleExtra = data.getBundleExtra(ForgotPasswordActivity.class.getSimpleName());
                    data.putExtra(ForgotPasswordActivity.class.getSimpleName(), (Bundle) null);
                    data.removeExtra(ForgotPasswordActivity.class.getSimpleName());

                    if (forgotPasswordBundleExtra != null)
                    {
                        String account = forgotPasswordBundleExtra.getString("account");
                        if (!TextUtils.isEmpty(account))
                        {
                            mAccount_Et.setText(account);
                            mPassword_Et.setText("");
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Common.freeMemory();
    }

    //region api-handle methods
    private Future<Response<JsonObject>> login(final String id, final String password, final String androidBaiduToken, final String androidGoogleToken)
    {
        // The overlay and keyboard are handled and the counter is raised before the request, so a
        // retry made from the callback adds to the same count.
        mProcessingScreen.show();
        mSoftKeyboard.hide();

        mLoginCount++;

        return Cloud.loginAsync(id, password, androidBaiduToken, androidGoogleToken, new FutureCallback<Response<JsonObject>>()
        {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r)
            {
                // The resource text is shown when the request throws; when a reply arrives,
                // Cloud.getMessage's text replaces it.
                String resMessage = getString(R.string.api_err_msg_login_fail);

                if (e == null)
                {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    if (Cloud.isSuccess(resResult))
                    {
                        // Save login information to shared pref
                        if(mRememberMe_Cb.isChecked())
                        {
                            mAppSharedPreferences.saveLoginAccountToSharedPreferences(id);
                            mAppSharedPreferences.saveLoginPasswordToSharedPreferences(password);
                        }
                        else
                        {
                            mAppSharedPreferences.saveLoginAccountToSharedPreferences("");
                            mAppSharedPreferences.saveLoginPasswordToSharedPreferences("");
                        }

                        // Save bcm and fcm token
                        mAppSharedPreferences.saveBaiduTokenHashToSharedPreferences(id, androidBaiduToken);
                        mAppSharedPreferences.saveGoogleTokenHashToSharedPreferences(id, androidGoogleToken);

                        /* Change activity */
                        {
                            Intent intent = new Intent(PortalActivity.this, DeviceListActivity.class);
                            {
                                // Any extras that launched this screen are passed on unchanged to
                                // DeviceListActivity.
                                Bundle intentExtras = getIntent().getExtras();

                                if (intentExtras != null)
                                {
                                    intent.putExtras(intentExtras);
                                }
                            }
                            startActivity(intent);
                            // Finishing after the start means pressing back in the device list
                            // does not return to this login screen.
                            finish();
                        }

                        // Cleared so that the toast shown after a successful login receives no
                        // server message.
                        resMessage = "";
                    }
                    else if(!TextUtils.isEmpty(resMessage) && resMessage.toLowerCase().contains("appkey") && mLoginCount < 2)
                    {
                        // Toggle the appkey flag and retry the login once
                        mAppSharedPreferences.saveServerUseOldAppkeyFlagToSharedPreferences(!mAppSharedPreferences.getServerUseOldAppkeyFlagFromSharedPreferences());
                        // The "appkey" match is case-insensitive. On the first call mLoginCount is
                        // 1, which is below 2, so one retry runs. The retry makes it 2, so a
                        // second appkey reply falls through to the toast. The early return keeps
                        // the overlay visible during the retry.
                        login(id, password, androidBaiduToken, androidGoogleToken);
                        return;
                    }
                }
                else
                {
                    // Only the stack trace is printed; the default failure text from the resource
                    // is still shown below.
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();
            }
        }, this);
    }
    //endregion

    private void updateVersionNameTvColor()
    {
        // Red while dev-debug is on and grey otherwise, so the label shows the current mode.
        int colorResourceId = AppConfig.isDevDebug() ? R.color.md_red_600 : R.color.md_grey_600;

        mVersionName_Tv.setTextColor(ContextCompat.getColor(this, colorResourceId));
    }
}
