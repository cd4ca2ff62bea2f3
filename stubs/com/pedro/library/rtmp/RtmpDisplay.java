// Stand-in for the streaming library's screen publisher (no registry here serves the library). It
// models the phone's screen encoder and the RTMP publisher with the members CaptureService calls:
// it opens a plain TCP connection to the ingest and writes placeholder video frames, each
// bitrate/8/fps bytes, at the fps limit through a bounded queue (the cache). There is no RTMP
// handshake, no real encoding and no audio.
package com.pedro.library.rtmp;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.pedro.rtmp.utils.ConnectCheckerRtmp;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class RtmpDisplay {
    private final Context context;
    private final ConnectCheckerRtmp checker;
    private int resultCode;
    private Intent resultData;
    // CaptureService reads this field by reflection to arm its stop callback
    private MediaProjection mediaProjection;

    private volatile int width, height, fps = 30, bitrate;
    private volatile int cacheSize = 60;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final AtomicLong sent = new AtomicLong(), dropped = new AtomicLong();
    private volatile boolean streaming;
    private volatile Socket socket;

    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp checker) {
        this.context = context;
        this.checker = checker;
    }

    /** Keeps the user's screen-capture consent for startStream. */
    public void setIntentResult(int resultCode, Intent resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    /** An H.264 encoder takes only positive, even sizes. */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) return false;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        return true;
    }

    public boolean prepareInternalAudio(int bitrate, int sampleRate, boolean isStereo) {
        return true;
    }

    public void resizeCache(int newSize) { cacheSize = newSize; }
    public int getCacheSize() { return cacheSize; }
    public void setLimitFPSOnFly(int fps) { this.fps = fps; }
    public void setVideoBitrateOnFly(int bitrate) { this.bitrate = bitrate; }
    public long getSentVideoFrames() { return sent.get(); }
    public long getDroppedVideoFrames() { return dropped.get(); }
    public int getStreamWidth() { return width; }
    public int getStreamHeight() { return height; }

    public void startStream(String url) {
        mediaProjection = context.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(resultCode, resultData);
        streaming = true;
        checker.onConnectionStartedRtmp(url);
        Thread t = new Thread(() -> publish(url), "rtmp-publish");
        t.setDaemon(true);
        t.start();
    }

    /** Connects, then writes queued frames until the connection fails or the stream stops. */
    private void publish(String url) {
        Socket s = new Socket();
        try {
            URI uri = URI.create(url);
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 5000);
        } catch (Exception e) {
            close(s);
            if (streaming) checker.onConnectionFailedRtmp(String.valueOf(e.getMessage()));
            return;
        }
        socket = s;
        if (!streaming) { close(s); return; }
        checker.onConnectionSuccessRtmp();
        Thread frames = new Thread(this::encode, "rtmp-encoder");
        frames.setDaemon(true);
        frames.start();
        try {
            OutputStream out = s.getOutputStream();
            while (streaming) {
                byte[] frame = queue.poll(100, TimeUnit.MILLISECONDS);
                if (frame == null) continue;
                out.write(frame);
                out.flush();
                sent.incrementAndGet();
            }
        } catch (Exception e) {
            if (streaming) {
                streaming = false;
                checker.onDisconnectRtmp();
            }
        }
    }

    /** Produces one placeholder frame per 1/fps second; a full cache drops it. */
    private void encode() {
        while (streaming) {
            int rate = Math.max(1, fps);
            if (queue.size() >= cacheSize) dropped.incrementAndGet();
            else queue.offer(new byte[Math.max(1, bitrate / 8 / rate)]);
            try { Thread.sleep(1000 / rate); } catch (InterruptedException e) { return; }
        }
    }

    /** Closes the connection, stops sending and stops the screen capture's projection. */
    public void stopStream() {
        boolean was = streaming;
        streaming = false;
        close(socket);
        queue.clear();
        if (mediaProjection != null) mediaProjection.stop();
        if (was && socket != null) checker.onDisconnectRtmp();
    }

    private static void close(Socket s) {
        try { if (s != null) s.close(); } catch (Exception ignored) { }
    }
}
