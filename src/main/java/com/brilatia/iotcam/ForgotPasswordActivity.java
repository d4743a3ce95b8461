/*
 * Lets a user request a password by SMS using an account name and a mobile number. Text watchers
 * on both fields rerun the inner validity checker after each edit, and the checker shows or hides
 * a hint under that field. The button runs both checks again and, only if both pass, prepends the
 * picked country dialing code and calls getPassword. That call blocks the screen and sends the
 * request through Cloud. On success it hands the account back to the caller as RESULT_OK and
 * finishes.
 */
package com.brilatia.iotcam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

public class ForgotPasswordActivity extends AppCompatActivity {
    private final String LOG_TAG = getClass().getSimpleName();

    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;

    private void initUiModule() {
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar() {
        Toolbar toolbar_Wg = findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.forgot_password);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupAppBar();
        initUiModule();

        EditText account_Et                     = findViewById(R.id.et_account);
        CountryCodePicker countryCode_Ccp       = findViewById(R.id.ccp_country_code);
        EditText mobileNumber_Et                = findViewById(R.id.et_mobile_number);
        Button getPassword_Btn                  = findViewById(R.id.btn_get_password);

        // Built after setContentView because its fields look up the hint views when it is
        // constructed; one instance serves both watchers and the button.
        final Forgot_CheckFieldValidity checkFieldValidity = new Forgot_CheckFieldValidity();

        /*
          Detect related field values change,
          then invoke the check field validity method passing each field value to check and
          then get the return to check.
        */
        account_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                checkFieldValidity.checkAccount(s.toString());
            }
        });

        // Picking a country moves focus to the number field and puts the cursor at the end of its
        // text, ready for typing.
        countryCode_Ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                mobileNumber_Et.requestFocus();
                mobileNumber_Et.setSelection(mobileNumber_Et.getText().length());
            }
        });

        mobileNumber_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                checkFieldValidity.checkMobileNumber(s.toString());
            }
        });

        getPassword_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String account = account_Et.getText().toString();
                String countryCode = countryCode_Ccp.getSelectedCountryCode();
                String mobileNumber = mobileNumber_Et.getText().toString();

                // Both checks run before the test rather than inside a short-circuit &&, so each
                // field's hint is refreshed even when the first check fails.
                boolean checkAccount = checkFieldValidity.checkAccount(account);
                boolean checkMobileNumber = checkFieldValidity.checkMobileNumber(mobileNumber);

                if(checkAccount && checkMobileNumber) {
                    // The dialing code is joined with no separator, so code "44" and number
                    // "7700900123" give "447700900123".
                    mobileNumber = countryCode.concat(mobileNumber);
                    getPassword(account, mobileNumber);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar carries only the up arrow.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Up arrow behaves like the back key; every other item is left to the superclass.
            case android.R.id.home: { // Overrides the specified shortcut keys on menu of action bar.
                onBackPressed();
                result = true;
            } break;
            default: {
                result = super.onOptionsItemSelected(item);
            } break;
        }
        return result;
    }

    /**
     * Shows the processing overlay and hides the keyboard, then starts the async request with this
     * activity as context. It returns the request's Future, which the button handler does not
     * keep.
     */
    private Future<Response<JsonObject>> getPassword(
            final String id, final String mobile
    ) {
        mProcessingScreen.show();
        mSoftKeyboard.hide();
        return Cloud.forgotPasswordAsync(id, mobile,
                new FutureCallback<Response<JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> r) {

                        // The send-failure text is the default and stays only when the request
                        // itself raised an exception.
                        String resMessage = getString(R.string.api_err_msg_send_sms_fail);

                        if(e == null) {
                            Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));

                            JsonObject resResult = r.getResult();
                            // Without an exception, the server's own message replaces the default
                            // whether or not the result reports success.
                            resMessage = Cloud.getMessage(resResult);

                            if(Cloud.isSuccess(resResult)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("account", id);
                                Intent intent = new Intent();
                                // The bundle is stored under this class's simple name as the extra
                                // key and holds the account id under "account".
                                intent.putExtra(ForgotPasswordActivity.class.getSimpleName(), bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                                // finish only schedules the close, so the success text set after
                                // it is still shown by the toast below.
                                resMessage = getString(R.string.api_suc_msg_send_sms_success);
                            }
                        }
                        else {
                            e.printStackTrace();
                        }
                        // Reached on every path, so a toast always appears and the overlay is
                        // always removed.
                        mToast.show(resMessage);
                        mProcessingScreen.hide();
                    }
                },
                ForgotPasswordActivity.this);
    }

    /**
     * Checks each field against the sign-up rules in FieldValidity and returns true only for
     * CHECK_RESULT_PASS. On a failure it shows the field's sign-up hint under it, and on a pass it
     * hides that hint.
     */
    private class Forgot_CheckFieldValidity {

        /**
         * Resolved through the activity's findViewById when the checker is created, so the layout
         * must already be set.
         */
        private TextView mAccountDesc_Tv                        = findViewById(R.id.tv_account_desc);
        private TextView mMobileNumberDesc_Tv                   = findViewById(R.id.tv_mobile_number_desc);

        private boolean checkAccount(String account) {

            boolean result = false;
            int validityResult = FieldValidity.SignUp.checkAccount(account);

            result = (validityResult == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            mAccountDesc_Tv.setText(R.string.field_desc_signup_account);
            mAccountDesc_Tv.setVisibility((result == true) ? View.GONE : View.VISIBLE);

            return result;
        }

        private boolean checkMobileNumber(String mobileNumber) {

            boolean result = false;
            int validityResult = FieldValidity.SignUp.checkMobileNumber(mobileNumber);

            result = (validityResult == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            mMobileNumberDesc_Tv.setText(R.string.field_desc_signup_mobile_number);
            mMobileNumberDesc_Tv.setVisibility((result == true) ? View.GONE : View.VISIBLE);

            return result;
        }
    }
}
