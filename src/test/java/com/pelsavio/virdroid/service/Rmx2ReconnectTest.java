/*
 * Checks that UniaManager.reconnect repeats the last RMX 2.0 connect through a gateway, with HELLO
 * naming the gateway's host and port both times. A LoginManager whose doAfterGetConfig does
 * nothing lets onGetConfigSucceed take a portal URL other than the gateway's, and the finally
 * block restores the gateway's own URL.
 */
package com.pelsavio.virdroid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.virdroid.SafeMobileApplication;
import com.pelsavio.virdroid.api.LoginManager;
import com.pelsavio.virdroid.api.URLConfigGateway;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** RMX 2.0 through a gateway: UniaManager's reconnect reaches the phone and gateway of the last connect. */
public class Rmx2ReconnectTest {

    /**
     * The HELLO line, then the client's own disconnect, waited out before the next connect: the
     * engine ends without onDisconnect (which would exit).
     */
    private static String helloThenDisconnect(ServerSocket phone) throws Exception {
        Socket socket = phone.accept();
        StringBuilder hello = new StringBuilder();
        InputStream in = socket.getInputStream();
        for (int c; (c = in.read()) != '\n';) {
            hello.append((char) c);
        }
        UniaService.getInstance().disconnect();
        while (in.read() != -1) {
            // the settings sync
        }
        socket.close();
        // Gives the engine time to finish ending before the next connect reuses it.
        Thread.sleep(200);
        return hello.toString();
    }

    @Test
    public void reconnectGoesToTheLastPhoneAndGateway() throws Exception {
        System.load(new File("target/libvmi_client.so").getAbsolutePath());
        LoginManager configOnly = new LoginManager() {
            @Override
            public void doAfterGetConfig() {
            }
        };
        URLConfigGateway gateway = URLConfigGateway.getInstance().setGateway("gateway.example:8443");
        try (ServerSocket phone = new ServerSocket(0)) {
            // A 10-second accept timeout turns a connect that never comes into a
            // SocketTimeoutException instead of a hang.
            phone.setSoTimeout(10000);
            // A server URL other than the gateway's own, so the URL config treats the connection
            // as going through a gateway.
            gateway.onGetConfigSucceed(configOnly, "https://portal.example:8443");
            SafeMobileApplication.sIsRmx2_0 = true;
            SafeMobileApplication.sURLConfig = gateway;
            Rmx1FramesTest.loggedIn(phone);

            assertTrue(UniaService.getInstance().connectUnia());
            assertEquals("HELLO vnc-token rmx2 gateway.example 8443", helloThenDisconnect(phone));
            UniaManager.getInstance().reconnect();
            assertEquals("HELLO vnc-token rmx2 gateway.example 8443", helloThenDisconnect(phone));
        } finally {
            gateway.onGetConfigSucceed(configOnly, gateway.getURL());
        }
    }
}
