/*
 * Robolectric tests of the app's utility classes. MD5 and CRC16 results are checked against fixed
 * expected values. The SONiX client is driven against a camera played by a local socket thread
 * that exchanges newline-ended JSON. The media scanner runs against a content provider registered
 * under the media store's authority, which counts the files it is asked to scan.
 */
package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilatia.iotcam.api.DeviceClient_SONiX;
import com.brilatia.iotcam.util.CRC16Util;
import com.brilatia.iotcam.util.HashUtil;
import com.brilatia.iotcam.util.MediaScanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void md5AndModbusCrcOfTheMainsInputs() {
        assertEquals("c8f8357071515fe279589109e8949577",
                HashUtil.md5("0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz"));
        // Each int in the array holds one byte value from 0 to 255, and the result is compared as
        // a 16-bit int.
        assertEquals(0x5837, CRC16Util.checkSum(new int[]{0x05, 0x03, 0xf0, 0x4c, 0x00, 0x02}));
    }

    @Test
    public void sonixClientReadsTheMatchingReply() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The thread reads each request line and answers with the request's own type plus
            // "_res", so the client's check on the reply type really tests that the reply matches
            // the request.
            Thread camera = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String type = new JSONObject(in.readLine()).getString("type");
                    OutputStream out = socket.getOutputStream();
                    // resp_status 1 makes the first reply a failure; the second reply's status 0
                    // is the one isSuccess accepts.
                    out.write(("{\"type\":\"" + type + "_res\",\"resp_status\":1}\n").getBytes("UTF-8"));
                    out.flush();
                    // This reply comes in two segments.
                    type = new JSONObject(in.readLine()).getString("type");
                    // The reply is cut before its closing part, with a 300 ms pause, so the client
                    // has to keep reading up to the newline instead of parsing the first segment
                    // it receives.
                    out.write(("{\"type\":\"" + type + "_res\",").getBytes("UTF-8"));
                    out.flush();
                    Thread.sleep(300);
                    out.write("\"resp_status\":0}\n".getBytes("UTF-8"));
                    out.flush();
                    // Blocks until the client sends more or closes, which keeps the socket open
                    // until the client is done; readLine returns null at end of stream.
                    in.readLine();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            camera.start();
            DeviceClient_SONiX client = new DeviceClient_SONiX("127.0.0.1", server.getLocalPort());
            // The reply type "getdeviceparameter_res" shows the first request had type
            // "getdeviceparameter", because the thread echoes the type back.
            JSONObject failed = client.getDeviceParameter();
            assertEquals("getdeviceparameter_res", failed.getString("type"));
            assertFalse(DeviceClient_SONiX.isSuccess(failed));
            assertTrue(DeviceClient_SONiX.isSuccess(client.setWifiConnection("home", "pw")));
            client.disconnect();
            // The join is bounded at 5 seconds so a stuck camera thread cannot hang the test run.
            camera.join(5000);
        }
    }

    /** The media store's scanner: notes each file it is asked to scan. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * It is static so the test can read it without a handle to the provider instance. It is
         * copy-on-write because the scanner may add entries from another thread while the test
         * thread polls the size.
         */
        static final List<String> SCANNED = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            SCANNED.add(arg);
            return new Bundle();
        }

        /**
         * Returning true marks the provider as loaded; the other overrides are not used by the
         * scan and return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaScannerScansEveryFileOfADirectory() throws Exception {
        // Without this registration, the scanner's calls to the media store would find no provider
        // in Robolectric.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan");
        dir.mkdirs();
        for (String name : Arrays.asList("a.jpg", "b.jpg", "c.jpg")) {
            new File(dir, name).createNewFile();
        }
        new MediaScanner(RuntimeEnvironment.getApplication()).scan(dir);
        // Scanning is asynchronous, so the loop polls every 100 ms for up to 50 rounds (5 seconds)
        // and stops early once three files have been recorded.
        for (int i = 0; i < 50 && MediaStoreProvider.SCANNED.size() < 3; i++) {
            Thread.sleep(100);
        }
        // Exactly one entry is expected per file created, with no repeats and no entry for the
        // directory itself.
        assertEquals(3, MediaStoreProvider.SCANNED.size());
    }
}
