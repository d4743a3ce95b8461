// Stand-in for Realtek's simple config library SCLibrary (com.realtek.simpleconfiglib), written from
// DeviceAddActivity and DeviceConnectAddActivity. The real library sends the Wi-Fi profile encoded in
// packet lengths; this one sends nothing. It only keeps the profile (ssid, password, pins, ip) so it
// can be read back, and tracks whether a send run is active (until rtk_sc_stop or ProfileSendTimeMillis).
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SCLibrary {
    // Send timing the app tunes before rtk_sc_start; kept only so it can be read back.
    public static int ProfileSendTimeMillis = 120000;
    public static int ProfileSendTimeIntervalMs = 50;
    public static int PacketSendTimeIntervalMs = 10;
    public static int EachPacketSendCounts = 1;

    // Handler the app hands over; nothing is posted to it because the app does not handle messages.
    public Handler TreadMsgHandler;

    // Kept from WifiInit; the real library reads Wi-Fi state through it, this one never needs it.
    private Context mContext;
    private boolean mInitialized;
    private String mSsid;
    private String mPassword;
    private String mPin;
    private String mDefaultPin;
    private int mIp;
    private byte[] mProfile;
    private long mStartedAt;
    private boolean mRunning;

    public SCLibrary() {
    }

    public synchronized void rtk_sc_init() {
        mInitialized = true;
        rtk_sc_reset();
    }

    public synchronized void WifiInit(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Clears the profile and stops any run. */
    public synchronized void rtk_sc_reset() {
        mRunning = false;
        mSsid = null;
        mPassword = null;
        mPin = null;
        mDefaultPin = null;
        mIp = 0;
        mProfile = null;
    }

    public synchronized void rtk_sc_set_default_pin(String pin) {
        mDefaultPin = pin;
    }

    public synchronized void rtk_sc_set_pin(String pin) {
        mPin = pin;
    }

    public synchronized void rtk_sc_set_ssid(String ssid) {
        mSsid = ssid;
    }

    public synchronized void rtk_sc_set_password(String password) {
        mPassword = password;
    }

    public synchronized void rtk_sc_set_ip(int ip) {
        mIp = ip;
    }

    /** Packs the profile as length-prefixed UTF-8 fields (ssid, password, pin, default pin) plus the ip. */
    public synchronized void rtk_sc_build_profile() {
        if (mSsid == null || mSsid.isEmpty()) {
            throw new IllegalStateException("ssid not set");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String field : new String[]{mSsid, mPassword, mPin, mDefaultPin}) {
            byte[] bytes = utf8(field == null ? "" : field);
            if (bytes.length > 255) {
                throw new IllegalStateException("profile field too long");
            }
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        for (int shift = 0; shift < 32; shift += 8) {
            out.write((mIp >>> shift) & 0xff);
        }
        mProfile = out.toByteArray();
    }

    public synchronized void rtk_sc_start() {
        if (!mInitialized) {
            throw new IllegalStateException("rtk_sc_init not called");
        }
        if (mProfile == null) {
            throw new IllegalStateException("profile not built");
        }
        mStartedAt = System.currentTimeMillis();
        mRunning = true;
    }

    public synchronized void rtk_sc_stop() {
        mRunning = false;
    }

    // Read-back of the kept state, for tests (not called by the app).
    public synchronized boolean isRunning() {
        return mRunning && System.currentTimeMillis() - mStartedAt < ProfileSendTimeMillis;
    }

    public synchronized String getSsid() {
        return mSsid;
    }

    public synchronized String getPassword() {
        return mPassword;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
