/*
 * Runs the packaged client jar in its own JVM against VmiServer, which runs as a second process
 * from the same jar. startPortal writes a settings file with two free ports, starts the server and
 * pumps its console into the lines queue, and startClient then points the client at the portal's
 * port. Each test asserts on what the server prints about the client's requests and frames, and on
 * the client's exit code. stop kills both processes after every test.
 */
package com.pelsavio.virdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The packaged jar in RMX 2.0, against the portal's and the phone's stand-in. */
public class ClientSimulatorIT {

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Portal console lines, filled by the reader thread and drained in order by nextLine; lines
     * skipped during a search are gone, so a test must look for lines in the order the server
     * prints them.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Process portal;
    private Process client;

    /**
     * Returns the first line containing part, or null once no line arrives for 60 seconds; the
     * wait starts again after every line taken.
     */
    private static String nextLine(BlockingQueue<String> lines, String part) throws InterruptedException {
        for (String line; (line = lines.poll(60, TimeUnit.SECONDS)) != null;) {
            if (line.contains(part)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void wrongOptionEndsWithParsingFailed() throws Exception {
        // An unknown option: stderr is merged into stdout, so "Parsing failed" is found whichever
        // stream the client uses, and the exit code must be 1.
        Process client = new ProcessBuilder(JAVA, "-jar", "target/virdroid.jar", "-x").redirectErrorStream(true).start();
        String output = new String(client.getInputStream().readAllBytes());
        assertEquals(1, client.waitFor());
        assertTrue(output, output.contains("Parsing failed"));
    }

    /** The portal's stand-in with stubs/server.json and these changes; gives its port. */
    private int startPortal(JSONObject changes) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server.json"))));
        int port;
        // Both sockets are open at once so the two ephemeral ports differ; the try closes them
        // again so the server can bind the same ports.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            port = a.getLocalPort();
            settings.put("port", port).put("unia_port", b.getLocalPort());
        }
        // Keys in changes override the sample file, so a test can swap in users, apps or
        // boot_seconds.
        for (String key : changes.keySet()) {
            settings.put(key, changes.get(key));
        }
        Path settingsFile = Paths.get("target/it-server.json");
        Files.write(settingsFile, settings.toString().getBytes());

        // The server is started from the client jar's classpath, so that jar has to contain the
        // vmiserver classes.
        portal = new ProcessBuilder(JAVA, "-cp", "target/virdroid.jar", "vmiserver.VmiServer",
                settingsFile.toString()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(portal.getInputStream()))) {
                for (String line; (line = in.readLine()) != null;) {
                    System.out.println("portal: " + line);
                    lines.add(line);
                }
            } catch (Exception e) {
                // the portal ended
            }
        });
        // A daemon thread, so a reader still blocked on a killed process cannot keep the test JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        // VmiServer prints this line only after both the portal and the unia listener are up, so
        // the client never connects too early.
        assertNotNull(nextLine(lines, "VMI server stand-in"));
        return port;
    }

    private void startClient(int port, String user, String password, String testSuite) throws Exception {
        // The trust store has to accept the portal's certificate for the client's HTTPS calls;
        // client output goes to a log file, so the queue holds only portal lines.
        client = new ProcessBuilder(JAVA, "-Djavax.net.ssl.trustStore=target/truststore.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit", "-jar", "target/virdroid.jar",
                "-s", "127.0.0.1:" + port, "-u", user, "-p", password, "-t", testSuite)
                .redirectErrorStream(true).redirectOutput(new File("target/it-client.log")).start();
    }

    @After
    public void stop() {
        if (client != null) {
            client.destroyForcibly();
        }
        if (portal != null) {
            portal.destroyForcibly();
        }
    }

    @Test
    public void refusedLoginEndsWithOne() throws Exception {
        // A wrong password: the portal prints a refusal and the client must exit with 1 within 20
        // seconds.
        startClient(startPortal(new JSONObject()), "CORP\\alice", "wrong", "performance2");
        assertNotNull(nextLine(lines, "login refused"));
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, client.exitValue());
    }

    @Test
    public void performance2LaunchesAnAppOnThePhone() throws Exception {
        Path loginLog = Paths.get("target/log/alice_loginTime.log");
        Files.deleteIfExists(loginLog);
        // One app whose package is "package:activity"; the launch request checked below must carry
        // the two halves as package_name and the extras' class_name.
        int port = startPortal(new JSONObject().put("boot_seconds", 1).put("apps", new JSONArray().put(new JSONObject()
                .put("name", "Mail").put("package", "com.example.mail:com.example.mail.MainActivity").put("icon", "m.png"))));
        startClient(port, "CORP\\alice", "alice-secret", "performance2");

        assertNotNull(nextLine(lines, "CORP\\alice unia accepted: rmx2"));
        String sync = nextLine(lines, "CORP\\alice settings");
        // The settings line ends with the decoded JSON, so parsing starts at its first brace.
        assertEquals("Asia/Shanghai", new JSONObject(sync.substring(sync.indexOf('{'))).getString("timezone"));

        String launch = nextLine(lines, "launch_app");
        assertNotNull(launch);
        JSONObject app = new JSONObject(launch.substring(launch.indexOf('{'))).getJSONObject("launch_app");
        assertEquals("com.example.mail", app.getString("package_name"));
        assertEquals("com.example.mail.MainActivity", app.getJSONObject("extras").getString("class_name"));
        assertNotNull(nextLine(lines, "\"launch_cover\":\"0\""));
        assertNotNull(nextLine(lines, "\"action\":\"done\""));

        String logLine = new String(Files.readAllBytes(loginLog));
        // The login log holds user, an hh:mm:ss time and a whole number, separated by commas.
        assertTrue(logLine, logLine.matches("CORP\\\\alice,\\d\\d:\\d\\d:\\d\\d,\\d+"));

        // the phone drops: UniaEngine.onDisconnect ends the simulator with 1
        portal.destroyForcibly();
        assertTrue(client.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, client.exitValue());
    }

    @Test
    public void performance1LogsTheTimeOfAUserWithoutDomain() throws Exception {
        Path loginLog = Paths.get("target/log/alice@corp_loginTime.log");
        Files.deleteIfExists(loginLog);
        int port = startPortal(new JSONObject().put("boot_seconds", 1)
                .put("users", new JSONObject().put("alice@corp", "alice-secret")));
        startClient(port, "alice@corp", "alice-secret", "performance1");

        assertNotNull(nextLine(lines, "alice@corp unia accepted: rmx2"));
        // The log may appear after the handshake line, so the test polls up to 100 × 100 ms = 10
        // seconds for a non-empty file.
        for (int i = 0; i < 100 && (!Files.exists(loginLog) || Files.size(loginLog) == 0); i++) {
            Thread.sleep(100);
        }
        String logLine = new String(Files.readAllBytes(loginLog));
        assertTrue(logLine, logLine.matches("alice@corp,\\d\\d:\\d\\d:\\d\\d,\\d+"));
    }
}
