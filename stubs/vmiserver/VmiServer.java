/*
 * Stand-in for the VMI server, which cannot be had here: the portal on HTTPS and the virtual
 * phone's ("unia") endpoint on plain TCP, in one process. Started with its settings file
 * (stubs/server.json is a sample). Every answer is made from what the client sends and from the
 * settings; each request prints one line with its user, path and outcome, and the phone's
 * endpoint prints every frame it receives, decoded.
 */
package vmiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import org.json.JSONObject;

public class VmiServer {

    static final String PATH_BASE = "/api/v1/portal/";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the portal keeps for one user, from its cfg request on. */
    static class Session {
        final String salt = randomHex(8);
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] key;             // Blowfish key of this login; null for encryption 0
        String token;
        String vncToken;
        long loginTime;
        Socket unia;
    }

    /** Refuses a request: HTTP 401 and the reason on the portal's line. */
    static class Refused extends Exception {
        Refused(String reason) {
            super(reason);
        }
    }

    private final JSONObject settings;
    private final int encryption;
    private final JSONObject users;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** NTLM challenges sent, by the client's connection */
    private final Map<String, byte[]> ntlmChallenges = new ConcurrentHashMap<>();
    private HttpsServer portal;
    private ServerSocket uniaServer;

    public VmiServer(JSONObject settings) {
        this.settings = settings;
        this.encryption = settings.getInt("encryption");
        this.users = settings.getJSONObject("users");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: VmiServer <settings.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new VmiServer(new JSONObject(text)).start();
    }

    public void start() throws Exception {
        char[] password = settings.getString("keystore_password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(settings.getString("keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        portal = HttpsServer.create(new InetSocketAddress(settings.getInt("port")), 0);
        portal.setHttpsConfigurator(new HttpsConfigurator(ssl));
        portal.createContext(PATH_BASE, this::handle);
        portal.start();

        uniaServer = new ServerSocket(settings.getInt("unia_port"));
        Thread acceptor = new Thread(this::acceptUnia, "unia-accept");
        acceptor.start();
        System.out.println("VMI server stand-in: portal on https port " + settings.getInt("port")
                + ", unia on port " + settings.getInt("unia_port") + ", encryption " + encryption);
    }

    public void stop() throws IOException {
        portal.stop(0);
        uniaServer.close();
        for (Session session : sessions.values()) {
            closeUnia(session);
        }
    }

    /* ------------------------------------------ portal ------------------------------------------ */

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String user = "-";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            user = req.optString("username", "-");
            String api = path.substring(PATH_BASE.length());
            JSONObject rsp;
            switch (api) {
            case "cfg":
                rsp = cfg(ex, user);
                break;
            case "login":
                if (encryption == 3 && !passedNtlm(ex, user, path)) {
                    return;
                }
                rsp = login(ex, req, user);
                break;
            case "syncpwd":
                checkToken(req, user);
                rsp = new JSONObject().put("code", 0);
                break;
            case "chkunia":
                rsp = checkUnia(checkToken(req, user));
                break;
            case "stopunia":
                closeUnia(checkToken(req, user));
                sessions.remove(user);
                rsp = new JSONObject().put("code", 0);
                break;
            case "get_app_info":
                rsp = new JSONObject().put("code", 0).put("app_info", settings.getJSONArray("apps"))
                        .put("wall_paper", settings.optString("wall_paper"));
                break;
            default:
                throw new Refused("no such API");
            }
            System.out.println(user + " " + path + " accepted"
                    + (rsp.optInt("code") != 0 ? " (code " + rsp.optInt("code") + ": " + rsp.optString("detail") + ")" : ""));
            send(ex, 200, rsp.toString());
        } catch (Refused e) {
            System.out.println(user + " " + path + " refused: " + e.getMessage());
            send(ex, 401, new JSONObject().put("code", 401).put("detail", e.getMessage()).toString());
        } catch (Exception e) {
            System.out.println(user + " " + path + " refused: " + e);
            send(ex, 400, new JSONObject().put("code", 400).put("detail", e.toString()).toString());
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The host the client used to reach the portal. */
    private static String host(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    }

    /** The default "server" is its own https URL: a different setting makes the client take it for a gateway. */
    private JSONObject cfg(HttpExchange ex, String user) {
        Session session = new Session();
        sessions.put(user, session);
        return new JSONObject().put("code", 0).put("url", PATH_BASE).put("salt", session.salt)
                .put("timestamp", session.timestamp).put("encryption", encryption)
                .put("unia_version", settings.getString("unia_version"))
                .put("server", settings.optString("server", "https://" + host(ex) + ":" + settings.getInt("port")))
                .put("heart_beat", 15000);
    }

    private JSONObject login(HttpExchange ex, JSONObject req, String user) throws Exception {
        String password = users.optString(user, null);
        Session session = sessions.get(user);
        if (password == null) {
            throw new Refused("unknown user");
        }
        if (session == null) {
            throw new Refused("no cfg before login");
        }
        String sent = req.optString("password", null);
        String expected;
        switch (encryption) {
        case 0:
            expected = password;
            break;
        case 1:
            // key SHA-1(salt + password); the client proves it by sending the key itself
            session.key = sha1(session.salt + password);
            expected = Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(session.key) + "\n"
                    + "$" + session.timestamp;
            sent = decrypt(session.key, sent);
            break;
        case 2:
            session.key = sha1(session.salt + tenant(user));
            expected = password + "$" + session.timestamp;
            sent = decrypt(session.key, sent);
            break;
        case 3:
            // the password itself was checked by NTLM on this connection
            session.key = sha1(session.salt + tenant(user));
            expected = null;
            break;
        default:
            throw new Refused("unsupported encryption " + encryption);
        }
        if (expected != null && !expected.equals(sent)) {
            throw new Refused("wrong password");
        }

        session.token = randomHex(8);
        session.vncToken = randomHex(8);
        session.loginTime = System.currentTimeMillis();
        return new JSONObject().put("code", 0).put("token", encrypt(session.key, session.token))
                .put("vnc_token", encrypt(session.key, session.vncToken))
                .put("unia", "unia://" + host(ex) + ":" + settings.getInt("unia_port"))
                .put("lock_pw_type", settings.optInt("lock_pw_type"))
                .put("app_info", settings.getJSONArray("apps"))
                .put("wall_paper", settings.optString("wall_paper"));
    }

    private Session checkToken(JSONObject req, String user) throws Exception {
        Session session = sessions.get(user);
        if (session == null || session.token == null) {
            throw new Refused("not logged in");
        }
        String token = decrypt(session.key, req.optString("token", null));
        if (!session.token.equals(token)) {
            throw new Refused("bad token");
        }
        return session;
    }

    private JSONObject checkUnia(Session session) throws Exception {
        long booted = session.loginTime + settings.optInt("boot_seconds") * 1000L;
        if (System.currentTimeMillis() < booted) {
            return new JSONObject().put("code", 1).put("detail", "unia is booting");
        }
        return new JSONObject().put("code", 0).put("vnc_token", encrypt(session.key, session.vncToken));
    }

    /** Tenant as the client's LDAP crypto takes it: the lower-cased user of DOMAIN\\user or user@domain. */
    private static String tenant(String user) {
        int slash = user.indexOf('\\');
        int at = user.indexOf('@');
        String tenant = slash != -1 ? user.substring(slash + 1) : at != -1 ? user.substring(0, at) : "";
        return tenant.toLowerCase(Locale.US);
    }

    /**
     * NTLM on the login's connection: challenges until a type 3 message with the user's password
     * comes. Answers the challenges itself and gives false for them.
     */
    private boolean passedNtlm(HttpExchange ex, String user, String path) throws Exception {
        String connection = ex.getRemoteAddress().toString();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("NTLM ")) {
            return challenge(ex, user + " " + path + " challenged: NTLM required", "NTLM");
        }
        byte[] message = Base64.getDecoder().decode(auth.substring(5).trim());
        if (message.length > 8 && message[8] == 1) {
            byte[] challenge = new byte[8];
            RANDOM.nextBytes(challenge);
            ntlmChallenges.put(connection, challenge);
            Type2Message type2 = new Type2Message(new Type1Message(message), challenge, null);
            return challenge(ex, user + " " + path + " challenged: NTLM type 2",
                    "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
        }
        Type3Message type3 = new Type3Message(message);
        byte[] challenge = ntlmChallenges.remove(connection);
        String ntlmUser = type3.getDomain() + "\\" + type3.getUser();
        String password = users.optString(ntlmUser, null);
        byte[] lmResponse = type3.getLMResponse();
        if (challenge == null || password == null || lmResponse == null || lmResponse.length != 24) {
            throw new Refused("NTLM authentication failed for " + ntlmUser);
        }
        byte[] expected = NtlmPasswordAuthentication.getLMv2Response(type3.getDomain(), type3.getUser(),
                password, challenge, Arrays.copyOfRange(lmResponse, 16, 24));
        if (!Arrays.equals(expected, lmResponse)) {
            throw new Refused("NTLM authentication failed for " + ntlmUser + ": wrong password");
        }
        if (!ntlmUser.equalsIgnoreCase(user)) {
            throw new Refused("NTLM user " + ntlmUser + " is not " + user);
        }
        return true;
    }

    /** Answers with HTTP 401 and the NTLM challenge; gives false, as the request goes no further. */
    private static boolean challenge(HttpExchange ex, String line, String authenticate) throws IOException {
        System.out.println(line);
        ex.getResponseHeaders().set("WWW-Authenticate", authenticate);
        ex.sendResponseHeaders(401, -1);
        ex.close();
        return false;
    }

    /* ------------------------------------------ crypto ------------------------------------------ */

    static byte[] sha1(String text) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes());
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static byte[] blowfish(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(mode, new SecretKeySpec(key, "Blowfish"));
        return cipher.doFinal(data);
    }

    /** Text "$" random salt, Blowfish, base64; as it is, for encryption 0 (no key). */
    static String encrypt(byte[] key, String text) throws Exception {
        if (key == null) {
            return text;
        }
        byte[] data = (text + "$" + randomHex(8)).getBytes();
        return Base64.getEncoder().encodeToString(blowfish(Cipher.ENCRYPT_MODE, key, data));
    }

    /** The reverse of the client's encrypt: base64, Blowfish, then the salt after the last "$" dropped. */
    static String decrypt(byte[] key, String base64) throws Exception {
        if (key == null || base64 == null) {
            return base64;
        }
        try {
            String text = new String(blowfish(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(base64)));
            return text.substring(0, text.lastIndexOf('$'));
        } catch (Exception e) {
            throw new Refused("cannot decrypt (" + e.getClass().getSimpleName() + ")");
        }
    }

    /* ---------------------------------------- unia endpoint ---------------------------------------- */

    private void acceptUnia() {
        while (!uniaServer.isClosed()) {
            try {
                Socket socket = uniaServer.accept();
                new Thread(() -> serveUnia(socket), "unia").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString();
    }

    private void serveUnia(Socket socket) {
        String user = "-";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // HELLO <vnc token> <rmx1|rmx2> <gateway host or -> <gateway port>
            String[] hello = readLine(in).split(" ");
            Session session = null;
            for (Map.Entry<String, Session> entry : sessions.entrySet()) {
                if (hello.length == 5 && hello[0].equals("HELLO") && hello[1].equals(entry.getValue().vncToken)) {
                    user = entry.getKey();
                    session = entry.getValue();
                }
            }
            if (session == null) {
                System.out.println("- unia refused: bad token");
                return;
            }
            System.out.println(user + " unia accepted: " + hello[2] + ", gateway " + hello[3] + " " + hello[4]);
            session.unia = s;
            s.getOutputStream().write("IMAGE\n".getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            for (int type; (type = in.read()) != -1;) {
                if (type == 203) {
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    System.out.println(user + " settings " + decodeSettings(new String(text, StandardCharsets.UTF_8), session.vncToken));
                } else if (type == 4) {
                    boolean down = in.read() == 1;
                    in.readShort();
                    System.out.println(user + " key " + (down ? "down" : "up") + " 0x" + Integer.toHexString(in.readInt()));
                } else {
                    System.out.println(user + " unia: unknown frame type " + type);
                    return;
                }
            }
        } catch (Exception e) {
            System.out.println(user + " unia: " + e);
        } finally {
            System.out.println(user + " unia closed");
        }
    }

    /** The settings JSON with its base64 values and the launch extras (Blowfish with the vnc token) decoded. */
    static String decodeSettings(String text, String vncToken) throws Exception {
        JSONObject settings = new JSONObject(text);
        if (settings.has("screen_lock")) {
            settings.put("screen_lock", new JSONObject(new String(Base64.getMimeDecoder().decode(settings.getString("screen_lock")))));
        }
        if (settings.has("launch_app")) {
            JSONObject app = new JSONObject(new String(Base64.getMimeDecoder().decode(settings.getString("launch_app"))));
            if (app.has("extras")) {
                byte[] extras = Base64.getMimeDecoder().decode(app.getString("extras"));
                app.put("extras", new JSONObject(new String(blowfish(Cipher.DECRYPT_MODE, vncToken.getBytes(), extras))));
            }
            settings.put("launch_app", app);
        }
        return settings.toString();
    }

    private static void closeUnia(Session session) throws IOException {
        if (session.unia != null) {
            session.unia.close();
        }
    }
}
