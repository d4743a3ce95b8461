/*
 * onCreate binds the views, wires the apply, verify and resend buttons, then loads the profile
 * with getProfile. Each server call shows the processing screen, and its callback turns the result
 * into a toast message and hides the screen again. A successful profile change or verification
 * calls getProfile once more, which refills the fields and resets mMobileNumber. The apply button
 * reads mMobileNumber to decide whether the mobile number goes into the request, so that value is
 * only as fresh as the last successful load.
 */
package com.brilatia.iotcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.ui.FieldValidity;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

/**
 * Screen showing the logged-in user's profile: the name, mobile number and password can be
 * changed, and while the mobile number is unverified a verification code can be sent or resent.
 * The profile is reloaded after every successful change or verification.
 */
public class UserProfileActivity extends AppCompatActivity {
    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;

    // Mobile number as last loaded from the server; it is sent again only when edited, so an
    // unchanged number is never re-submitted.
    private String mMobileNumber = "";

    private TextView mAccount_Tv;
    private EditText mName_Et;
    private EditText mMobileNumber_Et;
    private EditText mPassword_Et;
    private EditText mNewPassword_Et;
    private EditText mConfirmPassword_Et;
    private LinearLayout mVerification_Llyt;
    private EditText mVerificationCode_Et;

    /**
     * Must run after setContentView, since the processing screen is handed a view looked up by id.
     */
    private void initUiModule() {
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    /**
     * The up arrow enabled here is handled by onOptionsItemSelected, which maps it to
     * onBackPressed.
     */
    private void setupAppBar() {
        Toolbar toolbar_Wg = (Toolbar) findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.user_profile);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setupAppBar();
        initUiModule();

        mAccount_Tv = (TextView) findViewById(R.id.tv_account);
        mName_Et = (EditText) findViewById(R.id.et_name);
        mMobileNumber_Et = (EditText) findViewById(R.id.et_mobile_number);
        mPassword_Et = (EditText) findViewById(R.id.et_password);
        mNewPassword_Et = (EditText) findViewById(R.id.et_new_password);
        mConfirmPassword_Et = (EditText) findViewById(R.id.et_confirm_password);
        mVerification_Llyt = (LinearLayout) findViewById(R.id.llyt_verification);
        mVerificationCode_Et = (EditText) findViewById(R.id.et_verification_code);
        Button apply_Btn = (Button) findViewById(R.id.btn_apply);
        Button verify_Btn = (Button) findViewById(R.id.btn_verify);
        Button resendCode_Btn = (Button) findViewById(R.id.btn_resend_code);

        // Fields are checked in order name, mobile number, then passwords; the first failing one
        // gets a toast and the focus, and no request is sent.
        apply_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mName_Et.getText().toString();
                String mobileNumber = mMobileNumber_Et.getText().toString();
                String password = mPassword_Et.getText().toString();
                String newPassword = mNewPassword_Et.getText().toString();
                String confirmPassword = mConfirmPassword_Et.getText().toString();

                if (FieldValidity.SignUp.checkName(name) != FieldValidity.CHECK_RESULT_PASS) {
                    mToast.show(getString(R.string.field_desc_signup_name));
                    mName_Et.requestFocus();
                    return;
                }
                // The mobile number is checked even when it is unchanged from the loaded one.
                if (FieldValidity.SignUp.checkMobileNumber(mobileNumber) != FieldValidity.CHECK_RESULT_PASS) {
                    mToast.show(getString(R.string.field_desc_signup_mobile_number));
                    mMobileNumber_Et.requestFocus();
                    return;
                }

                // The password is changed only when one of the three password fields is filled;
                // then the current password, a new one and a matching confirmation are required.
                boolean changePassword = !TextUtils.isEmpty(password)
                        || !TextUtils.isEmpty(newPassword) || !TextUtils.isEmpty(confirmPassword);
                // Example: with only the new-password field filled, changePassword is true, so the
                // current password is still checked first.
                if (changePassword) {
                    if (FieldValidity.SignUp.checkPassword(password) != FieldValidity.CHECK_RESULT_PASS) {
                        mToast.show(getString(R.string.msg_enter_current_password));
                        mPassword_Et.requestFocus();
                        return;
                    }
                    if (FieldValidity.SignUp.checkPassword(newPassword) != FieldValidity.CHECK_RESULT_PASS) {
                        mToast.show(getString(R.string.field_desc_signup_password));
                        mNewPassword_Et.requestFocus();
                        return;
                    }
                    if (FieldValidity.SignUp.checkConfirmPassword(confirmPassword, newPassword) != FieldValidity.CHECK_RESULT_PASS) {
                        mToast.show(getString(R.string.field_desc_signup_confirm_password));
                        mConfirmPassword_Et.requestFocus();
                        return;
                    }
                } else {
                    // With all three password fields empty, nulls are passed so setProfile leaves
                    // the password out of the request.
                    password = null;
                    newPassword = null;
                }

                // The comparison is exact and untrimmed: loaded "0912" and typed "0912 " count as
                // a change and the typed text is sent.
                setProfile(name, password, newPassword,
                        mobileNumber.equals(mMobileNumber) ? null : mobileNumber);
            }
        });

        verify_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code made only of spaces counts as empty.
                String verificationCode = mVerificationCode_Et.getText().toString().trim();

                if (TextUtils.isEmpty(verificationCode)) {
                    mToast.show(getString(R.string.msg_enter_verification_code));
                    mVerificationCode_Et.requestFocus();
                } else {
                    verify(verificationCode);
                }
            }
        });

        resendCode_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerificationCode();
            }
        });

        // Called last, after every view field is bound, because its callback writes into those
        // views.
        getProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back; any other item is left to the superclass, whose return value is
        // passed on.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Fills the fields from the server; the verification row is shown unless "mobileAuth" is "Y",
     * the same test DeviceListActivity uses for its unverified dialog.
     */
    private Future<Response<JsonObject>> getProfile() {
        // The message starts as the load-failure text, is replaced by any server message, and
        // becomes empty only when the profile data was present and applied.
        mProcessingScreen.show();

        return Cloud.getProfileAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_get_profile_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    String message = Cloud.getMessage(resResult);
                    if (!TextUtils.isEmpty(message)) {
                        resMessage = message;
                    }
                    // When reloginIfNeed returns true the fields are left untouched and only the
                    // message is shown.
                    if (!Cloud.reloginIfNeed(UserProfileActivity.this, message)) {
                        if (Cloud.isSuccess(resResult)) {
                            JsonObject resOthers = Cloud.getOthers(resResult);
                            if (resOthers != null) {
                                // Each field missing from the response becomes an empty string.
                                String name         = resOthers.has("name")         ? resOthers.get("name").getAsString()       : "";
                                String account      = resOthers.has("account")      ? resOthers.get("account").getAsString()    : "";
                                String mobile       = resOthers.has("mobile")       ? resOthers.get("mobile").getAsString()     : "";
                                String mobileAuth   = resOthers.has("mobileAuth")   ? resOthers.get("mobileAuth").getAsString() : "";

                                // Saved before the field is filled, so the apply button compares
                                // against the server's number rather than the user's edits.
                                mMobileNumber = mobile;
                                mAccount_Tv.setText(account);
                                mName_Et.setText(name);
                                mMobileNumber_Et.setText(mobile);
                                // Example: "N" or a missing value both show the verification row;
                                // only "Y" hides it.
                                mVerification_Llyt.setVisibility("Y".equals(mobileAuth) ? View.GONE : View.VISIBLE);

                                resMessage = "";
                            }
                        }
                    }
                } else {
                    // On a network or parsing exception the failure text set above is what gets
                    // shown.
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();
            }
        }, this);
    }

    /**
     * Null arguments are left out of the request; the app-message settings are never changed here.
     */
    private Future<Response<JsonObject>> setProfile(final String name, final String password,
                                                    final String newPassword, final String mobileNumber) {
        mProcessingScreen.show();
        // The keyboard is hidden so the toast and the processing screen are not covered.
        mSoftKeyboard.hide();

        return Cloud.setProfileAsync(name, password, newPassword, mobileNumber, null, null, null,
                new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_set_profile_fail);
                boolean success = false;

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    String message = Cloud.getMessage(resResult);
                    if (!TextUtils.isEmpty(message)) {
                        resMessage = message;
                    }
                    if (!Cloud.reloginIfNeed(UserProfileActivity.this, message)) {
                        if (Cloud.isSuccess(resResult)) {
                            // Password fields are cleared only on success, so after a failure the
                            // user can correct them.
                            mPassword_Et.setText("");
                            mNewPassword_Et.setText("");
                            mConfirmPassword_Et.setText("");
                            resMessage = getString(R.string.api_suc_msg_set_profile_success);
                            success = true;
                        }
                    }
                } else {
                    e.printStackTrace();
                }

                // The processing screen is hidden before getProfile is called, which shows it
                // again for the reload.
                mToast.show(resMessage);
                mProcessingScreen.hide();

                if (success) {
                    getProfile();
                }
            }
        }, this);
    }

    private Future<Response<JsonObject>> verify(final String verificationCode) {
        mProcessingScreen.show();
        mSoftKeyboard.hide();

        return Cloud.verifyAsync(verificationCode, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                // The failure text stays unless the server sends its own message or the
                // verification succeeds.
                String resMessage = getString(R.string.api_err_msg_verify_fail);
                boolean success = false;

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    String message = Cloud.getMessage(resResult);
                    if (!TextUtils.isEmpty(message)) {
                        resMessage = message;
                    }
                    if (!Cloud.reloginIfNeed(UserProfileActivity.this, message)) {
                        if (Cloud.isSuccess(resResult)) {
                            // The code field is cleared on success; the reload that follows hides
                            // the verification row once the server reports mobileAuth as "Y".
                            mVerificationCode_Et.setText("");
                            resMessage = getString(R.string.api_suc_msg_verify_success);
                            success = true;
                        }
                    }
                } else {
                    e.printStackTrace();
                }

                mToast.show(resMessage);
                mProcessingScreen.hide();

                if (success) {
                    getProfile();
                }
            }
        }, this);
    }

    /**
     * Unlike setProfile and verify, a successful resend does not reload the profile, since nothing
     * shown on screen changes.
     */
    private Future<Response<JsonObject>> resendVerificationCode() {
        mProcessingScreen.show();
        mSoftKeyboard.hide();

        return Cloud.resendVerificationCodeAsync(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                String resMessage = getString(R.string.api_err_msg_send_sms_fail);

                if (e == null) {
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                    JsonObject resResult = r.getResult();

                    String message = Cloud.getMessage(resResult);
                    if (!TextUtils.isEmpty(message)) {
                        resMessage = message;
                    }
                    if (!Cloud.reloginIfNeed(UserProfileActivity.this, message)) {
                        if (Cloud.isSuccess(resResult)) {
                            resMessage = getString(R.string.api_suc_msg_send_sms_success);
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
}
