/*
 * Wraps Android's WifiManager and ConnectivityManager to scan for access points, show dialogs
 * about a chosen access point, and add, connect, remove or reprioritise saved networks.
 * parseSecurityType turns a scan result's capabilities string into one of the WIFICIPHER codes.
 * That code picks the dialog branch in showWifiApInfoDialog, decides whether the password is
 * valid, and shapes the WifiConfiguration that createWifiInfo builds. Button presses are reported
 * to a WifiApInfoDialogButtonListener, taken from the constructing Context or later from a
 * Fragment, before the class adds or enables the network itself. Each dialog field holds one
 * dialog at a time, and each show method dismisses the previous dialog first; creatWifiLock must
 * run before either lock method.
 */
package com.brilatia.iotcam.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilatia.iotcam.R;
import com.brilatia.iotcam.ui.Toast;
import com.brilatia.iotcam.util.Common;
import com.brilatia.iotcam.util.HashUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Context given to the constructor must be an Activity, because both the constructor and
 * showWifiApInfoDialog cast it to one.
 */
public class WifiCtrl {

    /**
     * Private option codes that the list dialog passes when it re-opens itself; neither equals
     * WIFI_AP_INFO_DIALOG_OPTS_LIST (0), so the re-opened dialog takes the detail branch.
     */
    private final int WIFI_AP_INFO_DIALOG_OPTS_LIST_CONNECT = 0x01;
    private final int WIFI_AP_INFO_DIALOG_OPTS_LIST_RECONFIGURE = 0x02;
    public static final int WIFI_AP_INFO_DIALOG_OPTS_LIST = 0x00;
    /**
     * Any value other than WIFI_AP_INFO_DIALOG_OPTS_LIST, including this -1, makes
     * showWifiApInfoDialog skip the list and show the detail dialog directly.
     */
    public static final int WIFI_AP_INFO_DIALOG_OPTS_NONE = -1;

    /**
     * Security codes returned by parseSecurityType and getConnectedWifiSecurityType;
     * passwordIsValid and createWifiInfo compare against them, so their values must stay distinct.
     */
    public static final byte WIFICIPHER_NOPASS = 0;
    public static final byte WIFICIPHER_WEP = 1;
    public static final byte WIFICIPHER_WPA = 2;
    public static final byte WIFICIPHER_WPA2 = 3;
    public static final byte WIFICIPHER_WPA_EAP = 4;

    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private AlertDialog mWifiApInfoDialog;
    private AlertDialog mAskToEnableWifiDialog;
    /**
     * Stays null when neither the Context nor a later Fragment implements the interface; the
     * connect buttons then skip the callbacks and go straight to adding or enabling the network.
     */
    private WifiApInfoDialogButtonListener mWifiApInfoDialogButtonListener;
    /**
     * Null until creatWifiLock runs; acquireWifiLock and releaseWifiLock dereference it without a
     * check.
     */
    private WifiManager.WifiLock mWifiLock;
    private Toast mToast;

    /**
     * onConnectClick fires when the chosen access point is not the current connection, just before
     * the network is added or enabled; onVerifyClick fires instead when it already is, and then no
     * connect call follows.
     */
    public interface WifiApInfoDialogButtonListener {
        void onConnectClick(ScanResult wifiAp);

        void onVerifyClick(WifiInfo connectedWifiInfo);
    }
    public WifiCtrl(Context context) {
        mContext = context;
        // A Context that implements the listener is picked up automatically;
        // setWifiApInfoDialogButtonListener can replace it later.
        if (mContext instanceof WifiApInfoDialogButtonListener) {
            mWifiApInfoDialogButtonListener = (WifiApInfoDialogButtonListener) mContext;
        }
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This cast throws ClassCastException for a non-Activity Context, so the object cannot be
        // built from an application Context.
        mToast = new Toast((Activity) mContext);
    }

    /**
     * Replaces the listener only when the fragment implements the interface; otherwise the earlier
     * listener is kept. Returns this so calls can be chained.
     */
    public WifiCtrl setWifiApInfoDialogButtonListener(Fragment fragment) {
        if (fragment instanceof WifiApInfoDialogButtonListener) {
            mWifiApInfoDialogButtonListener = (WifiApInfoDialogButtonListener) fragment;
        }
        return this;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * True only in WIFI_STATE_DISABLED, so during the enabling, disabling or unknown states both
     * this and isWifiEnabled return false.
     */
    public boolean isWifiDisabled() {
        return mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
    }

    /**
     * The result of WifiManager.setWifiEnabled is not checked; the toast is shown on every enable
     * request and never on disable.
     */
    public void setWifiEnabled(boolean enabled) {
        mWifiManager.setWifiEnabled(enabled);
        if (enabled) {
            mToast.show(mContext.getString(R.string.msg_wifi_enabling));
        }
    }

    /**
     * Always rebuilds the dialog after dismissing any earlier one, but shows it only when Wi-Fi is
     * off, returning true in that case. Button handlers are set in the show listener instead of
     * the builder, so each handler runs the caller's callback and then dismisses the dialog
     * itself.
     */
    public boolean showAskToEnableWifiDialogIfNeed(final View.OnClickListener neutralBtnClk, final View.OnClickListener positiveBtnClk) {
        hideAskToEnableWifiDialog(true);
        mAskToEnableWifiDialog = new AlertDialog.Builder(mContext)
            .setCancelable(false)
            .setTitle(R.string.dlg_title_requires_wifi_enabled)
            .setMessage(R.string.dlg_content_ask_whether_enable_wifi)
            .setPositiveButton(R.string.btn_yes, null)
            .setNeutralButton(R.string.btn_no, null)
            .create();
        mAskToEnableWifiDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final AlertDialog alertDialog = (AlertDialog) dialog;
                final Button positive_Btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive_Btn.setAllCaps(false);
                positive_Btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Wi-Fi is switched on before the caller's callback runs, so the callback
                        // sees the enable request already made.
                        setWifiEnabled(true);
                        if (positiveBtnClk != null) {
                            positiveBtnClk.onClick(view);
                        }
                        alertDialog.dismiss();
                    }
                });
                Button negative_Btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative_Btn.setAllCaps(false);
                negative_Btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                Button neutral_Btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutral_Btn.setAllCaps(false);
                neutral_Btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (neutralBtnClk != null) {
                            neutralBtnClk.onClick(view);
                        }
                        alertDialog.dismiss();
                    }
                });
            }
        });
        // With Wi-Fi already on, the freshly built dialog is kept in the field unshown and the
        // method returns false.
        if (!isWifiEnabled()) {
            mAskToEnableWifiDialog.show();
            return true;
        }
        return false;
    }

    /**
     * With dismiss false the dialog is only hidden and can be shown again; the field is not
     * cleared in either case.
     */
    public void hideAskToEnableWifiDialog(boolean dismiss) {
        if (mAskToEnableWifiDialog != null) {
            mAskToEnableWifiDialog.hide();
            if (dismiss) {
                mAskToEnableWifiDialog.dismiss();
            }
        }
    }

    /**
     * Returns the live WifiInfo only when the active network is a connected, available Wi-Fi
     * network whose SSID matches, quoted or not, and the bssid argument is null, empty or equal
     * ignoring case; otherwise null. Example: ssid Home against getSSID() "\"Home\"" with an empty
     * bssid returns the info.
     */
    public WifiInfo getConnectedSpecificWifiInfo(String ssid, String bssid) {
        WifiInfo cWifiInfo = getConnectionInfo();
        String _ssid = (cWifiInfo == null ? null : cWifiInfo.getSSID());
        String _bssid = (cWifiInfo == null ? null : cWifiInfo.getBSSID());
        if (!(isConnectedWifi() && (cWifiInfo != null) && ((TextUtils.isEmpty(bssid) || isSameBssid(bssid, _bssid)) && isSameSsid(ssid, _ssid)))) {
            cWifiInfo = null;
        }
        return cWifiInfo;
    }

    //定义几种加密方式，一种是WEP，一种是WPA，还有没有密码的情况
    public int getConnectedWifiSecurityType(WifiConfiguration wifiConfiguration) {
        // A null configuration gives NOPASS. WPA_PSK is checked first: with RSN set it is WPA2,
        // otherwise WPA. Next come WPA_EAP or IEEE8021X, then a non-null first WEP key, and
        // otherwise NOPASS. A config allowing both PSK and EAP therefore reports WPA or WPA2.
        if (wifiConfiguration != null) {
            BitSet allowedKeyManagement = wifiConfiguration.allowedKeyManagement;
            if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                BitSet allowedProtocols = wifiConfiguration.allowedProtocols;
                if (allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
                    return WIFICIPHER_WPA2;
                } else {
                    return WIFICIPHER_WPA;
                }
            } else if (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                return WIFICIPHER_WPA_EAP;
            } else if (wifiConfiguration.wepKeys[0] != null) {
                return WIFICIPHER_WEP;
            } else {
                return WIFICIPHER_NOPASS;
            }
        }
        return WIFICIPHER_NOPASS;
    }

    public WifiConfiguration getCurrentWifiConfiguration() {
        WifiConfiguration wifiConfiguration = null;
        // Returns the first configured network whose status is CURRENT, or null when none is.
        List<WifiConfiguration> wifiConfigurationList = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfig : wifiConfigurationList) {
            if (wifiConfig.status == WifiConfiguration.Status.CURRENT) {
                wifiConfiguration = wifiConfig;
                break;
            }
        }
        return wifiConfiguration;
    }

    /**
     * With WIFI_AP_INFO_DIALOG_OPTS_LIST, shows a list whose pick re-enters this method with a
     * private connect option; any other opts builds the detail layout. The detail dialog then has
     * one of three shapes: Verify when this access point is the current connection, a password
     * form for a secured one, or a plain Connect for an open one. A null wifiAp gives null SSID,
     * BSSID and capabilities, security NOPASS and level Integer.MIN_VALUE.
     */
    public void showWifiApInfoDialog(final ScanResult wifiAp, int opts) {
        hideWifiApInfoDialog(true);
        final String ssid = wifiAp == null ? null : wifiAp.SSID;
        final String bssid = wifiAp == null ? null : wifiAp.BSSID;
        final String capabilities = wifiAp == null ? null : wifiAp.capabilities;
        // Null capabilities parse to WIFICIPHER_NOPASS, so a null wifiAp lands in the open-network
        // branch.
        final int securityType = parseSecurityType(capabilities);
        final int level = wifiAp == null ? Integer.MIN_VALUE : wifiAp.level;
        // Taken once when the dialog opens; the connect handlers call getConnectedSpecificWifiInfo
        // again at click time, since the connection may change while the dialog is up.
        final WifiInfo connectedSpecificWifiInfo = getConnectedSpecificWifiInfo(ssid, bssid);
        final boolean add_flag = false;
        final WifiConfiguration wifiConfig = null;
        View layout;
        LinearLayout dlgWifiStatus_llyt;
        LinearLayout dlgWifiSignalStrength_llyt;
        LinearLayout dlgWifiLinkSpeed_llyt;
        LinearLayout dlgWifiCapabilities_llyt;
        LinearLayout dlgWifiBssid_llyt;
        LinearLayout dlgWifiPassword_llyt;
        LinearLayout dlgWifiDhcpIp_llyt;
        LinearLayout dlgWifiGatewayIp_llyt;
        layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_wifi_ap_info, (ViewGroup) ((Activity) mContext).findViewById(R.id.dlg_wifi));
        dlgWifiStatus_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_status);
        dlgWifiSignalStrength_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_signal_strength);
        dlgWifiLinkSpeed_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_link_speed);
        dlgWifiCapabilities_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_capabilities);
        dlgWifiBssid_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_bssid);
        dlgWifiPassword_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_password);
        dlgWifiDhcpIp_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_dhcp_ip);
        dlgWifiGatewayIp_llyt = (LinearLayout) layout.findViewById(R.id.llyt_dlg_wifi_gateway_ip);

        final TextView dlgWifiStatus_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_status);
        // Defaults to disconnected; only the connected branch overwrites it.
        dlgWifiStatus_tv.setText(R.string.dlg_wifi_status_disconnected);
        final TextView dlgWifiSignalStrength_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_signal_strength);
        final TextView dlgWifiLinkSpeed_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_link_speed);
        final TextView dlgWifiCapabilities_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_capabilities);
        String supportedSecurityTypes = "";
        // Joins the labels with newlines. Example: "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" shows as
        // WPA-PSK-TKIP and WPA2-PSK-CCMP on two lines.
        for (String supportedSecurityType : getSupportedSecurityTypes(capabilities)) {
            supportedSecurityTypes += (supportedSecurityTypes.isEmpty() ? "" : "\n") + supportedSecurityType;
        }
        dlgWifiCapabilities_tv.setText(supportedSecurityTypes);
        final TextView dlgWifiBssid_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_bssid);
        final EditText dlgWifiPassword_et = (EditText) layout.findViewById(R.id.et_dlg_wifi_password);
        ToggleButton dlgWifiShowPassword_Tbtn = (ToggleButton) layout.findViewById(R.id.tbtn_dlg_wifi_show_password);
        // Switches the password field between visible and masked text as the toggle changes, and
        // swaps the toggle's icon to match.
        dlgWifiShowPassword_Tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    compoundButton.setBackgroundResource(R.mipmap.ic_visibility_active);
                    dlgWifiPassword_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    compoundButton.setBackgroundResource(R.mipmap.ic_visibility);
                    dlgWifiPassword_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end of the text after the input type changes.
                dlgWifiPassword_et.setSelection(dlgWifiPassword_et.getText().length());
            }
        });
        final TextView dlgWifiDhcpIp_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_dhcp_ip);
        final TextView dlgWifiGatewayIp_tv = (TextView) layout.findViewById(R.id.tv_dlg_wifi_gateway_ip);

        // The capabilities and BSSID rows are made visible for every detail variant; the other
        // rows stay in their layout state unless a branch below reveals them.
        dlgWifiCapabilities_llyt.setVisibility(View.VISIBLE);
        dlgWifiBssid_tv.setText(bssid);
        dlgWifiBssid_llyt.setVisibility(View.VISIBLE);

        if (opts == WIFI_AP_INFO_DIALOG_OPTS_LIST) {
            // Index 0 is always the Connect entry; the onClick switch depends on this order.
            List<String> optsList = new ArrayList<String>() {
                {
                    add(mContext.getString(R.string.dlg_wifi_opts_connect));
                }
            };
            // The reconfigure entry is appended only when this access point is not the current
            // connection and add_flag is set.
            if ((connectedSpecificWifiInfo == null) && add_flag) {
                optsList.add(mContext.getString(R.string.dlg_wifi_opts_reconfigure));
            }
            mWifiApInfoDialog = new AlertDialog.Builder(mContext)
                .setTitle(ssid)
                .setItems(optsList.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int opt) {
                        // list index 1 is the reconfigure entry
                        switch (opt) {
                            case 1:
                                showWifiApInfoDialog(wifiAp, WIFI_AP_INFO_DIALOG_OPTS_LIST_RECONFIGURE);
                                break;
                            // Index 0, or any index other than 1, re-opens the dialog with the
                            // connect option, whose value differs from
                            // WIFI_AP_INFO_DIALOG_OPTS_LIST, so the call builds the detail dialog.
                            default:
                                showWifiApInfoDialog(wifiAp, WIFI_AP_INFO_DIALOG_OPTS_LIST_CONNECT);
                                break;
                        }
                    }
                })
                .create();
            // The list dialog is shown here; every detail variant is shown by the single show call
            // at the end of the else branch.
            mWifiApInfoDialog.show();
        } else {
            if (connectedSpecificWifiInfo != null) {
                dlgWifiStatus_tv.setText(R.string.dlg_wifi_status_connected);
                // For the current connection the live RSSI from WifiInfo is shown, not the level
                // recorded in the scan result.
                dlgWifiSignalStrength_tv.setText(String.valueOf(connectedSpecificWifiInfo.getRssi()));
                dlgWifiSignalStrength_llyt.setVisibility(View.VISIBLE);
                // Formats the link speed with a unit suffix, for example 72 becomes 72Mbps.
                dlgWifiLinkSpeed_tv.setText(String.format("%dMbps", connectedSpecificWifiInfo.getLinkSpeed()));
                dlgWifiLinkSpeed_llyt.setVisibility(View.VISIBLE);
                DhcpInfo dhcpInfo = getDhcpInfo();
                // The DHCP address and gateway rows are revealed only when WifiManager returns
                // DhcpInfo.
                if (dhcpInfo != null) {
                    dlgWifiDhcpIp_tv.setText(Common.ipAddressToString(dhcpInfo.ipAddress));
                    dlgWifiDhcpIp_llyt.setVisibility(View.VISIBLE);
                    dlgWifiGatewayIp_tv.setText(Common.ipAddressToString(dhcpInfo.gateway));
                    dlgWifiGatewayIp_llyt.setVisibility(View.VISIBLE);
                }
                // Connected variant: Verify reports the connection to the listener, and Cancel
                // only dismisses.
                mWifiApInfoDialog = new AlertDialog.Builder(mContext)
                    .setTitle(ssid)
                    .setView(layout)
                    .setPositiveButton(R.string.dlg_wifi_btn_verify, null)
                    .setNeutralButton(R.string.btn_cancel, null)
                    .create();
                mWifiApInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dlgInter) {
                        final AlertDialog alertDlg = (AlertDialog)dlgInter;
                        final Button positive_Btn = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        positive_Btn.setAllCaps(false);
                        positive_Btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mWifiApInfoDialogButtonListener != null) {
                                    // Passes a fresh getConnectionInfo() taken at click time
                                    // instead of the snapshot from when the dialog opened.
                                    mWifiApInfoDialogButtonListener.onVerifyClick(getConnectionInfo());
                                }
                                alertDlg.dismiss();
                            }
                        });
                        Button negative_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negative_Btn.setAllCaps(false);
                        negative_Btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                disconnectNetwork();
                                alertDlg.dismiss();
                            }
                        });
                        Button neutral_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                        neutral_Btn.setAllCaps(false);
                        neutral_Btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDlg.dismiss();
                            }
                        });
                    }
                });
            } else {
                // Not connected, so the signal row shows the scan level, which is
                // Integer.MIN_VALUE when no access point was given.
                dlgWifiSignalStrength_tv.setText(String.valueOf(level));
                dlgWifiSignalStrength_llyt.setVisibility(View.VISIBLE);
                if (add_flag && (opts != WIFI_AP_INFO_DIALOG_OPTS_LIST_RECONFIGURE)) { // 曾经连接过的wifi
                    mWifiApInfoDialog = new AlertDialog.Builder(mContext)
                        .setTitle(ssid)
                        .setView(layout)
                        .setPositiveButton(R.string.btn_connect, null)
                        .setNeutralButton(R.string.btn_cancel, null)
                        .create();
                    mWifiApInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dlgInter) {
                            final AlertDialog alertDlg = (AlertDialog)dlgInter;
                            final Button positive_Btn = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            positive_Btn.setAllCaps(false);
                            positive_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mWifiApInfoDialogButtonListener != null) {
                                        WifiInfo connectedSpecificWifiInfo = getConnectedSpecificWifiInfo(ssid, bssid);
                                        if (connectedSpecificWifiInfo != null) {
                                            mWifiApInfoDialogButtonListener.onVerifyClick(connectedSpecificWifiInfo);
                                            alertDlg.dismiss();
                                            return;
                                        } else {
                                            mWifiApInfoDialogButtonListener.onConnectClick(wifiAp);
                                        }
                                    }
                                    connectNetwork(wifiConfig.networkId);
                                    alertDlg.dismiss();
                                }
                            });
                            Button negative_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negative_Btn.setAllCaps(false);
                            negative_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    removeNetwork(wifiConfig.networkId);
                                    alertDlg.dismiss();
                                }
                            });
                            Button neutral_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                            neutral_Btn.setAllCaps(false);
                            neutral_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDlg.dismiss();
                                }
                            });
                        }
                    });
                } else if (securityType != WIFICIPHER_NOPASS) {
                    // The password row is revealed only for secured access points.
                    dlgWifiPassword_llyt.setVisibility(View.VISIBLE);
                    mWifiApInfoDialog = new AlertDialog.Builder(mContext)
                        .setTitle(ssid)
                        .setView(layout)
                        .setPositiveButton(R.string.btn_connect, null)
                        .setNeutralButton(R.string.btn_cancel, null)
                        .create();
                    mWifiApInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dlgInter) {
                            final AlertDialog alertDlg = (AlertDialog)dlgInter;
                            final Button positive_Btn = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            positive_Btn.setAllCaps(false);
                            positive_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Read at click time, so it holds whatever the user typed,
                                    // validated by the watcher below.
                                    String password = dlgWifiPassword_et.getText().toString();
                                    if (mWifiApInfoDialogButtonListener != null) {
                                        // Re-checks the connection: if the device is already on
                                        // this access point, the listener verifies it and the
                                        // dialog closes without adding a network.
                                        WifiInfo connectedSpecificWifiInfo = getConnectedSpecificWifiInfo(ssid, bssid);
                                        if (connectedSpecificWifiInfo != null) {
                                            mWifiApInfoDialogButtonListener.onVerifyClick(connectedSpecificWifiInfo);
                                            alertDlg.dismiss();
                                            return;
                                        } else {
                                            // The connect callback runs before addNetwork, so the
                                            // listener is notified before the configuration
                                            // exists.
                                            mWifiApInfoDialogButtonListener.onConnectClick(wifiAp);
                                        }
                                    }
                                    // createWifiInfo first removes every saved configuration with
                                    // this SSID, then builds a fresh one; addNetwork saves it and
                                    // enables it. Without a listener the click comes straight
                                    // here.
                                    addNetwork(createWifiInfo(wifiAp, password));
                                    alertDlg.dismiss();
                                }
                            });
                            Button negative_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negative_Btn.setAllCaps(false);
                            negative_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDlg.dismiss();
                                }
                            });
                            Button neutral_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                            neutral_Btn.setAllCaps(false);
                            neutral_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDlg.dismiss();
                                }
                            });
                            // Connect is enabled only while the typed text satisfies
                            // passwordIsValid for this security type.
                            dlgWifiPassword_et.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // Example: for WPA2, a 7-character password disables Connect
                                    // and an 8-character one enables it; for WEP, 5 characters are
                                    // enough.
                                    positive_Btn.setEnabled(passwordIsValid(securityType, editable.toString()));
                                }
                            });
                            // force to call afterTextChanged()
                            dlgWifiPassword_et.setText("");
                        }
                    });
                } else { // 无密码的wifi直接连接
                    // Open-network variant: no password row, and Connect builds the configuration
                    // with a null password.
                    mWifiApInfoDialog = new AlertDialog.Builder(mContext)
                        .setTitle(ssid)
                        .setView(layout)
                        .setPositiveButton(R.string.btn_connect, null)
                        .setNeutralButton(R.string.btn_cancel, null)
                        .create();
                    mWifiApInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dlgInter) {
                            final AlertDialog alertDlg = (AlertDialog)dlgInter;
                            final Button positive_Btn = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            positive_Btn.setAllCaps(false);
                            positive_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mWifiApInfoDialogButtonListener != null) {
                                        WifiInfo connectedSpecificWifiInfo = getConnectedSpecificWifiInfo(ssid, bssid);
                                        if (connectedSpecificWifiInfo != null) {
                                            mWifiApInfoDialogButtonListener.onVerifyClick(connectedSpecificWifiInfo);
                                            alertDlg.dismiss();
                                            return;
                                        } else {
                                            mWifiApInfoDialogButtonListener.onConnectClick(wifiAp);
                                        }
                                    }
                                    // A null password gives length 0 in createWifiInfo; for an
                                    // open network the config gets an empty quoted WEP key and key
                                    // management NONE.
                                    addNetwork(createWifiInfo(wifiAp, null));
                                    alertDlg.dismiss();
                                }
                            });
                            Button negative_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                            negative_Btn.setAllCaps(false);
                            negative_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDlg.dismiss();
                                }
                            });
                            Button neutral_Btn = alertDlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                            neutral_Btn.setAllCaps(false);
                            neutral_Btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDlg.dismiss();
                                }
                            });
                        }
                    });
                }
            }
            // Shows whichever detail dialog the branches above stored in the field.
            mWifiApInfoDialog.show();
        }
    }

    /**
     * As with the ask dialog, dismiss false only hides it, and the field keeps the dialog either
     * way.
     */
    public void hideWifiApInfoDialog(boolean dismiss) {
        if (mWifiApInfoDialog != null) {
            mWifiApInfoDialog.hide();
            if (dismiss) {
                mWifiApInfoDialog.dismiss();
            }
        }
    }

    /**
     * NOPASS is always valid, even with a null password. WEP needs at least 5 characters, and
     * every other type at least 8. For any type but NOPASS the password must not be null.
     */
    public static boolean passwordIsValid(int securityType, String password) {
        return (securityType == WIFICIPHER_NOPASS) ||
            ((securityType == WIFICIPHER_WEP) && (password.length() >= 5)) ||
            (password.length() >= 8);
    }

    /**
     * Requires creatWifiLock to have been called, since mWifiLock starts null.
     */
    public void acquireWifiLock() {
        mWifiLock.acquire();
    }

    public void releaseWifiLock() {
        // Releases only a held lock, so calling this when the lock is not held does nothing.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public void creatWifiLock() {
        // Each call replaces the stored lock; a lock acquired through an earlier call can no
        // longer be released through this class.
        mWifiLock = mWifiManager.createWifiLock("WifiLock");
    }

    /**
     * Same as the two-callback form, with no callback for the Yes button.
     */
    public boolean startScan(View.OnClickListener neutralBtnClk) {
        return startScan(neutralBtnClk, null);
    }

    /**
     * With Wi-Fi on, closes any ask dialog, requests a scan and returns true whatever
     * WifiManager.startScan reports; with Wi-Fi off, shows the ask-to-enable dialog and returns
     * false.
     */
    public boolean startScan(View.OnClickListener neutralBtnClk, View.OnClickListener positiveBtnClk) {
        boolean started;
        if (isWifiEnabled()) {
            hideAskToEnableWifiDialog(true);
            mWifiManager.startScan();
            return true;
        } else {
            showAskToEnableWifiDialogIfNeed(neutralBtnClk, positiveBtnClk);
            started = false;
        }
        return started;
    }

    /**
     * Deduplicates by BSSID, so a later result with the same BSSID replaces an earlier one;
     * entries with null or empty BSSID are dropped. Order follows the HashMap, not the scan order.
     */
    public List<ScanResult> getScanResults() {
        Map<String, ScanResult> scanResultsMap = new HashMap<String, ScanResult>();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        for (ScanResult scanResult : scanResults) {
            final String bssid = scanResult.BSSID;
            if (!TextUtils.isEmpty(bssid)) {
                scanResultsMap.put(bssid, scanResult);
            }
        }
        scanResults = new ArrayList<ScanResult>(scanResultsMap.values());
        return scanResults;
    }
    /**
     * Same BSSID deduplication, but also drops any result whose capabilities parse as EAP.
     */
    public List<ScanResult> getScanResultsNoEAP() {
        Map<String, ScanResult> scanResultsMap = new HashMap<String, ScanResult>();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        for (ScanResult scanResult : scanResults) {
            final String bssid = scanResult.BSSID;
            final String capabilities = scanResult.capabilities;
            final int securityType = parseSecurityType(capabilities);
            if (!TextUtils.isEmpty(bssid) && (securityType != WIFICIPHER_WPA_EAP)) {
                scanResultsMap.put(bssid, scanResult);
            }
        }
        scanResults = new ArrayList<ScanResult>(scanResultsMap.values());
        return scanResults;
    }

    /**
     * Keeps only non-EAP results whose SSID starts with the fixed prefix.
     */
    public List<ScanResult> getScanResultsNoEAPOnlySpecificDevice() {
        Map<String, ScanResult> scanResultsMap = new HashMap<String, ScanResult>();
        List<ScanResult> scanResults = getScanResultsNoEAP();
        for (ScanResult scanResult : scanResults) {
            final String ssid = scanResult.SSID;
            final String bssid = scanResult.BSSID;
            if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(ssid) && ssid.startsWith("SMARP_")) {
                scanResultsMap.put(bssid, scanResult);
            }
        }
        scanResults = new ArrayList<ScanResult>(scanResultsMap.values());
        return scanResults;
    }

    /**
     * The complement of the prefix filter: non-EAP results with a non-empty SSID that does not
     * start with the prefix.
     */
    public List<ScanResult> getScanResultsNoEAPNoSpecificDevice() {
        Map<String, ScanResult> scanResultsMap = new HashMap<String, ScanResult>();
        List<ScanResult> scanResults = getScanResultsNoEAP();
        for (ScanResult scanResult : scanResults) {
            final String ssid = scanResult.SSID;
            final String bssid = scanResult.BSSID;
            if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(ssid) && !ssid.startsWith("SMARP_")) {
                scanResultsMap.put(bssid, scanResult);
            }
        }
        scanResults = new ArrayList<ScanResult>(scanResultsMap.values());
        return scanResults;
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public DhcpInfo getDhcpInfo() {
        return mWifiManager.getDhcpInfo();
    }

    public NetworkInfo getActiveNetworkInfo() {
        // Returns null instead of throwing when the ConnectivityManager could not be obtained.
        return mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
    }

    public boolean isConnectedWifi() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // All four checks must hold: an active network exists, it is Wi-Fi, it is connected, and
        // it is available.
        return (networkInfo != null)
            && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            && networkInfo.isConnected()
            && networkInfo.isAvailable();
    }

    /**
     * A null config returns false without touching WifiManager. Otherwise the returned id is
     * enabled at once, and the result is that of enableNetwork; WifiManager.addNetwork returns -1
     * on failure.
     */
    public boolean addNetwork(WifiConfiguration wifiCfg) {
        boolean connected = false;
        if (wifiCfg != null) {
            int netId = mWifiManager.addNetwork(wifiCfg);
            connected = connectNetwork(netId);
        }
        return connected;
    }

    /**
     * Removes saved configurations whose SSID matches the access point's SSID. With removeOne it
     * stops after the first match; otherwise the result is the AND of every removal. Example: two
     * matches removed as true then false give false. No match, or a null wifiAp, gives false.
     */
    private boolean removeNetwork(final ScanResult wifiAp, boolean removeOne) {
        int removeCount = 0;
        boolean removeResult = false;
        if (wifiAp != null) {
            String ssid = wifiAp.SSID;
            List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
            for (final WifiConfiguration config : wifiConfigs) {
                String cfg_ssid = config == null ? null : config.SSID;
                if (WifiCtrl.isSameSsid(ssid, cfg_ssid)) {
                    if (removeCount > 0) {
                        removeResult &= removeNetwork(config.networkId);
                        removeCount++;
                    } else {
                        removeResult = removeNetwork(config.networkId);
                        removeCount++;
                        if (removeOne) {
                            return removeResult;
                        }
                    }
                }
            }
        }
        return removeResult;
    }

    public boolean removeNetwork(int netId) {
        boolean result = mWifiManager.removeNetwork(netId);
        // Saves after every removal, so a removal persists even if no later call saves.
        mWifiManager.saveConfiguration();
        return result;
    }

    public boolean connectNetwork(int netId) {
        // Passing true asks WifiManager to disable all other configured networks, so this one is
        // the one it connects to.
        return mWifiManager.enableNetwork(netId, true);
    }

    public boolean disconnectNetwork() {
        return mWifiManager.disconnect();
    }

    public boolean reconnectNetwork(final WifiInfo wifiInfo) {
        // Non-strict lookup: when several saved configurations share the SSID, the last one listed
        // is enabled. Returns false when none matches.
        WifiConfiguration wifiConfig = isExists(wifiInfo, false);
        if (wifiConfig != null) {
            return connectNetwork(wifiConfig.networkId);
        }
        return false;
    }

    /**
     * Builds a ScanResult reflectively, which needs an accessible no-argument constructor; any
     * exception prints a stack trace and yields null. An empty BSSID leaves the field unset.
     */
    public static ScanResult createWifiAp(String ssid, String bssid, String capabilities) {
        ScanResult result = null;
        try {
            result = ScanResult.class.newInstance();
            result.SSID = ssid;
            if (!TextUtils.isEmpty(bssid)) {
                result.BSSID = bssid;
            }
            result.capabilities = capabilities;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    /**
     * Returns null when there is no SSID. Otherwise it deletes every saved configuration with the
     * same SSID as a side effect, then fills a fresh WifiConfiguration according to the parsed
     * security type.
     */
    public WifiConfiguration createWifiInfo(final ScanResult wifiAp, String password) {
        WifiConfiguration config = null;
        String ssid = wifiAp == null ? null : wifiAp.SSID;
        String bssid = wifiAp == null ? null : wifiAp.BSSID;
        String capabilities = wifiAp == null ? null : wifiAp.capabilities;
        int securityType = parseSecurityType(capabilities);
        if (ssid != null) {
            int pwdLength = password != null ? password.length() : 0;
            boolean pwdIsHex = Common.isHexadecimalString(password);
            removeNetwork(wifiAp, false);
            config = new WifiConfiguration();
            config.allowedAuthAlgorithms.clear();
            config.allowedGroupCiphers.clear();
            config.allowedKeyManagement.clear();
            config.allowedPairwiseCiphers.clear();
            config.allowedProtocols.clear();
            config.SSID  = ssid;
            if (securityType == WIFICIPHER_WEP) {
                // WEP keys of exactly 10 or 26 hex digits are stored raw as hex; anything else is
                // wrapped in quotes as ASCII. Example: 1234567890 is stored raw, while abcde (hex
                // but only 5 long) becomes "\"abcde\"".
                if (((pwdLength != 10) && (pwdLength != 26)) || !pwdIsHex) {
                    config.wepKeys[0] = String.format("\"%s\"", password);
                } else {
                    config.wepKeys[0] = password;
                }
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
            } else if (securityType == WIFICIPHER_WPA || securityType == WIFICIPHER_WPA2) {
                // A 64-digit hex string is stored raw as the pre-shared key; any other value is
                // quoted as a passphrase, for example mypassword becomes "\"mypassword\"".
                if ((pwdLength == 64) && pwdIsHex) {
                    config.preSharedKey = password;
                } else {
                    config.preSharedKey = String.format("\"%s\"", password);
                }
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                // WPA selects the WPA protocol and WPA2 selects RSN; the cipher and key-management
                // bits above are the same for both.
                if (securityType == WIFICIPHER_WPA) {
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                } else {
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                }
                // Set the config status to be enabled.
                config.status = WifiConfiguration.Status.ENABLED;
            } else {
                // Any other type, including NOPASS, gets an empty quoted WEP key, key management
                // NONE and key index 0.
                config.wepKeys[0] = String.format("\"%s\"", "");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
            }
        }
        return config;
    }

    /**
     * Finds a saved configuration by SSID for a ScanResult or WifiInfo; any other object, or null,
     * gives null. Non-strict returns the last match. Strict returns the only match, and null when
     * there are none or when a second match appears.
     */
    private WifiConfiguration isExists(Object obj, boolean strict) {
        WifiConfiguration config = null;
        WifiConfiguration matchConfig = null;
        if (obj != null) {
            String ssid;
            if (obj instanceof ScanResult) {
                ssid = ((ScanResult) obj).SSID;
            } else if (obj instanceof WifiInfo) {
                ssid = ((WifiInfo) obj).getSSID();
            } else {
                return config;
            }
            List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfig : wifiConfigs) {
                String cfg_ssid = wifiConfig == null ? null : wifiConfig.SSID;
                if (WifiCtrl.isSameSsid(ssid, cfg_ssid)) {
                    if (strict) {
                        if (matchConfig != null) {
                            matchConfig = null;
                            break;
                        }
                        matchConfig = wifiConfig;
                    } else {
                        matchConfig = wifiConfig;
                    }
                }
            }
        }
        config = matchConfig;
        return config;
    }

    /**
     * Returns the highest priority among saved configurations, never below 0; an empty list gives
     * 0.
     */
    public int getWifiConfigurationsMaximumPriority() {
        int priority = 0;
        List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : wifiConfigs) {
            int cfg_priority = config.priority;
            if (cfg_priority > priority) {
                priority = cfg_priority;
            }
        }
        return priority;
    }

    private void sortWifiConfigurationsByPriority(List<WifiConfiguration> wifiConfigs) {
        // Sorts ascending by priority.
        Collections.sort(wifiConfigs, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration config1, WifiConfiguration config2) {
                return config1.priority - config2.priority;
            }
        });
    }

    /**
     * Renumbers saved configurations 0 to n-1 while keeping their priority order, updates each,
     * saves once, and returns n. Example: priorities 5, 40, 12 become 0, 2, 1.
     */
    public int shiftWifiConfigurationsPriorityAndSave() {
        List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
        sortWifiConfigurationsByPriority(wifiConfigs);
        int priority = 0;
        for (WifiConfiguration config : wifiConfigs) {
            config.priority = priority;
            mWifiManager.updateNetwork(config);
            priority++;
        }
        mWifiManager.saveConfiguration();
        return wifiConfigs.size();
    }

    /**
     * Uppercases the capabilities string and splits it on brackets. Returns every token starting
     * with WPA, else every token starting with WEP, else just NONE. Example:
     * "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" becomes WPA-PSK-TKIP, WPA2-PSK-CCMP and ESS, and the
     * result is the first two. A string without brackets gives NONE.
     */
    private String[] getSupportedSecurityTypes(String capabilities) {
        if (capabilities == null) {
            capabilities = "";
        }
        capabilities = capabilities.toUpperCase();
        String[] securityTypes = new String[] {};
        if (!capabilities.isEmpty() && capabilities.contains("[") && capabilities.contains("]")) {
            capabilities = capabilities.replace("[", "");
            securityTypes = capabilities.split("]");
        }
        List<String> wpa = new ArrayList<String>();
        List<String> wep = new ArrayList<String>();
        List<String> none = new ArrayList<String>() {
            {
                this.add("NONE");
            }
        };
        for (String securityType : securityTypes) {
            if (securityType.startsWith("WPA")) {
                wpa.add(securityType);
            } else if (securityType.startsWith("WEP")) {
                wep.add(securityType);
            }
        }
        if (wpa.isEmpty()) {
            if (!wep.isEmpty()) {
                wpa = wep;
            } else {
                wpa = none;
            }
        }
        return wpa.toArray(new String[] {});
    }

    /**
     * Checks are case-insensitive and run in this order: EAP, WPA2, WPA, WEP, else NOPASS. So
     * "[WPA2-EAP-CCMP]" gives WPA_EAP, "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives WPA2, and null gives
     * NOPASS.
     */
    public static int parseSecurityType(String capabilities) {
        if (capabilities == null) {
            capabilities = "";
        }
        capabilities = capabilities.toUpperCase();
        return capabilities.contains("EAP") ? WIFICIPHER_WPA_EAP : capabilities.contains("WPA2") ?
            WIFICIPHER_WPA2 : capabilities.contains("WPA") ?
            WIFICIPHER_WPA : capabilities.contains("WEP") ?
            WIFICIPHER_WEP : WIFICIPHER_NOPASS;
    }

    /**
     * Matches when the strings are equal or when one is the other wrapped in double quotes; for
     * example Home matches "\"Home\"" either way round. A null first SSID is replaced by an MD5
     * digest of the current time instead of throwing.
     */
    public static boolean isSameSsid(String ssid1, String ssid2) {
        if (ssid1 == null) {
            ssid1 = HashUtil.md5(String.valueOf(System.currentTimeMillis()));
        }
        return (ssid1.equals(ssid2)) || (String.format("\"%s\"", ssid1).equals(ssid2)) || (ssid1.equals(String.format("\"%s\"", ssid2)));
    }

    /**
     * A null or empty first BSSID never matches; otherwise the comparison ignores case, so AA:BB
     * matches aa:bb.
     */
    public static boolean isSameBssid(String bssid1, String bssid2) {
        if (bssid1 == null) {
            bssid1 = "";
        }
        return (!bssid1.isEmpty()) && (bssid1.equalsIgnoreCase(bssid2));
    }

}
