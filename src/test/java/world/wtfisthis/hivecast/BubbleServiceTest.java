/*
 * Runs BubbleService under Robolectric against an in-process RelayServer on a free port, which the
 * "relay" preference points the service at. Helpers mint chat tokens and post messages through
 * Net.post, play touches on overlay views, and read the overlay windows from the shadow window
 * manager. The tests check the stored device, the badge count, the panel's rows and position, the
 * composer, renewal of a revoked key, and the three ways the bubble closes. Waits go through
 * CaptureServiceTest.await, which runs main-thread work while worker threads reach the relay.
 */
package world.wtfisthis.hivecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.wtfisthis.hivecast.CaptureServiceTest.await;
import static world.wtfisthis.hivecast.CaptureServiceTest.logged;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import relay.RelayServer;

/**
 * A fixed screen size keeps the drag clamping and the drop point of the ✕ target the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1200dp")
public class BubbleServiceTest {
    /**
     * Main-thread time advanced on each await round, so the service's timed polls fire during a
     * wait.
     */
    private static final Duration POLL_STEP = Duration.ofMillis(250);
    private final Application app = RuntimeEnvironment.getApplication();
    private RelayServer relay;
    private String api;
    private ServiceController<BubbleService> controller;

    @Before public void startRelay() throws Exception {
        // Port 0 picks a free port. The later assertions show these define device phones/1 with
        // secret s3cret and viewer with pw, both in room hive, with handles bee and ann.
        relay = new RelayServer(0, "phones/1:s3cret:hive:bee:Bee", "viewer:pw:hive:ann:Ann");
        api = "http://127.0.0.1:" + relay.port();
        // commit writes at once, before any test starts the service that reads this address.
        app.getSharedPreferences("hivecast", Context.MODE_PRIVATE).edit().putString("relay", api).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void stopRelay() {
        // The service's own teardown runs before the relay it talks to goes away.
        if (controller != null) controller.destroy();
        relay.stop();
    }

    private BubbleService start(String secret) {
        Intent intent = new Intent(app, BubbleService.class).putExtra("path", "phones/1").putExtra("secret", secret);
        // The controller is kept, so teardown and later startCommand calls reach this same
        // instance.
        controller = Robolectric.buildService(BubbleService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Copied, so views added or removed later do not change a list a test is holding.
        return new ArrayList<>(wm.getViews());
    }

    private ViewGroup bubble() throws Exception {
        // Waits for exactly one window, since the bubble appears only after the service's start
        // work.
        await("the bubble", () -> overlays().size() == 1);
        return (ViewGroup) overlays().get(0);
    }

    private String token(String path, String secret) throws Exception {
        // No bearer token; minting again for phones/1 revokes the key the bubble holds, as two
        // tests rely on.
        return Net.post(api + "/api/devices/chat-token",
                new JSONObject().put("path", path).put("secret", secret), null).getString("token");
    }

    private void say(String token, String body) throws Exception {
        Net.post(api + "/api/messages", new JSONObject().put("room", "hive").put("body", body), token);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
        // Runs the work the tap posts, so the panel is open or closed before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ViewGroup panel) {
        // The panel's child 1 wraps the message log as its child 0; child 0 is the header and
        // child 2 the composer row.
        ViewGroup log = (ViewGroup) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < log.getChildCount(); i++) out.add(((TextView) log.getChildAt(i)).getText().toString());
        return out;
    }

    @Test public void startStoresTheDeviceMintsAKeyAndShowsTheBubble() throws Exception {
        BubbleService service = start("s3cret");
        bubble();
        assertEquals("phones/1", app.getSharedPreferences("hivecast", Context.MODE_PRIVATE).getString("devicePath", ""));
        assertEquals("Hive Cast chat bubble", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        assertTrue(logged("bubble: cast key for hive"));
    }

    @Test public void startWithoutOverlayPermissionOrWithAWrongSecretStops() throws Exception {
        // Without overlay permission the service opens this package's overlay settings and stops
        // itself.
        ShadowSettings.setCanDrawOverlays(false);
        BubbleService denied = start("s3cret");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:world.wtfisthis.hivecast", settings.getDataString());
        assertTrue(shadowOf(denied).isStoppedBySelf());
        controller.destroy();

        ShadowSettings.setCanDrawOverlays(true);
        BubbleService wrong = start("guess");
        // A refused mint shows no window at all.
        await("the refused key to stop the bubble", () -> shadowOf(wrong).isStoppedBySelf());
        assertEquals(0, overlays().size());
    }

    @Test public void aRefusalReachesTheCallerAsTheRelaysTextElseItsStatus() throws Exception {
        try {
            token("phones/1", "guess");
            throw new AssertionError("minted with a wrong secret");
        } catch (Exception e) {
            // The relay's JSON "error" text becomes the message; the 404 reply has none, so "HTTP
            // 404" stands in.
            assertEquals("unknown device or wrong secret", e.getMessage());
        }
        try {
            Net.post(api + "/api/nowhere", new JSONObject(), "t");
            throw new AssertionError("posted to nowhere");
        } catch (Exception e) {
            assertEquals("HTTP 404", e.getMessage());
        }
    }

    @Test public void messagesCountOnTheBadgeAndShowInThePanel() throws Exception {
        start("s3cret");
        ViewGroup bubble = bubble();
        tap(bubble);
        // The first tap adds the panel as a second window with a placeholder row; the next tap
        // removes it.
        assertEquals(List.of("No messages yet."), rows((ViewGroup) overlays().get(1)));
        tap(bubble);
        assertEquals(1, overlays().size());

        String viewer = token("viewer", "pw");
        say(viewer, "hello");
        say(viewer, "bzz");
        TextView badge = (TextView) bubble.getChildAt(1);
        // POLL_STEP moves the clock so the service polls and counts the two messages as unread.
        await("two unread", POLL_STEP, () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
        for (int i = 0; i < 10; i++) say(viewer, "more " + i);
        // Twelve unread messages show as "9", so the badge stays one digit.
        await("a one-digit badge", POLL_STEP, () -> badge.getText().toString().equals("9"));

        tap(bubble);
        ViewGroup panel = (ViewGroup) overlays().get(1);
        // Opening the panel clears the unread count.
        assertEquals(View.GONE, badge.getVisibility());
        List<String> rows = rows(panel);
        assertEquals(List.of("ann: hello", "ann: bzz"), rows.subList(0, 2));
        // The two earlier messages plus the ten that follow.
        assertEquals(12, rows.size());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) panel.getLayoutParams();
        WindowManager.LayoutParams by = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(by.y, at.y);
        // The panel shares the bubble's y and sits to its left, 10 beyond a width of 300; a bubble
        // at x 700 puts the panel at 390.
        assertEquals(by.x - 10 - 300, at.x);

        ((ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick(); // its ✕
        assertEquals(1, overlays().size());
        tap(bubble);
        touch(overlays().get(1), MotionEvent.ACTION_OUTSIDE, 0, 0);
        tap(bubble); // the same gesture that closed it does not reopen it
        // Only the bubble remains: the ACTION_OUTSIDE closed the panel, and the tap that followed
        // was swallowed.
        assertEquals(1, overlays().size());
    }

    @Test public void theComposerSendsToTheRoomAndKeepsAFailedText() throws Exception {
        start("s3cret");
        ViewGroup bubble = bubble();
        tap(bubble);
        // The composer row holds the input at 0 and the send view at 1.
        ViewGroup row = (ViewGroup) ((ViewGroup) overlays().get(1)).getChildAt(2);
        EditText input = (EditText) row.getChildAt(0);
        View send = row.getChildAt(1);
        send.performClick(); // empty: nothing to send
        input.setText("first!");
        send.performClick();
        // A send clears the input at once, before the relay answers.
        assertEquals("", input.getText().toString());
        String viewer = token("viewer", "pw");
        JSONArray seen = new JSONArray();
        await("the message in the room", () -> {
            try {
                JSONArray got = messages(viewer);
                // seen gathers every round's messages, so a length of 1 shows the room held that
                // single message when it was first read.
                for (int i = 0; i < got.length(); i++) seen.put(got.get(i));
                return got.length() > 0;
            } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(1, seen.length());
        assertEquals("first!", seen.getJSONObject(0).getString("body"));
        assertEquals("bee", seen.getJSONObject(0).getJSONObject("user").getString("handle"));

        token("phones/1", "s3cret"); // minted elsewhere: the bubble's key is revoked
        input.setText("second");
        send.performClick();
        // A failed send puts the text back and toasts the relay's error; the room still holds only
        // the first message.
        await("the text back", () -> input.getText().toString().equals("second"));
        assertEquals("unknown or revoked cast key", ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages(viewer).length());
    }

    private JSONArray messages(String token) throws Exception {
        // Read straight over GET, since Net only POSTs.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(api + "/api/messages?room=hive&limit=25").openConnection();
        c.setRequestProperty("authorization", "Bearer " + token);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONArray("messages");
    }

    @Test public void aRevokedKeyIsMintedAgainAndPollingGoesOn() throws Exception {
        start("s3cret");
        ViewGroup bubble = bubble();
        token("phones/1", "s3cret");
        // The next poll's 401 makes the service mint again; the badge then shows that polling went
        // on with the new key.
        await("the 401", POLL_STEP, () -> logged("minting a new cast key"));
        say(token("viewer", "pw"), "still here?");
        TextView badge = (TextView) bubble.getChildAt(1);
        await("the message after the new key", POLL_STEP, () -> badge.getText().toString().equals("1"));
    }

    @Test public void theBubbleDragsClampedAndClosesThreeWays() throws Exception {
        BubbleService service = start("s3cret");
        ViewGroup bubble = bubble();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, -5000, 100);
        // A move far past the left edge clamps the window at x 0.
        assertEquals(0, lp.x);
        assertEquals(2, overlays().size()); // the ✕ target shows during a drag
        touch(bubble, MotionEvent.ACTION_UP, -5000, 100);
        // Releasing away from the target removes it and leaves the service running.
        assertEquals(1, overlays().size());
        assertTrue(!shadowOf(service).isStoppedBySelf());

        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10); // long press, timed by the wall clock
        // Real time, since the press is timed by the wall clock and not by the looper.
        Thread.sleep(650);
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Bubble closed", ShadowToast.getTextOfLatestToast());
        controller.destroy();
        assertEquals(0, overlays().size());

        BubbleService second = start("s3cret");
        ViewGroup other = bubble();
        WindowManager.LayoutParams olp = (WindowManager.LayoutParams) other.getLayoutParams();
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        // The press starts at the window's own position, so the move's offset from the press
        // equals the offset from that position to the drop point.
        touch(other, MotionEvent.ACTION_DOWN, olp.x, olp.y);
        // The drop point is w/2 − 28 across and h − 96 − 32 − 28 down; with w 800 and h 1200 that
        // is (372, 1044).
        touch(other, MotionEvent.ACTION_MOVE, w / 2f - 28, h - 96 - 32 - 28);
        shadowOf(Looper.getMainLooper()).idle(); // the window moves on the next frame
        touch(other, MotionEvent.ACTION_UP, w / 2f - 28, h - 96 - 32 - 28);
        assertTrue("dropped on the ✕ target", shadowOf(second).isStoppedBySelf());
        controller.destroy();

        BubbleService third = start("s3cret");
        bubble();
        Notification.Action close = shadowOf(third).getLastForegroundNotification().actions[0];
        assertEquals("Close bubble", close.title.toString());
        // The notification's first action carries an intent that is delivered back to the same
        // service as a second start.
        controller.withIntent(shadowOf(close.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(third).isStoppedBySelf());
        controller.destroy();
        // Cleared so teardown does not destroy this controller a second time.
        controller = null;
        assertEquals(0, overlays().size());
    }
}
