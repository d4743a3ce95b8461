package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTestBase {

    @Test
    public void logInOpensDeviceList() {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        call(cb -> com.brilatia.iotcam.api.Cloud.signupAsync("ann@example.com", "secret1", "Ann", "886912345678", "N", cb, ctx));
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
        type(portal, R.id.et_account, "ann@example.com");
        type(portal, R.id.et_password, "secret1");
        click(portal, R.id.btn_log_in);
        waitFor("the device list", () -> shadowOf(portal).peekNextStartedActivity() != null);
        DeviceListActivity list = startNext(portal, DeviceListActivity.class);
        assertEquals(false, list.isFinishing());
    }
}
