/*
 * Talks to a camera device over one reused TCP socket, sending each command as a single JSON line
 * and reading lines until one answers it. Every request carries a "seq" from a shared counter, and
 * a reply is accepted only when its "resp" equals that seq. A login reply stores the session
 * "cid", which later commands send alongside a nested "crypto" object holding the command. When a
 * reply has stat 404, request logs in again and resends the command once with the new cid and a
 * fresh seq. The socket, cid and counter are shared by all calls, and request is synchronized so
 * that exchanges do not interleave.
 */
package com.brilatia.iotcam.api;

import android.content.Context;
import android.text.TextUtils;

import com.brilatia.iotcam.util.HashUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceClient {
    private static final String LOG_TAG = DeviceClient.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int RESP_STAT_200 = 200;
    private static final int RESP_STAT_404 = 404;
    private static final int SOCKET_TIMEOUT = 10 * 1000;

    /**
     * Receives the text of every request and response. It stays null unless setListener was given
     * a Context that implements InteractionListener.
     */
    private InteractionListener mActivityListener;

    private Socket mSocket;
    private String mIp;
    private int mPort;
    private String mUid;
    /**
     * Session id, written only by request when a login reply carries "cid". It stays 0 until then.
     */
    private long mCid;

    private final String LOGIN_USERNAME = "admin";
    private final String LOGIN_PASSWORD = "admin";
    /**
     * Starts at 0, so the first seq is 1. request sends nothing for a seq of 0 or below.
     */
    private final AtomicInteger mAtomicInteger = new AtomicInteger(0);
    private final SecureRandom mRandom = new SecureRandom();

    public interface InteractionListener {
        void onPrintLog(String log);
    }

    /**
     * A Context that does not implement the interface is ignored, and any listener already set is
     * kept.
     */
    public void setListener(Context context) {
        if (context instanceof InteractionListener) {
            mActivityListener = (InteractionListener) context;
        }
    }

    private void printLogToListener(String log) {
        if (mActivityListener != null) {
            mActivityListener.onPrintLog(log);
        }
    }

    public DeviceClient(String ip, int port, String uid) {
        mIp = ip;
        mPort = port;
        mUid = uid;
    }

    /**
     * Strictly increasing while below Integer.MAX_VALUE. After that it wraps to negative values,
     * and request then returns null without sending.
     */
    private int getSeq() {
        return mAtomicInteger.incrementAndGet();
    }

    /**
     * A nonce in the range 0 to Integer.MAX_VALUE - 1.
     */
    private int getRn() {
        return mRandom.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Closes any previous socket before opening a new one. Any failure, such as an unknown host or
     * a connect timeout after 10 s, yields null, which request treats as not connected.
     */
    private Socket connect(String ip, int port) {
        disconnect();

        Socket socket;
        try {
            InetAddress serverAddr = InetAddress.getByName(ip);
            SocketAddress socketAddress = new InetSocketAddress(serverAddr, port);
            socket = SocketFactory.getDefault().createSocket();
            socket.connect(socketAddress, SOCKET_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
        return socket;
    }

    /**
     * mSocket is left non-null but closed, so the next request sees isClosed() and reconnects.
     */
    public void disconnect() {
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * tcn1 hashes the decimal nonce appended to uid and password; for uid "U1" and rn 42 the input
     * is "U1", then the password, then "42". The password itself is not sent. A retryCount of 1
     * keeps a 404 reply to login from starting another login.
     */
    private JSONObject login(String uid, String username, String password) {
        JSONObject result = null;
        try {
            int seq = getSeq();
            int rn = getRn();
            String tcn1 = HashUtil.md5(uid + password + rn);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("seq", seq);
            jsonObj.put("cmd", "login");
            jsonObj.put("uid", uid);
            jsonObj.put("username", username);
            jsonObj.put("RN", rn);
            jsonObj.put("tcn1", tcn1);
            // Unlike the other commands, "cmd" sits at the top level here, and request relies on
            // that to recognise a login reply.
            jsonObj.put("lang", "unknow");

            result = request(jsonObj, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes retryCount 1, so a 404 reply is returned as it is instead of causing a new login.
     */
    public JSONObject logout() {
        JSONObject result = null;
        try {
            int seq = getSeq();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("cid", mCid);
            jsonObj.put("seq", seq);
            JSONObject cryptoObj = new JSONObject();
            cryptoObj.put("cmd", "logout");
            jsonObj.put("crypto", cryptoObj);

            result = request(jsonObj, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject setServerUri(String uri, int port, int active, int tls) {
        JSONObject result = null;
        try {
            int seq = getSeq();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("cid", mCid);
            jsonObj.put("seq", seq);
            JSONObject cryptoObj = new JSONObject();
            cryptoObj.put("cmd", "httpc");
            // For uri "host", port 443, active 1 and tls 1 the parameter is "-uhost -p443 -g1 -t1
            // -s".
            cryptoObj.put("param", String.format("-u%s -p%d -g%d -t%d -s", uri, port, active, tls));
            jsonObj.put("crypto", cryptoObj);

            // Uses retryCount 0, so an expired session (404) gets one re-login and resend.
            result = request(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private JSONObject request(JSONObject jsonObj) {
        return request(jsonObj, 0);
    }

    /**
     * Returns the first reply whose "resp" matches the request's seq, or null when there is no
     * seq, no connection, no match before the 10 s deadline, or an exception. Replies with another
     * resp, or lines that are not JSON, are skipped so that late answers to earlier requests are
     * dropped.
     */
    private synchronized JSONObject request(JSONObject jsonObj, int retryCount) {
        JSONObject result = null;
        String jsonStr = jsonObj.toString();
        long seq = 0;
        if (jsonObj.has("seq")) {
            try {
                seq = jsonObj.getLong("seq");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A request without a positive seq could never be matched to a reply, so it is not sent.
        if (seq > 0) {
            if (mSocket == null || mSocket.isClosed()) {
                mSocket = connect(mIp, mPort);
            }

            if (mSocket != null && !mSocket.isClosed()) {
                try {
                    mSocket.setSoTimeout(SOCKET_TIMEOUT);

                    PrintWriter bufferOut =
                            new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
                    BufferedReader bufferIn =
                            new BufferedReader(new InputStreamReader(mSocket.getInputStream()));

                    if (!bufferOut.checkError()) {
                        String reqLogs = String.format("[Request]APP -> Device(%s:%d):\n%s", mIp, mPort, jsonStr);
                        printLogToListener(reqLogs);
                        bufferOut.println(jsonStr);

                        long stopTime = System.currentTimeMillis() + SOCKET_TIMEOUT;
                        while (System.currentTimeMillis() < stopTime) {

                            String resultStr;
                            char[] buffer = new char[0];
                            if (buffer.length > 0) {
                                int charsRead = bufferIn.read(buffer);
                                if (charsRead != -1) {
                                    resultStr = new String(buffer);
                                } else {
                                    resultStr = bufferIn.readLine();
                                }
                            } else {
                                // Blocks for up to SOCKET_TIMEOUT. A read timeout throws and ends
                                // the whole call with null through the outer catch. At end of
                                // stream it returns null, which the empty check below skips, so
                                // the loop then runs until the deadline.
                                resultStr = bufferIn.readLine();
                            }

                            if (TextUtils.isEmpty(resultStr)) {
                                continue;
                            }
                            resultStr = resultStr.trim();
                            String resLogs = String.format("[Response]Device(%s:%d) -> APP:\n%s", mIp, mPort, resultStr);
                            printLogToListener(resLogs);

                            try {
                                JSONObject resultObj = new JSONObject(resultStr);
                                if (resultObj.has("resp") && resultObj.getLong("resp") == seq) {
                                    if (jsonObj.has("cmd")
                                            && "login".equals(jsonObj.getString("cmd"))
                                            && resultObj.has("cid")) {
                                        // Only a login carries a top-level "cmd", so this is the
                                        // only place mCid changes.
                                        mCid = resultObj.getLong("cid");
                                    }
                                    result = resultObj;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // On 404, log in again and resend the request once
                        if (result != null
                                && result.has("stat")
                                && result.getInt("stat") == RESP_STAT_404
                                && retryCount < 1) {
                            // The nested login call runs on the same thread and re-enters this
                            // synchronized method, which the reentrant monitor allows. It uses
                            // retryCount 1, so it cannot recurse further.
                            JSONObject loginResult = login(mUid, LOGIN_USERNAME, LOGIN_PASSWORD);
                            if (loginResult != null
                                    && loginResult.has("stat")
                                    && loginResult.getInt("stat") == RESP_STAT_200) {
                                jsonObj.put("cid", mCid);
                                // A fresh seq is required because the earlier number belongs to
                                // the 404 reply. The incremented retryCount stops a second 404
                                // from causing another login.
                                jsonObj.put("seq", getSeq());
                                result = request(jsonObj, ++retryCount);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * True only when "stat" is 200. A null reply, a missing "stat" (read as -1) or one that cannot
     * be read as an int all give false.
     */
    public static boolean isSuccess(JSONObject respResult) {
        boolean result = false;
        if (respResult != null) {
            int stat = -1;
            try {
                if(respResult.has("stat")) stat = respResult.getInt("stat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = stat == RESP_STAT_200;
        }

        return result;
    }

}
