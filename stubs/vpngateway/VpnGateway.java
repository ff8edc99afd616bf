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

/**
 * Stand-in for a VPN gateway, which is not rebuilt: a small server on loopback that speaks the line
 * protocol of the VPN engine's stand-in (stubs/native/vpn.c). It accepts the user and password
 * that it was started with, and refuses others:
 *
 * <pre>
 *   "AUTH &lt;group&gt; &lt;user&gt; &lt;password&gt;", hex-encoded fields ("-" for none)
 *   -&gt; "OK", "OK WIPE" when a data wipe is asked for, or "FAIL &lt;code&gt; &lt;reason&gt;"
 * </pre>
 */
public final class VpnGateway implements Closeable {

    /** The code of a refused user or password. */
    public static final int FAIL_CREDENTIALS = 3;

    private final ServerSocket mServer;
    private final String mUser;
    private final String mPassword;
    private volatile boolean mWipe;
    private volatile int mAuthentications;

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

    /** How many sign-ins this gateway accepted. */
    public int authentications() {
        return mAuthentications;
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket s = mServer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                out.write((answer(in.readLine()) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // closed, or the engine went away: serve the next one
            }
        }
    }

    private String answer(String request) {
        String[] f = request == null ? new String[0] : request.split(" ");
        if (f.length != 4 || !f[0].equals("AUTH")) return "FAIL 2 Bad request.";
        if (!mUser.equals(unhex(f[2])) || !mPassword.equals(unhex(f[3]))) {
            return "FAIL " + FAIL_CREDENTIALS + " Your username or password was not accepted.";
        }
        mAuthentications++;
        return mWipe ? "OK WIPE" : "OK";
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
    }
}
