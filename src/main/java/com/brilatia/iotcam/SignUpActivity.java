/*
 * Collects sign-up details in a form, checks each field as the user types and again on submit, and
 * on success registers the account through Cloud.signupAsync and hands the account name back to
 * the calling activity. Text watchers pass each field's text to one shared CheckFieldValidity,
 * which turns the FieldValidity result into a shown or hidden hint under that field. The sign-up
 * button runs all five checks and calls signup only when every one passes. signup shows a
 * processing screen and hides the keyboard before the request, and its callback shows a toast and
 * hides that screen when the request completes.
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

public class SignUpActivity extends AppCompatActivity {

    private final String LOG_TAG = getClass().getSimpleName();

    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;

    /**
     * Must run after setContentView, because ProcessingScreen is given a view looked up in the
     * inflated layout.
     */
    private void initUiModule(){
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar(){
        Toolbar toolbar_Wg = (Toolbar)findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.sign_up);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, and the up arrow
        // it enables is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Both helpers look up views by id, so they follow setContentView.
        setupAppBar();
        initUiModule();

        final EditText name_Et = (EditText)findViewById(R.id.et_name);
        final EditText account_Et = (EditText)findViewById(R.id.et_account);
        final EditText password_Et = (EditText)findViewById(R.id.et_password);
        final EditText confirmPassword_Et = (EditText)findViewById(R.id.et_confirm_password);
        final CountryCodePicker countryCode_Ccp = (CountryCodePicker)findViewById(R.id.ccp_country_code);
        final EditText mobileNumber_Et = (EditText)findViewById(R.id.et_mobile_number);
        Button signUp_Btn = (Button)findViewById(R.id.btn_sign_up);

        // Its fields call findViewById when the instance is built, so it has to be created after
        // the layout is set; the watchers and the button share this one instance.
        final CheckFieldValidity checkFieldValidity = new CheckFieldValidity();
        name_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the name hint shows or hides on each keystroke rather
                // than only on submit.
                checkFieldValidity.checkName(s.toString());
            }
        });
        account_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFieldValidity.checkAccount(s.toString());
            }
        });
        password_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any password edit empties the confirmation so it has to be retyped against the
                // new password; setText("") fires the confirm watcher, whose check may show its
                // hint, and the next line hides that hint again, so the order of these two lines
                // matters.
                confirmPassword_Et.setText("");
                checkFieldValidity.mConfirmPasswordDesc_Tv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFieldValidity.checkPassword(s.toString());
            }
        });
        confirmPassword_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the password field's current text on each edit, so the comparison always
                // uses the latest password.
                checkFieldValidity.checkConfirmPassword(s.toString(), password_Et.getText().toString());
            }
        });
        countryCode_Ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country country) {
                // After a country is picked, focus jumps to the number field with the cursor at
                // the end of any text already typed.
                mobileNumber_Et.requestFocus();
                mobileNumber_Et.setSelection(mobileNumber_Et.getText().length());
            }
        });
        mobileNumber_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFieldValidity.checkMobileNumber(s.toString());
            }
        });

        signUp_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = name_Et.getText().toString();
                String account = account_Et.getText().toString();
                String password = password_Et.getText().toString();
                String confirmPassword = confirmPassword_Et.getText().toString();
                String countryCode = countryCode_Ccp.getSelectedCountryCode();
                String mobileNumber = mobileNumber_Et.getText().toString();

                // The checks are separate statements rather than one short-circuited condition, so
                // every failing field shows its hint at once instead of only the first.
                boolean checkName = checkFieldValidity.checkName(name);
                boolean checkAccount = checkFieldValidity.checkAccount(account);
                boolean checkPassword = checkFieldValidity.checkPassword(password);
                boolean checkConfirmPassword = checkFieldValidity.checkConfirmPassword(confirmPassword, password);
                boolean checkMobileNumber = checkFieldValidity.checkMobileNumber(mobileNumber);

                if(checkName && checkAccount && checkPassword && checkConfirmPassword && checkMobileNumber) {
                    // The picker's code is prepended with nothing in between; if it returns "44"
                    // and the user typed "7700900123", the value sent is "447700900123".
                    mobileNumber = countryCode.concat(mobileNumber);
                    // The Future returned by signup is not kept here, and "N" is passed unchanged
                    // as the notice argument.
                    signup(account, password, name, mobileNumber, "N");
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
        // Returns true without inflating any menu, so the app bar carries only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Each method asks FieldValidity.SignUp for a result code and treats only CHECK_RESULT_PASS as
     * valid; any other code shows the same fixed hint, so the user sees the field's rule text
     * rather than the specific reason it failed. Each method returns the validity so the submit
     * handler can combine them.
     */
    private class CheckFieldValidity {

        /**
         * These lookups run on the enclosing activity when CheckFieldValidity is constructed, so
         * they return null if it is built before setContentView.
         */
        private TextView mNameDesc_Tv = (TextView)findViewById(R.id.tv_name_desc);
        private TextView mAccountDesc_Tv = (TextView)findViewById(R.id.tv_account_desc);
        private TextView mPasswordDesc_Tv = (TextView)findViewById(R.id.tv_password_desc);
        private TextView mConfirmPasswordDesc_Tv = (TextView)findViewById(R.id.tv_confirm_password_desc);
        private TextView mMobileNumberDesc_Tv = (TextView)findViewById(R.id.tv_mobile_number_desc);

        private boolean checkName(String name){
            int nameCode = FieldValidity.SignUp.checkName(name);
            boolean valid = (nameCode == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            // The text is reset on every check whether or not it passes, so the hint always shows
            // this rule text.
            mNameDesc_Tv.setText(R.string.field_desc_signup_name);
            mNameDesc_Tv.setVisibility(valid ? View.GONE : View.VISIBLE);
            return valid;
        }

        private boolean checkAccount(String account){
            int accountCode = FieldValidity.SignUp.checkAccount(account);
            boolean valid = (accountCode == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            mAccountDesc_Tv.setText(R.string.field_desc_signup_account);
            mAccountDesc_Tv.setVisibility(valid ? View.GONE : View.VISIBLE);
            return valid;
        }

        private boolean checkPassword(String password){
            int psCode = FieldValidity.SignUp.checkPassword(password);
            boolean valid = (psCode == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            mPasswordDesc_Tv.setText(R.string.field_desc_signup_password);
            mPasswordDesc_Tv.setVisibility(valid ? View.GONE : View.VISIBLE);
            return valid;
        }

        private boolean checkConfirmPassword(String confirmPassword, String password){
            int cfpsCode = FieldValidity.SignUp.checkConfirmPassword(confirmPassword, password);
            boolean valid = (cfpsCode == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            mConfirmPasswordDesc_Tv.setText(R.string.field_desc_signup_confirm_password);
            mConfirmPasswordDesc_Tv.setVisibility(valid ? View.GONE : View.VISIBLE);
            return valid;
        }

        private boolean checkMobileNumber(String mobileNumber){
            int mnCode = FieldValidity.SignUp.checkMobileNumber(mobileNumber);
            boolean valid = (mnCode == FieldValidity.CHECK_RESULT_PASS) ? true : false;
            mMobileNumberDesc_Tv.setText(R.string.field_desc_signup_mobile_number);
            mMobileNumberDesc_Tv.setVisibility(valid ? View.GONE : View.VISIBLE);
            return valid;
        }
    }

    private Future<Response<JsonObject>> signup(final String account, final String password,
                                                final String name, final String mobileNumber, final String notice){
        mProcessingScreen.show();
        mSoftKeyboard.hide();
        return Cloud.signupAsync(account, password, name, mobileNumber, notice, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                // The failure string is used only when the request itself throws; on a normal
                // reply it is replaced by the server's message.
                String resMessage = getString(R.string.api_err_msg_signup_fail);
                if (e == null) {
                    // When e is null the response is assumed to be present, since r.getResult() is
                    // called without a null check.
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    final JsonObject resResult = r.getResult();
                    resMessage = Cloud.getMessage(resResult);

                    // On success the account name is placed in a Bundle stored under the extra key
                    // equal to this class's simple name, with RESULT_OK, and the activity
                    // finishes; the lines after still run, so the toast and hiding the screen
                    // happen after finish.
                    if (Cloud.isSuccess(resResult)){
                        Bundle bundle = new Bundle();
                        bundle.putString("account", account);
                        Intent intent = new Intent();
                        intent.putExtra(SignUpActivity.class.getSimpleName(), bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                        // On success the server's message is replaced by the app's own success
                        // string.
                        resMessage = getString(R.string.api_suc_msg_signup_success);
                    }
                } else {
                    e.printStackTrace();
                }
                // Reached after both the error and the reply paths, so the processing screen is
                // hidden whenever the callback runs.
                mToast.show(resMessage);
                mProcessingScreen.hide();
            }
        },this);
    }
}
