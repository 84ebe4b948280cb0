import java.io.BufferedInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the TCP or TLS connection for a TelnetConnection on a daemon thread and publishes socket,
 * streams and status flags into that connection's fields.
 */
final class ConnectThread extends Thread {

    private TelnetConnection state;

    private String host;

    private int port;

    private boolean ssl;

    /**
     * Flags are reset before the thread starts, so a reused connection carries nothing from an
     * earlier attempt; daemon so a pending connect never keeps the JVM alive.
     */
    public ConnectThread(TelnetConnection pRef, String host, int port, boolean ssl) {
        this.state = pRef;
        this.host = host;
        this.port = port;
        pRef.tracing = false;
        pRef.disconnected = false;
        pRef.finished = false;
        this.ssl = ssl;
        this.setDaemon(true);
    }

    @Override
    public final void run() {
        // Stays empty on success; on failure it holds the error text from extractHost.
        state.hostName = "";
        try {
            if (tn3270.DEBUG) {
                System.out.println("socket start " + ssl);
            }
            InetAddress inetAddress = null;
            try {
                // A failed lookup marks the connection both disconnected and finished and returns
                // before any socket exists.
                inetAddress = InetAddress.getByName(host);
            } catch (Exception ex) {
                state.disconnected = true;
                state.finished = true;
                if (tn3270.DEBUG) {
                    System.out.println("sock dns lookup failed");
                }
                return;
            }
            if (ssl) {
                SSLSocketFactory sslsocketfactory = null;
                try {
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    // No key managers, so no client certificate is offered; the server is checked
                    // against state.trustManagers.
                    sslcontext.init(null, state.trustManagers, new java.security.SecureRandom());
                    sslsocketfactory = sslcontext.getSocketFactory();

                } catch (Exception e) {
                    System.out.println("SSL socketfactory problem: " + e);
                    return;
                }

                state.sslSocket = (SSLSocket) sslsocketfactory.createSocket(inetAddress, port);

                // turn on all ciphers that authenticate the peer and encrypt
                String[] cipherSuites = strongCipherSuites(state.sslSocket.getSupportedCipherSuites());
                state.sslSocket.setEnabledCipherSuites(cipherSuites);

                state.sslSocket.setUseClientMode(true);
                state.sslSocket.setNeedClientAuth(false);

                // Handshake runs before the streams are taken, so a handshake failure reaches the
                // outer catch with no streams set.
                state.sslSocket.startHandshake();

                SSLSession session = state.sslSocket.getSession();

                // Throws SSLPeerUnverifiedException when the peer is unverified; the result is
                // unused.
                session.getPeerCertificates();
                if (tn3270.DEBUG) System.out.println("Peer host is " + session.getPeerHost());

                if (tn3270.DEBUG) System.out.println("Cipher is " + session.getCipherSuite());

                if (tn3270.DEBUG) System.out.println("Protocol is " + session.getProtocol());
                state.terminal.setSslLabel(session.getProtocol());

                state.input = new BufferedInputStream(state.sslSocket.getInputStream());
                state.output = new PrintStream(state.sslSocket.getOutputStream());
            } else {
                // regular socket
                state.plainSocket = new Socket();
                state.plainSocket.setSoLinger(false, 0);
                // Nagle is off so single keystrokes go out without delay.
                state.plainSocket.setTcpNoDelay(true);
                InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
                // Connect timeout is 20000 ms, 20 seconds.
                state.plainSocket.connect(socketAddress, 20000);
                state.input = new BufferedInputStream(state.plainSocket.getInputStream());
                state.output = new PrintStream(state.plainSocket.getOutputStream());
            }
            if (!ssl) {
                if (state.plainSocket != null) {
                    // connected now
                    state.plainSocket.setKeepAlive(true);
                }
                if (tn3270.DEBUG) System.out.println(" getKeepAlive " + state.plainSocket.getKeepAlive());
            }
        } catch (Exception e) {
            if (tn3270.DEBUG) System.out.println("connect failed " + e);
            // Any failure's exception text becomes hostName; here disconnected is set but finished
            // is left as is.
            state.hostName = state.connectErrorMessage(e);
            if (state.hostName != null && state.hostName.contains("Certificates does not conform to algorithm constraints")) {
                state.hostName += ". Certificate on Server could be using MD5, which java define as a security problem.";
            }
            state.disconnected = true;
            return;
        }
        if (tn3270.DEBUG) System.out.println("connect ok");
        // Reached only when the connection was made.
        state.tracing = true;
    }

    /**
     * Keeps every supported suite except anonymous, NULL and export ones, case-insensitively and
     * in the given order; "TLS_DH_anon_WITH_AES_128_CBC_SHA" uppercases to contain "_ANON_" and is
     * dropped.
     */
    private static String[] strongCipherSuites(String[] supported) {
        List<String> result = new ArrayList<String>();
        for (String suite : supported) {
            String upper = suite.toUpperCase();
            if (upper.contains("_ANON_") || upper.contains("_NULL_") || upper.endsWith("_NULL")
                    || upper.contains("_EXPORT")) {
                continue;
            }
            result.add(suite);
        }
        return result.toArray(new String[0]);
    }
}
