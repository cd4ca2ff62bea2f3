package world.wtfisthis.hivecast;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.pedro.library.rtmp.RtmpDisplay;
import com.pedro.rtmp.utils.ConnectCheckerRtmp;

import java.lang.reflect.Field;

/** Foreground service that owns the live. */
public class CaptureService extends Service {
    private static final String TAG = "HIVECAST";
    private static final String CHAN = "capture";
    private static final int ID = 42;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is static so other classes can read the current publisher through display(). It
     * outlives a single start command.
     */
    private static RtmpDisplay live;

    // watchdog: ends the live when the sent video frame count stops advancing
    private long watchFrames = -1;
    private int watchStalls = 0;

    // Why the service ended — picks the text of the "ended" notification
    private static final int STOP_SYSTEM  = 0;  // projection stopped by the system
    private static final int STOP_STALLED = 1;  // no new frames sent
    private static final int STOP_ENCODER = 2;  // encoder refused the canvas size

    private MediaProjection projection;

    // Each publish attempt takes a generation number; callbacks and watchdogs
    // of an older generation stand down. lastCode / lastData keep the consent
    // so a posture change can republish with the same projection result.
    private int gen = 0;
    private Intent lastData;
    private int lastCode;
    // probe mode: the watchdog only logs frame counts and never ends the live
    private boolean probeMode = false;
    private long probeBytes = -1;
    // listener on the default display, used to spot posture changes
    private DisplayManager.DisplayListener displayCb;

    private final ConnectCheckerRtmp checker = new ConnectCheckerRtmp() {
        @Override public void onConnectionStartedRtmp(String rtmpUrl) {
            Log.i(TAG, "connecting");
        }
        @Override public void onConnectionSuccessRtmp() {
            connected = true;
            Log.i(TAG, "CONNECTED");
        }
        @Override public void onConnectionFailedRtmp(String reason) {
            connected = false;
            Log.e(TAG, "FAILED " + reason);
        }
        @Override public void onNewBitrateRtmp(long bitrate) {
            Log.i(TAG, "bitrate=" + bitrate);
        }
        @Override public void onDisconnectRtmp() {
            connected = false;
            Log.i(TAG, "DISCONNECTED");
        }
        @Override public void onAuthErrorRtmp() {
            connected = false;
            Log.e(TAG, "AUTH ERROR");
        }
        @Override public void onAuthSuccessRtmp() {
            Log.i(TAG, "auth ok");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // without the start intent there is nothing to publish
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // promote to foreground first, before the potentially slow encoder prepare
        startForeground(ID, runningNote(),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // live adjustment of a running publish
        if (intent.hasExtra("tune")) {
            // A tune only adjusts a running publisher and never starts one.
            if (live == null) {
                Log.w(TAG, "tune: nothing publishing");
                // A pending posture republish keeps the service; otherwise nothing is shared.
                if (!republishing) stopSelf();
                return START_NOT_STICKY;
            }
            if (intent.hasExtra("bitrate")) {
                final int br = intent.getIntExtra("bitrate", 0);
                try {
                    live.setVideoBitrateOnFly(br);
                    Log.i(TAG, "TUNE bitrate=" + br);
                } catch (Throwable t) {
                    Log.e(TAG, "tune bitrate failed: " + t);
                }
            }
            if (intent.hasExtra("cache")) {
                final int max = intent.getIntExtra("cache", 0);
                try {
                    live.resizeCache(max);
                    Log.i(TAG, "TUNE cache=" + max + " now=" + live.getCacheSize());
                } catch (Throwable t) {
                    Log.e(TAG, "tune cache failed: " + t);
                }
            }
            return START_NOT_STICKY;
        }
        // A channel failure is only logged. The publish still goes ahead.
        try { nm(); } catch (Throwable t) { Log.w(TAG, "channel: " + t); }

        final int code = intent.getIntExtra("code", 0);
        final Intent data = intent.getParcelableExtra("data");
        String url = intent.getStringExtra("url");
        final boolean probe = intent.getBooleanExtra("probe", false);
        if (data == null || url == null) {
            Log.e(TAG, "missing projection data or url");
            stopSelf();
            return START_NOT_STICKY;
        }
        // This keeps the URL as given, before any tunnel rewrite. A posture republish then goes
        // through the rtmps branch again and re-ensures the tunnel.
        lastUrl = url;
        // rtmps publishes go through a local tunnel
        if (url.startsWith("rtmps://")) {
            Tunnel.ensure(url);
            url = Tunnel.localUrl(url);
            // The token value is masked so it never reaches the log.
            Log.i(TAG, "tunnel: publishing to " + url.replaceAll("token=[^&]+", "token=***"));
        }
        lastCode = code;
        lastData = data;
        paused = false;

        probeMode = probe;
        // The generation moves on before the old publisher is stopped. Its projection stop
        // callback, watchdog and display listener then see a stale generation and stand down
        // instead of ending the new live.
        final int g = ++gen;
        if (live != null) {
            // a replacement: tear down the old publisher quietly
            Log.w(TAG, "gen " + g + ": replacing a publisher that was still up");
            try { live.stopStream(); } catch (Throwable t) { Log.w(TAG, "replace stop: " + t); }
            live = null;
        }

        try {
            // A display listener left from an earlier publish is removed before a new one is
            // armed.
            try { unregisterDisplay(); }
            catch (Throwable t) { Log.w(TAG, "unregister before publish: " + t); }
            live = new RtmpDisplay(this, false, checker);
            live.setIntentResult(code, data);

            final DisplayMetrics dm = getResources().getDisplayMetrics();
            // Fixed 1120 height; the width follows the display's aspect,
            // clamped to 480..1440 and rounded to even for the encoder.
            final int STREAM_H = 1120;
            final int SHORT = 480, LONG = 1440;
            final Point res = realSize(getSystemService(DisplayManager.class));
            final int SW;
            {
                final int p = Math.max(SHORT, Math.min(LONG,
                        res == null ? 1080 : Math.round((float) STREAM_H * res.x / res.y)));
                // Example: a 1080x2340 display gives 1120 * 1080 / 2340 = 516.9, rounded to 517,
                // inside 480..1440, then made even as 516. With no display size the width is 1080.
                // The bitrate below then gives 516 * 1120 / 1,209,600 * 3 Mb/s ≈ 1.43 Mb/s, which
                // is raised to 1.5 Mb/s. A 1440 width would give 4 Mb/s and is lowered to 3 Mb/s.
                SW = p - p % 2;
            }
            // bitrate scales with the canvas pixels (3 Mb/s at 1080x1120),
            // clamped to 1.5..3 Mb/s, unless the intent names one
            int bitrate = intent.getIntExtra("bitrate",
                    Math.max(1_500_000, Math.min(3_000_000,
                            Math.round((float) SW * STREAM_H / 1_209_600F * 3_000_000F))));

            // video must fit or we back out cleanly
            final boolean hasVideo = live.prepareVideo(SW, STREAM_H, 30, bitrate, 0, dm.densityDpi);
            if (!hasVideo) {
                Log.e(TAG, "encoder refused " + SW + "x" + STREAM_H + " — not starting the publish");
                // DETACH keeps the ended note up when the stopped service goes.
                stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
                pausedNote(STOP_ENCODER);
                stopSelf();
                return START_NOT_STICKY;
            }

            // the display size this canvas was built for
            if (res != null) {
                pubW = res.x;
                pubH = res.y;
            }
            Log.i(TAG, "canvas " + SW + "x" + STREAM_H
                    + " for display " + (res != null ? res.x + "x" + res.y : "?")
                    + " bitrate=" + bitrate);

            // system audio where the device allows it; a failure just means no audio
            boolean hasAudio;
            try {
                hasAudio = live.prepareInternalAudio(128000, 48000, true);
            } catch (Throwable t) {
                Log.e(TAG, "internal audio unavailable: " + t);
                hasAudio = false;
            }
            Log.i(TAG, "gen " + g + " prepare video=" + hasVideo + " audio=" + hasAudio + " dpi=" + dm.densityDpi);

            final int cacheMax = intent.getIntExtra("cache", 20);
            try {
                live.resizeCache(cacheMax);
                Log.i(TAG, "cache requested=" + cacheMax + " got=" + live.getCacheSize());
            } catch (Throwable t) { Log.w(TAG, "cache: " + t); }

            live.startStream(url);
            Log.i(TAG, "encoder cache=" + live.getCacheSize() + " bitrate=" + bitrate);
            // Capture is limited to 30 fps, matching the rate given to prepareVideo.
            live.setLimitFPSOnFly(30);

            // These are armed only after startStream, so the projection field is already set when
            // it is read.
            armStopCallback(g, live);
            armDisplayWatch(g);
            // watchFrames starts at -1, which no sent-frame count can equal, so the first watchdog
            // check never counts as a stall.
            watchFrames = -1; watchStalls = 0;
            // The first check runs 3 s after the start and then every 2 s.
            main.postDelayed(watchdog(g), 3000);
            return START_NOT_STICKY;
        } catch (Throwable t) {
            Log.e(TAG, "start failed: " + t, t);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    private void armDisplayWatch(final int g) {
        final DisplayManager dm;
        try {
            dm = getSystemService(DisplayManager.class);
            if (dm == null) { Log.w(TAG, "no DisplayManager"); return; }
            startSize = realSize(dm);
            displayCb = new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int id) {}
                @Override public void onDisplayRemoved(int id) {}
                @Override public void onDisplayChanged(int id) {
                    // only the default display is watched
                    if (g != gen || id != Display.DEFAULT_DISPLAY) return;
                    final Point now = realSize(dm);
                    // Rotations of the size seen at arming are ignored here. The reposture check
                    // compares against the size the canvas was built for.
                    if (now == null || startSize == null || sameShape(now, startSize)) return;
                    Log.i(TAG, "default display " + startSize.x + "x" + startSize.y
                            + " -> " + now.x + "x" + now.y + " (posture check in 1.4 s)");
                    // Each size change restarts the 1.4 s wait, so only the last change of a burst
                    // is checked.
                    main.removeCallbacks(reposture);
                    main.postDelayed(reposture, 1400);
                }
            };
            dm.registerDisplayListener(displayCb, main);
            Log.i(TAG, "display watch armed at " + startSize.x + "x" + startSize.y);
        } catch (Throwable t) {
            Log.e(TAG, "display watch failed: " + t, t);
        }
    }

    /** Physical pixels of the default display, or null when unavailable. */
    private static Point realSize(DisplayManager dm) {
        if (dm == null) return null;
        Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
        if (d == null) return null;
        Point p = new Point();
        d.getRealSize(p);
        return p;
    }

    private static boolean sameShape(Point a, Point b) {
        return (a.x == b.x && a.y == b.y) || (a.x == b.y && a.y == b.x);
    }

    /** display size when the display watch was armed */
    private Point startSize;
    /** display size the current canvas was built for */
    private int pubW, pubH;
    /** true while a posture republish is pending */
    private boolean republishing = false;
    /** set while we stop the projection ourselves, so the stop callback does
     *  not report it as the system ending the share */
    private volatile boolean tearingDown = false;

    private final Runnable reposture = new Runnable() { @Override public void run() {
        // republishing stays true until the delayed restart has run. A second posture check inside
        // the 700 ms window is therefore dropped rather than starting two restarts.
        if (live == null || lastData == null || republishing) return;
        final Point now = realSize(getSystemService(DisplayManager.class));
        // A zero size means the canvas was built without a known display size. There is then
        // nothing to compare against, so no republish happens.
        if (now == null || pubW == 0 || pubH == 0) return;
        final int shortP = Math.min(now.x, now.y), longP = Math.max(now.x, now.y);
        // same edges in either order is a rotation, not a posture change
        final int lo = Math.min(pubW, pubH), hi = Math.max(pubW, pubH);
        if (shortP == lo && longP == hi) {
            Log.i(TAG, "display " + now.x + "x" + now.y
                    + " is a rotation, not a posture change — leaving the live alone");
            return;
        }
        Log.i(TAG, "posture changed " + lo + "x" + hi + " -> " + shortP + "x" + longP
                + " — republishing with a matching canvas (same consent)");
        republishing = true;
        // The generation moves on before the publisher is stopped, so its projection stop
        // callback, watchdog and display listener stand down instead of ending the live.
        // Clearing live makes this runnable return early. It also means the restarted
        // onStartCommand finds no publisher to replace.
        gen++;
        try { live.stopStream(); } catch (Throwable t) { Log.w(TAG, "posture stop: " + t); }
        live = null;
        // restart the service with the kept consent after a short pause
        main.postDelayed(new Runnable() { @Override public void run() {
            try {
                Intent again = new Intent(CaptureService.this, CaptureService.class);
                again.putExtra("code", lastCode);
                again.putExtra("data", lastData);
                again.putExtra("url", lastUrl);
                again.putExtra("posture", true);
                startForegroundService(again);
            } catch (Throwable t) {
                Log.e(TAG, "posture republish failed: " + t);
            } finally {
                republishing = false;
            }
        }}, 700);
    }};

    // The system stopping our projection ends the live. RtmpDisplay keeps the
    // projection in a private field, so it is looked up by reflection.
    private void armStopCallback(final int myGen, RtmpDisplay display) {
        try {
            Field f = null;
            // The walk climbs superclasses because the field may be declared on a base class of
            // RtmpDisplay.
            for (Class<?> c = display.getClass();
                 c != null && f == null; c = c.getSuperclass()) {
                try { f = c.getDeclaredField("mediaProjection"); }
                catch (NoSuchFieldException e) { /* keep climbing */ }
            }
            if (f == null) { Log.w(TAG, "no mediaProjection field — stop callback NOT armed"); return; }
            f.setAccessible(true);
            projection = (MediaProjection) f.get(display);
            if (projection == null) { Log.w(TAG, "mediaProjection null — stop callback NOT armed"); return; }
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    // A projection from an older generation stopping is expected during a
                    // replacement and must not end the current live.
                    if (myGen != gen) {
                        Log.i(TAG, "ignoring stop of stale projection gen " + myGen + " (current " + gen + ")");
                        return;
                    }
                    if (tearingDown) {
                        Log.i(TAG, "projection stopped during our own teardown — no notification");
                        return;
                    }
                    Log.w(TAG, "PROJECTION STOPPED by the system — ending the live");
                    endLive(myGen, STOP_SYSTEM);
                }
            }, main);
            Log.i(TAG, "stop callback armed");
        } catch (Throwable t) {
            Log.e(TAG, "stop callback failed: " + t, t);
        }
    }

    private Runnable watchdog(final int g) {
        return new Runnable() { @Override public void run() {
            // A watchdog from an older generation, or one running after the publisher is gone,
            // stops rescheduling itself.
            if (g != gen || live == null) return;
            long f = live.getSentVideoFrames();
            if (probeMode) {
                // measurement: log the counts, never end the live
                long d = watchFrames < 0 ? 0 : f - watchFrames;
                Log.i(TAG, "PROBE frames=" + f + " delta=" + d + "/2s dropped="
                        + live.getDroppedVideoFrames() + " size=" + live.getStreamWidth()
                        + "x" + live.getStreamHeight());
                watchFrames = f;
                main.postDelayed(this, 2000);
                return;
            }
            if (f == watchFrames) {
                // Four unchanged checks in a row, about 8 s with no new frames sent, end the live.
                // Any advance resets the count.
                if (++watchStalls >= 4) {
                    Log.w(TAG, "video frozen at " + f + " frames for " + watchStalls * 2 + "s"
                            + " — ending the live");
                    endLive(g, STOP_STALLED);
                    return;
                }
            } else { watchStalls = 0; watchFrames = f; }
            main.postDelayed(this, 2000);
        } };
    }

    /** Ends the share of the given generation and posts the "ended" note. */
    private void endLive(final int myGen, final int reason) {
        if (myGen != gen) {
            Log.i(TAG, "ignoring end from stale gen " + myGen + " (current " + gen + ")");
            return;
        }
        tearingDown = true;               // before anything here can call our stop callback
        this.gen++;                       // tear down exactly once
        paused = true;
        connected = false;
        // This drops the watchdog, a pending posture check and a pending republish, so none of
        // them can restart the live after it has ended.
        main.removeCallbacksAndMessages(null);
        unregisterDisplay();
        if (live != null) {
            try { live.stopStream(); } catch (Throwable x) { Log.w(TAG, "stopStream: " + x); }
            live = null;
        }
        projection = null;
        // DETACH leaves the running notification up. pausedNote then posts under the same ID and
        // replaces it.
        stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
        pausedNote(reason);
        stopSelf();
    }

    private void unregisterDisplay() {
        try {
            if (displayCb != null) {
                DisplayManager dm = getSystemService(DisplayManager.class);
                if (dm != null) dm.unregisterDisplayListener(displayCb);
                displayCb = null;
            }
        } catch (Throwable t) { Log.w(TAG, "unregister: " + t); }
    }

    /**
     * connected follows the RTMP callbacks. paused is cleared on each new publish and set by
     * endLive.
     */
    static RtmpDisplay display() { return live; }
    static volatile boolean connected;
    static volatile boolean paused;     // encoder gone — nothing to return to
    static volatile String lastUrl = "";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        // OUR teardown, not the system ending a share — see the declaration
        tearingDown = true;
        // the tunnel lives as long as the share
        try { Tunnel.stop(); } catch (Throwable t) { /* nothing to close */ }
        main.removeCallbacksAndMessages(null);
        unregisterDisplay();
        if (live != null) {
            try { live.stopStream(); } catch (Throwable t) { Log.w(TAG, "stop: " + t); }
            live = null;
        }
        Log.i(TAG, "service destroyed");
        super.onDestroy();
    }

    private NotificationManager nm() {
        NotificationManager m = getSystemService(NotificationManager.class);
        // The channel is created only when it does not exist yet.
        if (m.getNotificationChannel(CHAN) == null)
            m.createNotificationChannel(new NotificationChannel(CHAN, "Screen share",
                    NotificationManager.IMPORTANCE_LOW));
        return m;
    }

    private Notification runningNote() {
        nm(); // ensure the channel exists before building against it
        return new Notification.Builder(this, CHAN)
                .setContentTitle("Hive Cast is sharing your screen")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build();
    }

    private boolean lockedOrAsleep() {
        try {
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null && km.isKeyguardLocked()) return true;
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null && !pm.isInteractive()) return true;
        } catch (Throwable t) { /* ignore */ }
        return false;
    }

    private void pausedNote(int reason) {
        // tapping the note returns to the activity with the "resume" extra
        android.content.Intent open = new android.content.Intent(this, MainActivity.class)
                .putExtra("resume", true)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT keeps the extras of the latest intent in the shared pending intent
        // with request code 7.
        PendingIntent pi = PendingIntent.getActivity(this, 7, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // pick the text for the reason we have
        String why;
        // Encoder and stall reasons take precedence. The lock check only shapes the text for a
        // stop by the system.
        if (reason == STOP_ENCODER) {
            why = "This phone's encoder would not start for that screen size.";
        } else if (reason == STOP_STALLED) {
            why = "The screen stopped producing frames. Tap to share it again.";
        } else if (lockedOrAsleep()) {
            why = "The phone locked. Tap to share the screen again.";
        } else {
            why = "Screen capture was stopped. Tap to share the screen again.";
        }
        Notification n = new Notification.Builder(this, CHAN)
                .setContentTitle("Screen share ended")
                .setContentText(why)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        // This uses the same ID as the foreground notification, so the "ended" note replaces the
        // running one.
        nm().notify(ID, n);
    }
}
