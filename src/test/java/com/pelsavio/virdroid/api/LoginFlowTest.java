/*
 * Runs LoginManager.performLogin in this JVM against a VmiServer on fresh ports and checks the
 * state the login leaves in SafeMobileApplication's static fields. startPortal builds each server
 * from the sample settings with its encryption type, boot delay and reported server URL, and
 * stopPortal stops it after each test; the loop also stops it between rounds.
 */
package com.pelsavio.virdroid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.virdroid.SafeMobileApplication;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import vmiserver.VmiServer;

/** The login sequence against the portal's stand-in (stubs/vmiserver). */
public class LoginFlowTest {

    private VmiServer portal;
    private int port;

    private void startPortal(int encryption, int bootSeconds, String server) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server.json"))));
        // Holding both sockets open at once gives two distinct free ports, released before
        // VmiServer binds them.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port = a.getLocalPort();
            settings.put("port", port).put("unia_port", b.getLocalPort());
        }
        settings.put("encryption", encryption).put("boot_seconds", bootSeconds).put("server", server);
        portal = new VmiServer(settings);
        portal.start();
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
    }

    @Test
    public void logsInWithEachEncryptionType() throws Exception {
        // Each of the server's four schemes in turn: no encryption, a salted-password key, a
        // tenant key and NTLM, each against a new server.
        for (int encryption = 0; encryption <= 3; encryption++) {
            // encryption 1 reports another server URL than its own, which makes it a gateway
            String server = encryption == 1 ? "https://gateway.example:443" : null;
            startPortal(encryption, 0, server);
            // Cleared so the checks below can only pass on data that this round's login stored.
            SafeMobileApplication.sPolicyResponseData = null;
            LoginManager.getInstance().performLogin("127.0.0.1:" + port, "CORP\\bob", "bob-secret");

            assertEquals(3, SafeMobileApplication.sPolicyResponseData.getIconInfoList().size());
            // VmiServer issues both tokens as randomHex(8), that is 16 hex characters, so these
            // lengths show they were decrypted with the right key.
            assertEquals(16, SafeMobileApplication.sCryptoUtil.getVncToken().length());
            assertEquals(16, SafeMobileApplication.sCryptoUtil.getToken().length());
            assertEquals("encryption " + encryption, encryption == 1, SafeMobileApplication.sURLConfig.isGateway());
            assertTrue(SafeMobileApplication.sIsRmx2_0);
            portal.stop();
        }
    }

    @Test
    public void pollsUntilUniaHasBooted() throws Exception {
        // A 2-second boot: chkunia answers code 1 until loginTime + 2000 ms, so a login that waits
        // for the vnc token takes at least 2000 ms.
        startPortal(1, 2, null);
        long start = System.currentTimeMillis();
        LoginManager.getInstance().performLogin("localhost:" + port, "CORP\\alice", "alice-secret");
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertNotNull(SafeMobileApplication.sCryptoUtil.getVncToken());
    }

    @Test
    public void refusedLoginGivesTheUnauthorizedMarker() throws Exception {
        startPortal(0, 0, null);
        // Calls the portal through Network directly, without LoginManager, to see what Network
        // makes of a refusal.
        String base = "https://127.0.0.1:" + port + "/api/v1/portal/";
        Network network = Network.getInstance();
        assertNotNull(network.requestJSON(base + "cfg", new JSONObject().put("username", "CORP\\bob")));
        // VmiServer answers a wrong password with HTTP 401; Network must turn that into a JSON
        // object with code 4000.
        assertEquals(4000, network.requestJSON(base + "login",
                new JSONObject().put("username", "CORP\\bob").put("password", "wrong")).getInt("code"));
    }
}
