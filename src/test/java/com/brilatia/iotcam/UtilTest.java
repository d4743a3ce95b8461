package com.brilatia.iotcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilatia.iotcam.api.DeviceClient_SONiX;
import com.brilatia.iotcam.util.CRC16Util;
import com.brilatia.iotcam.util.HashUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void md5AndModbusCrcOfTheMainsInputs() {
        assertEquals("c8f8357071515fe279589109e8949577",
                HashUtil.md5("0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz"));
        assertEquals(0x5837, CRC16Util.checkSum(new int[]{0x05, 0x03, 0xf0, 0x4c, 0x00, 0x02}));
    }

    @Test
    public void sonixClientReadsTheMatchingReply() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread camera = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String type = new JSONObject(in.readLine()).getString("type");
                    OutputStream out = socket.getOutputStream();
                    out.write(("{\"type\":\"" + type + "_res\",\"resp_status\":1}\n").getBytes("UTF-8"));
                    out.flush();
                    type = new JSONObject(in.readLine()).getString("type");
                    out.write(("{\"type\":\"" + type + "_res\",\"resp_status\":0}\n").getBytes("UTF-8"));
                    out.flush();
                    in.readLine();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            camera.start();
            DeviceClient_SONiX client = new DeviceClient_SONiX("127.0.0.1", server.getLocalPort());
            JSONObject failed = client.getDeviceParameter();
            assertEquals("getdeviceparameter_res", failed.getString("type"));
            assertFalse(DeviceClient_SONiX.isSuccess(failed));
            assertTrue(DeviceClient_SONiX.isSuccess(client.setWifiConnection("home", "pw")));
            client.disconnect();
            camera.join(5000);
        }
    }
}
