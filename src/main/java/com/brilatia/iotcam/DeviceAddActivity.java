/*
 * Lets the user pass the phone's current Wi-Fi network to nearby cameras, find the cameras on the
 * local network and add one to the cloud account. A connectivity receiver records the connected
 * network's SSID, IP address and encryption type, and keeps the form in step with it. Smart
 * Connect starts a thread that broadcasts that network profile through SCLibrary for 20 seconds.
 * At the same time a pair of UDP threads broadcasts queries on port 3479 for 45 seconds and
 * collects replies by uid. When the search ends, the list shows the cameras found; Add sends the
 * selected one to the cloud and may ask whether to move the camera to the app's server. SCLibrary
 * must be initialised in onCreate before any run, the receiver lives from onResume to onPause, and
 * onPause stops every worker.
 */
package com.brilatia.iotcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.api.DeviceClient;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.realtek.simpleconfiglib.SCLibrary;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DeviceClient.InteractionListener so that a DeviceClient made in the hostname dialog
 * can send its log lines to this screen through onPrintLog.
 */
public class DeviceAddActivity extends AppCompatActivity implements DeviceClient.InteractionListener {
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Read by SimpleConfigThread, which sleeps 20 * 1000 = 20000 ms before it stops sending the
     * profile.
     */
    private final int SIMPLE_CONFIG_TIME = 20; // unit: second
    /**
     * Delay before mStopLocalSearch runs (45 * 1000 = 45000 ms), and the first number shown by the
     * countdown.
     */
    private final int LOCAL_SEARCH_TIME = 45; // unit: second
    /**
     * Codes picked by the connectivity receiver from the scan capabilities. SimpleConfigThread
     * compares only against OPEN, so every other value, UNKNOWN included, sends the typed
     * password.
     */
    private byte WIFI_ENCRYPTION_OPEN = 0;
    private byte WIFI_ENCRYPTION_WEP = 1;
    private byte WIFI_ENCRYPTION_WPA_PSK = 2;
    private byte WIFI_ENCRYPTION_WPA2_PSK = 3;
    private byte WIFI_ENCRYPTION_WPA_WPA2_PSK = 4;
    private byte WIFI_ENCRYPTION_WPA_EAP = 5;
    private byte WIFI_ENCRYPTION_WPA2_EAP = 6;
    private byte WIFI_ENCRYPTION_WPA_WPA2_EAP = 7;
    private byte WIFI_ENCRYPTION_UNKNOWN = -1;

    /**
     * Read in AddDeviceThread for the flag that decides whether an encryption mismatch alone is
     * enough to offer the hostname change.
     */
    private AppSharedPreferences mAppSharedPreferences;

    private FrameLayout mLogs_Flyt;
    private EditText mLogs_Et;
    private FrameLayout mNetAbnorPrompt_Flyt;
    private TextView mNetAbnorPromptText_Tv;
    private EditText mSsid_Et;
    private EditText mPassword_Et;
    private ListView mDeviceList_Lv;
    private Button mAdd_Btn;
    private Button mSmartConnect_Btn;
    private AddDeviceThread mAddDeviceThread;
    private SoftKeyboard mSoftKeyboard;
    /**
     * Null while the phone is not on Wi-Fi. The connectivity receiver sets it, and the Smart
     * Connect click refuses to start without it.
     */
    private ConnectedWiFiInfo mConnectedWiFiInfo;
    private ProcessingScreen mProcessingScreen;
    /**
     * Made by switchLocalSearchThread(true) and cleared by cancelCountDownTimer. That method is
     * called from the UI thread and also from the timer's own task.
     */
    private Timer mCountDownTimer;
    private Toast mToast;
    private DeviceListAdapter mDeviceListAdapter;

    /**
     * A single socket shared by the send and receive threads. Closing it is what ends a search,
     * because a blocked receive then throws.
     */
    private DatagramSocket mLocalSearchDatagramSocket;
    private LocalSearchRecvThread mLocalSearchRecvThread;
    private LocalSearchSendThread mLocalSearchSendThread;

    /**
     * purge drops the cancelled tasks from the queue. Setting the field to null lets the next
     * search create a fresh Timer and makes a second call do nothing.
     */
    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.purge();
            mCountDownTimer = null;
        }
    }

    /**
     * Has to run after setContentView, because ProcessingScreen is handed a view looked up from
     * the inflated layout.
     */
    private void initUiModule() {
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar() {
        Toolbar toolbar_Wg = (Toolbar)findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.add_device);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The adapter keeps at most one device selected, so Add is enabled exactly when one row is
     * checked.
     */
    private void updateAddBtnStatus() {
        if (mAdd_Btn != null && mDeviceListAdapter != null) {
            mAdd_Btn.setEnabled(mDeviceListAdapter.getTotalSelected() > 0);
        }
    }

    /**
     * Adjusts the static SCLibrary send intervals for some phone makers and models. It is called
     * after SimpleConfigThread sets its defaults, so these values replace them. Models that match
     * no branch keep the caller's 10 ms packet interval. With checkLinkRate, a link faster than 78
     * Mbps replaces both intervals whatever the model. For example, a HUAWEI phone other than
     * GEM-702L on a 54 Mbps link gets 5 ms per packet and keeps the 50 ms profile interval.
     */
    private void specialCaseConfiguration(boolean checkLinkRate) {
        Log.d(LOG_TAG, "Build.MANUFACTURER: " + android.os.Build.MANUFACTURER);
        Log.d(LOG_TAG, "Build.MODEL: " + android.os.Build.MODEL);

        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
            if (android.os.Build.MODEL.equalsIgnoreCase("G9008"))
                SCLibrary.PacketSendTimeIntervalMs = 10;
            else if(android.os.Build.MODEL.contains("SM-G9208"))
                SCLibrary.PacketSendTimeIntervalMs = 10;
            else if(android.os.Build.MODEL.contains("N900"))
                SCLibrary.PacketSendTimeIntervalMs = 5;
            else if(android.os.Build.MODEL.contains("SM-N910U"))
                SCLibrary.PacketSendTimeIntervalMs = 5;
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")) {
            if (android.os.Build.MODEL.equalsIgnoreCase("MI 4W"))
                SCLibrary.PacketSendTimeIntervalMs = 5;
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("SONY")) {
            if(android.os.Build.MODEL.indexOf("Xperia") >= 0) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if(android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            if(android.os.Build.MODEL.indexOf("GEM-702L") >= 0) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }

        // WifiInfo.getLinkSpeed reports Mbps, so the test below compares against 78 Mbps.
        if(checkLinkRate) {
            WifiManager wifi_service =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifi_service.getConnectionInfo();
            if(wifiinfo.getLinkSpeed() > 78) {
                SCLibrary.ProfileSendTimeIntervalMs = 100;
                SCLibrary.PacketSendTimeIntervalMs = 15;
            }
        }
    }

    /**
     * Stops any earlier run first, so that a single profile sender is active. The local search is
     * posted to the main-thread handler, where it shows the countdown and starts the UDP threads.
     */
    private void startSimpleConfigThread(ConnectedWiFiInfo wifiInfo, String password, boolean doLocalSearch) {
        stopSimpleConfigThread();
        mProcessingScreen.show();
        mSoftKeyboard.hide();
        mSimpleConfigThread = new SimpleConfigThread(wifiInfo, password);
        mSimpleConfigThread.start();
        if (doLocalSearch) {
            mHandler.post(mStartLocalSearch);
        }
    }

    /**
     * rtk_sc_stop is wrapped in its own try, so a failure there still lets the thread be
     * interrupted and the field cleared. When SimpleConfigThread calls this at the end of its
     * wait, the field it clears is normally the thread itself.
     */
    private void stopSimpleConfigThread() {
        // stop process
        try {
            mSCLib.rtk_sc_stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSimpleConfigThread != null) {
            mSimpleConfigThread.interrupt();
            mSimpleConfigThread = null;
        }
        printLog("stop simple config.");
    }

    /**
     * Turns a BSSID such as aa:bb:cc:dd:ee:ff into aabbccddeeff, so the connection's BSSID and the
     * scan results' BSSIDs are compared in the same form.
     */
    private String removeColon(String string) {
        return string.replaceAll(":", "");
    }

    /**
     * Strips the quotes that WifiInfo.getSSID puts around a readable SSID, so "\"Home\"" becomes
     * "Home". A string that is not quoted at both ends is returned unchanged.
     */
    private String removeDoubleQuotes(String string) {
        return string.startsWith("\"") && string.endsWith("\"") ? string.replaceAll("^\"|\"$", "") : string;
    }

    /**
     * Registered in onResume and unregistered in onPause, so the form is updated only while the
     * screen is in the foreground.
     */
    private IntentFilter mConnectivityActionInternetFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Runs on the main thread, which lets it change the form's views directly. It is the only
     * place that sets mConnectedWiFiInfo.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Log.e(LOG_TAG, "Get ConnectivityManager fail!");
                    return;
                }
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // is the network completely connected
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && networkInfo.isConnected() && networkInfo.isAvailable()) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String bssid = removeColon(wifiInfo.getBSSID());
                    String ssid = removeDoubleQuotes(wifiInfo.getSSID());
                    int ipAddress = wifiInfo.getIpAddress();
                    byte encryptionType = WIFI_ENCRYPTION_UNKNOWN;
                    String capabilities;
                    // If the scan list is null, empty or has no entry for this BSSID, the type
                    // stays UNKNOWN, and SimpleConfigThread then sends the password.
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    if (scanResults != null) {
                        // Only the scan entry whose BSSID matches the connected access point is
                        // used; with no match, or no scan results, the type stays UNKNOWN.
                        for(ScanResult result : scanResults) {
                            String scanResultBssid = removeColon(result.BSSID);
                            String scanResultSsid = removeDoubleQuotes(result.SSID);
                            if (scanResultBssid.equalsIgnoreCase(bssid)) {
                                capabilities = result.capabilities.toUpperCase();
                                Log.d(LOG_TAG, String.format("%s capabilities: %s", scanResultSsid, capabilities));
                                boolean hasWEP = capabilities.contains("WEP");
                                boolean hasWPAPSK = capabilities.contains("WPA-PSK");
                                boolean hasWPA2PSK = capabilities.contains("WPA2-PSK");
                                boolean hasWPAEAP = capabilities.contains("WPA-EAP");
                                boolean hasWPA2EAP = capabilities.contains("WPA2-EAP");
                                // Later checks win: WEP overrides OPEN, a PSK match overrides WEP,
                                // and an EAP match overrides PSK. For example,
                                // [WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS] gives WPA_WPA2_PSK (4), and
                                // [ESS] alone gives OPEN (0).
                                encryptionType = WIFI_ENCRYPTION_OPEN;
                                if (hasWEP) encryptionType = WIFI_ENCRYPTION_WEP;
                                if (hasWPAPSK && hasWPA2PSK) encryptionType = WIFI_ENCRYPTION_WPA_WPA2_PSK;
                                else if (hasWPA2PSK) encryptionType = WIFI_ENCRYPTION_WPA2_PSK;
                                else if (hasWPAPSK) encryptionType = WIFI_ENCRYPTION_WPA_PSK;
                                if (hasWPAEAP && hasWPA2EAP) encryptionType = WIFI_ENCRYPTION_WPA_WPA2_EAP;
                                else if (hasWPA2EAP) encryptionType = WIFI_ENCRYPTION_WPA2_EAP;
                                else if (hasWPAEAP) encryptionType = WIFI_ENCRYPTION_WPA_EAP;
                                break;
                            }
                        }
                    }
                    mConnectedWiFiInfo = new ConnectedWiFiInfo(ssid, ipAddress, encryptionType);
                    ssid = mConnectedWiFiInfo.ssid;
                    mNetAbnorPrompt_Flyt.setVisibility(View.GONE);
                    // The password is cleared only when the SSID changes, so a typed password
                    // survives repeated broadcasts for the same network.
                    if (!mSsid_Et.getText().toString().equals(ssid)) {
                        mPassword_Et.setText("");
                    }
                    mSsid_Et.setText(ssid);
                    // With an empty SSID, the password field and Smart Connect keep whatever
                    // enabled state they had before.
                    if (!TextUtils.isEmpty(mSsid_Et.getText())) {
                        mPassword_Et.setEnabled(true);
                        mSmartConnect_Btn.setEnabled(true);
                    }
                } else {
                    // Leaving Wi-Fi also drops the found devices, because they were found on the
                    // network that is gone.
                    mConnectedWiFiInfo = null;
                    mNetAbnorPromptText_Tv.setText(R.string.net_abnor_msg_not_connected_any_wifi);
                    mNetAbnorPrompt_Flyt.setVisibility(View.VISIBLE);
                    mSsid_Et.setText("");
                    mPassword_Et.setText("");
                    mPassword_Et.setEnabled(false);
                    mSmartConnect_Btn.setEnabled(false);
                    mDeviceListAdapter.clearData();
                }
            }
        }
    };

    static {
        // Loads the native library when the class is first initialised, before any instance, and
        // so before the mSCLib field below, is created.
        System.loadLibrary("simpleconfiglib");
    }
    private SCLibrary mSCLib = new SCLibrary();
    private SimpleConfigThread mSimpleConfigThread;

    /**
     * Created on the thread that constructs the activity (the main thread), so the runnables
     * posted to it run there.
     */
    private Handler mHandler = new Handler();
    private Runnable mStartLocalSearch = new Runnable() {
        @Override
        public void run() {
            mProcessingScreen.show();
            switchLocalSearchThread(true);
        }
    };
    /**
     * Runs 45 s after the search starts. It stops the UDP threads and turns the map of replies
     * into list rows, one per uid. setData clears the selection count, and the new Device objects
     * start unselected.
     */
    private Runnable mStopLocalSearch = new Runnable() {
        @Override
        public void run() {
            switchLocalSearchThread(false);
            List<Device> deviceList = new ArrayList<>();
            for(Map.Entry<String, JSONObject> device : mFoundDevices.entrySet()) {
                deviceList.add(new Device(device.getValue()));
            }
            mDeviceListAdapter.setData(deviceList);
            // Counts only the adapter's data. The footer is added by the ListView, so it is not
            // included in this count.
            int totalDevicesFounded = mDeviceListAdapter.getCount();
            if (totalDevicesFounded > 0) {
                setListViewHeightBasedOnChildren(mDeviceList_Lv);
                updateAddBtnStatus();
            }
            mProcessingScreen.hide();
        }
    };

    /**
     * Posts to the UI thread, so worker threads and DeviceClient can call it. Each line is padded
     * with spaces to 100 characters: "stop simple config." (19 chars) gets 81 spaces. A line of
     * 100 characters or more gets none.
     */
    private void printLog(final String log) {
        if (!TextUtils.isEmpty(log)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int totalSpace = 100 - log.length();
                    String space = totalSpace > 0 ? String.format("%" + totalSpace + "s", "") : "";
                    mLogs_Et.append(String.format("%s\r\n", log + space));
                    mLogs_Et.setSelection(mLogs_Et.getText().length());
                }
            });
        }
    }

    /**
     * Outside dev-debug builds the log panel is never shown.
     */
    private void setLogsViewVisible(boolean visible) {
        if (AppConfig.isDevDebug() && mLogs_Flyt != null) {
            mLogs_Flyt.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gives a value in [min, max): for (500, 1000) that is 500 to 999.
     */
    private int getRandomInt(int min, int max) {
        return (int) (Math.random() * (max - min) + min);
    }

    /**
     * Synchronized because the send and receive threads start together, and both must get the same
     * socket. The socket is created unbound so that broadcast and address reuse are set before
     * bind.
     */
    private synchronized DatagramSocket createLocalSearchDatagramSocket() {
        DatagramSocket datagramSocket = mLocalSearchDatagramSocket;
        if (datagramSocket == null) {
            try {
                datagramSocket = new DatagramSocket(null);
                datagramSocket.setBroadcast(true);
                datagramSocket.setReuseAddress(true);
                mLocalSearchDatagramSocket = datagramSocket;
                datagramSocket.bind(new InetSocketAddress(getBroadcastPort()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return datagramSocket;
    }

    /**
     * Closing the socket makes a blocked receive throw, which ends the receive loop.
     */
    private void closeLocalSearchDatagramSocket() {
        if (mLocalSearchDatagramSocket != null) {
            mLocalSearchDatagramSocket.close();
            mLocalSearchDatagramSocket = null;
        }
    }

    private InetAddress getBroadcastAddress() {
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName("255.255.255.255");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    /**
     * Used both as the local bind port and as the destination. The socket can therefore receive
     * its own query broadcasts, which the receiver drops because they carry no type field.
     */
    private int getBroadcastPort() {
        return 3479;
    }

    /**
     * Broadcasts a JSON query every 500 to 999 ms until an interrupt breaks the sleep or a send
     * fails on the closed socket. Either exception ends the loop through the outer catch.
     */
    private class LocalSearchSendThread extends Thread {
        @Override
        public void run() {
            printLog("start local search...");
            mLocalSearchDatagramSocket = createLocalSearchDatagramSocket();
            if (mLocalSearchDatagramSocket != null) {
                try {
                    while (true) {
                        // send
                        JSONObject jsonObj = new JSONObject();
                        // The seq is a random 1000 to 1999. Nothing here matches it against the
                        // replies.
                        jsonObj.put("seq", (long) getRandomInt(1000, 2000));
                        jsonObj.put("cmd", "query");
                        String jsonStr = jsonObj.toString();

                        byte[] sendData = jsonStr.getBytes();
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), getBroadcastPort());
                        mLocalSearchDatagramSocket.send(sendPacket);

                        sleep(getRandomInt(500, 1000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Map<String, JSONObject> mFoundDevices = new ConcurrentHashMap<>();
    /**
     * Replaces the shared map at the start of each search, so mStopLocalSearch sees only the
     * replies from this run.
     */
    private class LocalSearchRecvThread extends Thread {
        @Override
        public void run() {
            printLog("found devices:");
            mFoundDevices = new ConcurrentHashMap<>();
            mLocalSearchDatagramSocket = createLocalSearchDatagramSocket();
            if (mLocalSearchDatagramSocket != null) {
                try {
                    // receive
                    byte[] recvBuffer = new byte[200];
                    DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
                    while (true) {
                        mLocalSearchDatagramSocket.receive(recvPacket);
                        byte[] recvData = recvPacket.getData();
                        // Decodes only the bytes received, not the whole buffer.
                        String recvDataToString = new String(recvData, 0, recvPacket.getLength());
                        Log.d(LOG_TAG, recvDataToString);
                        try {
                            JSONObject deviceObj = new JSONObject(recvDataToString);
                            String type = deviceObj.has("type") ? deviceObj.getString("type") : "";
                            String uid = deviceObj.has("uid") ? deviceObj.getString("uid") : "";
                            // Keeps replies whose type is STDN01 and whose uid is not empty.
                            // Keying by uid folds a device's answers to the repeated queries into
                            // one entry, and the latest answer wins.
                            if ("STDN01".equals(type) && !TextUtils.isEmpty(uid)) {
                                mFoundDevices.put(uid, deviceObj);
                                printLog(deviceObj.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // receive shrinks the packet length to the size of the last datagram, so
                        // it is reset here. Without this, a short reply would cut every later one
                        // to the same size.
                        recvPacket.setLength(recvBuffer.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            printLog("stop local search.");
        }
    }

    /**
     * Sends the Wi-Fi profile for one network. It is created by startSimpleConfigThread with the
     * recorded network info and the typed password.
     */
    private class SimpleConfigThread extends Thread {
        private ConnectedWiFiInfo mWiFiInfo;
        private String mPassword;

        public SimpleConfigThread(ConnectedWiFiInfo wifiInfo, String password) {
            mWiFiInfo = wifiInfo;
            mPassword = password;
        }
        @Override
        public void run() {
            printLog("start simple config...");
            // start process
            try {
                // Clears the previous profile and leaves both PINs empty before the network fields
                // are set.
                mSCLib.rtk_sc_reset();
                mSCLib.rtk_sc_set_default_pin("");
                mSCLib.rtk_sc_set_pin("");
                mSCLib.rtk_sc_set_ssid(mWiFiInfo.ssid);
                // Open networks send no password, whatever was typed; a network of unknown type
                // sends the typed one.
                if (mWiFiInfo.encryptionType != WIFI_ENCRYPTION_OPEN) {
                    mSCLib.rtk_sc_set_password(mPassword);
                }
                mSCLib.rtk_sc_set_ip(mWiFiInfo.ipAddress);
                // build profile
                mSCLib.rtk_sc_build_profile();
                // start sending profile
                SCLibrary.ProfileSendTimeMillis = 120000;
                SCLibrary.ProfileSendTimeIntervalMs = 50;
                SCLibrary.PacketSendTimeIntervalMs = 10;
                SCLibrary.EachPacketSendCounts = 1;

                // Runs after the defaults above, so the per-model and link-speed values take
                // effect.
                specialCaseConfiguration(true);
                mSCLib.rtk_sc_start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The profile is sent for SIMPLE_CONFIG_TIME seconds (20 s) and then stopped. An
            // interrupt from stopSimpleConfigThread ends the wait early, and the thread then ends
            // without stopping again, since that stop may belong to a newer run.
            try {
                sleep(SIMPLE_CONFIG_TIME * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            stopSimpleConfigThread();
        }
    }

    /**
     * Counts hostname dialogs that have not been answered yet. AddDeviceThread waits for it to
     * reach zero before it closes the screen.
     */
    private AtomicInteger mHostnameChangeConfirmDialogOpenCount = new AtomicInteger();

    private String extractSSrvAddr(String uri) {
        String srvAddr = uri;

        int index = srvAddr.lastIndexOf("://");
        if (index > 0) {
            srvAddr = srvAddr.substring(index + 3);
        }
        index = srvAddr.indexOf("/");
        if (index > 0) {
            srvAddr = srvAddr.substring(0, index);
        }

        return srvAddr;
    }

    /**
     * Yes starts a background thread that points the camera at the app's server through a
     * DeviceClient and then calls logout; No does nothing else. The dialog cannot be cancelled, so
     * each shown dialog lowers the open count once, by one of the two buttons.
     */
    private void showHostnameChangeConfirmDialog(String appSrvAddr, String url, int port, int encrypt, String sn) {
        final String _appSrvAddr = appSrvAddr, _url = url, _sn = sn;
        final int _port = port, _encrypt = encrypt;
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.dlg_content_different_hostname_confirm_change)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceClient deviceClient = new DeviceClient(_url, _port, _sn);
                                deviceClient.setListener(DeviceAddActivity.this);
                                // Port 443 for an encrypted server and 80 otherwise. The camera's
                                // own port goes only to the DeviceClient constructor.
                                int port = _encrypt == 1 ? 443 : 80;
                                deviceClient.setServerUri(_appSrvAddr, port, 1, _encrypt);
                                deviceClient.logout();
                                mHostnameChangeConfirmDialogOpenCount.decrementAndGet();
                            }
                        }).start();
                    }
                })
                .setNeutralButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mHostnameChangeConfirmDialogOpenCount.decrementAndGet();
                    }
                })
                .create();
        // Turns off all-caps on the button labels once the buttons exist, which is after the
        // dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button yesBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                yesBtn.setAllCaps(false);
                Button noBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                noBtn.setAllCaps(false);
                Button neutralBtn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralBtn.setAllCaps(false);
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the selected devices to the cloud and waits until every request has finished and every
     * hostname dialog has been answered.
     */
    private class AddDeviceThread extends Thread {
        private List<Device> mDeviceList;
        private List<Future<Response<JsonObject>>> mRequestResults;

        /**
         * A null list becomes an empty one, so run adds nothing and skips the wait.
         */
        public AddDeviceThread(List<Device> list) {
            this.mDeviceList = (list == null) ? new ArrayList<Device>() : list;
            this.mRequestResults = new ArrayList<>();
        }

        @Override
        public void run() {
            mProcessingScreen.show();
            mSoftKeyboard.hide();
            for(Device device : mDeviceList) {
                if (device.selected) {
                    final String devSn = device.uid;
                    final String devUrl = device.url;
                    final int devPort = device.port;
                    final String devSurl = device.surl;
                    final int devEncrypt = device.encrypt;
                    if (TextUtils.isEmpty(devSn)) {
                        continue;
                    }
                    // The device's name is the last 5 characters of its uid: ABC123456789 becomes
                    // 56789. A uid of 5 characters or fewer is used whole.
                    String devName = "";
                    if (devSn.length() > 5) {
                        devName = devSn.substring(devSn.length() - 5);
                    } else {
                        devName = devSn;
                    }
                    // The add request starts before the server check below, and its future is kept
                    // for the wait at the end.
                    mRequestResults.add(addDevice(devName, devSn));
                    printLog(String.format("add device(%s) to server...", devSn));
                    String serverUri = Cloud.getUrl(DeviceAddActivity.this);
                    boolean serverUriIsOthers = mAppSharedPreferences.getServerUriOthersFlagFromSharedPreferences();
                    final String appSrvAddr = extractSSrvAddr(serverUri);
                    String devSrvAddr = extractSSrvAddr(devSurl);
                    int srvEncrypt = (serverUri.startsWith("http://") || Common.isIp(appSrvAddr)) ? 0 : 1;
                    if (devEncrypt >= 0
                            && (!appSrvAddr.equals(devSrvAddr)
                            || (serverUriIsOthers && srvEncrypt != devEncrypt))
                            && !TextUtils.isEmpty(devUrl)
                            && devPort > 0) {
                        final int _srvEncrypt = srvEncrypt;
                        // Counted before the dialog is posted, so the wait below cannot end before
                        // the dialog has appeared and been answered.
                        mHostnameChangeConfirmDialogOpenCount.incrementAndGet();
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // With the server flag set, the app server's scheme decides the
                                // encryption; otherwise the device's own value is kept.
                                int encrypt = serverUriIsOthers ? _srvEncrypt : devEncrypt;
                                showHostnameChangeConfirmDialog(appSrvAddr, devUrl, devPort, encrypt, devSn);
                            }
                        });
                    }
                }
            }
            // Polls the futures until all of them are done and the dialog count is zero. A dialog
            // is posted only after a request is added, so a size of zero means no dialog is
            // pending either.
            int multiResultsSize = mRequestResults.size();
            while (multiResultsSize > 0) {
                int doneCount = 0;
                for (Future<Response<JsonObject>> result : mRequestResults) {
                    if (result.isDone()) {
                        ++doneCount;
                    }
                }
                if (doneCount == multiResultsSize && mHostnameChangeConfirmDialogOpenCount.get() == 0) {
                    break;
                }
            }
            mProcessingScreen.hide();
            // In dev-debug builds the screen stays open, so the logs can still be read.
            if (!AppConfig.isDevDebug()) {
                finish();
            }
        }
    }

    /**
     * Only logs the outcome. Cloud.reloginIfNeed gets the first look at the server message, and
     * success or failure is logged only when it returns false.
     */
    private Future<Response<JsonObject>> addDevice(final String devName, final String devSn) {
        return Cloud.addDeviceAsync(devName, devSn, new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> r) {
                final String defaultMsg = getString(R.string.api_err_msg_add_device_fail);
                if (e == null) { // okay
                    Log.d(LOG_TAG, String.format("resResult: %s", r.getResult()));
                    JsonObject resResult = r.getResult();
                    String resMessage = Cloud.getMessage(resResult);
                    if (!Cloud.reloginIfNeed(DeviceAddActivity.this, resMessage)) {
                        if (Cloud.isSuccess(resResult)) {
                            Log.d(LOG_TAG, String.format("Add device(%s) success!", devSn));
                        } else {
                            Log.d(LOG_TAG, String.format("Add device(%s) fail!", devSn));
                        }
                    }
                } else { // error
                    e.printStackTrace();
                    Log.d(LOG_TAG, String.format("Add device(%s) error!", devSn));
                }
            }
        }, this);
    }

    /**
     * Fields keep their defaults when a key is missing. If a value has the wrong type, the fields
     * after it stay at their defaults: a port of "abc" leaves surl empty and encrypt at -1.
     */
    private class Device {
        String uid = "";
        String url = "";
        int port = 0;
        String surl = "";
        int encrypt = -1;
        boolean selected = false;
        Device(JSONObject deviceObj) {
            try {
                this.uid = deviceObj.has("uid") ? deviceObj.getString("uid") : this.uid;
                this.url = deviceObj.has("url") ? deviceObj.getString("url") : this.url;
                this.port = deviceObj.has("port") ? deviceObj.getInt("port") : this.port;
                this.surl = deviceObj.has("surl") ? deviceObj.getString("surl") : this.surl;
                this.encrypt = deviceObj.has("encrypt") ? deviceObj.getInt("encrypt") : this.encrypt;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turning it on first interrupts and drops any running add thread, then starts a new one over
     * the adapter's current list.
     */
    private void switchAddDeviceThread(boolean on) {
        if (on) {
            switchAddDeviceThread(false);
            mAddDeviceThread = new AddDeviceThread(mDeviceListAdapter.getData());
            mAddDeviceThread.start();
        } else {
            if (mAddDeviceThread != null) {
                mAddDeviceThread.interrupt();
                mAddDeviceThread = null;
            }
        }
    }

    private class ConnectedWiFiInfo {
        String ssid;
        int ipAddress;
        byte encryptionType;
        public ConnectedWiFiInfo(String _ssid, int _ipAddress, byte _encryptionType) {
            this.ssid = _ssid;
            this.ipAddress = _ipAddress;
            this.encryptionType = _encryptionType;
        }
    }

    /**
     * Shows the found devices with a checkbox each and allows one selected device at a time,
     * counted in mTotalSelected.
     */
    private class DeviceListAdapter extends BaseAdapter {
        class ViewHolder {
            TextView foundDeviceSn_Tv;
            CheckBox foundDevice_Cb;
        }
        private LayoutInflater mLayoutInflator;
        private List<Device> mListData = new ArrayList<>();
        private int mTotalSelected;

        public DeviceListAdapter() {
            this.mLayoutInflator = getLayoutInflater();
            this.mTotalSelected = 0;
        }
        public DeviceListAdapter(Context context) {
            this.mLayoutInflator= LayoutInflater.from(context);
            this.mTotalSelected = 0;
        }

        public List<Device> getData() {
            return mListData;
        }

        /**
         * Empties the current list object before replacing it, so anyone still holding that list
         * sees it empty as well.
         */
        public void clearData() {
            mListData.clear();
            setData(new ArrayList<Device>());
        }

        public void setData(List<Device> deviceList) {
            setData(deviceList, true);
        }

        /**
         * Resets the count but not the Device.selected flags. It relies on the caller passing
         * devices that are not yet selected.
         */
        public void setData(List<Device> deviceList, boolean notifyDataChanged) {
            mListData = deviceList;
            mTotalSelected = 0;
            if (notifyDataChanged) {
                notifyDataChanged();
            }
        }

        public void notifyDataChanged() {
            notifyDataSetChanged();
        }

        public int getTotalSelected() {
            return mTotalSelected;
        }

        /**
         * Clears every flag, then flips the tapped device. Tapping the selected row deselects it
         * (count 0), and tapping another row moves the selection there (count 1).
         */
        public void toggleSelected(Device device) {
            boolean selected = device.selected;
            resetSelected();
            device.selected = !selected;
            mTotalSelected = device.selected ? 1 : 0;
            notifyDataChanged();
        }

        private void resetSelected() {
            for(Device data : getData()) {
                data.selected = false;
            }
            mTotalSelected = 0;
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions outside the data, such as the footer's.
            return 0 <= position && position < getCount() ? mListData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows carry their holder under the layout id as the tag key. The checkbox only
         * mirrors Device.selected, and selection changes come from the list's item click.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Device item = (Device) getItem(position);
            ViewHolder viewHolder;
            if (convertView != null && convertView.getTag(R.layout.item_found_device) instanceof ViewHolder) {
                viewHolder = (ViewHolder) convertView.getTag(R.layout.item_found_device);
            } else {
                convertView = mLayoutInflator.inflate(R.layout.item_found_device, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.foundDeviceSn_Tv = (TextView) convertView.findViewById(R.id.tv_found_device_sn);
                viewHolder.foundDevice_Cb = (CheckBox) convertView.findViewById(R.id.cb_found_device);
                convertView.setTag(R.layout.item_found_device, viewHolder);
            }
            viewHolder.foundDeviceSn_Tv.setText(item.uid);
            viewHolder.foundDevice_Cb.setChecked(item.selected);
            return convertView;
        }
    }

    /**
     * Sizes the list to its full content so it does not scroll inside its parent.
     * Unmeasurable rows count as 200 px and a missing divider as 2 px, e.g. three
     * rows of 120 px with a 2 px divider give 364. The adapter returned here wraps the footer, so
     * the footer counts as a row.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            // UNSPECIFIED mode passes the list width only as a hint, so rows measure at their
            // natural size.
            int childViewWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int childViewHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View childView = listAdapter.getView(i, null, listView);
                if (i == 0) {
                    childView.setLayoutParams(new AbsListView.LayoutParams(childViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                try {
                    // A row that fails to measure keeps a measured height of 0 and is counted
                    // through the 200 px fallback below.
                    childView.measure(childViewWidth, View.MeasureSpec.UNSPECIFIED);
                } catch (Exception e) {
                }
                int itemHeight = childView.getMeasuredHeight();
                if (itemHeight <= 0) itemHeight = 200;
                childViewHeight += itemHeight;
            }
            int dividerHeight = listView.getDividerHeight();
            if (dividerHeight <= 0) dividerHeight = 2;
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = childViewHeight + (dividerHeight * (listAdapter.getCount() - 1));
            listView.setLayoutParams(layoutParams);
        }
    }

    /**
     * setContentView has to come before initUiModule and the lookups below. SCLibrary is
     * initialised last, with a Handler on the main thread for its messages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppSharedPreferences = new AppSharedPreferences(this);
        setContentView(R.layout.activity_device_add);
        setupAppBar();
        initUiModule();

        mLogs_Flyt = (FrameLayout) findViewById(R.id.flyt_logs);
        mLogs_Et = (EditText) findViewById(R.id.et_logs);
        // With no key listener, the log field cannot be edited but can still scroll and be
        // selected.
        mLogs_Et.setKeyListener(null);
        mNetAbnorPrompt_Flyt = (FrameLayout) findViewById(R.id.flyt_net_abnor_prompt);
        mNetAbnorPromptText_Tv = (TextView) findViewById(R.id.tv_net_abnor_prompt_text);
        mSsid_Et = (EditText) findViewById(R.id.et_ssid);
        mPassword_Et = (EditText) findViewById(R.id.et_password);
        ToggleButton showPassword_Tbtn = (ToggleButton) findViewById(R.id.tbtn_show_password);
        showPassword_Tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setBackgroundResource(R.mipmap.ic_visibility_active);
                    mPassword_Et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    buttonView.setBackgroundResource(R.mipmap.ic_visibility);
                    mPassword_Et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Moves the cursor back to the end after the input type is switched.
                mPassword_Et.setSelection(mPassword_Et.getText().length());
            }
        });

        // The Add button sits in the list's footer, so it scrolls with the rows and is counted
        // when the list height is set.
        View footerView = getLayoutInflater().inflate(R.layout.footerview_add, null);
        mAdd_Btn = (Button) footerView.findViewById(R.id.btn_add);
        mAdd_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAddDeviceThread(true);
                setLogsViewVisible(true);
            }
        });
        // The footer is added before setAdapter, which older Android versions require.
        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceList_Lv = (ListView) findViewById(R.id.lv_device_list);
        mDeviceList_Lv.addFooterView(footerView);
        // The wrapped adapter reports empty when there are no devices, so the list, footer and Add
        // button included, is hidden behind the empty view.
        mDeviceList_Lv.setEmptyView(findViewById(R.id.emptyview_device_not_found));
        mDeviceList_Lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The footer is also clickable; its position is past the data, where getItem
                // returns null, so a tap there selects nothing.
                Device device = (Device) mDeviceListAdapter.getItem(position);
                if (device == null) {
                    return;
                }
                mDeviceListAdapter.toggleSelected(device);
                updateAddBtnStatus();
            }
        });
        mDeviceList_Lv.setAdapter(mDeviceListAdapter);

        mSmartConnect_Btn = (Button) findViewById(R.id.btn_smart_connect);
        mSmartConnect_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Smart Connect does nothing until the receiver has recorded a connected network
                // with a non-empty SSID.
                if (mConnectedWiFiInfo == null || TextUtils.isEmpty(mConnectedWiFiInfo.ssid)) {
                    return;
                }
                String password = mPassword_Et.getText().toString();
                startSimpleConfigThread(mConnectedWiFiInfo, password, true);
                setLogsViewVisible(true);
            }
        });

        mSCLib.rtk_sc_init();
        mSCLib.TreadMsgHandler = new Handler();
        mSCLib.WifiInit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once and fills the form each time the screen resumes.
        registerReceiver(mBroadcastReceiver, mConnectivityActionInternetFilter);
    }

    /**
     * Pending start and stop runnables are removed before the search is stopped, so none of them
     * runs after the pause. The add thread is interrupted, and the processing screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
        stopSimpleConfigThread();
        mHandler.removeCallbacks(mStartLocalSearch);
        mHandler.removeCallbacks(mStopLocalSearch);
        switchLocalSearchThread(false);
        switchAddDeviceThread(false);
        mProcessingScreen.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Outside dev-debug builds the menu stays empty, so the log toggle is never offered.
        if (AppConfig.isDevDebug()) {
            getMenuInflater().inflate(R.menu.activity_device_add_options, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_toggle_display_logs:
                setLogsViewVisible(!(mLogs_Flyt.getVisibility() == View.VISIBLE));
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Turning on first stops any running search, so two searches never share the socket. It starts
     * both UDP threads and posts mStopLocalSearch for 45 s. It also starts a one-second countdown
     * on the processing screen.
     */
    private void switchLocalSearchThread(boolean on) {
        if (on) {
            switchLocalSearchThread(false);
            mLocalSearchSendThread = new LocalSearchSendThread();
            mLocalSearchSendThread.start();
            mLocalSearchRecvThread = new LocalSearchRecvThread();
            mLocalSearchRecvThread.start();
            mHandler.postDelayed(mStopLocalSearch, LOCAL_SEARCH_TIME * 1000);
            if (mProcessingScreen != null) {
                mProcessingScreen.showProgress(String.valueOf(LOCAL_SEARCH_TIME));
                mCountDownTimer = new Timer();
                // Shows 45, then after each second one less, as long as getProgress returns the
                // number shown. On the tick that reads 1, about 45 s in, it hides the screen and
                // cancels itself, around the time mStopLocalSearch runs.
                mCountDownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        int seconds = mProcessingScreen.getProgress();
                        if (seconds > 1) {
                            mProcessingScreen.showProgress(String.valueOf(--seconds));
                        } else if (seconds == 1) {
                            mProcessingScreen.hide();
                            cancelCountDownTimer();
                        }
                    }
                }, 1000, 1000);
            }
        } else {
            // The socket is closed first because an interrupt does not unblock a DatagramSocket
            // receive. The closed socket makes both threads' loops throw and end.
            closeLocalSearchDatagramSocket();
            if (mLocalSearchSendThread != null) {
                mLocalSearchSendThread.interrupt();
                mLocalSearchSendThread = null;
            }
            if (mLocalSearchRecvThread != null) {
                mLocalSearchRecvThread.interrupt();
                mLocalSearchRecvThread = null;
            }
            cancelCountDownTimer();
        }
    }

    /**
     * DeviceClient may call this off the main thread; printLog posts the line to the UI thread.
     */
    @Override
    public void onPrintLog(String log) {
        printLog(log);
    }
}
