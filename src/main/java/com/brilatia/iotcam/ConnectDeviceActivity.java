/*
 * Lets the user pick a scanned Wi-Fi access point, waits for the phone to join it and then checks
 * that the device behind it answers before moving on to DeviceConnectAddActivity. A refresh clears
 * the list and starts a scan, and the scan-results broadcast fills the list. Tapping an item opens
 * a WifiCtrl dialog whose connect callback records the chosen AP and starts a 30 second timeout. A
 * later connectivity broadcast on that AP cancels the timeout and starts a VerifyDeviceThread
 * against the DHCP gateway. onPause undoes all of this: it unregisters the receiver, drops the
 * pending AP, timeout and thread, and closes the dialogs.
 */
package com.brilatia.iotcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilatia.iotcam.api.DeviceClient_SONiX;
import com.brilatia.iotcam.module.WifiCtrl;
import com.brilatia.iotcam.ui.ListAdapter;
import com.brilatia.iotcam.ui.ProcessingScreen;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;

import org.json.JSONObject;

public class ConnectDeviceActivity extends AppCompatActivity implements
        WifiCtrl.WifiApInfoDialogButtonListener {
    private final String LOG_TAG = this.getClass().getSimpleName();

    private Toast mToast;
    private WifiCtrl mWifiCtrl;
    private ProcessingScreen mProcessingScreen;
    private SwipeRefreshLayout mSwipeRefreshLayout_Wg;
    private SwipeRefreshLayout.OnRefreshListener mSRLytOnRefreshListener;
    private WifiApListAdapter mWifiApListAdapter;
    private AlertDialog mConnectedDeviceIncorrectDialog;
    private DeviceClient_SONiX mDeviceClient_SONiX;
    private Thread mVerifyDeviceThread;
    /**
     * Set by onConnectClick. It is cleared on the first connectivity broadcast that finds Wi-Fi
     * connected, whether or not the match succeeds, and again in onPause.
     */
    private ScanResult mTryToConnectWifiAp;

    private IntentFilter mWifiStateChangedActionInternetFilter =
            new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
    private IntentFilter mScanResultsAvailableActionInternetFilter =
            new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    private IntentFilter mConnectivityActionInternetFilter =
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * One receiver serves all three filters above. Each Wi-Fi state is read once, before the
     * action is examined, so every branch works from the same snapshot.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isWifiEnabled = mWifiCtrl.isWifiEnabled();
            boolean isWifiDisabled = mWifiCtrl.isWifiDisabled();
            boolean isConnectedWifi = mWifiCtrl.isConnectedWifi();

            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Wi-Fi is enabled or disabled.
                if (isWifiEnabled || isWifiDisabled) {
                    // Only the settled enabled or disabled states trigger a refresh; the enabling
                    // and disabling states in between are ignored.
                    mSRLytOnRefreshListener.onRefresh();
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Wi-Fi scan is done.
                if (isWifiEnabled && mWifiApListAdapter.getCount() == 0) {
                    // Get scanned Wi-Fi list results.
                    mWifiApListAdapter.setData(mWifiCtrl.getScanResultsNoEAPOnlySpecificDevice());
                    // This ends the spinner that onRefresh started. The branch runs only while the
                    // adapter is empty, so further scan broadcasts don't replace a filled list
                    // until the next refresh clears it.
                    mSwipeRefreshLayout_Wg.setRefreshing(false);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Wi-Fi connected state is changed.
                if (isWifiEnabled) {
                    // Redraws the rows so the SSID colour in getView follows the new connection.
                    mWifiApListAdapter.notifyDataChanged();
                    if (mTryToConnectWifiAp != null && isConnectedWifi) {
                        // A non-null result is taken to mean the phone is now on the chosen AP. If
                        // the phone joined some other network instead, the AP is still reset below
                        // but the timeout stays posted and fires later.
                        WifiInfo wifiInfo = mWifiCtrl.getConnectedSpecificWifiInfo(
                                mTryToConnectWifiAp.SSID, null);
                        if (wifiInfo != null) {
                            mHandler.removeCallbacks(mShowCanNotConnectToDeviceMsg);
                            // The gateway address from DHCP, converted to text, is used as the
                            // device's IP.
                            startVerifyDeviceThread(Common.ipAddressToString(
                                    mWifiCtrl.getDhcpInfo().gateway), wifiInfo);
                        }
                        // Reset.
                        mTryToConnectWifiAp = null;
                    }
                }

                // Runs on every connectivity change, whatever the Wi-Fi state, so the info dialog
                // never stays open across a change of connection.
                mWifiCtrl.hideWifiApInfoDialog(true);
            }
        }
    };
    private Handler mHandler = new Handler();
    /**
     * The timeout for a connect attempt. It is posted by onConnectClick and removed either by a
     * matching connectivity broadcast or by onPause.
     */
    private Runnable mShowCanNotConnectToDeviceMsg = new Runnable() {
        @Override
        public void run() {
            mProcessingScreen.hide();
            mToast.show(getString(R.string.msg_can_not_connect_to_device));
            mSRLytOnRefreshListener.onRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWifiCtrl = new WifiCtrl(this);

        setContentView(R.layout.activity_connect_device);

        // Setup screen.
        setupAppBar();
        initUiModule();

        // Setup refresh button.
        ImageButton refresh_Ibtn = (ImageButton) findViewById(R.id.ibtn_refresh);
        refresh_Ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the click while a scan is already showing the spinner, so two scans never
                // overlap.
                if (!mSwipeRefreshLayout_Wg.isRefreshing()) {
                    mSRLytOnRefreshListener.onRefresh();
                }
            }
        });

        // Setup swipe refresh layout.
        mSRLytOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mWifiCtrl.hideWifiApInfoDialog(true);

                // The list is cleared before the scan starts, so that the scan-results branch of
                // the receiver sees a count of 0 and fills it.
                mWifiApListAdapter.clearData();
                // The spinner shows only if startScan reports that it started a scan. The listener
                // passed in finishes this activity whenever WifiCtrl invokes it.
                mSwipeRefreshLayout_Wg.setRefreshing(mWifiCtrl.startScan(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }));
            }
        };
        mSwipeRefreshLayout_Wg = (SwipeRefreshLayout) findViewById(R.id.w_swipe_refresh_layout);
        mSwipeRefreshLayout_Wg.setColorSchemeResources(R.color.md_light_blue_600);
        mSwipeRefreshLayout_Wg.setOnRefreshListener(mSRLytOnRefreshListener);

        // Setup Wi-Fi AP list.
        mWifiApListAdapter = new WifiApListAdapter();
        ListView wifiApList_Lv = (ListView) findViewById(R.id.lv_wifi_ap_list);
        wifiApList_Lv.setEmptyView(findViewById(R.id.emptyview_no_wifi_ap));
        wifiApList_Lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog's buttons lead back to onConnectClick or onVerifyClick through the
                // listener interface this activity implements.
                mWifiCtrl.showWifiApInfoDialog((ScanResult) mWifiApListAdapter.getItem(position), WifiCtrl.WIFI_AP_INFO_DIALOG_OPTS_NONE);
            }
        });
        wifiApList_Lv.setAdapter(mWifiApListAdapter);

        Button skipThisStep_Btn = (Button) findViewById(R.id.btn_skip_this_step);
        skipThisStep_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null WifiInfo starts the next activity without the extra bundle.
                startDeviceConnectAddActivity(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register broadcast receiver.
        registerReceiver(mBroadcastReceiver, mWifiStateChangedActionInternetFilter);
        registerReceiver(mBroadcastReceiver, mScanResultsAvailableActionInternetFilter);
        registerReceiver(mBroadcastReceiver, mConnectivityActionInternetFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister broadcast receiver.
        unregisterReceiver(mBroadcastReceiver);

        // Hide and clear.
        mWifiApListAdapter.clearData(false);
        // Dropping the pending AP, the timeout and the verify thread means a result from before
        // the pause can't act after resume.
        mTryToConnectWifiAp = null;
        mHandler.removeCallbacks(mShowCanNotConnectToDeviceMsg);
        endVerifyDeviceThread();
        hideConnectedDeviceIncorrectDialog(true);
        mWifiCtrl.hideAskToEnableWifiDialog(true);
        mWifiCtrl.hideWifiApInfoDialog(true);
        mProcessingScreen.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.freeMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back key.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onConnectClick(ScanResult wifiAp) {
        // Enable processing screen.
        mTryToConnectWifiAp = wifiAp;
        mProcessingScreen.show(getString(R.string.msg_connecting_to_device));
        // 30 * 1000 ms gives the phone 30 s to join the AP before the failure message and a new
        // scan.
        mHandler.postDelayed(mShowCanNotConnectToDeviceMsg, 30 * 1000);
    }

    @Override
    public void onVerifyClick(WifiInfo wifiInfo) {
        // Verifies the connection the phone already has, so no target AP or timeout is involved.
        startVerifyDeviceThread(Common.ipAddressToString(
                mWifiCtrl.getDhcpInfo().gateway), wifiInfo);
    }

    private void startVerifyDeviceThread(String ip, WifiInfo wifiInfo) {
        // Start verify thread.
        endVerifyDeviceThread();
        // Any earlier thread is ended first, so only one verify runs at a time.
        mVerifyDeviceThread = new VerifyDeviceThread(ip, wifiInfo);
        mVerifyDeviceThread.start();
    }

    /**
     * The interrupt comes before disconnecting the client, so the thread, once the disconnect
     * releases its blocking request, always finds itself interrupted; the client field itself is
     * kept and replaced on the next verify.
     */
    private void endVerifyDeviceThread() {
        // Stop verify thread.
        if (mVerifyDeviceThread != null) {
            mVerifyDeviceThread.interrupt();
            mVerifyDeviceThread = null;
        }
        if (mDeviceClient_SONiX != null) {
            mDeviceClient_SONiX.disconnect();
        }
    }

    private void initUiModule() {
        mToast = new Toast(this);
        mProcessingScreen = new ProcessingScreen(this,
                findViewById(R.id.rlyt_processing_screen));
    }

    private void setupAppBar() {
        // Setup toolbar.
        Toolbar toolbar_Wg = (Toolbar) findViewById(R.id.w_toolbar);
        toolbar_Wg.setTitle(R.string.connect_device);
        toolbar_Wg.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar_Wg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showConnectedDeviceIncorrectDialog() {
        // Posted to the UI thread because VerifyDeviceThread calls this from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideConnectedDeviceIncorrectDialog(true);

                // The dialog is built once and reused; the earlier hide with dismiss only closes
                // its window. Pressing OK starts a new scan.
                if (mConnectedDeviceIncorrectDialog == null) {
                    mConnectedDeviceIncorrectDialog =
                            new AlertDialog.Builder(ConnectDeviceActivity.this)
                                    .setCancelable(false)
                                    .setMessage(R.string.dlg_content_phonepad_connected_device_is_not_specific_device)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mSRLytOnRefreshListener.onRefresh();
                                        }
                                    })
                                    .create();
                    mConnectedDeviceIncorrectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            AlertDialog alertDialog = (AlertDialog) dialog;

                            // Turns off upper-casing of the button labels once the dialog's
                            // buttons exist.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                        }
                    });
                }
                mConnectedDeviceIncorrectDialog.show();

                // Dismiss processing screen.
                mProcessingScreen.hide();
            }
        });
    }

    /**
     * Hiding alone keeps the window; passing true also dismisses it. The dialog object is kept
     * either way.
     */
    private void hideConnectedDeviceIncorrectDialog(boolean isDismiss) {
        if (mConnectedDeviceIncorrectDialog != null) {
            // Hide dialog, and dismiss it if requested.
            mConnectedDeviceIncorrectDialog.hide();
            if (isDismiss) {
                mConnectedDeviceIncorrectDialog.dismiss();
            }
        }
    }

    private void startDeviceConnectAddActivity(WifiInfo wifiInfo) {
        // Start DeviceConnectAddActivity.
        Intent intent = new Intent(ConnectDeviceActivity.this,
                DeviceConnectAddActivity.class);
        // The bundle goes under this class's simple name and the WifiInfo under "wifiInfo", so the
        // receiving activity must read those same keys.
        if (wifiInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("wifiInfo", wifiInfo);
            intent.putExtra(ConnectDeviceActivity.class.getSimpleName(), bundle);
        }
        startActivity(intent);

        Common.freeMemory();
    }

    /**
     * Verify device thread.
     */
    private class VerifyDeviceThread extends Thread {
        private String mIp;
        private WifiInfo mWifiInfo;
        /**
         * A private copy of the client, so this run keeps using its own client even after a newer
         * thread replaces the activity's field.
         */
        private DeviceClient_SONiX mDeviceClient;

        /**
         * The client is made here, on the UI thread, so endVerifyDeviceThread always finds this
         * run's client to disconnect.
         */
        public VerifyDeviceThread(String ip, WifiInfo wifiInfo) {
            mIp = ip;
            mWifiInfo = wifiInfo;
            mDeviceClient = mDeviceClient_SONiX = new DeviceClient_SONiX(mIp);
            mDeviceClient.setListener(ConnectDeviceActivity.this);
        }

        @Override
        public void run() {
            mProcessingScreen.show(getString(R.string.msg_checking_device));

            // Check device.
            JSONObject respResult = mDeviceClient.getDeviceParameter();
            // An interrupt means endVerifyDeviceThread ended this verify, e.g. on pause, so the
            // result is dropped.
            if (isInterrupted()) {
                return;
            }
            // Success opens the add screen with the verified WifiInfo; any other response shows
            // the incorrect-device dialog.
            if (DeviceClient_SONiX.isSuccess(respResult)) {
                startDeviceConnectAddActivity(mWifiInfo);
            } else {
                showConnectedDeviceIncorrectDialog();
            }
        }
    }

    /**
     * Wi-Fi AP list adapter.
     */
    private class WifiApListAdapter extends ListAdapter {
        /**
         * The inflater is taken from the activity once, when the adapter is built.
         */
        private LayoutInflater mLayoutInflator = getLayoutInflater();

        public WifiApListAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rtnView = convertView;
            ViewHolder viewHolder;

            ScanResult wifiAp = (ScanResult) getItem(position);

            // Rows are recycled: a new view is inflated only when no convertView is given, and its
            // child views are cached in a ViewHolder tag.
            if (convertView == null) {
                rtnView = mLayoutInflator.inflate(R.layout.item_scanned_wifi_ap, parent, false);

                // Setup ViewHolder.
                viewHolder = new ViewHolder();
                viewHolder.signalStrength_Iv = (ImageView) rtnView.findViewById(R.id.iv_signal_strength);
                viewHolder.passwordLock_Iv = (ImageView) rtnView.findViewById(R.id.iv_password_lock);
                viewHolder.ssid_Tv = (TextView) rtnView.findViewById(R.id.tv_ssid);
                rtnView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rtnView.getTag();
            }

            // Setup view.
            String ssid = wifiAp == null ? null : wifiAp.SSID;
            String bssid = wifiAp == null ? null : wifiAp.BSSID;
            int encryptType = WifiCtrl.parseSecurityType(
                    wifiAp == null ? null : wifiAp.capabilities);
            // With 5 levels the result lies from 0 to 4. For example -50 dBm gives 4 and the
            // more-than-80 icon, while Integer.MIN_VALUE gives 0 and the more-than-0 icon.
            int signalStrength =
                    WifiManager.calculateSignalLevel(wifiAp == null ? Integer.MIN_VALUE : wifiAp.level, 5);

            viewHolder.ssid_Tv.setText(ssid);
            // The SSID is blue when the phone is currently connected to this SSID and BSSID, and
            // grey otherwise.
            viewHolder.ssid_Tv.setTextColor(getColor(
                    mWifiCtrl.getConnectedSpecificWifiInfo(ssid, bssid) != null ?
                            R.color.md_blue_600 : R.color.md_grey_200));
            // The lock shows for every security type except WIFICIPHER_NOPASS.
            viewHolder.passwordLock_Iv.setVisibility(
                    encryptType != WifiCtrl.WIFICIPHER_NOPASS ? View.VISIBLE : View.GONE);
            viewHolder.signalStrength_Iv.setImageResource(
                    signalStrength == 4 ? R.mipmap.ic_signal_strength_more_than_80 :
                            signalStrength == 3 ? R.mipmap.ic_signal_strength_more_than_60 :
                                    signalStrength == 2 ? R.mipmap.ic_signal_strength_more_than_40 :
                                            signalStrength == 1 ? R.mipmap.ic_signal_strength_more_than_20 :
                                                    R.mipmap.ic_signal_strength_more_than_0);

            return rtnView;
        }

        /**
         * Holds the row's child views so getView doesn't call findViewById again on recycled rows.
         */
        class ViewHolder {
            ImageView signalStrength_Iv;
            ImageView passwordLock_Iv;
            TextView ssid_Tv;
        }
    }
}
