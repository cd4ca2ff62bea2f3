package world.wtfisthis.hivecast;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A small TLS bridge that exposes an RTMPS endpoint as a local plain
 * {@code rtmp://} URL.
 *
 * <p>Clients connect to {@code rtmp://127.0.0.1:<port>/...}; each accepted
 * plain TCP connection gets its own TLS channel to the RTMPS host, and bytes
 * are copied both ways until either side closes.
 */
final class Tunnel {
    private static final String TAG = "HIVECAST";
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static volatile ServerSocket listener;
    private static volatile int localPort = -1;

    private Tunnel() {}

    /**
     * Rewrite an {@code rtmps://host[:port]/path?query} to {@code rtmp://127.0.0.1:port/path?query}
     * pointing at the local tunnel. Returns the input unchanged when it isn't a
     * parseable rtmps / https URL.
     */
    static String localUrl(String twitchUrl) {
        try {
            URL url = parseRtmps(twitchUrl);
            StringBuilder out = new StringBuilder();
            // localPort is used as it is, so call this after ensure() has brought the tunnel up.
            out.append("rtmp://127.0.0.1:").append(localPort).append(url.getPath());
            if (url.getQuery() != null) {
                out.append('?').append(url.getQuery());
            }
            return out.toString();
        } catch (Exception e) {
            return twitchUrl;
        }
    }

    /**
     * Bring the TLS tunnel up for the given ingest URL. Idempotent:
     * subsequent calls while the tunnel is running are no-ops.
     */
    static synchronized void ensure(String twitchUrl) {
        // Requiring localPort > 0 as well as RUNNING prevents a stopped tunnel from counting as
        // running.
        if (RUNNING.get() && localPort > 0) {
            return;
        }
        final URL url;
        try {
            url = parseRtmps(twitchUrl);
        } catch (Exception e) {
            Log.e(TAG, "tunnel: bad url " + e);
            return;
        }
        final String host = url.getHost();
        // URL.getPort() returns -1 when the URL has no port, so RTMPS defaults to 443 here.
        final int remotePort = url.getPort() > 0 ? url.getPort() : 443;

        try {
            // Port 0 lets the OS pick a free port. Binding to loopback keeps the listener
            // reachable only from this device. The backlog is 4.
            ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
            listener = server;
            localPort = server.getLocalPort();
            RUNNING.set(true);
            Log.i(TAG, "tunnel: 127.0.0.1:" + localPort + " -> tls " + host + ":" + remotePort);
            Thread t = new Thread(() -> {
                while (RUNNING.get()) {
                    final java.net.Socket client;
                    try {
                        client = server.accept();
                    } catch (Exception e) {
                        // After stop() closes this listener, accept() throws and the loop ends
                        // quietly, even when a newer tunnel has set RUNNING again.
                        if (server.isClosed()) break;
                        if (RUNNING.get()) {
                            Log.w(TAG, "tunnel accept: " + e);
                        }
                        continue;
                    }
                    Thread handler = new Thread(() -> {
                        try {
                            handle(client, host, remotePort);
                        } catch (Exception e) {
                            Log.w(TAG, "tunnel conn: " + e);
                        } finally {
                            closeQuietly(client);
                        }
                    }, "cast-tunnel-conn");
                    // Daemon threads do not keep the process alive.
                    handler.setDaemon(true);
                    handler.start();
                }
            }, "cast-tunnel");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            Log.e(TAG, "tunnel: cannot listen: " + e);
        }
    }

    /** Stop the tunnel and release the local port. */
    static void stop() {
        // Cleared before the listener is closed, so the accept loop sees false when accept()
        // throws and exits without logging a warning.
        RUNNING.set(false);
        localPort = -1;
        ServerSocket s = listener;
        listener = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static URL parseRtmps(String url) throws MalformedURLException {
        // java.net.URL doesn't understand the rtmps scheme; coerce so we can
        // reuse its host / port / path / query parsing. We never actually
        // open https, only feed the host to SSLSocketFactory.
        String https = url.replaceFirst("^rtmps://", "https://");
        return new URL(https);
    }

    private static void handle(java.net.Socket client, String host, int port) {
        SSLSocket tls = null;
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            tls = (SSLSocket) factory.createSocket(host, port);
            // A plain SSLSocket does not verify the hostname on its own;
            // enable HTTPS-style endpoint identification explicitly.
            SSLParameters params = tls.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            // The handshake is forced here so certificate or hostname failures surface before any
            // pump starts.
            tls.startHandshake();
            Log.i(TAG, "tunnel: TLS established ("
                    + tls.getSession().getProtocol()
                    + ", " + tls.getSession().getCipherSuite() + ")");

            Thread upstream = pump(client, tls, "up");
            Thread downstream = pump(tls, client, "down");
            upstream.start();
            downstream.start();
            // Wait until both directions have finished.
            while (upstream.isAlive() || downstream.isAlive()) {
                upstream.join(500);
            }
            Log.i(TAG, "tunnel: session closed");
        } catch (Exception e) {
            Log.e(TAG, "tunnel: session failed: " + e);
        } finally {
            closeQuietly(tls);
            closeQuietly(client);
        }
    }

    private static Thread pump(java.net.Socket from, java.net.Socket to, String dir) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16 * 1024];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                // read() returns -1 at end of stream. It never returns 0 because the buffer is
                // never empty.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Flushing after every chunk forwards stream data as it arrives instead of
                    // letting it sit in a buffer.
                    out.flush();
                }
            } catch (Exception ignored) {
                // EOF or peer reset.
            } finally {
                try {
                    // Closing `from` also makes the opposite pump fail on that socket, so either
                    // side closing ends the whole session.
                    to.shutdownOutput();
                } catch (Exception ignored) {
                }
                try {
                    from.close();
                } catch (Exception ignored) {
                }
            }
        }, "cast-tunnel-pump-" + dir);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(java.net.Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }
}
