/*
 * Drives the app's account screens under Robolectric against the CloudServer that AppTestBase
 * starts. The screens covered are start-up through the splash screen, choosing a server, signing
 * up, logging in and out, recovering a password, and editing and verifying a profile. Each step is
 * built from AppTestBase's type, click, startNext and waitFor, so a test reads as a user's path
 * from screen to screen. Each next screen is built from the Intent the previous one recorded.
 * Direct Cloud calls through call() both set up account state (sign-up, verification) and check
 * the server's view afterwards (profile, log-in).
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilatia.iotcam.api.Cloud;
import com.google.gson.JsonObject;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

    /**
     * The one account every test registers; the portal, profile and sign-up assertions compare
     * against it.
     */
    private static final String ACCOUNT = "ann@example.com";

    /**
     * Application context that the direct Cloud calls take, so they read the same saved server as
     * the app's screens.
     */
    private final Context mCtx = RuntimeEnvironment.getApplication();

    /** The app's start: the splash screen, its permissions granted, then the portal it opens. */
    private static PortalActivity startApp() {
        // setup() runs create, start and resume, so the splash screen has already asked for its
        // permissions when this returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(splash.getApplication()).grantPermissions(asked);
        // Every entry of a new int array is 0, which is PackageManager.PERMISSION_GRANTED, so the
        // splash screen sees all it asked for granted and moves on to the portal.
        splash.onRequestPermissionsResult(Integer.MAX_VALUE, asked, new int[asked.length]);
        PortalActivity portal = startNext(splash, PortalActivity.class);
        // Pops each intent still recorded, so later peekNextStartedActivity and startNext calls
        // only see what the portal and later screens start.
        while (shadowOf(splash).getNextStartedActivity() != null) {
            // The permission request is no screen of the app.
        }
        return portal;
    }

    /**
     * Registers ACCOUNT straight through Cloud, without the sign-up screen, and fails the test
     * unless the server reports success. The mobile is country code plus number, the form
     * signUpThenLogIn expects after picking TW and typing 912345678.
     */
    private void signUp(String password) {
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.signupAsync(ACCOUNT, password, "Ann", "886912345678", "N", cb, mCtx))));
    }

    /**
     * Fills and submits the portal's form, then checks that the portal finishes and that the
     * screen it started is the device list. peekNextStartedActivity leaves the Intent in place for
     * getNextStartedActivity to take. The controller is returned so callers can pause and resume
     * the device list.
     */
    private static ActivityController<DeviceListActivity> logIn(PortalActivity portal, String password, boolean remember) {
        type(portal, R.id.et_account, ACCOUNT);
        type(portal, R.id.et_password, password);
        ((CheckBox) portal.findViewById(R.id.cb_remember_me)).setChecked(remember);
        click(portal, R.id.btn_log_in);
        waitFor("the device list", () -> shadowOf(portal).peekNextStartedActivity() != null);
        assertTrue(portal.isFinishing());
        Intent next = shadowOf(portal).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListActivity.class, next).setup();
    }

    /** Starts the activity the portal started for a result, lets it run, and hands its result back. */
    private static void handBack(PortalActivity portal, Activity from) {
        // Pops the portal's startActivityForResult request and delivers the finished screen's
        // result code and data to the portal's onActivityResult. So `from` must already have set
        // its result, as the sign-up and forgot-password screens do before finishing.
        Intent request = shadowOf(portal).getNextStartedActivityForResult().intent;
        shadowOf(portal).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Selects every entry whose ISO code matches, so with duplicates the last one wins. Idling the
     * main looper runs the picker's selection callback before the caller reads focus or fields.
     */
    private static void pickCountry(Activity activity, String iso) {
        CountryCodePicker picker = activity.findViewById(R.id.ccp_country_code);
        for (int i = 0; i < picker.getCount(); i++) {
            if (((Country) picker.getItemAtPosition(i)).getIso().equals(iso)) {
                picker.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares only the latest toast, so a later toast with other text hides an earlier match
     * until the deadline fails the test.
     */
    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(lastToast()));
    }

    /**
     * Reads the profile of the current session; after logging out the server's message for it
     * contains "login first".
     */
    private JsonObject profile() {
        return call(cb -> Cloud.getProfileAsync(cb, mCtx));
    }

    @Test
    public void chooseServerOthersPointsTheAppAtTheTypedAddress() {
        // Starts from a saved server with the free-text flag off, so the screen must open on entry
        // 0 with the address field hidden.
        mPrefs.saveServerUriToSharedPreferences("tw.server.example");
        mPrefs.saveServerUriOthersFlagToSharedPreferences(false);
        PortalActivity portal = startApp();
        click(portal, R.id.ibtn_login_info);
        LoginInfoActivity info = startNext(portal, LoginInfoActivity.class);
        Spinner server = info.findViewById(R.id.sp_server_uri);
        EditText others = info.findViewById(R.id.et_server_uri);
        assertEquals(0, server.getSelectedItemPosition());
        assertEquals(View.GONE, others.getVisibility());

        // The last spinner entry is the free-text choice; selecting it shows the address field.
        server.setSelection(server.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, others.getVisibility());
        click(info, R.id.btn_apply);
        assertFalse("a blank address is not saved", info.isFinishing());
        // The leading space and trailing "/ " check that the screen trims the text and drops the
        // trailing slash. Then the saved value is exactly serverUri(), and Cloud.getUrl appends
        // "/_app/API" to it.
        others.setText(" " + serverUri() + "/ ");
        click(info, R.id.btn_apply);
        assertTrue(info.isFinishing());
        assertEquals(serverUri() + "/_app/API", Cloud.getUrl(portal));

        click(portal, R.id.ibtn_login_info);
        LoginInfoActivity again = startNext(portal, LoginInfoActivity.class);
        assertEquals(server.getCount() - 1, ((Spinner) again.findViewById(R.id.sp_server_uri)).getSelectedItemPosition());
        assertEquals(serverUri(), text(again, R.id.et_server_uri));

        // Signing up through Cloud and logging in through the portal only succeed if both now
        // reach the address typed above.
        signUp("secret1");
        logIn(portal, "secret1", false);
    }

    @Test
    public void signUpThenLogIn() {
        PortalActivity portal = startApp();
        click(portal, R.id.tv_sign_up);
        SignUpActivity signUp = startNext(portal, SignUpActivity.class);
        // Submitting the empty form shows each required field's hint text and keeps the screen
        // open.
        click(signUp, R.id.btn_sign_up);
        for (int id : new int[] {R.id.tv_name_desc, R.id.tv_account_desc, R.id.tv_password_desc, R.id.tv_mobile_number_desc}) {
            assertEquals(View.VISIBLE, signUp.findViewById(id).getVisibility());
        }
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.et_name, "Ann");
        type(signUp, R.id.et_account, ACCOUNT);
        // The confirmation is typed before the password so the next assertion can check that
        // changing the password empties it.
        type(signUp, R.id.et_confirm_password, "secret1");
        type(signUp, R.id.et_password, "secret1");
        assertEquals("editing the password empties the confirmation", "", text(signUp, R.id.et_confirm_password));
        type(signUp, R.id.et_confirm_password, "secret2");
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.tv_confirm_password_desc).getVisibility());
        type(signUp, R.id.et_confirm_password, "secret1");
        // Picking a country moves focus to the mobile field, which the next assertion checks.
        pickCountry(signUp, "TW");
        assertTrue(signUp.findViewById(R.id.et_mobile_number).hasFocus());
        type(signUp, R.id.et_mobile_number, "912345678");
        for (int id : new int[] {R.id.tv_name_desc, R.id.tv_account_desc, R.id.tv_password_desc,
                R.id.tv_confirm_password_desc, R.id.tv_mobile_number_desc}) {
            assertEquals(View.GONE, signUp.findViewById(id).getVisibility());
        }
        click(signUp, R.id.btn_sign_up);
        waitFor("sign up", signUp::isFinishing);
        assertEquals(signUp.getString(R.string.api_suc_msg_signup_success), lastToast());

        // The finished sign-up screen hands its account back, so the portal is prefilled with the
        // account and an empty password.
        handBack(portal, signUp);
        assertEquals(ACCOUNT, text(portal, R.id.et_account));
        assertEquals("", text(portal, R.id.et_password));
        logIn(portal, "secret1", false);
        // The profile's "others" object holds the name and the mobile as country code 886 followed
        // by the typed number.
        JsonObject others = Cloud.getOthers(profile());
        assertEquals("Ann", others.get("name").getAsString());
        assertEquals("886912345678", others.get("mobile").getAsString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        signUp("secret1");
        PortalActivity portal = startApp();
        type(portal, R.id.et_account, ACCOUNT);
        type(portal, R.id.et_password, "wrong");
        click(portal, R.id.btn_log_in);
        // The toast shows the server's own message text, not a string resource of the app.
        waitForToast("account or password is wrong");
        assertFalse(portal.isFinishing());
        assertNull(shadowOf(portal).peekNextStartedActivity());
        // The processing overlay must be hidden again after a failed log-in, or the portal would
        // stay blocked.
        assertEquals(View.GONE, portal.findViewById(R.id.rlyt_processing_screen).getVisibility());
    }

    @Test
    public void forgotPasswordHandsTheAccountBack() {
        signUp("secret1");
        PortalActivity portal = startApp();
        click(portal, R.id.tv_forgot_password);
        ForgotPasswordActivity forgot = startNext(portal, ForgotPasswordActivity.class);
        type(forgot, R.id.et_account, ACCOUNT);
        pickCountry(forgot, "TW");
        type(forgot, R.id.et_mobile_number, "900000000");
        click(forgot, R.id.btn_get_password);
        // A mobile that does not match the registered one is rejected with the server's message,
        // and the screen stays open for another try.
        waitForToast("account and mobile do not match");
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.et_mobile_number, "912345678");
        click(forgot, R.id.btn_get_password);
        waitFor("the password sent", forgot::isFinishing);
        assertEquals(forgot.getString(R.string.api_suc_msg_send_sms_success), lastToast());
        handBack(portal, forgot);
        assertEquals(ACCOUNT, text(portal, R.id.et_account));
        assertEquals("", text(portal, R.id.et_password));
    }

    @Test
    public void profileChangeAndVerification() {
        signUp("secret1");
        ActivityController<DeviceListActivity> list = logIn(startApp(), "secret1", false);
        // A freshly registered account is unverified, so the device list shows a dialog; its
        // positive button opens the profile screen.
        waitFor("the unverified dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog unverified = (AlertDialog) ShadowDialog.getLatestDialog();
        unverified.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserProfileActivity profile = startNext(list.get(), UserProfileActivity.class);
        // Paused because the profile screen now covers it; resuming it after verification must
        // close the dialog.
        list.pause();
        // The profile arrives from the server asynchronously, so the fields are only read once the
        // account text has appeared.
        waitFor("the profile", () -> ACCOUNT.equals(text(profile, R.id.tv_account)));
        assertEquals("Ann", text(profile, R.id.et_name));
        assertEquals("886912345678", text(profile, R.id.et_mobile_number));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llyt_verification).getVisibility());

        type(profile, R.id.et_name, "Ann Lee");
        type(profile, R.id.et_mobile_number, "886987654321");
        // A wrong old password must reject the whole change, including name and mobile, with the
        // server's message.
        type(profile, R.id.et_password, "wrong");
        type(profile, R.id.et_new_password, "secret2");
        type(profile, R.id.et_confirm_password, "secret2");
        click(profile, R.id.btn_apply);
        waitForToast("old password is wrong");
        type(profile, R.id.et_password, "secret1");
        click(profile, R.id.btn_apply);
        waitForToast(profile.getString(R.string.api_suc_msg_set_profile_success));
        // After a successful change the new-password field is emptied; the server profile then
        // holds the new name and mobile.
        assertEquals("", text(profile, R.id.et_new_password));
        JsonObject others = Cloud.getOthers(profile());
        assertEquals("Ann Lee", others.get("name").getAsString());
        assertEquals("886987654321", others.get("mobile").getAsString());

        type(profile, R.id.et_verification_code, "x");
        click(profile, R.id.btn_verify);
        waitForToast("verification code is wrong");
        click(profile, R.id.btn_resend_code);
        waitForToast(profile.getString(R.string.api_suc_msg_send_sms_success));
        // The server keeps the code it generated for the account, and getVerificationCode reads it
        // without an SMS.
        type(profile, R.id.et_verification_code, mCloud.getVerificationCode(ACCOUNT));
        click(profile, R.id.btn_verify);
        waitFor("verified", () -> profile.findViewById(R.id.llyt_verification).getVisibility() == View.GONE);
        assertEquals(profile.getString(R.string.api_suc_msg_verify_success), lastToast());

        profile.finish();
        list.resume();
        waitFor("the dialog hidden", () -> !unverified.isShowing());
        // Logging in with the new password proves the change reached the server.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.loginAsync(ACCOUNT, "secret2", null, null, cb, mCtx))));
    }

    @Test
    public void logOutFromTheDialogAndByBackTwice() {
        signUp("secret1");
        // Remember-me is on here so the portal shown after logging out must come back filled with
        // account and password.
        DeviceListActivity list = logIn(startApp(), "secret1", true).get();
        waitFor("the unverified dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("log out", list::isFinishing);
        // After the dialog's log-out button the server no longer has a session, so the profile
        // request fails with "login first".
        assertTrue(Cloud.getMessage(profile()).contains("login first"));
        PortalActivity portal = startNext(list, PortalActivity.class);
        assertEquals("remember me keeps the account", ACCOUNT, text(portal, R.id.et_account));
        assertEquals("secret1", text(portal, R.id.et_password));

        // Verified, so no dialog holds Back.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.loginAsync(ACCOUNT, "secret1", null, null, cb, mCtx))));
        // verifyAsync needs the session opened by the log-in just before it, and takes the code
        // the server generated.
        assertTrue(Cloud.isSuccess(call(cb -> Cloud.verifyAsync(mCloud.getVerificationCode(ACCOUNT), cb, mCtx))));
        DeviceListActivity again = logIn(portal, "secret1", false).get();
        // Logging in with remember-me off empties the saved account.
        assertEquals("", mPrefs.getLoginAccountFromSharedPreferences());
        again.onBackPressed();
        assertEquals(again.getString(R.string.msg_press_again_to_exit), lastToast());
        assertFalse(again.isFinishing());
        // The second Back within the app's exit window logs out and finishes without starting the
        // portal.
        again.onBackPressed();
        waitFor("log out", again::isFinishing);
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertTrue(Cloud.getMessage(profile()).contains("login first"));
    }
}
