/*
 * A plain stand-in for the camera cloud server that the app talks to through
 * com.brilatia.iotcam.api.Cloud (POST <server>/_app/API with a form field apiAction).
 * It is NOT the real service: it keeps accounts, sessions, devices, guests, records, record
 * images and push tokens in memory only, sends no SMS (codes are printed on System.out) and
 * makes snapshot images itself, as a camera would upload them, when the app sends the photo
 * command. Replies are JSON {"status":"1"|"0","message":"...","others":{...}}; record images
 * come back as PNG bytes with Content-Type image/png. Times are GMT ("yyyy-MM-dd HH:mm:ss"),
 * or +08:00 for a device that has no timezone, as Cloud.RecordRangeManager expects. Beside http,
 * startHttps also serves it over TLS, for the https host names the app's own code names.
 */
package standin;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    private static final String API_PATH = "/_app/API";
    private static final String SESSION_COOKIE = "sid";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /* Device fields that devicesAdd / devicesEdit send and devicesList gives back. */
    private static final List<String> CONFIG_FIELDS = Arrays.asList("name", "timezone",
            "heartBeatTimeSet", "deviceInfoTimeSet", "uploadFileTimeSet", "captureModeSet",
            "eventLightingTimeSet", "eventLightingActiveTimeSet", "lightingTimeBrightnessSet",
            "imageRotationSet", "motionSensitivitySet", "frequencySet", "photoBSet", "photoASet", "photoGSet");
    private static final Set<String> NO_SESSION_ACTIONS =
            new HashSet<>(Arrays.asList("register", "login", "logout", "forgotPassword"));
    private static final Set<String> SESSION_ACTIONS = new HashSet<>(Arrays.asList("getProfile", "profile",
            "authentication", "resendAuthCode", "baiduToken", "firebaseToken", "devicesAdd", "devicesEdit",
            "devicesDel", "devicesGuestAdd", "devicesGuestDel", "devicesList", "customCommandSet",
            "devicesRecordInfoGet", "devicesRecordDel", "devicesRecordImageGet", "devicesTemperatureInfoGet",
            "devicesHumidityInfoGet", "devicesAction"));

    private static class Account {
        String id, password, name, mobile, code, baiduToken = "", firebaseToken = "";
        boolean verified = false;
    }

    private static class Record {
        long index, micros;
        String year, date, fileName;
        byte[] image;
    }

    private static class Device {
        String sn, owner, fwVersion;
        boolean online = true;
        long updateMillis;
        final Map<String, String> config = new LinkedHashMap<>();
        final List<String> guests = new ArrayList<>();
        final List<Record> records = new ArrayList<>();  /* Oldest first. */
    }

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();  /* cookie value -> account id */
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextRecordIndex = 1;
    private HttpServer mServer;
    private HttpsServer mHttpsServer;
    private ExecutorService mExecutor;

    public static CloudServer start(int port) throws IOException {
        final CloudServer cs = new CloudServer();
        cs.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cs.mExecutor = Executors.newCachedThreadPool();
        cs.mServer.setExecutor(cs.mExecutor);
        cs.mServer.createContext("/", ex -> cs.handle(ex));
        cs.mServer.start();
        return cs;
    }

    /** Also answers over TLS on 127.0.0.1:port, with the same accounts, devices and records, as the
     *  PKCS12 key store's certificate holder. */
    public void startHttps(int port, String keyStoreFile, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        mHttpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        mHttpsServer.setExecutor(mExecutor);
        mHttpsServer.createContext("/", ex -> handle(ex));
        mHttpsServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        if (mHttpsServer != null) {
            mHttpsServer.stop(0);
        }
        mExecutor.shutdownNow();
    }

    public synchronized String getVerificationCode(String account) {
        Account a = mAccounts.get(account);
        return (a != null) ? a.code : null;
    }

    public synchronized void setDeviceOnline(String sn, boolean online) {
        Device d = mDevices.get(sn);
        if (d != null) {
            d.online = online;
        }
    }

    /** The Baidu channel id and Firebase token the account last sent, "" for none; null for no account. */
    public synchronized String[] getPushTokens(String account) {
        Account a = mAccounts.get(account);
        return (a != null) ? new String[]{a.baiduToken, a.firebaseToken} : null;
    }

    /** Adds a record with an image at the given time, as the camera would upload it; returns its index or -1. */
    public synchronized long addRecord(String sn, long timeMillis) {
        Device d = mDevices.get(sn);
        return (d != null) ? addRecord(d, timeMillis).index : -1;
    }

    /** The appKey Cloud.getAppKey computes for the GMT date of the given instant. */
    public static String appKey(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return md5Hex("appkeysalt" + sdf.format(date)).toUpperCase(Locale.US).substring(7, 17);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cs = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("CloudServer (stand-in) listening on http://127.0.0.1:" + cs.getPort() + API_PATH);
    }

    //region http
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Object reply;
            if (path.equals(API_PATH) || path.equals(API_PATH + "/")) {
                Map<String, String> p = parseParams(ex);
                synchronized (this) {
                    reply = dispatch(ex, p);
                }
            } else if (path.startsWith(API_PATH + "/")) {  /* Image by file name (new-format notification URL). */
                synchronized (this) {
                    reply = imageByFileName(path.substring(API_PATH.length() + 1));
                }
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            if (reply instanceof byte[]) {
                body = (byte[]) reply;
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseParams(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || body.length == 0) {
            return p;
        }
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (ct.toLowerCase(Locale.US).startsWith("multipart/form-data") && m.find()) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), "--" + m.group(1), p);
        } else if (ct.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), p);
        }
        return p;
    }

    /* The body is held as ISO-8859-1 so each char is one byte; values are decoded as UTF-8. */
    private static void parseMultipart(String body, String delimiter, Map<String, String> p) {
        Pattern namePattern = Pattern.compile("(?i)content-disposition:[^\\r\\n]*[; ]name=\"([^\"]*)\"");
        int idx = body.indexOf(delimiter);
        while (idx >= 0) {
            int start = idx + delimiter.length();
            if (body.startsWith("--", start)) {
                break;
            }
            start = body.startsWith("\r\n", start) ? start + 2 : (body.startsWith("\n", start) ? start + 1 : start);
            int next = body.indexOf(delimiter, start);
            if (next < 0) {
                break;
            }
            String part = body.substring(start, next);
            part = part.endsWith("\r\n") ? part.substring(0, part.length() - 2)
                    : (part.endsWith("\n") ? part.substring(0, part.length() - 1) : part);
            int headersEnd = part.indexOf("\r\n\r\n");
            int valueStart = headersEnd + 4;
            if (headersEnd < 0) {
                headersEnd = part.indexOf("\n\n");
                valueStart = headersEnd + 2;
            }
            if (headersEnd >= 0) {
                Matcher m = namePattern.matcher(part.substring(0, headersEnd));
                if (m.find()) {
                    String value = part.substring(valueStart);
                    p.put(utf8(m.group(1)), utf8(value));
                }
            }
            idx = next;
        }
    }

    private static void parseUrlEncoded(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /* The value of the session cookie the request carries, or null. */
    private static String sessionToken(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        for (String header : (cookies != null) ? cookies : new ArrayList<String>()) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && SESSION_COOKIE.equals(kv[0])) {
                    return kv[1];
                }
            }
        }
        return null;
    }
    //endregion

    //region api
    private static JsonObject reply(boolean success, String message, JsonObject others) {
        JsonObject r = new JsonObject();
        r.addProperty("status", success ? "1" : "0");
        r.addProperty("message", message);
        r.add("others", (others != null) ? others : new JsonObject());
        return r;
    }

    private static JsonObject ok() {
        return reply(true, "success", null);
    }

    private static JsonObject fail(String message) {
        return reply(false, message, null);
    }

    private static String param(Map<String, String> p, String key) {
        String v = p.get(key);
        return (v != null) ? v.trim() : "";
    }

    private Object dispatch(HttpExchange ex, Map<String, String> p) {
        String action = param(p, "apiAction");
        String token = sessionToken(ex);
        Account me = (token != null && mSessions.containsKey(token)) ? mAccounts.get(mSessions.get(token)) : null;
        if (!NO_SESSION_ACTIONS.contains(action) && !SESSION_ACTIONS.contains(action)) {
            return fail("unknown apiAction: " + action);
        }
        if (me == null && SESSION_ACTIONS.contains(action)) {
            return fail("Please login first");
        }
        String sn = param(p, "sn");
        switch (action) {
            case "register": return register(p);
            case "login": return login(ex, p);
            case "logout": return logout(ex);
            case "forgotPassword": return forgotPassword(p);
            case "getProfile": return getProfile(me);
            case "profile": return profile(me, p);
            case "authentication": return authentication(me, param(p, "code"));
            case "resendAuthCode": return resendAuthCode(me);
            case "baiduToken": me.baiduToken = param(p, "baiduChannelID"); return ok();
            case "firebaseToken": me.firebaseToken = param(p, "firebaseUID"); return ok();
            case "devicesAdd": return devicesAdd(me, p);
            case "devicesEdit": return devicesEdit(me, p);
            case "devicesDel": return devicesDel(me, sn);
            case "devicesGuestAdd": return devicesGuestAdd(me, sn, param(p, "id"));
            case "devicesGuestDel": return devicesGuestDel(me, sn, param(p, "id"));
            case "devicesList": return devicesList(me);
            case "customCommandSet": return customCommandSet(me, sn, param(p, "cmd"));
            case "devicesRecordInfoGet": return devicesRecordInfoGet(me, sn, param(p, "startTime"), param(p, "endTime"));
            case "devicesRecordDel": return devicesRecordDel(me, sn, param(p, "devicesRecordIndex"));
            case "devicesRecordImageGet":
                return devicesRecordImageGet(me, sn, param(p, "year"), param(p, "date"), param(p, "fileName"));
            case "devicesTemperatureInfoGet":
            case "devicesHumidityInfoGet":
                return (visibleDevice(me, sn) != null) ? ok() : fail("device not found");
            case "devicesAction": return devicesAction(me, sn, param(p, "jobType"));
            default: return fail("unknown apiAction: " + action);
        }
    }

    private JsonObject register(Map<String, String> p) {
        String id = param(p, "id"), password = p.containsKey("password") ? p.get("password") : "", name = param(p, "name"), mobile = param(p, "mobile");
        if (id.isEmpty() || password.isEmpty() || name.isEmpty() || mobile.isEmpty()) {
            return fail("id, password, name and mobile are required");
        }
        if (mAccounts.containsKey(id)) {
            return fail("account is exist");
        }
        Account a = new Account();
        a.id = id;
        a.password = password;
        a.name = name;
        a.mobile = mobile;
        mAccounts.put(id, a);
        newCode(a);
        return reply(true, "register success", null);
    }

    private JsonObject login(HttpExchange ex, Map<String, String> p) {
        String key = param(p, "appKey");
        Date now = new Date();
        if (!key.equals(appKey(now)) && !key.equals(appKey(new Date(now.getTime() - 60000)))) {
            return fail("appKey error");
        }
        Account a = mAccounts.get(param(p, "id"));
        if (a == null || !a.password.equals(p.get("password"))) {
            return fail("account or password is wrong");
        }
        String token = randomHex(16);
        mSessions.put(token, a.id);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
        if (!param(p, "baiduChannelID").isEmpty()) {
            a.baiduToken = param(p, "baiduChannelID");
        }
        if (!param(p, "firebaseUID").isEmpty()) {
            a.firebaseToken = param(p, "firebaseUID");
        }
        JsonObject others = new JsonObject();
        others.addProperty("account", a.id);
        others.addProperty("name", a.name);
        return reply(true, "login success", others);
    }

    private JsonObject logout(HttpExchange ex) {
        String token = sessionToken(ex);
        if (token != null) {
            mSessions.remove(token);
        }
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return ok();
    }

    private JsonObject forgotPassword(Map<String, String> p) {
        Account a = mAccounts.get(param(p, "id"));
        if (a == null || !a.mobile.equals(param(p, "mobile"))) {
            return fail("account and mobile do not match");
        }
        System.out.println("CloudServer: SMS to " + a.mobile + ": password of " + a.id + " is " + a.password);
        return reply(true, "password has been sent to your mobile", null);
    }

    private JsonObject getProfile(Account me) {
        JsonObject others = new JsonObject();
        others.addProperty("name", me.name);
        others.addProperty("account", me.id);
        others.addProperty("mobile", me.mobile);
        others.addProperty("mobileAuth", me.verified ? "Y" : "N");
        return reply(true, "success", others);
    }

    private JsonObject profile(Account me, Map<String, String> p) {
        if (p.containsKey("newPassword")) {
            if (!me.password.equals(p.get("password"))) {
                return fail("old password is wrong");
            }
            if (param(p, "newPassword").isEmpty()) {
                return fail("new password is empty");
            }
            me.password = p.get("newPassword");
        }
        if (!param(p, "name").isEmpty()) {
            me.name = param(p, "name");
        }
        String mobile = param(p, "mobile");
        if (!mobile.isEmpty() && !mobile.equals(me.mobile)) {
            me.mobile = mobile;
            me.verified = false;
            newCode(me);
        }
        return ok();
    }

    private JsonObject authentication(Account me, String code) {
        if (!me.verified && (code.isEmpty() || !code.equals(me.code))) {
            return fail("verification code is wrong");
        }
        me.verified = true;
        return ok();
    }

    private JsonObject resendAuthCode(Account me) {
        newCode(me);
        return reply(true, "verification code has been sent", null);
    }

    private JsonObject devicesAdd(Account me, Map<String, String> p) {
        String sn = param(p, "sn");
        if (sn.isEmpty()) {
            return fail("sn is required");
        }
        if (mDevices.containsKey(sn)) {
            return fail("sn is exist");
        }
        Device d = new Device();
        d.sn = sn;
        d.owner = me.id;
        d.config.put("name", sn);
        putConfig(d, p);
        /* The app sends captureModeSet 3 only for a second-generation (api version 2) device. */
        d.fwVersion = "3".equals(d.config.get("captureModeSet")) ? "standin_2.0" : "standin_1.0";
        d.updateMillis = System.currentTimeMillis();
        mDevices.put(sn, d);
        return ok();
    }

    private JsonObject devicesEdit(Account me, Map<String, String> p) {
        Device d = visibleDevice(me, param(p, "sn"));
        if (d == null) {
            return fail("device not found");
        }
        if (!d.owner.equals(me.id)) {
            return fail("permission denied: only the owner can edit the device");
        }
        putConfig(d, p);
        d.updateMillis = System.currentTimeMillis();
        return ok();
    }

    private static void putConfig(Device d, Map<String, String> p) {
        for (String field : CONFIG_FIELDS) {
            if (p.containsKey(field) && !("name".equals(field) && param(p, field).isEmpty())) {
                d.config.put(field, param(p, field));
            }
        }
    }

    private JsonObject devicesDel(Account me, String sn) {
        Device d = visibleDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        if (d.owner.equals(me.id)) {
            mDevices.remove(sn);
        } else {
            d.guests.remove(me.id);
        }
        return ok();
    }

    private JsonObject devicesGuestAdd(Account me, String sn, String id) {
        Device d = ownedDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        if (!mAccounts.containsKey(id)) {
            return fail("account is not exist");
        }
        if (d.owner.equals(id) || d.guests.contains(id)) {
            return fail("account already shares this device");
        }
        d.guests.add(id);
        return ok();
    }

    private JsonObject devicesGuestDel(Account me, String sn, String id) {
        Device d = ownedDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        return d.guests.remove(id) ? ok() : fail("account is not a guest of this device");
    }

    private JsonObject devicesList(Account me) {
        JsonObject others = new JsonObject();
        for (Device d : mDevices.values()) {
            if (!d.owner.equals(me.id) && !d.guests.contains(me.id)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("sn", d.sn);
            for (Map.Entry<String, String> e : d.config.entrySet()) {
                if ("eventLightingActiveTimeSet".equals(e.getKey())) {
                    o.add(e.getKey(), hoursObject(e.getValue()));
                } else {
                    o.addProperty(e.getKey(), e.getValue());
                }
            }
            o.addProperty("mediaServer", "");
            o.addProperty("online", d.online ? "ON" : "OFF");
            o.addProperty("fwVersion", d.fwVersion);
            o.addProperty("alert", "");
            o.addProperty("updateTime", format(d.updateMillis, TimeZone.getTimeZone("GMT")));
            o.addProperty("level", d.owner.equals(me.id) ? "owner" : "guest");
            Record last = d.records.isEmpty() ? null : d.records.get(d.records.size() - 1);
            o.addProperty("record", (last != null) ? last.micros : 0);
            if (last != null) {
                o.add("pic", picObject(last));
            }
            JsonObject users = new JsonObject();
            users.add(d.owner, userObject(d.owner, "owner"));
            for (String guest : d.guests) {
                users.add(guest, userObject(guest, "guest"));
            }
            o.add("usersList", users);
            others.add(d.sn, o);
        }
        return reply(true, "success", others);
    }

    /* "6,7,18" (as devicesAdd/devicesEdit send it) -> {"0":6,"1":7,"2":18} (as Device reads it). */
    private static JsonObject hoursObject(String csv) {
        JsonObject o = new JsonObject();
        for (String s : csv.split(",")) {
            try {
                o.addProperty(String.valueOf(o.size()), Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return o;
    }

    private JsonObject userObject(String id, String level) {
        Account a = mAccounts.get(id);
        JsonObject u = new JsonObject();
        u.addProperty("usersName", (a != null) ? a.name : "");
        u.addProperty("usersAccount", id);
        u.addProperty("usersDevicesLevel", level);
        return u;
    }

    private JsonObject customCommandSet(Account me, String sn, String cmd) {
        Device d = visibleDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        if (cmd.isEmpty()) {
            return fail("cmd is required");
        }
        if (!d.online) {
            return fail("device is offline");
        }
        if ("photo".equals(cmd)) {
            addRecord(d, System.currentTimeMillis());
        }
        return reply(true, "command sent", null);
    }

    private JsonObject devicesRecordInfoGet(Account me, String sn, String startTime, String endTime) {
        Device d = visibleDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        TimeZone tz = deviceTimeZone(d);
        Long start = parse(startTime, tz), end = parse(endTime, tz);
        if (start == null || end == null) {
            return fail("startTime and endTime must be yyyy-MM-dd HH:mm:ss");
        }
        JsonObject records = new JsonObject();
        Record pre = null, next = null;
        for (int i = d.records.size() - 1; i >= 0; i--) {  /* Newest first. */
            Record r = d.records.get(i);
            long millis = r.micros / 1000;
            if (millis < start) {
                pre = (pre == null) ? r : pre;
            } else if (millis >= end + 1000) {
                next = r;
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("devicesRecordIndex", String.valueOf(r.index));
                o.addProperty("type", "snapshot");
                o.addProperty("time", recordTime(r.micros, tz));
                o.add("pic", picObject(r));
                records.add(String.valueOf(r.index), o);
            }
        }
        JsonObject others = new JsonObject();
        others.add("devicesRecord", records);
        others.add("preRecordTime", (pre != null) ? new JsonPrimitive(format(pre.micros / 1000, tz)) : JsonNull.INSTANCE);
        others.add("nextRecordTime", (next != null) ? new JsonPrimitive(format(next.micros / 1000, tz)) : JsonNull.INSTANCE);
        return reply(true, "success", others);
    }

    private JsonObject devicesRecordDel(Account me, String sn, String index) {
        Device d = ownedDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        for (Iterator<Record> it = d.records.iterator(); it.hasNext(); ) {
            if (String.valueOf(it.next().index).equals(index)) {
                it.remove();
                return ok();
            }
        }
        return fail("record not found");
    }

    private Object devicesRecordImageGet(Account me, String sn, String year, String date, String fileName) {
        Device d = visibleDevice(me, sn);
        if (d == null) {
            return fail("device not found");
        }
        for (Record r : d.records) {
            if (r.fileName.equals(fileName) && r.year.equals(year) && r.date.equals(date)) {
                return r.image;
            }
        }
        return fail("image not found");
    }

    private Object imageByFileName(String fileName) {
        for (Device d : mDevices.values()) {
            for (Record r : d.records) {
                if (r.fileName.equals(fileName)) {
                    return r.image;
                }
            }
        }
        return fail("image not found");
    }

    private JsonObject devicesAction(Account me, String sn, String jobType) {
        if (ownedDevice(me, sn) == null) {
            return fail("device not found");
        }
        if (!"changeDeviceTime".equals(jobType) && !"rebootDevice".equals(jobType)) {
            return fail("unknown jobType: " + jobType);
        }
        return reply(true, "job accepted", null);
    }
    //endregion

    //region helpers
    private Device visibleDevice(Account me, String sn) {
        Device d = mDevices.get(sn);
        return (d != null && (d.owner.equals(me.id) || d.guests.contains(me.id))) ? d : null;
    }

    private Device ownedDevice(Account me, String sn) {
        Device d = mDevices.get(sn);
        return (d != null && d.owner.equals(me.id)) ? d : null;
    }

    private void newCode(Account a) {
        a.code = String.format("%06d", mRandom.nextInt(1000000));
        System.out.println("CloudServer: SMS to " + a.mobile + ": verification code of " + a.id + " is " + a.code);
    }

    private Record addRecord(Device d, long timeMillis) {
        Record r = new Record();
        r.index = mNextRecordIndex++;
        r.micros = timeMillis * 1000 + (r.index % 1000);  /* Distinct times, hence distinct app cache files. */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy|MMddHH", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String[] yd = sdf.format(new Date(timeMillis)).split("\\|");
        r.year = yd[0];
        r.date = yd[1];
        r.fileName = String.format("%010d.jpg", r.index);
        r.image = makeImage(r.index);
        int pos = d.records.size();
        while (pos > 0 && d.records.get(pos - 1).micros > r.micros) {
            pos--;
        }
        d.records.add(pos, r);
        d.updateMillis = System.currentTimeMillis();
        return r;
    }

    private static JsonObject picObject(Record r) {
        JsonObject pic = new JsonObject();
        pic.addProperty("year", r.year);
        pic.addProperty("date", r.date);
        pic.addProperty("fileName", r.fileName);
        return pic;
    }

    /* A small PNG, distinct per record: a colour from the index and a strip of the index's bits. */
    private static byte[] makeImage(long index) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int bg = java.awt.Color.HSBtoRGB((index * 0.618034f) % 1f, 0.5f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int bit = x / 10;
                boolean strip = y >= 100 && bit < 16;
                img.setRGB(x, y, strip ? ((((index >> bit) & 1) != 0) ? 0xFFFFFF : 0x000000) : bg);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /* A device without a timezone has its times in +08:00 (see DeviceImageRecordFragment), otherwise GMT. */
    private static TimeZone deviceTimeZone(Device d) {
        String tz = d.config.get("timezone");
        return TimeZone.getTimeZone((tz == null || tz.isEmpty()) ? "GMT+08:00" : "GMT");
    }

    private static String format(long millis, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        sdf.setTimeZone(tz);
        return sdf.format(new Date(millis));
    }

    private static String recordTime(long micros, TimeZone tz) {
        return format(micros / 1000, tz) + String.format(".%06d", micros % 1000000);
    }

    private static Long parse(String s, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        sdf.setTimeZone(tz);
        try {
            return sdf.parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return hex(b);
    }

    private static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
    //endregion
}
