/*
 * Adds cameras to the user's cloud account over the phone's Wi-Fi. The user picks or types a home
 * network and password, SimpleConfigThread broadcasts that profile through SCLibrary, and
 * LocalSearchSendThread and LocalSearchRecvThread query the subnet by UDP broadcast for 30
 * seconds, collecting replying devices by uid into mFoundDevices. On generation 2, when the screen
 * is opened with a device's own access point, the phone first sends the home credentials to the
 * device at the DHCP gateway, then joins the home AP; mBroadcastReceiver drives these steps from
 * Wi-Fi scan, state and connectivity broadcasts. The selected found device is registered with
 * Cloud.addDeviceAsync, and if its reported server differs from the app's, the user may push the
 * app's server to it through DeviceClient before the chain moves on or opens DeviceListActivity.
 * onResume registers the receiver and onPause stops every thread, timer, socket and dialog.
 */
package com.brilatia.iotcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilatia.iotcam.api.Cloud;
import com.brilatia.iotcam.api.DeviceClient;
import com.brilatia.iotcam.api.DeviceClient_SONiX;
import com.brilatia.iotcam.module.WifiCtrl;
import com.brilatia.iotcam.ui.ListAdapter;
import com.brilatia.iotcam.ui.ListViewForScrollView;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.SoftKeyboard;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.ui.UiCommon;
import com.brilatia.iotcam.util.Common;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.realtek.simpleconfiglib.SCLibrary;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs mostly on the main thread, with worker threads for simple config, local search and device
 * settings that share the fields below. Both device-client listener interfaces are implemented so
 * their log lines reach onPrintLog.
 */
@SuppressWarnings({"FieldCanBeLocal", "StatementWithEmptyBody"})
public class DeviceConnectAddActivity extends AppCompatActivity implements DeviceClient.InteractionListener, DeviceClient_SONiX.InteractionListener {
    private final String LOG_TAG = getClass().getSimpleName();

    // Seconds SimpleConfigThread sleeps before stopping the library: 1000*15 = 15000 ms.
    private final int SIMPLE_CONFIG_TIME = 15;
    // Seconds a local search lasts: mStopLocalSearch is posted 1000*30 = 30000 ms after start, and
    // the on-screen countdown begins at 30.
    private final int LOCAL_SEARCH_TIME = 30;
    // Order matters: showScanResultsDialog selects by index, so NONE, WEP, WPA and WPA2 must stay
    // at positions 0 to 3. Each Bundle's "value" is the string later handed to
    // WifiCtrl.parseSecurityType.
    private final List<Bundle> SECURITY_TYPE_SPINNER_LIST = new ArrayList<Bundle>(){{
        for (String value : new String[]{"NONE", "WEP", "WPA", "WPA2"}) {
            Bundle bundle = new Bundle();
            bundle.putString("text", value);
            bundle.putString("value", value);
            add(bundle);
        }
    }};

    private Toast mToast;
    private SoftKeyboard mSoftKeyboard;
    private ProcessingScreen mProcessingScreen;
    private Button mScanWifi_Btn;
    private ProgressBar mWifiScanning_Pb;
    private EditText mSsid_Et;
    private EditText mPassword_Et;
    private Spinner mSecurityType_Sp;
    private Button mSmartConnect_Btn;
    private FrameLayout mNetAbnorPrompt_Flyt;
    private TextView mNetAbnorPromptText_Tv;
    private FrameLayout mLogs_Flyt;
    private EditText mLogs_Et;
    private Button mAdd_Btn;
    private ListViewForScrollView mDeviceList_Lv;
    private DeviceListAdapter mDeviceListAdapter;

    private WifiCtrl mWifiCtrl;
    private AppSharedPreferences mAppSharedPreferences;
    // The device's own access point, handed over by ConnectDeviceActivity; when present, the
    // generation 2 smart connect button first sends the home credentials to the device over this
    // AP.
    private WifiInfo mBundleExtraWifiInfo;
    private String mBundleExtraWifiInfo_SSID;
    private String mBundleExtraWifiInfo_BSSID;

    // Configuration of the network the phone is on, refreshed by connectivity broadcasts outside
    // generation 2 and read by that path's smart connect button for the security type; null while
    // no Wi-Fi is connected.
    private WifiConfiguration mCurrentWifiConfiguration;
    // Access point last picked in the scan results dialog; smart connect uses its BSSID and
    // capabilities only while the typed SSID and chosen security still match it.
    private ScanResult mSelectedWifiAp;
    // Pending join to the home access point followed by simple config; cleared in onPause and, on
    // generation 2, once a connectivity broadcast has started simple config.
    private TryToConnectWifiAp mTryToConnectWifiAp;

    // Its native methods need the library loaded by the static block and the rtk_sc_init and
    // WifiInit calls made at the end of onCreate.
    private SCLibrary mSCLib = new SCLibrary();

    // The add chain counts as running only while this thread is alive; addNextDeviceIfNeed checks
    // it before taking another device.
    private Thread mAddDeviceThread;

    private final boolean mIsGeneration2 = AppConfig.getAppGenerationNum() == 2;

    private IntentFilter mWifiStateChangedActionInternetFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    private IntentFilter mScanResultsAvailableActionInternetFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    private IntentFilter mConnectivityActionInternetFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // One receiver serves three actions. The Wi-Fi state is sampled once at the top, so every
    // branch of a single broadcast works from the same snapshot.
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean isWifiEnabled = mWifiCtrl.isWifiEnabled();
            final boolean isWifiDisabled = mWifiCtrl.isWifiDisabled();
            final boolean isConnectedWifi = mWifiCtrl.isConnectedWifi();
            final WifiInfo cWifiInfo = mWifiCtrl.getConnectionInfo();

            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Scans only in the settled enabled or disabled states, not while Wi-Fi is
                // switching. When startScan returns false the found-device list is emptied.
                if (isWifiEnabled || isWifiDisabled) {
                    if (!mWifiCtrl.startScan(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDeviceListActivity();
                        }
                    })) {
                        mDeviceListAdapter.clearData();
                    }
                }

            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Looking for the device's own AP: a result matching both its SSID and BSSID asks
                // the user what to do; with no match the phone goes straight on to join the home
                // AP.
                if (mScanSpecificDevice) {
                    // Clearing the flag first means later scan broadcasts skip this branch instead
                    // of repeating the search.
                    updateUi_scanSpecificDevice(false);
                    for (ScanResult wifiAp : mWifiCtrl.getScanResultsNoEAP()) {
                        if (WifiCtrl.isSameSsid(wifiAp.SSID, mBundleExtraWifiInfo_SSID) && WifiCtrl.isSameBssid(wifiAp.BSSID, mBundleExtraWifiInfo_BSSID)) {
                            showFoundSpecificDeviceDialog(wifiAp);
                            return;
                        }
                    }

                    if (mTryToConnectWifiAp != null) {
                        mTryToConnectWifiAp.connect();
                    }

                } else if (mIsWifiScanning) {
                    // Only a scan started from the scan button ends here: the spinner stops and
                    // the results dialog opens with the list from
                    // getScanResultsNoEAPNoSpecificDevice.
                    updateUi_wifiScanning(mIsWifiScanning = false);
                    showScanResultsDialog(mWifiCtrl.getScanResultsNoEAPNoSpecificDevice());
                }

            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // On generation 2 only a pending TryToConnectWifiAp reacts to connectivity, and
                // only until it has started simple config. Clearing it then stops repeated
                // broadcasts from restarting simple config; on another network it stays pending.
                if (mIsGeneration2) {
                    if (mTryToConnectWifiAp != null && isConnectedWifi) {
                        if (mTryToConnectWifiAp.startSimpleConfigIfConnectedWifiAp()) {
                            mTryToConnectWifiAp = null;
                        }
                    }
                } else {
                    // Outside generation 2 the form follows the current network. Connected fills
                    // the SSID and enables the password; disconnected shows the prompt, clears the
                    // SSID, disables password and smart connect, and empties the device list.
                    if (isConnectedWifi) {
                        mCurrentWifiConfiguration = mWifiCtrl.getCurrentWifiConfiguration();

                        // network abnormal
                        mNetAbnorPrompt_Flyt.setVisibility(View.GONE);

                        // display ssid
                        String ssid = Common.removeDoubleQuotes(cWifiInfo.getSSID());
                        // Set only on a change, because setText fires the SSID watcher, which
                        // clears the password the user may already have typed.
                        if (!mSsid_Et.getText().toString().equals(ssid)) {
                            mSsid_Et.setText(ssid);
                        }
                        // set password editbox.
                        mPassword_Et.setEnabled(true);

                    } else {
                        mCurrentWifiConfiguration = null;

                        // network abnormal
                        mNetAbnorPromptText_Tv.setText(R.string.net_abnor_msg_not_connected_any_wifi);
                        mNetAbnorPrompt_Flyt.setVisibility(View.VISIBLE);

                        // clear ssid
                        mSsid_Et.setText("");
                        // set password editbox.
                        mPassword_Et.setEnabled(false);
                        // set smart connect button.
                        mSmartConnect_Btn.setEnabled(false);

                        // clear device list data
                        mDeviceListAdapter.clearData();
                    }
                }
            }
        }
    };

    // Created on the main thread, so every runnable posted here runs there: the scan fallback, the
    // connect timeout and the local search start and stop.
    private Handler mHandler = new Handler();
    // Fallback posted by updateUi_wifiScanning so the spinner ends even when no scan results
    // arrive.
    private Runnable mUpdateUi_wifiScanningStop = new Runnable() {
        @Override
        public void run() {
            updateUi_wifiScanning(false);
        }
    };
    // Posted by TryToConnectWifiAp.connect as a 30-second timeout and removed once the home AP is
    // reached.
    private Runnable mShowCanNotConnectToWifiApDialog = new Runnable() {
        @Override
        public void run() {
            showCanNotConnectToWifiApDialog();
        }
    };
    private int getBroadcastPort() {
        return 3479;
    }
    // Posted by startSimpleConfigThread, so the search threads are started from the main thread.
    private Runnable mStartLocalSearch = new Runnable() {
        @Override
        public void run() {
            switchLocalSearchThread(true);
        }
    };
    // Runs LOCAL_SEARCH_TIME after a search starts: stops both threads, turns each entry of
    // mFoundDevices into a Device row, one per uid, and shows them in the list.
    private Runnable mStopLocalSearch = new Runnable() {
        @Override
        public void run() {
            switchLocalSearchThread(false);

            // set found devices
            List<Device> deviceList = new ArrayList<Device>();
            for (Map.Entry<String, JSONObject> entry : mFoundDevices.entrySet()) {
                deviceList.add(new Device(entry.getValue()));
            }

            mDeviceListAdapter.setData(deviceList);
            mProcessingScreen.hide();
        }
    };

    private LocalSearchRecvThread mLocalSearchRecvThread;
    private LocalSearchSendThread mLocalSearchSendThread;
    private DatagramSocket mLocalSearchDatagramSocket;
    private Timer mCountDownTimer;
    // Keyed by uid, so repeated replies from one device overwrite each other. Concurrent because
    // the receive thread writes it while the main thread reads it in mStopLocalSearch; the receive
    // thread replaces it with an empty map at each start.
    private Map<String, JSONObject> mFoundDevices = new ConcurrentHashMap<String, JSONObject>();

    // Queue of devices still to register; getAddDevice takes from the front and AddDeviceThread
    // refills it.
    private List<Device> mAddDeviceList = new ArrayList<Device>();
    private SimpleConfigThread mSimpleConfigThread;
    private Thread mSetDeviceToWifiApThread;
    private Thread mSetDeviceServerUriThread;
    private DeviceClient mDeviceClient;
    private DeviceClient_SONiX mDeviceClient_SONiX;

    private AlertDialog mScanResultsDialog;
    private AlertDialog mFoundSpecificDeviceDialog;
    private AlertDialog mSettingDeviceFailDialog;
    private AlertDialog mCanNotConnectToWifiApDialog;
    private AlertDialog mAddDeviceFailDialog;
    private AlertDialog mHostnameChangeConfirmDialog;

    private boolean mIsWifiScanning = false;
    private boolean mScanSpecificDevice;
    // When false, the next SSID change is treated as a pick from the scan list rather than typing;
    // the generation 2 SSID watcher sets it back to true after every change.
    private boolean mListenSsidTextChanged = true;

    static {
        // Runs at class initialization, before any instance field such as mSCLib is created, so
        // the native code behind SCLibrary is present when it is used.
        System.loadLibrary("simpleconfiglib");
    }

    // Snapshot of what SimpleConfigThread sends: securityType is a WifiCtrl cipher constant and
    // ipAddress the phone's Wi-Fi address in the int form WifiInfo reports.
    private class ConnectedInfo {
        private String ssid;
        private String bssid;
        private int securityType;
        private String password;
        private int ipAddress;

        ConnectedInfo(String _ssid, String _bssid, int _securityType, String _password, int _ipAddress) {
            this.ssid = _ssid;
            this.bssid = _bssid;
            this.securityType = _securityType;
            this.password = _password;
            this.ipAddress = _ipAddress;
        }
    }

    // Joins the chosen home access point and then starts simple config. connect() is the entry
    // point; startSimpleConfigIfConnectedWifiAp is also called by the connectivity broadcast, so
    // whichever sees the connection first starts the configuration.
    private class TryToConnectWifiAp {
        private ScanResult wifiAp;
        private String wifiApPwd;

        public TryToConnectWifiAp(String ssid, String bssid, String securityType, String password) {
            // bssid may be null when the AP was typed rather than picked; securityType is either a
            // spinner value or an AP capabilities string.
            this.wifiAp = WifiCtrl.createWifiAp(ssid, bssid, securityType);
            this.wifiApPwd = password;
        }

        public void connect() {
            // Already on the AP: configuration starts at once. Otherwise the processing screen
            // shows, a 1000*30 = 30000 ms timeout is posted and the network is added; a
            // connectivity broadcast that finds the AP removes the timeout.
            if (!startSimpleConfigIfConnectedWifiAp()) {
                // waiting to connect to the Wi-Fi AP and setting a timeout.
                mProcessingScreen.show(getString(R.string.msg_connecting_to_wifi_ap));
                mHandler.postDelayed(mShowCanNotConnectToWifiApDialog, 1000*30);
                mWifiCtrl.addNetwork(mWifiCtrl.createWifiInfo(this.wifiAp, this.wifiApPwd));
            }
        }

        /**
         * Matches the current connection by SSID alone, with a null BSSID. On a match it removes
         * the pending timeout and starts simple config together with a local search; it returns
         * true only in that case.
         */
        public boolean startSimpleConfigIfConnectedWifiAp() {
            boolean started = false;
            WifiInfo cWifiInfo = mWifiCtrl.getConnectedSpecificWifiInfo(this.wifiAp.SSID, null);
            if (cWifiInfo != null) {
                mHandler.removeCallbacks(mShowCanNotConnectToWifiApDialog);
                startSimpleConfigThread(
                        new ConnectedInfo(this.wifiAp.SSID, this.wifiAp.BSSID, WifiCtrl.parseSecurityType(this.wifiAp.capabilities), this.wifiApPwd, cWifiInfo.getIpAddress()),
                        true);
                setLogsViewVisible(true);
                started = true;
            }
            return started;
        }

    }

    // Listener callback of both device clients; printLog posts to the UI thread, so it can be
    // called from their worker threads.
    public void onPrintLog(String logMessage) {
        printLog(logMessage);
    }

    // Drops null or empty messages. Each line is padded with spaces to at least 100 characters: a
    // 30-character message gets 70 spaces, one of 100 or more gets none. The view then scrolls to
    // the end.
    private void printLog(final String logMessage) {
        if (TextUtils.isEmpty(logMessage)) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int padLength = 100 - logMessage.length();
                String padding = (padLength > 0) ? String.format("%"+ padLength + "s", "") : "";
                mLogs_Et.append(String.format("%s\r\n", logMessage + padding));
                mLogs_Et.setSelection(mLogs_Et.getText().length());
            }
        });
    }

    private void setLogsViewVisible(boolean visible) {
        // Has an effect only in dev debug mode; otherwise the log panel keeps whatever visibility
        // the layout gave it.
        if (AppConfig.isDevDebug()) {
            if (mLogs_Flyt != null) {
                mLogs_Flyt.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    // Broadcasts the Wi-Fi profile for SIMPLE_CONFIG_TIME seconds and then stops itself. An
    // interrupt from stopSimpleConfigThread ends the sleep early, and the thread then ends without
    // stopping again, since that stop may belong to a newer run.
    private class SimpleConfigThread extends Thread {
        private ConnectedInfo mConnectedWiFiInfo;

        public SimpleConfigThread(ConnectedInfo cWifiInfo) {
            mConnectedWiFiInfo = cWifiInfo;
        }

        @Override
        public void run() {
            printLog("start simple config...");

            try {
                // reset
                mSCLib.rtk_sc_reset();

                // use the device's default pin code.
                mSCLib.rtk_sc_set_default_pin("");
                // do not set pin code.
                mSCLib.rtk_sc_set_pin("");

                // The profile carries the SSID, the password unless the network is open, and the
                // phone's own IP, and is built before the send settings and start.
                mSCLib.rtk_sc_set_ssid(mConnectedWiFiInfo.ssid);
                // An open network is sent no password.
                if (mConnectedWiFiInfo.securityType != WifiCtrl.WIFICIPHER_NOPASS) {
                    mSCLib.rtk_sc_set_password(mConnectedWiFiInfo.password);
                }
                mSCLib.rtk_sc_set_ip(mConnectedWiFiInfo.ipAddress);
                mSCLib.rtk_sc_build_profile();
                // The send window is 1000*60*2 = 120000 ms, but this thread stops the library
                // after SIMPLE_CONFIG_TIME. specialCaseConfiguration runs next and sets the
                // profile interval to 100 ms and the packet interval to 10 ms, so those values are
                // the ones in effect at rtk_sc_start.
                SCLibrary.ProfileSendTimeMillis = 1000*60*2;
                SCLibrary.ProfileSendTimeIntervalMs = 50;
                SCLibrary.PacketSendTimeIntervalMs = 10;
                SCLibrary.EachPacketSendCounts = 1;
                specialCaseConfiguration(true);
                mSCLib.rtk_sc_start();

            } catch (Exception e) {
                // A setup or start failure is only logged; the thread still sleeps and then stops
                // the library.
                e.printStackTrace();
            }

            try {
                sleep(1000*SIMPLE_CONFIG_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt comes from stopSimpleConfigThread, which has already stopped the
                // library.
                return;
            }

            stopSimpleConfigThread();
        }
    }

    // Broadcasts a JSON query with "cmd" "query" and a random "seq" from Common.getRandomInt(1000,
    // 2000) to the subnet broadcast address on getBroadcastPort, waiting 500 to 1000 ms between
    // sends.
    private class LocalSearchSendThread extends Thread {
        @Override
        public void run() {
            printLog("start local search...");

            // use Wi-Fi DatagramSocket.
            mLocalSearchDatagramSocket = createLocalSearchDatagramSocket();
            // Without a socket there is nothing to send on; the receive thread may still run with
            // its own attempt.
            if (mLocalSearchDatagramSocket == null) {
                return;
            }

            try {
                while (true) {
                    JSONObject jsonobj = new JSONObject();
                    jsonobj.put("seq", (long)Common.getRandomInt(1000, 2000));
                    jsonobj.put("cmd", "query");

                    String data = jsonobj.toString();
                    byte[] sendData = data.getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), getBroadcastPort());

                    mLocalSearchDatagramSocket.send(sendPacket);

                    // An interrupt during this sleep throws InterruptedException, and a closed
                    // socket makes send throw; either exception leaves the loop and ends the
                    // thread.
                    sleep(Common.getRandomInt(500,1000));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class LocalSearchRecvThread extends Thread {
        @Override
        public void run() {
            printLog("found devices:");

            // Each search starts from an empty map, so devices from an earlier search are not
            // shown again unless they reply.
            mFoundDevices = new ConcurrentHashMap<String, JSONObject>();
            mLocalSearchDatagramSocket = createLocalSearchDatagramSocket();
            if (mLocalSearchDatagramSocket != null) {
                try {
                    // A datagram longer than 1024 bytes is cut to the buffer size by receive; one
                    // packet object is reused for every read.
                    byte[] recvBuf = new byte[1024];
                    DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);

                    while (true) {
                        // Blocks until a datagram arrives; closeLocalSearchDatagramSocket makes it
                        // throw, which ends the loop and logs the stop line.
                        mLocalSearchDatagramSocket.receive(recvPacket);

                        byte[] recvData = recvPacket.getData();
                        String recvDataToString = new String(recvData, 0, recvPacket.getLength());
                        Log.d(LOG_TAG, recvDataToString);

                        try {
                            JSONObject deviceObj = new JSONObject(recvDataToString);
                            String type = deviceObj.has("type") ? deviceObj.getString("type") : "";
                            String uid = deviceObj.has("uid") ? deviceObj.getString("uid") : "";
                            // Keeps STDN01 and STDN02 replies, and snapshot2 only on generation 2,
                            // each with a non-empty uid; any other reply, including data that is
                            // not JSON, is skipped.
                            if (("STDN01".equals(type) || "STDN02".equals(type) || (mIsGeneration2 && "snapshot2".equals(type))) && !TextUtils.isEmpty(uid)) {
                                mFoundDevices.put(uid, deviceObj);
                                printLog(deviceObj.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // receive shrinks the packet length to the size of the last datagram;
                        // resetting it lets the next datagram use the whole buffer again.
                        recvPacket.setLength(recvBuf.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            printLog("stop local search.");
        }
    }

    // Runs on generation 2 while the phone is on the device's own AP: sends the home SSID and
    // password to the device at mIp, then on success joins the home AP, which leads to simple
    // config. A failed reply shows the setting-failed dialog instead.
    private class SetDeviceToWifiApThread extends Thread {
        private String mIp;
        private String mSsid;
        private String mPassword;

        public SetDeviceToWifiApThread(String ip, String ssid, String password) {
            mIp = ip;
            mSsid = ssid;
            mPassword = password;
        }

        @Override
        public void run() {
            mProcessingScreen.show(getString(R.string.msg_setting_device));

            // A new client each run; stopSetDeviceToWifiApThread disconnects the current one
            // before a restart or on pause.
            mDeviceClient_SONiX = new DeviceClient_SONiX(mIp);
            mDeviceClient_SONiX.setListener(DeviceConnectAddActivity.this);

            JSONObject respResult = mDeviceClient_SONiX.setWifiConnection(mSsid, mPassword);
            if (DeviceClient_SONiX.isSuccess(respResult)) {
                // mTryToConnectWifiAp is null after onPause, so a reply that arrives later starts
                // nothing.
                if (mTryToConnectWifiAp != null) {
                    mTryToConnectWifiAp.connect();
                }

            } else {
                showSettingDeviceFailDialog();
            }
        }
    }

    // Points one registered device at the app's server. Success continues with the next queued
    // device or opens the device list; failure shows the setting-failed dialog.
    private class SetDeviceServerUriThread extends Thread {
        private String mSn;
        private String mAppSrvAddr;
        private String mIp;
        private int mPort;
        private int mEncrypt;

        public SetDeviceServerUriThread(String sn, String appSrvAddr, String ip, int port, int encrypt) {
            mSn = sn;
            mAppSrvAddr = appSrvAddr;
            mIp = ip;
            mPort = port;
            mEncrypt = encrypt;
        }

        @Override
        public void run() {
            mProcessingScreen.show(getString(R.string.msg_setting_device));

            mDeviceClient = new DeviceClient(mIp, mPort, mSn);
            mDeviceClient.setListener(DeviceConnectAddActivity.this);

            // Server port follows the encrypt flag: 443 when it is 1, otherwise 80.
            JSONObject respResult = mDeviceClient.setServerUri(mAppSrvAddr, (mEncrypt == 1) ? 443 : 80, 1, mEncrypt);

            // Logs out whatever the reply was, before the result is checked.
            mDeviceClient.logout();

            if (DeviceClient.isSuccess(respResult)) {
                if (!addNextDeviceIfNeed()) {
                    startDeviceListActivity();
                }
            } else {
                showSettingDeviceFailDialog();
            }
        }
    }

    private String extractSSrvAddr(String uri) {
        String ssrvAddr = uri;

        int pos = ssrvAddr.lastIndexOf("://");
        if (pos > 0) {
            ssrvAddr = ssrvAddr.substring(pos+3);
        }

        pos = ssrvAddr.indexOf("/");
        if (pos > 0) {
            ssrvAddr = ssrvAddr.substring(0, pos);
        }

        return ssrvAddr;
    }

    // Parsed from a search reply. Missing keys keep the defaults, and encrypt stays -1 when the
    // device gave none, which showHostnameChangeConfirmDialog takes as no server check. selected
    // holds the list checkbox state.
    private class Device {
        String uid = "";
        String type = "";
        String url = "";
        int port = 0;
        String surl = "";
        int encrypt = -1;
        String firmware = "";
        String mac = "";
        boolean selected = false;

        Device(JSONObject deviceObj) {
            try {
                uid = deviceObj.has("uid") ? deviceObj.getString("uid") : uid;
                type = deviceObj.has("type") ? deviceObj.getString("type") : type;
                url = deviceObj.has("url") ? deviceObj.getString("url") : url;
                port = deviceObj.has("port") ? deviceObj.getInt("port") : port;
                surl = deviceObj.has("surl") ? deviceObj.getString("surl") : surl;
                firmware = deviceObj.has("firmware") ? deviceObj.getString("firmware") : firmware;
                mac = deviceObj.has("mac") ? deviceObj.getString("mac") : mac;
                mac = mac.toUpperCase();
                encrypt = deviceObj.has("encrypt") ? deviceObj.getInt("encrypt") : encrypt;

            } catch (JSONException e) {
                // A key with an unexpected type stops parsing at that key, so every later field
                // keeps its default; for example a bad "port" leaves surl, firmware, mac and
                // encrypt unset.
                e.printStackTrace();
            }
        }
    }

    // Builds the queue from the selected devices that have a non-empty uid and starts the first
    // add. The add is asynchronous, so run() returns soon after; when nothing was queued the
    // processing screen is hidden.
    private class AddDeviceThread extends Thread {
        private List<Device> mDeviceList;

        public AddDeviceThread(List<Device> deviceList) {
            mDeviceList = (deviceList == null) ? new ArrayList<Device>() : deviceList;
            // The queue is replaced when the thread is built, so a restart drops devices left over
            // from the previous run.
            mAddDeviceList = new ArrayList<Device>();
        }

        @Override
        public void run() {
            mProcessingScreen.show();
            mSoftKeyboard.hide();

            for (Device device : mDeviceList) {
                if (device.selected) {
                    String devSn = device.uid;
                    if (!TextUtils.isEmpty(devSn)) {
                        mAddDeviceList.add(device);
                    }
                }
            }

            if (!addNextDeviceIfNeed()) {
                mProcessingScreen.hide();
            }
        }
    }

    // Takes the head of the queue, or null when it is empty.
    public Device getAddDevice() {
        return (mAddDeviceList.size() > 0) ? mAddDeviceList.remove(0) : null;
    }

    private boolean addNextDeviceIfNeed() {
        // only while the add-device thread is alive.
        if (mAddDeviceThread != null && mAddDeviceThread.isAlive()) {
            // Continues the chain only while mAddDeviceThread is alive; once it has ended or been
            // cleared this returns false whatever is left, and callers then open the device list.
            // Since toggleSelected keeps at most one device selected, the queue holds at most one
            // device.
            Device device = getAddDevice();
            if (device != null) {
                addDevice(device);
                // continue to the next one.
                return true;
            }
        }

        // already have no device to add.
        return false;
    }

    // Rows of the scan results dialog; views are recycled through a ViewHolder kept in each row's
    // tag.
    private class WifiApListAdapter extends ListAdapter {
        private LayoutInflater mLayoutInflator = getLayoutInflater();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScanResult wifiAp = (ScanResult) getItem(position);
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflator.inflate(R.layout.item_scanned_wifi_ap, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.signalStrength_Iv = (ImageView) convertView.findViewById(R.id.iv_signal_strength);
                viewHolder.passwordLock_Iv = (ImageView) convertView.findViewById(R.id.iv_password_lock);
                viewHolder.ssid_Tv = (TextView) convertView.findViewById(R.id.tv_ssid);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A null item shows no text, no lock and the weakest signal icon.
            String ssid = (wifiAp == null) ? null : wifiAp.SSID;
            String bssid = (wifiAp == null) ? null : wifiAp.BSSID;
            int encryptType = WifiCtrl.parseSecurityType((wifiAp == null) ? null : wifiAp.capabilities);
            int signalLevel = (wifiAp == null) ? Integer.MIN_VALUE : wifiAp.level;

            // calculateSignalLevel maps dBm onto levels 0 to 4, and Integer.MIN_VALUE for a
            // missing item gives 0. Level 4 picks the above-80 icon, level 1 the above-20 icon,
            // and 0 the lowest.
            signalLevel = WifiManager.calculateSignalLevel(signalLevel, 5);

            viewHolder.ssid_Tv.setText(ssid);
            // The AP the phone is connected to, matched on SSID and BSSID, is drawn in blue; every
            // other row is grey.
            viewHolder.ssid_Tv.setTextColor(getColor(mWifiCtrl.getConnectedSpecificWifiInfo(ssid, bssid) != null ? R.color.md_blue_600 : R.color.md_grey_900));
            viewHolder.passwordLock_Iv.setVisibility((encryptType != WifiCtrl.WIFICIPHER_NOPASS) ? View.VISIBLE : View.GONE);
            viewHolder.signalStrength_Iv.setImageResource((signalLevel == 4) ? R.mipmap.ic_signal_strength_more_than_80 :
                                                            (signalLevel == 3) ? R.mipmap.ic_signal_strength_more_than_60 :
                                                                (signalLevel == 2) ? R.mipmap.ic_signal_strength_more_than_40 :
                                                                    (signalLevel == 1) ? R.mipmap.ic_signal_strength_more_than_20 :
                                                                        R.mipmap.ic_signal_strength_more_than_0);

            return convertView;
        }

        class ViewHolder {
            TextView ssid_Tv;
            ImageView passwordLock_Iv;
            ImageView signalStrength_Iv;
        }
    }

    // Found-device rows with single selection: mTotalSelected is only ever 0 or 1 and, through
    // notifyDataChanged, decides whether the Add button is enabled.
    private class DeviceListAdapter extends ListAdapter {
        private LayoutInflater mLayoutInflator = getLayoutInflater();
        private int mTotalSelected = 0;

        public DeviceListAdapter() {
        }

        @Override
        public void setData(List<?> objList, boolean notifyDataChanged) {
            // New data starts with nothing counted as selected; the Device objects built by
            // mStopLocalSearch all start unselected too.
            mTotalSelected = 0;
            super.setData(objList, notifyDataChanged);
        }

        @Override
        public void notifyDataChanged() {
            super.notifyDataChanged();
            // Keeps the Add footer button enabled only while a row is selected.
            updateUi_addBtnStatus();
        }

        public int getTotalSelected() {
            return mTotalSelected;
        }

        public void toggleSelected(Device device) {
            // Tapping the selected row clears it, leaving 0 selected; tapping any other row clears
            // every row and selects that one, leaving 1.
            boolean wasSelected = device.selected;
            resetSelected();
            device.selected = !wasSelected;
            // After the reset the count is 1 when the device is now selected and 0 when it was
            // deselected.
            mTotalSelected = device.selected ? 1 : 0;
            notifyDataChanged();
        }

        private void resetSelected() {
            for (Object obj : getData()) {
                ((Device) obj).selected = false;
            }
            mTotalSelected = 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Device device = (Device) getItem(position);
            ViewHolder viewHolder;

            // The holder is stored under the layout id, so a recycled view without that tag is not
            // reused and a fresh row is inflated.
            if (convertView != null && convertView.getTag(R.layout.item_found_device) instanceof ViewHolder) {
                viewHolder = (ViewHolder) convertView.getTag(R.layout.item_found_device);
            } else {
                convertView = mLayoutInflator.inflate(R.layout.item_found_device, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.foundDeviceSn_Tv = (TextView) convertView.findViewById(R.id.tv_found_device_sn);
                viewHolder.foundDeviceInfo_Tv = (TextView) convertView.findViewById(R.id.tv_found_device_info);
                viewHolder.foundDevice_Cb = (CheckBox) convertView.findViewById(R.id.cb_found_device);
                convertView.setTag(R.layout.item_found_device, viewHolder);
            }

            viewHolder.foundDeviceSn_Tv.setText(device.uid);
            String deviceInfo = device.url;
            // Joins url and mac with " / " when both exist: url "u" and mac "M" give "u / M", mac
            // alone gives "M", url alone gives "u".
            deviceInfo += (device.mac.isEmpty()) ? "" : ((deviceInfo.isEmpty()) ? "" : " / ") + device.mac;
            viewHolder.foundDeviceInfo_Tv.setText(deviceInfo);
            // The info line is hidden when both url and mac are empty.
            viewHolder.foundDeviceInfo_Tv.setVisibility((viewHolder.foundDeviceInfo_Tv.getText().toString().isEmpty()) ? View.GONE : View.VISIBLE);
            viewHolder.foundDevice_Cb.setChecked(device.selected);

            return convertView;
        }

        class ViewHolder {
            TextView foundDeviceSn_Tv;
            TextView foundDeviceInfo_Tv;
            CheckBox foundDevice_Cb;
        }
    }

    private void startSetDeviceServerUriThread(String sn, String appSrvAddr, String ip, int port, int encrypt) {
        // One server-URI job at a time: the previous client is disconnected and its thread
        // interrupted before a new one starts.
        stopSetDeviceServerUriThread();
        mSetDeviceServerUriThread = new SetDeviceServerUriThread(sn, appSrvAddr, ip, port, encrypt);
        mSetDeviceServerUriThread.start();
    }

    private void stopSetDeviceServerUriThread() {
        if (mDeviceClient != null) {
            mDeviceClient.disconnect();
        }
        if (mSetDeviceServerUriThread != null) {
            mSetDeviceServerUriThread.interrupt();
            mSetDeviceServerUriThread = null;
        }
    }

    private void startSetDeviceToWifiApThread(String ip, String ssid, String password) {
        // One device Wi-Fi job at a time, ended the same way as the server-URI job.
        stopSetDeviceToWifiApThread();
        mSetDeviceToWifiApThread = new SetDeviceToWifiApThread(ip, ssid, password);
        mSetDeviceToWifiApThread.start();
    }

    private void stopSetDeviceToWifiApThread() {
        if (mDeviceClient_SONiX != null) {
            mDeviceClient_SONiX.disconnect();
        }
        if (mSetDeviceToWifiApThread != null) {
            mSetDeviceToWifiApThread.interrupt();
            mSetDeviceToWifiApThread = null;
        }
    }

    private void specialCaseConfiguration(boolean isPodLinkRate) {
        // Logs the phone's manufacturer and model, then sets the SCLibrary intervals to 100 ms per
        // profile and 10 ms per packet; isPodLinkRate does not change what is set.
        Log.d(LOG_TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);
        Log.d(LOG_TAG, "Build.MODEL: " + Build.MODEL);

        SCLibrary.ProfileSendTimeIntervalMs = 100;
        SCLibrary.PacketSendTimeIntervalMs = 10;
    }

    private void startSimpleConfigThread(ConnectedInfo cWifiInfo, boolean startLocalSearch) {
        // Stops any earlier run first, so one profile broadcast exists at a time.
        stopSimpleConfigThread();

        mSimpleConfigThread = new SimpleConfigThread(cWifiInfo);
        mSimpleConfigThread.start();

        if (startLocalSearch) {
            // Posted rather than called, so the search threads start from the main thread and run
            // alongside the broadcast: 30 s of search against 15 s of configuration.
            mHandler.post(mStartLocalSearch);
        }
    }

    private void stopSimpleConfigThread() {
        try {
            // Can be called with nothing running: library errors are only logged and a null thread
            // is skipped. SimpleConfigThread also calls it after its sleep to end the broadcast.
            mSCLib.rtk_sc_stop();
            mSCLib.rtk_sc_reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSimpleConfigThread != null) {
            mSimpleConfigThread.interrupt();
            mSimpleConfigThread = null;
        }

        printLog("stop simple config.");

        Common.freeMemory();
    }

    private InetAddress getBroadcastAddress() {
        InetAddress broadcastAddress = null;

        try {
            // Derives the subnet broadcast address from the phone's current Wi-Fi IP through
            // Common; returns null if any step throws.
            String broadcastIp = Common.getBroadcastIp(Common.ipAddressToString(mWifiCtrl.getConnectionInfo().getIpAddress()));
            broadcastAddress = InetAddress.getByName(broadcastIp);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return broadcastAddress;
    }

    private synchronized DatagramSocket createLocalSearchDatagramSocket() {
        // synchronized so the send and receive threads, which both call it at start, share one
        // socket: the first caller creates it and the second reuses it. Returns null if creation
        // fails.
        DatagramSocket socket = mLocalSearchDatagramSocket;
        if (socket == null) {
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                socket.setReuseAddress(true);
                mLocalSearchDatagramSocket = socket;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return socket;
    }

    private void closeLocalSearchDatagramSocket() {
        if (mLocalSearchDatagramSocket != null) {
            // Closing the socket is what ends the blocking receive and the send loop in the search
            // threads; an interrupt alone does not wake a plain DatagramSocket receive.
            mLocalSearchDatagramSocket.close();
            mLocalSearchDatagramSocket = null;
        }
    }

    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            // purge drops the cancelled countdown task from the timer's queue before the reference
            // is cleared.
            mCountDownTimer.purge();
            mCountDownTimer = null;
        }
    }

    private void switchLocalSearchThread(boolean switchOn) {
        if (switchOn) {
            // turn off first.
            switchLocalSearchThread(false);

            // On: stops any earlier search, starts both threads, posts the stop after
            // LOCAL_SEARCH_TIME and starts a one-second countdown on the processing screen. Off:
            // closes the socket, interrupts the threads, cancels the countdown and removes pending
            // start and stop posts.
            mLocalSearchSendThread = new LocalSearchSendThread();
            mLocalSearchSendThread.start();

            mLocalSearchRecvThread = new LocalSearchRecvThread();
            mLocalSearchRecvThread.start();

            mHandler.postDelayed(mStopLocalSearch, 1000*LOCAL_SEARCH_TIME);
            if (mProcessingScreen != null) {
                mProcessingScreen.showProgress(String.valueOf(LOCAL_SEARCH_TIME));

                mCountDownTimer = new Timer();
                mCountDownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Starting from 30, each tick subtracts one; the tick that reads 1, about
                        // 30 s in, hides the screen and cancels the timer, close to when
                        // mStopLocalSearch runs.
                        int progressNumber = mProcessingScreen.getProgress();
                        if (progressNumber > 1) {
                            mProcessingScreen.showProgress(String.valueOf(progressNumber - 1));
                        } else if (progressNumber == 1) {
                            mProcessingScreen.hide();
                            cancelCountDownTimer();
                        }
                    }
                }, 1000, 1000);
            }

        } else {
            // The socket is closed before the interrupts, since only the close unblocks the
            // receive thread.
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
            mHandler.removeCallbacks(mStartLocalSearch);
            mHandler.removeCallbacks(mStopLocalSearch);
        }
    }

    private void initUiModule() {
        mToast = new Toast(this);
        mSoftKeyboard = new SoftKeyboard(this);
        mProcessingScreen = new ProcessingScreen(this, findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar() {
        // setup action bar
        Toolbar toolbar_Wg = (Toolbar) findViewById(R.id.w_toolbar);
        // Generation 2 gets the set-and-add title, other generations the plain add title.
        toolbar_Wg.setTitle(mIsGeneration2 ? R.string.set_and_add_device : R.string.add_device);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);

        // show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Optional device AP from ConnectDeviceActivity; a WifiInfo without a BSSID sends the user
        // back, because the device search matches on both SSID and BSSID.
        Bundle bundle = getIntent().getBundleExtra(ConnectDeviceActivity.class.getSimpleName());
        mBundleExtraWifiInfo = (bundle != null) ? bundle.getParcelable("wifiInfo") : null;
        if (mBundleExtraWifiInfo != null) {
            mBundleExtraWifiInfo_SSID = mBundleExtraWifiInfo.getSSID();
            mBundleExtraWifiInfo_BSSID = mBundleExtraWifiInfo.getBSSID();
            if (TextUtils.isEmpty(mBundleExtraWifiInfo_BSSID)) {
                onBackPressed();
            }
        }

        mWifiCtrl = new WifiCtrl(this);
        mAppSharedPreferences = new AppSharedPreferences(this);

        setContentView(R.layout.activity_device_connect_add);

        setupAppBar();
        initUiModule();

        mLogs_Flyt = (FrameLayout) findViewById(R.id.flyt_logs);
        mLogs_Et = (EditText) findViewById(R.id.et_logs);
        // A null key listener makes the log field read-only while it still shows appended lines.
        mLogs_Et.setKeyListener(null);

        mNetAbnorPrompt_Flyt = (FrameLayout) findViewById(R.id.flyt_net_abnor_prompt);
        mNetAbnorPromptText_Tv = (TextView) findViewById(R.id.tv_net_abnor_prompt_text);

        mSsid_Et = (EditText) findViewById(R.id.et_ssid);
        // On every generation, any SSID change clears the password.
        mSsid_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mPassword_Et.setText("");
            }
        });

        mScanWifi_Btn = (Button) findViewById(R.id.btn_scan_wifi);
        mWifiScanning_Pb = (ProgressBar) findViewById(R.id.pb_wifi_scanning);
        mSecurityType_Sp = (Spinner) findViewById(R.id.sp_security_type);
        mSecurityType_Sp.setAdapter(UiCommon.createSpinnerAdapter(this, SECURITY_TYPE_SPINNER_LIST, 20));
        mPassword_Et = (EditText) findViewById(R.id.et_password);
        // Smart connect is enabled while the SSID is not empty, checked again on each password
        // edit.
        mPassword_Et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String ssid = mSsid_Et.getText().toString();
                mSmartConnect_Btn.setEnabled(!ssid.isEmpty());
            }
        });

        mSmartConnect_Btn = (Button) findViewById(R.id.btn_smart_connect);
        mSmartConnect_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-generation-2 path: sends the network the phone is on now, with the typed
                // SSID and password, the security type of mCurrentWifiConfiguration and the
                // phone's IP, and no BSSID.
                WifiInfo cWifiInfo = mWifiCtrl.getConnectionInfo();
                String ssid = mSsid_Et.getText().toString();
                String bssid = cWifiInfo.getBSSID();
                int securityType = mWifiCtrl.getConnectedWifiSecurityType(mCurrentWifiConfiguration);
                String password = mPassword_Et.getText().toString();
                int ipAddress = cWifiInfo.getIpAddress();

                mPassword_Et.clearFocus();

                mSoftKeyboard.hide();

                startSimpleConfigThread(new ConnectedInfo(ssid, null, securityType, password, ipAddress),
                                        true);
                setLogsViewVisible(true);
            }
        });

        // for generation 2
        if (mIsGeneration2) {
            // Generation 2 shows an editable SSID field with a scan button, hint texts instead of
            // labels, and a security type spinner.
            findViewById(R.id.tv_simple_desc).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_wifi_name).setVisibility(View.GONE);
            mSsid_Et.setHint(R.string.hint_wifi_name);
            mSsid_Et.setEnabled(true);
            findViewById(R.id.rlyt_scan_wifi).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_wifi_password).setVisibility(View.GONE);
            mPassword_Et.setHint(R.string.hint_wifi_password);

            final LinearLayout securityType_Llyt = (LinearLayout) findViewById(R.id.llyt_security_type);
            final LinearLayout password_Llyt = (LinearLayout) findViewById(R.id.llyt_password);

            mSsid_Et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing resets an earlier pick: plain icon, empty password, security back to
                    // NONE with its row shown. A pick from the scan list, with the flag lowered,
                    // shows the active icon and hides the security row, as the picked AP's own
                    // security is used.
                    if (mListenSsidTextChanged) {
                        mScanWifi_Btn.setBackgroundResource(R.mipmap.ic_wifi_lock);
                        mPassword_Et.setText("");
                        mSecurityType_Sp.setSelection(0, false);
                        securityType_Llyt.setVisibility(View.VISIBLE);
                    } else {
                        mScanWifi_Btn.setBackgroundResource(R.mipmap.ic_wifi_lock_active);
                        securityType_Llyt.setVisibility(View.GONE);
                    }
                    mListenSsidTextChanged = true;
                }
            });

            mScanWifi_Btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // updateUi_wifiScanning receives startScan's result, so the spinner shows only
                    // when a scan started; the second listener handed to startScan can also turn
                    // it on.
                    updateUi_wifiScanning(mWifiCtrl.startScan(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        startDeviceListActivity();
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        updateUi_wifiScanning(true);
                                                    }
                                                })
                            );
                }
            });

            mSecurityType_Sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String securityType = SECURITY_TYPE_SPINNER_LIST.get(position).getString("value");
                    mPassword_Et.setText("");
                    // WEP, WPA and WPA2 need a password. Anything else hides the password row, and the
                    // keyboard goes away unless the SSID field is being edited.
                    switch (WifiCtrl.parseSecurityType(securityType)) {
                        case WifiCtrl.WIFICIPHER_WEP:
                        case WifiCtrl.WIFICIPHER_WPA:
                        case WifiCtrl.WIFICIPHER_WPA2:
                            password_Llyt.setVisibility(View.VISIBLE);
                            mPassword_Et.requestFocus();
                            break;

                        default:
                            password_Llyt.setVisibility(View.GONE);
                            mPassword_Et.clearFocus();

                            if (!mSsid_Et.isFocused()) {
                                mSoftKeyboard.hide();
                            }
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mPassword_Et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String ssid = mSsid_Et.getText().toString();
                    String securityType = SECURITY_TYPE_SPINNER_LIST.get(mSecurityType_Sp.getSelectedItemPosition()).getString("value");
                    mSmartConnect_Btn.setEnabled(!ssid.isEmpty());
                }
            });

            // Replaces the smart connect listener set above for generation 2.
            mSmartConnect_Btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bssid;
                    String securityType = SECURITY_TYPE_SPINNER_LIST.get(mSecurityType_Sp.getSelectedItemPosition()).getString("value");
                    String ssid = mSsid_Et.getText().toString();

                    // The picked AP's BSSID is kept only when the SSID and security still match
                    // it: picking "Home" with WPA2 and pressing connect keeps its BSSID, while
                    // editing the SSID gives null and uses the spinner value.
                    bssid = (mSelectedWifiAp != null
                            && ssid.equals(mSelectedWifiAp.SSID)
                            && WifiCtrl.parseSecurityType(securityType) == WifiCtrl.parseSecurityType(mSelectedWifiAp.capabilities))
                                ? mSelectedWifiAp.BSSID : null;
                    // With a BSSID, the AP's full capabilities string replaces the spinner value
                    // as the security type.
                    securityType = (!TextUtils.isEmpty(bssid)) ? mSelectedWifiAp.capabilities : securityType;

                    String password = mPassword_Et.getText().toString();

                    mTryToConnectWifiAp = new TryToConnectWifiAp(ssid, bssid, securityType, password);

                    updateUi_wifiScanning(false);

                    mSsid_Et.clearFocus();
                    mPassword_Et.clearFocus();

                    mSoftKeyboard.hide();

                    // has bundle extra
                    if (mBundleExtraWifiInfo != null) {
                        // has connected to specific network
                        WifiInfo cWifiInfo = mWifiCtrl.getConnectedSpecificWifiInfo(mBundleExtraWifiInfo_SSID, mBundleExtraWifiInfo_BSSID);
                        if (cWifiInfo != null) {
                            // While on the device's AP, the device is reached at the phone's DHCP
                            // gateway address and receives the home SSID and password.
                            startSetDeviceToWifiApThread(Common.ipAddressToString(mWifiCtrl.getDhcpInfo().gateway),
                                                            mTryToConnectWifiAp.wifiAp.SSID, mTryToConnectWifiAp.wifiApPwd);
                            setLogsViewVisible(true);

                            return;
                        }

                        // Not on the device's AP yet: scan for it, and the scan-results broadcast
                        // then offers the device or goes on to join the home AP.
                        if (mWifiCtrl.startScan(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startDeviceListActivity();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateUi_scanSpecificDevice(true);
                            }
                        })) {
                            updateUi_scanSpecificDevice(true);
                        }

                    } else {
                        // No device AP was handed over: join the home AP and run simple config
                        // directly.
                        mTryToConnectWifiAp.connect();
                    }
                }
            });

            // Starts with NONE selected and an empty password; animate false only changes how the
            // selection is drawn.
            mSecurityType_Sp.setSelection(0, false);
            mPassword_Et.setText("");
        }

        ((ToggleButton) findViewById(R.id.tbtn_show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches between visible and hidden password input, then puts the cursor back at
                // the end of the text.
                if (isChecked) {
                    buttonView.setBackgroundResource(R.mipmap.ic_visibility_active);
                    mPassword_Et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    buttonView.setBackgroundResource(R.mipmap.ic_visibility);
                    mPassword_Et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mPassword_Et.setSelection(mPassword_Et.getText().length());
            }
        });

        // The Add button sits in the list footer; clicking it restarts the add thread on the
        // current list.
        View footerView = getLayoutInflater().inflate(R.layout.footerview_add, null);
        mAdd_Btn = (Button) footerView.findViewById(R.id.btn_add);
        mAdd_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start add-device thread.
                switchAddDeviceThread(true);
                setLogsViewVisible(true);
            }
        });

        mDeviceListAdapter = new DeviceListAdapter();
        // The empty view shows while no device has been found.
        mDeviceList_Lv = (ListViewForScrollView) findViewById(R.id.lv_device_list);
        mDeviceList_Lv.addFooterView(footerView);
        mDeviceList_Lv.setEmptyView(findViewById(R.id.emptyview_device_not_found));
        mDeviceList_Lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer's position is past the data, where getItem returns null.
                Device device = (Device) mDeviceListAdapter.getItem(position);
                if (device != null) {
                    mDeviceListAdapter.toggleSelected(device);
                }
            }
        });
        mDeviceList_Lv.setAdapter(mDeviceListAdapter);

        // Library setup: init, a handler created here on the main thread for its messages, and
        // Wi-Fi access through this activity.
        mSCLib.rtk_sc_init();
        mSCLib.TreadMsgHandler = new Handler();
        mSCLib.WifiInit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Three registrations of one receiver; the single unregisterReceiver in onPause removes
        // all of them.
        registerReceiver(mBroadcastReceiver, mWifiStateChangedActionInternetFilter);
        registerReceiver(mBroadcastReceiver, mScanResultsAvailableActionInternetFilter);
        registerReceiver(mBroadcastReceiver, mConnectivityActionInternetFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mBroadcastReceiver);
        // Clearing the pending join and its timeout first keeps later broadcasts and timers from
        // starting work while the threads are being stopped.
        mTryToConnectWifiAp = null;
        mHandler.removeCallbacks(mShowCanNotConnectToWifiApDialog);
        stopSetDeviceToWifiApThread();
        switchLocalSearchThread(false);
        stopSimpleConfigThread();
        switchAddDeviceThread(false);
        stopSetDeviceServerUriThread();
        updateUi_wifiScanning(false);

        hideScanResultsDialog(true);
        hideFoundSpecificDeviceDialog(true);
        hideCanNotConnectToWifiApDialog(true);
        hideAddDeviceFailDialog(true);
        hideHostnameChangeConfirmDialog(true);
        hideSettingDeviceFailDialog(true);

        mProcessingScreen.hide();

        mSsid_Et.clearFocus();
        mPassword_Et.clearFocus();

        mSoftKeyboard.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Common.freeMemory also runs after each simple config stop.
        Common.freeMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu, which holds only the log toggle, exists only in dev debug mode.
        if (AppConfig.isDevDebug()) {
            getMenuInflater().inflate(R.menu.activity_device_add_options, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_toggle_display_logs:
                // Flips the log panel, through setLogsViewVisible, so only in dev debug mode.
                setLogsViewVisible(!(mLogs_Flyt.getVisibility() == View.VISIBLE));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateUi_scanSpecificDevice(boolean scanSpecificDevice) {
        // Sets the flag read by the scan-results broadcast and shows the processing screen, with
        // the scanning message only when the flag is true.
        mProcessingScreen.show((mScanSpecificDevice = scanSpecificDevice) ? getString(R.string.msg_scanning_device) : "");
    }

    private void updateUi_wifiScanning(boolean isScanning) {
        // Each call removes the pending fallback, so only the latest 1000*6 = 6000 ms stop can
        // fire.
        mHandler.removeCallbacks(mUpdateUi_wifiScanningStop);
        mIsWifiScanning = isScanning;
        if (mIsWifiScanning) {
            mScanWifi_Btn.setVisibility(View.GONE);
            mWifiScanning_Pb.setVisibility(View.VISIBLE);
            // maybe don't receive any scan results.
            // set 6 seconds before hidden progress bar.
            mHandler.postDelayed(mUpdateUi_wifiScanningStop, 1000*6);
        } else {
            mScanWifi_Btn.setVisibility(View.VISIBLE);
            mWifiScanning_Pb.setVisibility(View.GONE);
        }
    }

    private void updateUi_addBtnStatus() {
        if (mAdd_Btn != null && mDeviceListAdapter != null) {
            mAdd_Btn.setEnabled(mDeviceListAdapter.getTotalSelected() > 0);
        }
    }

    private void startDeviceListActivity() {
        // Outside dev debug mode it opens the device list and finishes this activity and those
        // below it in the task through finishAffinity; in dev debug mode it stays here and only
        // hides the processing screen.
        if (!AppConfig.isDevDebug()) {
            Intent intent = new Intent(this, DeviceListActivity.class);
            startActivity(intent);
            ActivityCompat.finishAffinity(this);

        } else {
            mProcessingScreen.hide();
        }
    }

    private void switchAddDeviceThread(boolean switchOn) {
        // Restarts the chain: any running add thread is interrupted first.
        if (switchOn) {
            // turn off first.
            switchAddDeviceThread(false);

            // The adapter's own list is passed, so selection flags are read as they are when run()
            // starts.
            mAddDeviceThread = new AddDeviceThread((List) mDeviceListAdapter.getData());
            mAddDeviceThread.start();

        } else {
            if (mAddDeviceThread != null) {
                mAddDeviceThread.interrupt();
                mAddDeviceThread = null;
            }
        }
    }

    private Future<Response<JsonObject>> addDevice(final Device device) {
        final String devSn = device.uid;
        // Short name sent to the cloud is the last 5 characters of the uid: "ABCDEFGH" gives
        // "DEFGH", while a uid of 5 or fewer characters is used whole.
        String cDevSn = devSn.length() > 5 ?
                // device sn last 5 digits.
                devSn.substring(devSn.length()-5) :
                // device sn
                devSn;
        printLog(String.format("Add device(%s) to server...", devSn));

        // The third argument is 2 for device type STDN02 and 1 for any other type; the callback
        // continues the chain.
        return Cloud.addDeviceAsync(
                cDevSn,
                devSn,
                ("STDN02".equals(device.type) ? 2 : 1),
                new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        final String emptyMsg = getString(R.string.api_err_msg_add_device_fail);
                        String respMsg = "";

                        if (e == null) {
                            JsonObject resResult = result.getResult();
                            Log.d(LOG_TAG, String.format("resResult: %s", resResult));
                            printLog(resResult.toString());
                            respMsg = Cloud.getMessage(resResult);

                            // A success, or a reply message containing "sn is exist" in any letter
                            // case, counts as added; then the server check may ask first,
                            // otherwise the next device or the device list follows. When
                            // reloginIfNeed returns true, this block is skipped and the fail
                            // dialog below is shown as well.
                            if (!Cloud.reloginIfNeed(DeviceConnectAddActivity.this, respMsg)) {
                                // add success
                                if (Cloud.isSuccess(resResult) ||
                                        !TextUtils.isEmpty(respMsg) && respMsg.toLowerCase().contains("sn is exist")) {

                                    Log.d(LOG_TAG, String.format("Add device(%s) success!", devSn));

                                    if (!showHostnameChangeConfirmDialog(device)) {
                                        if (!addNextDeviceIfNeed()) {
                                            startDeviceListActivity();
                                        }
                                    }

                                    return;
                                }

                                Log.d(LOG_TAG, String.format("Add device(%s) fail!\n%s", devSn, respMsg));
                            }

                        } else {
                            e.printStackTrace();

                            Log.d(LOG_TAG, String.format("Add device(%s) error!", devSn));
                        }

                        // Reached on request errors, failed replies and relogin; respMsg stays
                        // empty when the request itself failed, so the dialog shows no detail
                        // line.
                        showAddDeviceFailDialog(devSn, respMsg);
                    }
                },
                DeviceConnectAddActivity.this
        );
    }

    private void showScanResultsDialog(List<ScanResult> scanResults) {
        // Rebuilt on every call with a fresh adapter over the given scan results.
        hideScanResultsDialog(true);
        final WifiApListAdapter wifiApListAdapter = new WifiApListAdapter();
        wifiApListAdapter.setData(scanResults, false);
        mScanResultsDialog = new AlertDialog.Builder(this).setAdapter(wifiApListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanResult wifiAp = (ScanResult) wifiApListAdapter.getItem(which);
                mSelectedWifiAp = wifiAp;

                // Lowered before setText so the generation 2 SSID watcher treats this change as a
                // pick; the watcher raises it again afterwards.
                mListenSsidTextChanged = false;
                // display ssid
                mSsid_Et.setText(wifiAp.SSID);
                mSsid_Et.setSelection(mSsid_Et.getText().length());
                mSsid_Et.clearFocus();
                // clear password editbox and set password editbox.
                mPassword_Et.setText("");
                mPassword_Et.clearFocus();

                // Sets the spinner from the AP's security: WEP 1, WPA 2, WPA2 3, anything else 0
                // for NONE; its listener then clears the password and shows or hides the password
                // row.
                switch (WifiCtrl.parseSecurityType(wifiAp.capabilities)) {
                    case WifiCtrl.WIFICIPHER_WEP:
                        mSecurityType_Sp.setSelection(1, false);
                        break;
                    case WifiCtrl.WIFICIPHER_WPA:
                        mSecurityType_Sp.setSelection(2, false);
                        break;
                    case WifiCtrl.WIFICIPHER_WPA2:
                        mSecurityType_Sp.setSelection(3, false);
                        break;
                    default:
                        mSecurityType_Sp.setSelection(0, false);
                        break;
                }

                mSoftKeyboard.hide();
            }
        }).create();
        mScanResultsDialog.setCancelable(true);
        mScanResultsDialog.setCanceledOnTouchOutside(true);
        mScanResultsDialog.show();
    }

    private void hideScanResultsDialog(boolean dismiss) {
        if (mScanResultsDialog != null) {
            // Hides and, when asked, dismisses; onPause passes true for every dialog.
            mScanResultsDialog.hide();
            if (dismiss) {
                mScanResultsDialog.dismiss();
            }
        }
    }

    private void showFoundSpecificDeviceDialog(final ScanResult wifiAp) {
        hideFoundSpecificDeviceDialog(true);

        // Built once and reused. Yes goes back to the previous screen; No goes on joining the home
        // AP through mTryToConnectWifiAp, if one is still pending.
        if (mFoundSpecificDeviceDialog == null) {
            mFoundSpecificDeviceDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.dlg_content_found_specific_device)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setNeutralButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTryToConnectWifiAp != null) {
                            mTryToConnectWifiAp.connect();
                        }
                    }
                })
                .create();
            // The buttons exist once the dialog is shown, so their all-caps text is turned off
            // from the show listener.
            mFoundSpecificDeviceDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
            });
        }

        mFoundSpecificDeviceDialog.show();

        mProcessingScreen.hide();
    }

    private void hideFoundSpecificDeviceDialog(boolean dismiss) {
        if (mFoundSpecificDeviceDialog != null) {
            mFoundSpecificDeviceDialog.hide();
            if (dismiss) {
                mFoundSpecificDeviceDialog.dismiss();
            }
        }
    }

    private void showSettingDeviceFailDialog() {
        hideSettingDeviceFailDialog(true);

        // Called from worker threads, so the dialog is built and shown on the UI thread. OK
        // continues the add queue only while the add thread is alive.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSettingDeviceFailDialog == null) {
                    mSettingDeviceFailDialog = new AlertDialog.Builder(DeviceConnectAddActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.dlg_content_setting_device_fail)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addNextDeviceIfNeed();
                                }
                            })
                            .create();
                    mSettingDeviceFailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                        }
                    });
                }

                mSettingDeviceFailDialog.show();

                mProcessingScreen.hide();
            }
        });

    }

    private void hideSettingDeviceFailDialog(boolean dismiss) {
        if (mSettingDeviceFailDialog != null) {
            mSettingDeviceFailDialog.hide();
            if (dismiss) {
                mSettingDeviceFailDialog.dismiss();
            }
        }
    }

    private void showCanNotConnectToWifiApDialog() {
        hideCanNotConnectToWifiApDialog(true);

        // Shown by the 30-second connect timeout; OK only dismisses it, leaving the user on this
        // screen.
        if (mCanNotConnectToWifiApDialog == null) {
            mCanNotConnectToWifiApDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.dlg_content_can_not_connect_to_wifi_ap)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            mCanNotConnectToWifiApDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
            });
        }

        mCanNotConnectToWifiApDialog.show();

        mProcessingScreen.hide();
    }

    private void hideCanNotConnectToWifiApDialog(boolean dismiss) {
        if (mCanNotConnectToWifiApDialog != null) {
            mCanNotConnectToWifiApDialog.hide();
            if (dismiss) {
                mCanNotConnectToWifiApDialog.dismiss();
            }
        }
    }
    private void showAddDeviceFailDialog(String deviceSn, String errorMsg) {
        hideAddDeviceFailDialog(true);

        // The dialog is built once and reused; its message is set again on every show, so it
        // carries the current error text.
        String message = new StringBuilder()
                .append(getString(R.string.dlg_content_add_device_fail))
                .append(!TextUtils.isEmpty(errorMsg) ? String.format("\n(%s)", errorMsg) : "")
                .toString();
        if (mAddDeviceFailDialog == null) {
            mAddDeviceFailDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK moves on: the next queued device if the add thread is still alive,
                        // else the device list.
                        if (!addNextDeviceIfNeed()) {
                            startDeviceListActivity();
                        }
                    }
                })
                .create();
            mAddDeviceFailDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                }
            });
        }
        mAddDeviceFailDialog.setMessage(message);

        mAddDeviceFailDialog.show();

        mProcessingScreen.hide();
    }

    private void hideAddDeviceFailDialog(boolean dismiss) {
        if (mAddDeviceFailDialog != null) {
            mAddDeviceFailDialog.hide();
            if (dismiss) {
                mAddDeviceFailDialog.dismiss();
            }
        }
    }

    // Returns true when a dialog was posted asking to point the device at the app's server; the
    // caller then waits for the dialog's buttons to continue the chain. Returns false when no
    // change is needed, and the caller continues itself.
    private boolean showHostnameChangeConfirmDialog(final Device device) {
        hideHostnameChangeConfirmDialog(true);

        final String devSn = device.uid;
        final String devUrl = device.url;
        final int devPort = device.port;
        final String devSurl = device.surl;
        final int devEncrypt = device.encrypt;
        final int srvEncrypt;
        final boolean isNeedHostnameChangeConfirm;
        boolean isShowedHostnameChangeConfirmDialog = false;

        // The app server's host comes from the cloud URL and the device's from the surl it
        // reported.
        String serverUri = Cloud.getUrl(this);
        boolean serverUriIsOthers = mAppSharedPreferences.getServerUriOthersFlagFromSharedPreferences();
        final String appSrvAddr = extractSSrvAddr(serverUri);
        final String devSrvAddr = extractSSrvAddr(devSurl);

        {// srvEncrypt
            int tempSrvEncrypt;
            if (serverUri.startsWith("http://")) {
                tempSrvEncrypt = 0;
            } else {
                // an ip address is taken as unencrypted.
                tempSrvEncrypt = Common.isIp(appSrvAddr) ? 0 : 1;
            }
            srvEncrypt = tempSrvEncrypt;
        }

        isNeedHostnameChangeConfirm =
                devEncrypt >= 0 &&
                (!appSrvAddr.equals(devSrvAddr) ||
                  serverUriIsOthers && (srvEncrypt != devEncrypt)) &&
                !TextUtils.isEmpty(devUrl) && devPort > 0;

        if (isNeedHostnameChangeConfirm) {

            final boolean cServerUriIsOthers = serverUriIsOthers;

            // Built on the UI thread, as this is reached from the cloud callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With a custom server the app's encryption is sent; otherwise the device
                    // keeps its own.
                    final int encrypt = cServerUriIsOthers ? srvEncrypt : devEncrypt;

                    mHostnameChangeConfirmDialog = new AlertDialog.Builder(DeviceConnectAddActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.dlg_content_different_hostname_confirm_change)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startSetDeviceServerUriThread(devSn, appSrvAddr, devUrl, devPort, encrypt);
                                }
                            })
                            .setNeutralButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!addNextDeviceIfNeed()) {
                                        startDeviceListActivity();
                                    }
                                }
                            })
                            .create();
                    mHostnameChangeConfirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                        }
                    });
                    mHostnameChangeConfirmDialog.show();

                    mProcessingScreen.hide();
                }
            });

            // True as soon as the dialog is posted, before it is shown.
            isShowedHostnameChangeConfirmDialog = true;
        }

        return isShowedHostnameChangeConfirmDialog;
    }

    private void hideHostnameChangeConfirmDialog(boolean dismiss) {
        if (mHostnameChangeConfirmDialog != null) {
            mHostnameChangeConfirmDialog.hide();
            if (dismiss) {
                mHostnameChangeConfirmDialog.dismiss();
            }
        }
    }

}
