/*
 * Runs CaptureService under Robolectric, publishing to a local Ingest that counts the bytes it
 * receives. User consent is played by a proxied IMediaProjection whose start callback is captured,
 * so tests can stop the projection as the system would. The tests check stream size and bitrate
 * derived from the display, rtmps through Tunnel to a TLS ingest, tuning, the stall check, probe
 * mode, the ended notes, a republish after a display change, and the tunnel's accept loop after a
 * quick restart. The static await, logged and note helpers are shared with BubbleServiceTest.
 */
package world.wtfisthis.hivecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {
    private Ingest ingest;
    private ServiceController<CaptureService> controller;
    /**
     * A one-slot array, so the proxy's lambda can store the callback that start receives.
     */
    private final IMediaProjectionCallback[] projectionCallback = new IMediaProjectionCallback[1];
    /**
     * Kept so the republish test can check that the same consent intent instance is reused.
     */
    private Intent consent;

    @Before public void listen() throws Exception {
        ingest = new Ingest(ServerSocketFactory.getDefault());
    }

    @After public void tearDown() throws Exception {
        // Destroyed while the ingest still runs, then the ingest closes.
        if (controller != null) controller.destroy();
        ingest.close();
    }

    /** Plays the user's consent, with the system's projection behind it; stop gets its callback,
     *  which the system calls when the projection is stopped. */
    static Intent consent(IMediaProjectionCallback[] stop) {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) stop[0] = (IMediaProjectionCallback) args[0];
                    // Calling stop fires the stored callback, the way the system does when it ends
                    // a projection.
                    if (method.getName().equals("stop")) stop[0].onStop();
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> r = method.getReturnType();
                    // Every other call gets false, 0 or null, so boolean and int returns never
                    // unbox a null.
                    return r == boolean.class ? false : r == int.class ? 0 : null;
                });
        // queryLocalInterface on this binder then yields the proxy itself within this process.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The key under which MediaProjectionManager reads the projection's binder from consent
        // data.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    private CaptureService publish(String url, boolean probe) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CaptureService.class)
                .putExtra("code", Activity.RESULT_OK).putExtra("data", consent = consent(projectionCallback)).putExtra("url", url)
                .putExtra("probe", probe);
        controller = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
        return controller.get();
    }

    private String rtmpUrl() { return "rtmp://127.0.0.1:" + ingest.port() + "/app/key"; }

    /** Waits for the service's worker threads, running what they post to the main thread. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // A zero step runs only the main-thread tasks already due and leaves the clock where it
        // is.
        await(what, Duration.ZERO, done);
    }

    /** The same, moving the main thread's clock on by step each round. */
    static void await(String what, Duration step, BooleanSupplier done) throws InterruptedException {
        // Fifteen seconds of real time; each round runs the due main-thread tasks, then sleeps 20
        // ms so worker threads can move on.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("HIVECAST").stream().anyMatch(l -> l.msg.contains(text));
    }

    static Notification note(int id) {
        // Read through the shadow manager; id 42 is the "Screen share ended" note.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static void idleSeconds(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test public void publishSendsFramesOnACanvasFromTheDisplay() throws Exception {
        CaptureService service = publish(rtmpUrl(), false);
        assertEquals("Hive Cast is sharing your screen", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        Point size = new Point();
        service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        // Height is fixed at 1120 and width follows the display's aspect, clamped to 480..1440 and
        // made even; 1080x2340 gives 516.9, rounded to 517, then 516.
        int width = Math.max(480, Math.min(1440, Math.round(1120f * size.x / size.y)));
        width -= width % 2;
        assertEquals(width, CaptureService.display().getStreamWidth());
        assertEquals(1120, CaptureService.display().getStreamHeight());
        // Bitrate scales 3 Mbps by pixel count against 1080x1120, clamped to 1.5–3 Mbps; width 516
        // gives about 1.43 Mbps, raised to 1,500,000.
        long bitrate = Math.max(1_500_000, Math.min(3_000_000, Math.round(width * 1120f / 1_209_600f * 3_000_000f)));
        assertTrue(logged("bitrate=" + bitrate));
        await("connected", () -> CaptureService.connected);
        // More than three frames' worth at 30 fps; at 1,500,000 that is over 18,750 bytes.
        await("frames at the ingest", () -> ingest.bytes.get() > 3 * bitrate / 8 / 30);
        assertEquals(rtmpUrl(), CaptureService.lastUrl);
    }

    @Test public void rtmpsGoesThroughTheTunnelToATlsIngest() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("ingest").toFile();
        File store = new File(dir, "ingest.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ingest", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret123")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(store)) { ks.load(in, "secret123".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret123".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store, so the client side accepts the self-signed certificate.
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext before = SSLContext.getDefault();
        ingest.close();
        // The plain ingest is swapped for a TLS one on a new port.
        ingest = new Ingest(tls.getServerSocketFactory());
        SSLContext.setDefault(tls); // this run alone trusts the ingest's certificate
        try {
            publish("rtmps://127.0.0.1:" + ingest.port() + "/app/key?token=abc", false);
            assertTrue(logged("tunnel: publishing to rtmp://127.0.0.1:"));
            await("frames through the tunnel", () -> ingest.bytes.get() > 10_000);
            assertTrue(logged("tunnel: TLS established"));
        } finally {
            // Restored, so later tests use the usual default context.
            SSLContext.setDefault(before);
        }
    }

    @Test public void tuneChangesTheRunningPublisherOnly() throws Exception {
        Intent tune = new Intent(RuntimeEnvironment.getApplication(), CaptureService.class)
                .putExtra("tune", true).putExtra("bitrate", 800_000).putExtra("cache", 7);
        ServiceController<CaptureService> idle = Robolectric.buildService(CaptureService.class, tune).create();
        idle.startCommand(0, 1);
        // With nothing publishing, a tune only logs and creates no display.
        assertTrue(logged("tune: nothing publishing"));
        assertNull(CaptureService.display());
        idle.destroy();

        publish(rtmpUrl(), false);
        // A second start on the running service applies the cache size and logs the new bitrate.
        controller.withIntent(tune).startCommand(0, 2);
        assertEquals(7, CaptureService.display().getCacheSize());
        assertTrue(logged("TUNE bitrate=800000"));
    }

    @Test public void aStalledIngestEndsTheLiveAfterFourChecks() throws Exception {
        CaptureService service = publish(rtmpUrl(), false);
        await("frames", () -> CaptureService.display().getSentVideoFrames() > 2);
        ingest.close();
        await("the send to fail", () -> !CaptureService.connected);
        // After the send fails, the first 3 seconds and three 2-second steps keep the live; the
        // fourth 2-second step ends it.
        idleSeconds(3);
        for (int i = 0; i < 3; i++) idleSeconds(2);
        assertNotNull("three unchanged checks keep the live", CaptureService.display());
        idleSeconds(2);
        assertNull(CaptureService.display());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Tapping this note reopens MainActivity to ask for consent again.
        Notification ended = note(42);
        assertEquals("Screen share ended", ended.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The screen stopped producing frames. Tap to share it again.",
                ended.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void probeOnlyLogsTheCounts() throws Exception {
        publish(rtmpUrl(), true);
        await("frames", () -> CaptureService.display().getSentVideoFrames() > 2);
        ingest.close();
        await("the send to fail", () -> !CaptureService.connected);
        // Sixteen seconds of stalled sending still leave probe mode publishing; it only logs
        // counts.
        for (int i = 0; i < 8; i++) idleSeconds(2);
        assertNotNull(CaptureService.display());
        assertTrue(logged("PROBE frames="));
    }

    @Test public void theSystemStoppingTheProjectionEndsTheLive() throws Exception {
        CaptureService service = publish(rtmpUrl(), false);
        assertTrue(logged("stop callback armed"));
        // Called as the system would call it; idle runs the teardown it posts.
        projectionCallback[0].onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CaptureService.display());
        // paused makes MainActivity's status read "Ended".
        assertTrue(CaptureService.paused);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Screen capture was stopped. Tap to share the screen again.",
                note(42).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void aStopWhileLockedSaysSo() throws Exception {
        publish(rtmpUrl(), false);
        // A locked keyguard at stop time picks the locked wording.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        projectionCallback[0].onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The phone locked. Tap to share the screen again.", note(42).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void aPostureChangeRepublishesWithTheSameConsent() throws Exception {
        publish(rtmpUrl(), false);
        await("first connection", () -> ingest.connections.size() == 1);
        IMediaProjectionCallback first = projectionCallback[0];
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w500dp-h500dp");
        // Changing the display to 500x500 dp schedules a republish; 2.1 seconds of main-thread
        // time lets it start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400 + 700));
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(again);
        assertEquals(rtmpUrl(), again.getStringExtra("url"));
        // The very same consent intent is passed on, so no new prompt is needed.
        assertSame(consent, again.getParcelableExtra("data"));
        controller.withIntent(again).startCommand(0, 2);
        // A square display gives 1120 × 500 / 500 = 1120, inside the clamp and already even.
        assertEquals(1120, CaptureService.display().getStreamWidth());
        await("second connection", () -> ingest.connections.size() == 2);
        first.onStop(); // the replaced projection's stop leaves the new live alone
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(CaptureService.display());
    }

    @SuppressWarnings("removal")
    @Test public void aTunnelStartedRightAfterAStopLeavesOneAcceptLoop() throws Exception {
        String url = "rtmps://127.0.0.1:" + ingest.port() + "/app/key";
        // Tunnels left from earlier tests must end first, so the count starts at zero.
        await("earlier tunnels to end", () -> acceptLoops().isEmpty());
        Tunnel.ensure(url);
        Thread old = acceptLoops().get(0);
        old.suspend(); // the old accept loop gets no turn until the next tunnel is up
        // Stop and restart follow each other at once while the old loop is held, so the old loop
        // only runs again after the new tunnel exists.
        Tunnel.stop();
        Tunnel.ensure(url);
        old.resume();
        try {
            await("the old accept loop to end", () -> !old.isAlive());
            // Once the old loop has run, exactly one accept loop is left.
            assertEquals(1, acceptLoops().size());
        } finally {
            Tunnel.stop();
        }
    }

    private static List<Thread> acceptLoops() {
        List<Thread> loops = new ArrayList<>();
        // Tunnel's accept loops run on threads named "cast-tunnel".
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("cast-tunnel")) loops.add(t);
        return loops;
    }

    /** A TCP ingest on 127.0.0.1 that counts what it receives. */
    static final class Ingest {
        /**
         * Bound to loopback on a free port with a backlog of 4.
         */
        final ServerSocket server;
        final AtomicLong bytes = new AtomicLong();
        /**
         * Guarded by its own lock where the accept thread adds and close walks it.
         */
        final List<Socket> connections = new ArrayList<>();

        Ingest(ServerSocketFactory factory) throws Exception {
            server = factory.createServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        synchronized (connections) { connections.add(s); }
                        new Thread(() -> {
                            byte[] buf = new byte[16384];
                            try (InputStream in = s.getInputStream()) {
                                // One reader thread per connection adds each chunk's length until
                                // end of stream or an error.
                                for (int n; (n = in.read(buf)) > 0; ) bytes.addAndGet(n);
                            } catch (Exception ignored) { }
                        }).start();
                    }
                } catch (Exception closed) { }
            });
            // A daemon thread, so a listener that is still open does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        int port() { return server.getLocalPort(); }

        void close() throws Exception {
            server.close();
            // Closing the accepted sockets makes the publisher's sends fail, which the stall and
            // probe tests wait for.
            synchronized (connections) { for (Socket s : connections) s.close(); }
        }
    }
}
