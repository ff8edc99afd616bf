package vpngateway;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a VPN gateway, which is not rebuilt: a small server on loopback that speaks the line
 * protocol of the VPN engine's stand-in (stubs/native/vpn.c). It accepts the user and password
 * that it was started with, and refuses others:
 *
 * <pre>
 *   "AUTH &lt;group&gt; &lt;user&gt; &lt;password&gt;", hex-encoded fields ("-" for none)
 *   -&gt; "OK", "OK WIPE" when a data wipe is asked for, or "FAIL &lt;code&gt; &lt;reason&gt;"
 *   "ATLAS ..." with the same fields, from an engine in atlas mode
 *   -&gt; "OK", "OK WIPE", or "ASK &lt;hex JSON&gt;": the gateway's sign-in request for the user
 *      (a clientAuthRequest), with the refusal as its result when credentials were given; an "OK"
 *      ends with " CONFIG &lt;hex JSON&gt;" when the gateway was given a config push to send
 * </pre>
 *
 * After "OK" the connection stays open as the VPN session, until the gateway drops it.
 */
public final class VpnGateway implements Closeable {

    /** The code of a refused user or password. */
    public static final int FAIL_CREDENTIALS = 3;

    private final ServerSocket mServer;
    private final String mUser;
    private final String mPassword;
    private volatile boolean mWipe;
    private volatile String mConfigPush;
    private volatile int mAuthentications;
    private final List<Socket> mSessions = new CopyOnWriteArrayList<>();

    private VpnGateway(int port, String user, String password) throws IOException {
        mUser = user;
        mPassword = password;
        mServer = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "vpn-gateway");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the gateway on a loopback port: the port of the app's VPN settings, 4500. */
    public static VpnGateway start(int port, String user, String password) throws IOException {
        return new VpnGateway(port, user, password);
    }

    /** From now on, a user who signs in is told to wipe the app's data. */
    public void requestWipe() {
        mWipe = true;
    }

    /** From now on, a user who signs in through Atlas is sent this configuration (JSON) with the "OK". */
    public void pushConfig(String json) {
        mConfigPush = json;
    }

    /** How many sign-ins this gateway accepted. */
    public int authentications() {
        return mAuthentications;
    }

    /** Ends every open VPN session, as a gateway that loses its clients does. */
    public void dropSessions() throws IOException {
        for (Socket s : mSessions) s.close();
        mSessions.clear();
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try {
                Socket s = mServer.accept();
                Thread t = new Thread(() -> session(s), "vpn-gateway-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    private void session(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String answer = answer(in.readLine());
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (!answer.startsWith("OK")) {
                s.close();
                return;
            }
            mSessions.add(s);
            while (in.read() >= 0) {
                // the session lasts until one side closes it
            }
            mSessions.remove(s);
            s.close();
        } catch (IOException e) {
            // the engine went away, or the session was dropped
        }
    }

    private String answer(String request) {
        String[] f = request == null ? new String[0] : request.split(" ");
        boolean atlas = f.length == 4 && f[0].equals("ATLAS");
        if (f.length != 4 || !(atlas || f[0].equals("AUTH"))) return "FAIL 2 Bad request.";
        String refusal = "Your username or password was not accepted.";
        if (!mUser.equals(unhex(f[2])) || !mPassword.equals(unhex(f[3]))) {
            if (!atlas) return "FAIL " + FAIL_CREDENTIALS + " " + refusal;
            boolean given = !f[2].equals("-") || !f[3].equals("-");
            return "ASK " + hex(signInRequest(given ? refusal : null));
        }
        mAuthentications++;
        String ok = mWipe ? "OK WIPE" : "OK";
        String config = mConfigPush;
        return atlas && config != null ? ok + " CONFIG " + hex(config) : ok;
    }

    /** The sign-in request that the user answers; with the refusal of the last answer, if any. */
    private static String signInRequest(String refusal) {
        String result = refusal == null ? "" : ",\"result\":{\"code\":40000,\"message\":\"" + refusal + "\"}";
        return "{\"clientAuthRequest\":{\"title\":\"VPN sign-in\",\"uiWidgets\":["
                + "{\"type\":\"message\",\"label\":\"Enter your VPN username and password.\",\"id\":\"message\"},"
                + "{\"type\":\"input\",\"label\":\"Username\",\"id\":\"username\"},"
                + "{\"type\":\"password\",\"label\":\"Password\",\"id\":\"password\"},"
                + "{\"type\":\"button\",\"label\":\"Sign in\",\"id\":\"submit\"}]}" + result + "}";
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static String unhex(String s) {
        if (s.equals("-")) return "";
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return new String(b, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        dropSessions();
    }
}
