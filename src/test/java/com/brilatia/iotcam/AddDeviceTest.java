/*
 * Tests the add-camera screens against CameraServer and the cloud server from AppTestBase, with
 * the phone's Wi-Fi, scan results and connectivity set through Robolectric shadows. CameraServer
 * answers the app's search and device requests. Screens opened through open and openNext are kept,
 * so stopCamera pauses them all before stopping the camera server. setWifi changes what the system
 * reports and broadcasts a connectivity change, so screens react as to a real network change. Some
 * steps reach private members (mSCLib, mVerifyDeviceThread, mConnectedWiFiInfo,
 * startSimpleConfigThread) by reflection, so renaming those breaks these tests.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.realtek.simpleconfiglib.SCLibrary;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraServer;

/**
 * Adding a camera against the camera stand-in (UDP 3479, its device port, SONiX on 8080) and the
 * cloud stand-in. The phone's Wi-Fi is Robolectric's: IP 127.0.0.5, so the search goes to
 * 127.0.0.255, and gateway 127.0.0.1, where the stand-in's SONiX port is.
 */
public class AddDeviceTest extends AppTestBase {
    /**
     * Serial the camera server reports; the search log and the found-device list must show it.
     */
    private static final String UID = "STDNCAM0012345";
    /**
     * Network name and BSSID of the camera's own access point, used both in scan results and as
     * the joined network.
     */
    private static final String CAM_AP = "SMARP_CAM1";
    private static final String CAM_BSSID = "02:00:00:00:00:01";

    /**
     * Null in tests that start no camera, which stopCamera checks.
     */
    private CameraServer mCamera;
    /**
     * Every controller built by open, in opening order; verifyEndedByPauseShowsNothing takes index
     * 0 to pause its only screen itself.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @After
    public void stopCamera() {
        // Pausing stops the screens' search, simple config and device threads.
        for (ActivityController<?> screen : mScreens) {
            screen.pause();
        }
        // The camera server is stopped only after every kept screen has been paused.
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    /**
     * setup() runs the whole start lifecycle; the controller is kept so teardown can pause the
     * screen.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /**
     * Waits because the next screen is often started from a background reply rather than during
     * the click.
     */
    private <T extends Activity> T openNext(Activity from, Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** The phone joins a Wi-Fi network (or loses it with ssid null) and the system says so. */
    private static void setWifi(Activity activity, String ssid, String bssid) throws Exception {
        // With ssid null the WifiManager state is left as it was, and only the active network is
        // cleared below.
        if (ssid != null) {
            WifiManager wifi = activity.getSystemService(WifiManager.class);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
            shadowOf(wifi).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            // Copied from WifiInfo, so the DHCP address has the same byte order as the gateway
            // value.
            dhcp.ipAddress = info.getIpAddress();
            dhcp.gateway = 0x0100007f; // 127.0.0.1, in WifiInfo's byte order
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
        // A null active network is what the app sees as no connection at all.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ssid == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The broadcast makes registered receivers reread Wi-Fi state, and idling delivers it
        // before this returns.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not its superclasses;
     * otherwise getDeclaredField throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The showing dialog with that message, or null. */
    private static Dialog dialogSaying(Activity activity, int message) {
        // Only showing dialogs whose standard message view holds the string resource's text match;
        // dialogs without that view are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && activity.getString(message).equals(text.getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    private static void clickRow(ListView list, int position) {
        // Lays out the adapter's rows so getChildAt returns a view; the position also serves as
        // the row id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the device list's add item: Smart Connect on the home Wi-Fi, the search, the found camera selected. */
    private DeviceConnectAddActivity searchAndSelect(String cameraSurl) throws Exception {
        // The account must be logged in before the device list opens, and the camera reports
        // cameraSurl as its server.
        signUpAndLogIn("cam@example.com", "secret1");
        mCamera = CameraServer.start(UID, cameraSurl);
        DeviceListActivity list = open(DeviceListActivity.class, null);
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add_device));
        DeviceConnectAddActivity add = openNext(list, DeviceConnectAddActivity.class);
        setWifi(add, "HomeWifi", "02:00:00:00:00:02");
        assertEquals("HomeWifi", text(add, R.id.et_ssid));

        click(add, R.id.btn_smart_connect);
        // Reads the screen's simple config library instance so the test can check it is running
        // with the home network's name.
        SCLibrary sc = (SCLibrary) field(add, "mSCLib");
        waitFor("simple config and the camera's search reply",
                () -> sc.isRunning() && "HomeWifi".equals(sc.getSsid()) && text(add, R.id.et_logs).contains(UID));
        // The search window (30 s on the main looper's clock) ends and lists what answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The rows are laid out before the first row's serial is read.
        ListView found = add.findViewById(R.id.lv_device_list);
        shadowOf(found).populateItems();
        assertEquals(UID, ((TextView) found.getChildAt(0).findViewById(R.id.tv_found_device_sn)).getText().toString());
        // Add stays disabled until a found camera is selected.
        assertFalse(add.findViewById(R.id.btn_add).isEnabled());
        found.performItemClick(null, found.getCount() - 1, 0);  // the footer row
        clickRow(found, 0);
        assertTrue(add.findViewById(R.id.btn_add).isEnabled());
        return add;
    }

    @Test
    public void searchFindsCameraAndAddPutsItInAccount() throws Exception {
        // The camera reports the app's own server, so adding asks no hostname question.
        DeviceConnectAddActivity add = searchAndSelect(serverUri());
        click(add, R.id.btn_add);
        DeviceListActivity list = openNext(add, DeviceListActivity.class);
        ListView devices = list.findViewById(R.id.lv_device_list);
        waitFor("the new camera in the list", () -> devices.getAdapter().getCount() == 1);
        assertEquals(UID, ((Device) devices.getAdapter().getItem(0)).sn);
    }

    @Test
    public void hostnameChangeReachesCamera() throws Exception {
        // The camera reports another server, so adding asks whether to change it. The positive
        // answer must send the app's server URL to the camera, which getSurl then returns.
        DeviceConnectAddActivity add = searchAndSelect("http://r1.cloud-server.example");
        click(add, R.id.btn_add);
        int question = R.string.dlg_content_different_hostname_confirm_change;
        waitFor("the hostname dialog", () -> dialogSaying(add, question) != null);
        ((android.support.v7.app.AlertDialog) dialogSaying(add, question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openNext(add, DeviceListActivity.class);
        assertEquals("http://127.0.0.1:" + mCloud.getPort(), mCamera.getSurl());
    }

    @Test
    public void wifiLostClearsNetworkAndStopsSmartConnect() throws Exception {
        // Needs no log-in or camera; only the Wi-Fi state changes.
        DeviceConnectAddActivity add = open(DeviceConnectAddActivity.class, null);
        setWifi(add, "HomeWifi", "02:00:00:00:00:02");
        assertTrue(add.findViewById(R.id.btn_smart_connect).isEnabled());
        setWifi(add, null, null);
        assertEquals("", text(add, R.id.et_ssid));
        assertFalse(add.findViewById(R.id.btn_smart_connect).isEnabled());
        assertEquals(add.getString(R.string.net_abnor_msg_not_connected_any_wifi), text(add, R.id.tv_net_abnor_prompt_text));
    }

    @Test
    public void connectDeviceJoinsCameraApAndVerifiesIt() throws Exception {
        mCamera = CameraServer.start(UID, serverUri());
        ConnectDeviceActivity connect = open(ConnectDeviceActivity.class, null);
        WifiManager wifi = connect.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(CAM_AP, CAM_BSSID, "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("HomeWifi", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        connect.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ListView aps = connect.findViewById(R.id.lv_wifi_ap_list);
        // One row, and row 0 below configures CAM_AP, so the home network in the scan results is
        // not listed.
        assertEquals(1, aps.getAdapter().getCount());

        // Skipping opens DeviceConnectAddActivity with no Wi-Fi bundle.
        click(connect, R.id.btn_skip_this_step);
        Intent skipped = shadowOf(connect).getNextStartedActivity();
        assertEquals(DeviceConnectAddActivity.class.getName(), skipped.getComponent().getClassName());
        assertNull(skipped.getBundleExtra(ConnectDeviceActivity.class.getSimpleName()));

        clickRow(aps, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Choosing and confirming the camera's network enables a configured network whose SSID is
        // CAM_AP.
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals(CAM_AP, shadowOf(wifi).getWifiConfiguration(netId).SSID);

        // Once the phone reports being on the camera's network, the screen opens
        // DeviceConnectAddActivity. The WifiInfo is passed in a bundle under the key "wifiInfo".
        setWifi(connect, CAM_AP, CAM_BSSID);
        DeviceConnectAddActivity add = openNext(connect, DeviceConnectAddActivity.class);
        WifiInfo passed = add.getIntent().getBundleExtra(ConnectDeviceActivity.class.getSimpleName()).getParcelable("wifiInfo");
        assertEquals(CAM_BSSID, passed.getBSSID());
        assertFalse(add.isFinishing());
    }

    /** On the camera's AP, picks it from the list and confirms, which starts the verify on the gateway. */
    private ConnectDeviceActivity connectToCameraAp() throws Exception {
        ConnectDeviceActivity connect = open(ConnectDeviceActivity.class, null);
        // The phone is already on the camera's network before the list is filled and the row
        // confirmed.
        setWifi(connect, CAM_AP, CAM_BSSID);
        shadowOf(connect.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(CAM_AP, CAM_BSSID, "[ESS]", -50, 2412)));
        connect.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        clickRow(connect.findViewById(R.id.lv_wifi_ap_list), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return connect;
    }

    @Test
    public void verifyWithoutCameraOnGatewaySaysWrongDevice() throws Exception {
        // No CameraServer is started here, so nothing answers on the gateway and the screen must
        // show the wrong-device dialog and open nothing.
        ConnectDeviceActivity connect = connectToCameraAp();
        waitFor("the wrong-device dialog",
                () -> dialogSaying(connect, R.string.dlg_content_phonepad_connected_device_is_not_specific_device) != null);
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void verifyEndedByPauseShowsNothing() throws Exception {
        // A camera on the gateway's port that has not answered yet.
        try (ServerSocket camera = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept fails after 20 s instead of hanging if the screen never connects.
            camera.setSoTimeout(20000);
            ConnectDeviceActivity connect = connectToCameraAp();
            // Taken before pausing so the test can wait for this very thread to end.
            Thread verify = (Thread) field(connect, "mVerifyDeviceThread");
            try (Socket request = camera.accept()) {
                // Reading the request line confirms the request arrived before the screen is
                // paused; no reply is ever sent.
                new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                // The connect screen is the only one opened in this test; removing it also keeps
                // teardown from pausing it a second time.
                mScreens.remove(0).pause();
                verify.join(20000);
            }
            // Runs whatever the ended thread posted, so a wrong-device dialog or next screen would
            // show up in the checks below.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(dialogSaying(connect, R.string.dlg_content_phonepad_connected_device_is_not_specific_device));
            assertNull(shadowOf(connect).getNextStartedActivity());
        }
    }

    @Test
    public void deviceAddScreenShowsCurrentWifiAndSendsItsPassword() throws Exception {
        DeviceAddActivity add = open(DeviceAddActivity.class, null);
        setWifi(add, "HomeWifi", "02:00:00:00:00:02");
        assertEquals("HomeWifi", text(add, R.id.et_ssid));
        assertTrue(add.findViewById(R.id.btn_smart_connect).isEnabled());
        ListView found = add.findViewById(R.id.lv_device_list);
        found.performItemClick(null, found.getCount() - 1, 0);  // the footer row selects nothing

        // No scan result names the network, so its security is unknown. Simple config is started
        // as Smart Connect does, but without this screen's search, which broadcasts off loopback.
        type(add, R.id.et_password, "wifipass1");
        // Matched by name so the parameter types need not be spelled out; each declared method
        // with that name is invoked with the current Wi-Fi info, the typed password and false.
        for (Method start : DeviceAddActivity.class.getDeclaredMethods()) {
            if (start.getName().equals("startSimpleConfigThread")) {
                start.setAccessible(true);
                start.invoke(add, field(add, "mConnectedWiFiInfo"), "wifipass1", false);
            }
        }
        SCLibrary sc = (SCLibrary) field(add, "mSCLib");
        waitFor("simple config", sc::isRunning);
        // The library must carry the password passed in.
        assertEquals("wifipass1", sc.getPassword());
    }
}
