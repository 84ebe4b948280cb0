/*
 * Opens a TCP or TLS connection to a host on a separate thread and reports the outcome only
 * through fields of the shared TelnetConnection. The constructor clears connected, disconnected
 * and lookupFailed. run then resolves the host, opens either an SSLSocket or a plain Socket, and
 * stores that socket plus a buffered input stream and a PrintStream output on the connection. A
 * failed lookup sets disconnected and lookupFailed, and an exception reaching the outer catch sets
 * disconnected and errorMessage. connected is set last, after both streams are in place.
 */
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

final class ConnectThread extends Thread {

    private TelnetConnection connection;

    private String host;

    private int port;

    private boolean ssl;

    public ConnectThread(TelnetConnection connection, String host, int port, boolean ssl) {
        this.connection = connection;
        this.host = host;
        this.port = port;
        // Resetting the flags here clears values left by an earlier attempt before this one
        // starts.
        connection.connected = false;
        connection.disconnected = false;
        connection.lookupFailed = false;
        this.ssl = ssl;
        // As a daemon, this thread does not keep the JVM running if a connect is still pending
        // when the program exits.
        this.setDaemon(true);
    }

    @Override
    public final void run() {
        // Stays empty on success; on failure it holds the error text from connectErrorMessage.
        connection.errorMessage = "";
        try {
            if (tn3270.DEBUG) {
                System.out.println("socket start " + ssl);
            }
            InetAddress inetAddress = null;
            try {
                // A failed lookup marks the connection disconnected and lookupFailed and returns
                // before any socket exists.
                inetAddress = InetAddress.getByName(host);
            } catch (Exception ex) {
                connection.disconnected = true;
                connection.lookupFailed = true;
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
                    // against connection.trustManagers.
                    sslcontext.init(null, connection.trustManagers, new SecureRandom());
                    sslsocketfactory = sslcontext.getSocketFactory();

                } catch (Exception e) {
                    System.out.println("SSL socketfactory problem: " + e);
                    return;
                }

                // createSocket with an address and port connects at once, and no timeout is set
                // for it here, unlike the 20 second limit on the plain path.
                connection.sslSocket = (SSLSocket) sslsocketfactory.createSocket(inetAddress, port);

                // turn on all ciphers that authenticate the peer and encrypt
                String[] cipherSuites = strongCipherSuites(connection.sslSocket.getSupportedCipherSuites());
                connection.sslSocket.setEnabledCipherSuites(cipherSuites);

                connection.sslSocket.setUseClientMode(true);
                connection.sslSocket.setNeedClientAuth(false);

                // Forcing the handshake here means certificate or cipher failures throw inside
                // this try and reach the catch that fills errorMessage, instead of surfacing on
                // the first read or write.
                connection.sslSocket.startHandshake();

                SSLSession session = connection.sslSocket.getSession();

                // The returned chain is unused; the call throws SSLPeerUnverifiedException when
                // the peer was not authenticated, which sends control to the catch.
                session.getPeerCertificates();
                if (tn3270.DEBUG) System.out.println("Peer host is " + session.getPeerHost());

                if (tn3270.DEBUG) System.out.println("Cipher is " + session.getCipherSuite());

                if (tn3270.DEBUG) System.out.println("Protocol is " + session.getProtocol());
                connection.terminal.setSslLabel(session.getProtocol());

                connection.input = new BufferedInputStream(connection.sslSocket.getInputStream());
                connection.output = new PrintStream(connection.sslSocket.getOutputStream());
            } else {
                // regular socket
                connection.plainSocket = new Socket();
                // With linger off, close returns at once; with no-delay, each small write such as
                // a single keystroke is sent without being batched.
                connection.plainSocket.setSoLinger(false, 0);
                connection.plainSocket.setTcpNoDelay(true);
                InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
                // Waits at most 20000 ms, which is 20 seconds; a timeout throws
                // SocketTimeoutException into the catch below.
                connection.plainSocket.connect(socketAddress, 20000);
                connection.input = new BufferedInputStream(connection.plainSocket.getInputStream());
                connection.output = new PrintStream(connection.plainSocket.getOutputStream());
            }
            if (!ssl) {
                if (connection.plainSocket != null) {
                    // connected now
                    connection.plainSocket.setKeepAlive(true);
                }
                if (tn3270.DEBUG) System.out.println(" getKeepAlive " + connection.plainSocket.getKeepAlive());
            }
        } catch (Exception e) {
            if (tn3270.DEBUG) System.out.println("connect failed " + e);
            // Any failure's exception text becomes errorMessage; here disconnected is set but
            // lookupFailed is left as is.
            connection.errorMessage = connection.connectErrorMessage(e);
            // The null check guards the contains call; for the algorithm-constraints text, a hint
            // about an MD5 server certificate is appended.
            if (connection.errorMessage != null && connection.errorMessage.contains("Certificates does not conform to algorithm constraints")) {
                connection.errorMessage += ". Certificate on Server could be using MD5, which java define as a security problem.";
            }
            connection.disconnected = true;
            return;
        }
        if (tn3270.DEBUG) System.out.println("connect ok");
        // Reached only when the connection was made.
        connection.connected = true;
    }

    /**
     * Keeps supported suites in their given order, dropping any whose upper-cased name contains
     * _ANON_ or _NULL_, ends in _NULL, or contains _EXPORT. For example,
     * TLS_DH_anon_WITH_AES_128_CBC_SHA upper-cases to TLS_DH_ANON_..., matches _ANON_ and is
     * dropped, while TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 matches none and is kept. An empty
     * input gives an empty array.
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
