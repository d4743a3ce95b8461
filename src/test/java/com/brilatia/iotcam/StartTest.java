package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashAsksPermissionsThenShowsPortal() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked.length > 0);
        int[] granted = new int[asked.length];
        shadowOf(splash.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(Integer.MAX_VALUE, asked, granted);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, next).setup().get();
        assertEquals("", ((EditText) portal.findViewById(R.id.et_account)).getText().toString());
    }
}
