// A plain stand-in for the Wi-Fi camera, for tests and runs on loopback; not the device (see the class comment).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A plain stand-in for the Wi-Fi camera, written for tests of the app. It is not the device and
 * knows nothing of its firmware: it only answers the three exchanges the app's code makes, as
 * that code reads them, and only on loopback.
 *
 * - UDP search on port 3479 (DeviceConnectAddActivity / DeviceAddActivity LocalSearch*Thread):
 *   a datagram {"seq":n,"cmd":"query"} is answered, to the sender's address and port, with
 *   {"type":"STDN01","uid":..,"url":"127.0.0.1","port":<device port>,"surl":..,"encrypt":0|1,
 *   "mac":..,"firmware":..}. The socket is bound to 0.0.0.0, so it also gets datagrams sent to
 *   127.0.0.255 (on Linux that address is local to lo, not a broadcast; a socket bound to
 *   127.0.0.1 does not get them). Queries from other than loopback are not answered.
 * - Device port (DeviceClient), JSON lines: login {"seq","cmd":"login","uid","username","RN",
 *   "tcn1"} where tcn1 = md5 hex(uid + "admin" + RN) gives {"resp":seq,"stat":200,"cid":cid};
 *   {"cid","seq","crypto":{"cmd":"httpc","param":"-u<uri> -p<port> -g<active> -t<tls> -s"}}
 *   changes the reported surl and encrypt; crypto cmd "logout" ends the session. An unknown cid
 *   gives stat 404, which makes the client log in and resend.
 * - SONiX port (DeviceClient_SONiX, 8080 by default), JSON lines: {"type":"getdeviceparameter"}
 *   and {"type":"setwificonnection","ssid","pswd"}, answered with type + "_res" and
 *   resp_status 0.
 */
public class CameraServer {
    public static final int SEARCH_PORT = 3479;
    public static final int DEFAULT_SONIX_PORT = 8080;
    private static final String PASSWORD = "admin";
    private static final String LOOPBACK = "127.0.0.1";
    private static final String MAC = "00:0c:43:12:34:56";
    private static final String FIRMWARE = "1.0.0-standin";

    private final String mUid;
    private volatile String mType = "STDN01";
    private volatile String mSurl;
    private volatile int mEncrypt;
    private volatile String mWifiSsid;
    private volatile String mWifiPassword;
    private volatile boolean mVerbose;
    private volatile boolean mRunning = true;

    private final AtomicLong mNextCid = new AtomicLong(1000);
    private final Set<Long> mSessions = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Socket> mClients = Collections.synchronizedSet(new HashSet<Socket>());
    private final List<Thread> mListenThreads = new ArrayList<Thread>();

    private DatagramSocket mSearchSocket;
    private ServerSocket mDeviceServer;
    private ServerSocket mSonixServer;

    private CameraServer(String uid, String surl) {
        mUid = uid;
        mSurl = surl;
        mEncrypt = surl != null && surl.startsWith("https://") ? 1 : 0;
    }

    public static CameraServer start(String uid, String surl) throws IOException {
        return start(uid, surl, DEFAULT_SONIX_PORT);
    }

    /** sonixPort 0 picks a free port; see getSonixPort(). The device port is always a free one. */
    public static CameraServer start(String uid, String surl, int sonixPort) throws IOException {
        CameraServer server = new CameraServer(uid, surl);
        try {
            // No SO_REUSEADDR: a second socket on 3479 would take the unicast queries. With the
            // port held, DeviceAddActivity's own bind to 3479 fails and its socket sends from a
            // free port instead, which this server can answer.
            server.mSearchSocket = new DatagramSocket(new InetSocketAddress(SEARCH_PORT));
            InetAddress loopback = InetAddress.getByName(LOOPBACK);
            server.mDeviceServer = new ServerSocket(0, 10, loopback);
            server.mSonixServer = new ServerSocket();
            server.mSonixServer.setReuseAddress(true);
            server.mSonixServer.bind(new InetSocketAddress(loopback, sonixPort), 10);
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        server.mListenThreads.add(server.startThread("search", new Runnable() {
            @Override
            public void run() {
                server.runSearch();
            }
        }));
        server.mListenThreads.add(server.startAcceptThread(server.mDeviceServer, false));
        server.mListenThreads.add(server.startAcceptThread(server.mSonixServer, true));
        return server;
    }

    public String getUid() {
        return mUid;
    }

    public String getSurl() {
        return mSurl;
    }

    public int getEncrypt() {
        return mEncrypt;
    }

    public String getWifiSsid() {
        return mWifiSsid;
    }

    public String getWifiPassword() {
        return mWifiPassword;
    }

    public int getDevicePort() {
        return mDeviceServer.getLocalPort();
    }

    public int getSonixPort() {
        return mSonixServer.getLocalPort();
    }

    /** "STDN01" (the default; the only type DeviceAddActivity accepts) or "STDN02". */
    public void setType(String type) {
        mType = type;
    }

    public void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    public void stop() {
        mRunning = false;
        closeQuietly(mSearchSocket);
        closeQuietly(mDeviceServer);
        closeQuietly(mSonixServer);
        synchronized (mClients) {
            for (Socket socket : mClients) {
                closeQuietly(socket);
            }
            mClients.clear();
        }
        // A socket closed while a thread is blocked on it frees its port only when that thread
        // wakes, so wait for them: a start() right after stop() can then bind the same ports.
        for (Thread thread : mListenThreads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // The search reply. DeviceAddActivity reads into a 200-byte buffer, so keep it short.
    String buildSearchReply() {
        JsonObject reply = new JsonObject();
        reply.addProperty("type", mType);
        reply.addProperty("uid", mUid);
        reply.addProperty("url", LOOPBACK);
        reply.addProperty("port", getDevicePort());
        reply.addProperty("surl", mSurl);
        reply.addProperty("encrypt", mEncrypt);
        reply.addProperty("mac", MAC);
        reply.addProperty("firmware", FIRMWARE);
        return reply.toString();
    }

    private void runSearch() {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (mRunning) {
            try {
                packet.setLength(buffer.length);
                mSearchSocket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JsonObject request = parse(text);
                // Only loopback queries are answered; replies (ours or another device's) are
                // ignored.
                if (request == null || !"query".equals(getString(request, "cmd"))
                        || !packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                byte[] data = buildSearchReply().getBytes(StandardCharsets.UTF_8);
                mSearchSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                log("search from " + packet.getSocketAddress() + ": " + text);
            } catch (IOException e) {
                if (mRunning) {
                    log("search: " + e);
                }
            }
        }
    }

    private Thread startAcceptThread(final ServerSocket serverSocket, final boolean sonix) {
        return startThread(sonix ? "sonix-accept" : "device-accept", new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        final Socket socket = serverSocket.accept();
                        mClients.add(socket);
                        startThread(sonix ? "sonix-conn" : "device-conn", new Runnable() {
                            @Override
                            public void run() {
                                serve(socket, sonix);
                            }
                        });
                    } catch (IOException e) {
                        if (mRunning) {
                            log("accept: " + e);
                        }
                    }
                }
            }
        });
    }

    // One JSON object a line each way. The connection stays open until the client closes it: the
    // app's clients spin until their timeout when the other end closes.
    private void serve(Socket socket, boolean sonix) {
        try {
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                JsonObject request = parse(line);
                if (request == null) {
                    continue;
                }
                JsonObject reply = sonix ? handleSonix(request) : handleDevice(request);
                if (reply == null) {
                    continue;
                }
                log((sonix ? "sonix " : "device ") + line + " -> " + reply);
                // One write, so DeviceClient_SONiX's single read(char[1024]) gets the whole reply.
                out.write((reply.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            if (mRunning) {
                log("connection: " + e);
            }
        } finally {
            mClients.remove(socket);
            closeQuietly(socket);
        }
    }

    JsonObject handleDevice(JsonObject request) {
        if (!request.has("seq")) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("resp", request.get("seq").getAsLong());
        if ("login".equals(getString(request, "cmd"))) {
            String rn = getString(request, "RN");
            String expected = md5(mUid + PASSWORD + rn);
            if (rn != null && expected.equalsIgnoreCase(getString(request, "tcn1"))
                    && "admin".equals(getString(request, "username"))) {
                long cid = mNextCid.incrementAndGet();
                mSessions.add(cid);
                reply.addProperty("stat", 200);
                reply.addProperty("cid", cid);
            } else {
                reply.addProperty("stat", 401);
            }
            return reply;
        }

        long cid = request.has("cid") ? request.get("cid").getAsLong() : 0;
        JsonElement crypto = request.get("crypto");
        if (!mSessions.contains(cid)) {
            reply.addProperty("stat", 404);
        } else if (crypto == null || !crypto.isJsonObject()) {
            reply.addProperty("stat", 400);
        } else {
            String cmd = getString(crypto.getAsJsonObject(), "cmd");
            if ("logout".equals(cmd)) {
                mSessions.remove(cid);
                reply.addProperty("stat", 200);
            } else if ("httpc".equals(cmd)) {
                reply.addProperty("stat", applyHttpc(getString(crypto.getAsJsonObject(), "param")) ? 200 : 400);
            } else {
                reply.addProperty("stat", 400);
            }
        }
        return reply;
    }

    // param is "-u<uri> -p<port> -g<active> -t<tls> -s" (DeviceClient.setServerUri).
    private boolean applyHttpc(String param) {
        if (param == null) {
            return false;
        }
        String uri = null;
        int tls = 0;
        try {
            for (String token : param.trim().split("\\s+")) {
                if (token.startsWith("-u")) {
                    uri = token.substring(2);
                } else if (token.startsWith("-t")) {
                    tls = Integer.parseInt(token.substring(2));
                } else if (token.startsWith("-p") || token.startsWith("-g")) {
                    Integer.parseInt(token.substring(2));
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        // The app sends the bare host (extractSSrvAddr of its server url) and compares it with
        // extractSSrvAddr(surl), so the scheme is added and the port left out.
        mSurl = (tls == 1 ? "https://" : "http://") + uri;
        mEncrypt = tls == 1 ? 1 : 0;
        return true;
    }

    JsonObject handleSonix(JsonObject request) {
        String type = getString(request, "type");
        if (type == null) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", type + "_res");
        if ("getdeviceparameter".equals(type)) {
            reply.addProperty("resp_status", 0);
            reply.addProperty("uid", mUid);
        } else if ("setwificonnection".equals(type) && getString(request, "ssid") != null) {
            mWifiSsid = getString(request, "ssid");
            mWifiPassword = getString(request, "pswd");
            reply.addProperty("resp_status", 0);
        } else {
            reply.addProperty("resp_status", 1);
        }
        return reply;
    }

    private Thread startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "CameraServer-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void log(String message) {
        if (mVerbose) {
            System.out.println(message);
        }
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String getString(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        return (element == null || !element.isJsonPrimitive()) ? null : element.getAsString();
    }

    // Same as the app's HashUtil.md5: UTF-8 bytes, lowercase hex.
    static String md5(String message) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** Args: [uid] [surl] [sonixPort]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        String uid = args.length > 0 ? args[0] : "STANDIN0012345";
        String surl = args.length > 1 ? args[1] : "http://127.0.0.1";
        int sonixPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_SONIX_PORT;
        CameraServer server = start(uid, surl, sonixPort);
        server.setVerbose(true);
        System.out.println("CameraServer (stand-in) uid=" + uid + " surl=" + surl);
        System.out.println("  UDP search  0.0.0.0:" + SEARCH_PORT);
        System.out.println("  device TCP  " + LOOPBACK + ":" + server.getDevicePort());
        System.out.println("  SONiX TCP   " + LOOPBACK + ":" + server.getSonixPort());
        System.out.println("  search reply " + server.buildSearchReply());
        Thread.currentThread().join();
    }
}
