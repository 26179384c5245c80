/*
 * Loads the native client library, sets up a finished login through loggedIn and plays the phone
 * on a local ServerSocket to read what UniaService sends under RMX 1.0: the HELLO line, the
 * settings frame and key frames from VirtualSettings. It ends with the client's own disconnect and
 * checks that the socket closes and isConnected turns false. Rmx2ReconnectTest reuses loggedIn.
 */
package com.pelsavio.virdroid.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.api.CryptoUtil;
import com.pelsavio.virdroid.api.URLConfigGateway;
import com.pelsavio.virdroid.dtd.GetConfigResponseData;
import com.pelsavio.virdroid.dtd.LoginResponseData;
import com.pelsavio.virdroid.vds.VirtualSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

/** RMX 1.0: the frames VirtualSettings builds go through UniaService.writeData and the engine's stand-in. */
public class Rmx1FramesTest {

    private static byte[] key(int keysym, boolean down) {
        // An expected key frame of 8 bytes: type 4, a down flag, two zero bytes, then the keysym
        // as a 4-byte big-endian int.
        return new byte[] { 4, (byte) (down ? 1 : 0), 0, 0,
                (byte) (keysym >> 24), (byte) (keysym >> 16), (byte) (keysym >> 8), (byte) keysym };
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** What the login leaves for connectUnia: the phone at this socket, vnc token "vnc-token". */
    static void loggedIn(ServerSocket phone) throws Exception {
        SafeMobileApplication.sConfigResponseData = new GetConfigResponseData();
        // An empty config and a login answer with only unia, so every other field keeps its parse
        // default.
        SafeMobileApplication.sConfigResponseData.parseJSON(new JSONObject());
        SafeMobileApplication.sLoginResponseData = new LoginResponseData();
        SafeMobileApplication.sLoginResponseData.parseJSON(
                new JSONObject().put("unia", "unia://127.0.0.1:" + phone.getLocalPort()));
        // Type none leaves the vnc token as given, so it appears verbatim in HELLO.
        SafeMobileApplication.sCryptoUtil = CryptoUtil.getInstance(CryptoUtil.TYPE_NONE, "CORP\\alice", "pw", "", "");
        SafeMobileApplication.sCryptoUtil.setVncToken("vnc-token");
    }

    @Test
    public void keyEventsCarryModifierPressesAndReleases() throws Exception {
        // System.load takes only an absolute path, hence getAbsolutePath.
        System.load(new File("target/libvmi_client.so").getAbsolutePath());
        try (ServerSocket phone = new ServerSocket(0)) {
            SafeMobileApplication.sIsRmx2_0 = false;
            // With sIsRmx2_0 false, HELLO carries "-" and -1 instead of this gateway's host and
            // port.
            SafeMobileApplication.sURLConfig = URLConfigGateway.getInstance().setGateway("127.0.0.1:1");
            loggedIn(phone);

            UniaService service = UniaService.getInstance();
            assertTrue(service.connectUnia());
            try (Socket socket = phone.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                StringBuilder hello = new StringBuilder();
                // Reads the HELLO byte by byte up to '\n' so the frames that follow stay unread in
                // the stream.
                for (int c; (c = in.read()) != '\n';) {
                    hello.append((char) c);
                }
                assertEquals("HELLO vnc-token rmx1 - -1", hello.toString());

                // the settings sync on connect, framed by VirtualSettings
                assertEquals(203, in.read());
                byte[] settings = new byte[in.readInt()];
                in.readFully(settings);
                assertEquals("Asia/Shanghai", new JSONObject(new String(settings)).getString("timezone"));
                assertTrue(service.isConnected());

                VirtualSettings virtualSettings = VirtualSettings.getInstance();
                virtualSettings.writeKeyEvent(0x61, VirtualSettings.CTRL_MASK | VirtualSettings.SHIFT_MASK, true);
                virtualSettings.writeKeyEvent(0x61, VirtualSettings.SHIFT_MASK, false);
                // Six key frames of 8 bytes each make 48.
                byte[] frames = new byte[48];
                in.readFully(frames);
                assertArrayEquals(concat(key(0xffe3, true), key(0xffe1, true), key(0x61, true),
                        key(0x61, false), key(0xffe3, false), key(0xffe1, false)), frames);

                // the client's own disconnect ends the engine without onDisconnect (which would exit)
                service.disconnect();
                // -1 means the client closed its end of the socket.
                assertEquals(-1, in.read());
                // isConnected may lag the close, so the test polls up to 50 × 20 ms = 1 second.
                for (int i = 0; i < 50 && service.isConnected(); i++) {
                    Thread.sleep(20);
                }
                assertFalse(service.isConnected());
            }
        }
    }
}
