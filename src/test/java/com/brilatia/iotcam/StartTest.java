/*
 * Tests of the app's start path: the splash screen asks for permissions, and once they are granted
 * it hands over to the log-in Portal, pre-filled from the saved account. A denial ends the splash
 * with no screen of the app started. When the permissions were already granted, the splash asks
 * nothing and starts the Portal only after the main looper has run for a while. The last test
 * drives the Portal's version label, whose taps and long press switch the dev-debug flag and its
 * colour.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void grantedSplashOpensPortalWithRememberedAccount() {
        // Saved before the splash is built, so the Portal it opens can read them when it starts.
        mPrefs.saveLoginAccountToSharedPreferences("ann@example.com");
        mPrefs.saveLoginPasswordToSharedPreferences("secret1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric keeps the last requestPermissions call, so the test can take the exact
        // permissions the splash asked for and its request code.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Integer.MAX_VALUE, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The grant is recorded in the shadow application and the result is then delivered by
        // hand, since Robolectric does not call onRequestPermissionsResult itself; new
        // int[asked.length] is all zeros, which equals PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(Integer.MAX_VALUE, asked, new int[asked.length]);

        PortalActivity portal = startNext(splash, PortalActivity.class);
        // The splash finishes itself once it has handed over, so Back does not return to it.
        assertTrue(splash.isFinishing());
        assertEquals("ann@example.com", ((EditText) portal.findViewById(R.id.et_account)).getText().toString());
        assertEquals("secret1", ((EditText) portal.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) portal.findViewById(R.id.cb_remember_me)).isChecked());
    }

    @Test
    public void deniedPermissionFinishesSplashAndGrantedOnesSkipTheAsking() {
        SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the last permission is denied and the others stay 0 (granted), so a single denial
        // is enough to end the splash.
        results[asked.length - 1] = PackageManager.PERMISSION_DENIED;
        denied.onRequestPermissionsResult(Integer.MAX_VALUE, asked, results);
        assertTrue(denied.isFinishing());
        // Drains every intent the splash started; each must have no component, so no activity
        // class of the app was opened.
        for (Intent started; (started = shadowOf(denied).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }

        // Granting the same list up front makes the next splash's permission check pass without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        SplashActivity granted = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is requested and nothing is started during setup; the Portal only follows after
        // the looper has run one second of virtual time.
        assertEquals(null, shadowOf(granted).getLastRequestedPermission());
        assertEquals(null, shadowOf(granted).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        startNext(granted, PortalActivity.class);
    }

    @Test
    public void sixQuickTapsThenLongPressOnVersionTogglesDevDebug() {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        TextView version = portal.findViewById(R.id.tv_version_name);
        // Five quick taps followed by a long press are one too few, so the flag stays off.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        version.performLongClick();
        assertFalse(AppConfig.isDevDebug());
        // The sixth tap counts on top of the five before it, so the unsuccessful long press did
        // not reset the tap count.
        version.performClick();
        version.performLongClick();
        assertTrue(AppConfig.isDevDebug());
        // While dev-debug is on, the label turns red.
        assertEquals(ContextCompat.getColor(portal, R.color.md_red_600), version.getCurrentTextColor());
        // The same six taps and a long press switch the flag back off and return the label to
        // grey.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        version.performLongClick();
        assertFalse(AppConfig.isDevDebug());
        assertEquals(ContextCompat.getColor(portal, R.color.md_grey_600), version.getCurrentTextColor());
    }
}
