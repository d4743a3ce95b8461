/*
 * Talks to a device over one reused TCP socket, sending a JSON request with a "type" and waiting
 * for the reply whose type is that value followed by "_res". Raw reads of up to 1024 chars are
 * appended until the collected text parses as JSON, so a reply that arrives in pieces is still
 * recognised. There is no login or sequence number, and the socket is opened on demand and reused
 * across calls. request is synchronized so that two calls cannot mix their replies on the shared
 * socket.
 */
package com.brilatia.iotcam.api;

import android.content.Context;
import android.text.TextUtils;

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

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceClient_SONiX {
    private static final String LOG_TAG = DeviceClient_SONiX.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int SOCKET_TIMEOUT = 10 * 1000;

    private InteractionListener mActivityListener;

    private Socket mSocket;
    private String mIp;
    private int mPort;

    public interface InteractionListener {
        void onPrintLog(String log);
    }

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

    /**
     * The default device port is 8080.
     */
    public DeviceClient_SONiX(String ip) {
        this(ip, 8080);
    }

    public DeviceClient_SONiX(String ip, int port) {
        mIp = ip;
        mPort = port;
    }

    /**
     * Closes any earlier socket first. Any failure gives null, which request treats as not
     * connected.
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
     * mSocket is not set to null, but request checks isClosed() and reconnects.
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
     * The reply is expected with type "getdeviceparameter_res".
     */
    public JSONObject getDeviceParameter() {
        JSONObject result = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", "getdeviceparameter");

            result = request(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The SSID and password go into the JSON as given, and the reply is matched with type
     * "setwificonnection_res".
     */
    public JSONObject setWifiConnection(String ssid, String pswd) {
        JSONObject result = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", "setwificonnection");
            jsonObj.put("ssid", ssid);
            jsonObj.put("pswd", pswd);

            result = request(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first parsed reply whose type matches, or null when there is no connection, no
     * match within 10 s, or an exception. A request without "type" waits for a reply typed exactly
     * "_res".
     */
    private synchronized JSONObject request(JSONObject jsonObj) {
        JSONObject result = null;
        String jsonStr = jsonObj.toString();

        String reqsType = "";
        try {
            if (jsonObj.has("type")) {
                reqsType = jsonObj.getString("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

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
                    // A reply may come in several reads; they are joined until they parse.
                    String received = "";
                    while (System.currentTimeMillis() < stopTime) {

                        String resultStr;
                        char[] buffer = new char[1024];
                        if (buffer.length > 0) {
                            // Blocks for up to SOCKET_TIMEOUT. A timeout throws and the outer
                            // catch returns null.
                            int charsRead = bufferIn.read(buffer);
                            if (charsRead != -1) {
                                // Only charsRead chars are appended, so stale buffer contents are
                                // never included. For example, reads of {"type":"a and _res"} fail
                                // to parse on the first pass and parse once joined.
                                received += new String(buffer, 0, charsRead);
                                resultStr = received;
                            } else {
                                // After end of stream this returns null, which is skipped, so the
                                // loop runs on until the deadline.
                                resultStr = bufferIn.readLine();
                            }
                        } else {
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
                            // Cleared after any successful parse, so a reply of another type does
                            // not become the start of the next one.
                            received = "";
                            String resType = resultObj.has("type") ? resultObj.getString("type") : "";
                            if (resType.equals(reqsType.concat("_res"))) {
                                result = resultObj;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Success means the low 8 bits of "resp_status" are zero. For example, 0 and 256 both pass,
     * while a missing field is read as -1, whose low byte is 0xFF, and fails.
     */
    public static boolean isSuccess(JSONObject respResult) {
        boolean result = false;
        if (respResult != null) {
            int respStatus = -1;
            try {
                if (respResult.has("resp_status")) respStatus = respResult.getInt("resp_status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = (respStatus & 0xFF) == 0;
        }

        return result;
    }

}
