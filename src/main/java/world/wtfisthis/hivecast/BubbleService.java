/*
 * Runs a foreground service that floats a draggable chat bubble over other apps and backs it with
 * a relay's message API. A start intent may store a device path and secret in the "hivecast"
 * preferences. begin then checks overlay permission, mints a room and token on a worker thread,
 * and, only on success, builds the bubble on the main thread and starts polling. Poll results are
 * merged into the shared seen map, which feeds both the unread badge and the panel's log. Network
 * work runs on new threads, and every view change is posted to the ui handler.
 */
package world.wtfisthis.hivecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * HoneyBubble mode — a LIVE CHAT HEAD. A round honey bubble floats over
 * every other app: drag to move; drop it on the ✕ target at bottom-center to
 * dismiss it; tap to expand a small panel showing recent messages + a composer.
 * A cast key is minted straight off the server.
 *
 * The service is ALWAYS STOPPED on dismiss.
 *
 * Needs "draw over other apps" (overlay permission), requested on first use.
 */
public class BubbleService extends Service {

  /**
   * Default relay base URL, used only when no "relay" preference is stored (see relay()).
   */
  private static final String API = "https://relay.example";
  private static final String CHAN = "bubble";
  /**
   * Id of the ongoing foreground notification that keeps the service alive.
   */
  private static final int NOTE_ID = 43;
  private static final String TAG = "HIVECAST";

  /**
   * Palette shared with other classes in the package, hence package-private rather than private.
   */
  static final int BG = Color.rgb(11, 10, 16);
  static final int HONEY = Color.rgb(255, 176, 32);
  static final int TEXT = Color.rgb(242, 242, 247);
  static final int MUTED = Color.rgb(154, 154, 171);
  private static final int LINE = Color.rgb(39, 39, 51);

  private WindowManager wm;
  private View bubble;
  private View panel;
  private WindowManager.LayoutParams bubbleLp;

  private View dismissTarget;
  private WindowManager.LayoutParams dismissLp;
  /**
   * True only while dismissTarget is attached to the window manager; it stops a second addView
   * during one drag and a removeView of a detached view.
   */
  private boolean dismissShown = false;

  /**
   * Main-looper handler: worker threads post here because overlay views may only be touched on the
   * main thread.
   */
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

  // chat
  private LinearLayout log;
  private ScrollView scroller;
  private EditText input;
  private TextView badge;
  /**
   * Message id mapped to its rendered "who: body" line, in arrival order. It removes duplicates
   * across overlapping polls and is trimmed to 120 entries in consume.
   */
  private final java.util.LinkedHashMap<String, String> seen = new java.util.LinkedHashMap<>();
  /**
   * Both stay empty until mintCastKey succeeds; startPolling refuses to run while either is empty,
   * and a re-mint from the poll thread replaces them.
   */
  private String room = "", token = "";
  private int unread = 0;
  /**
   * polling gates the poll loop; expanded decides whether new messages count as unread.
   */
  private boolean polling = false, expanded = false;

  @Override
  public void onCreate() {
    super.onCreate();
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    NotificationManager nm = getSystemService(NotificationManager.class);
    // The channel is created only when it does not exist yet.
    if (nm.getNotificationChannel(CHAN) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHAN, "Cast chat", NotificationManager.IMPORTANCE_LOW));
    }
    // A foreground notification keeps the service running + carries the
    // Close bubble action.
    android.app.PendingIntent stop = android.app.PendingIntent.getService(this, 7,
        new Intent(this, BubbleService.class).setAction(ACTION_STOP),
        android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    // The Close action sends an ACTION_STOP intent back to this service, which onStartCommand
    // turns into stopSelf.
    startForeground(NOTE_ID,
        new Notification.Builder(this, CHAN)
            .setContentTitle("Hive Cast chat bubble")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Close bubble", stop).build())
            .build());
  }

  /**
   * Intent action checked in onStartCommand to stop the service from the notification.
   */
  static final String ACTION_STOP = "world.wtfisthis.hivecast.STOP_BUBBLE";
  /**
   * Last non-null start intent; begin reads its extras.
   */
  private Intent startIntent;
  /**
   * Set once, so begin and its overlay run at most once per service instance.
   */
  private boolean begun = false;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Checked before the begun guard, so Close works even while the bubble is showing.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A START_STICKY restart delivers a null intent; keeping the previous one preserves its
    // extras.
    if (intent != null) startIntent = intent;
    // Build the overlay ONCE. A repeated start must not stack a second
    // bubble over a live one.
    if (!begun) {
      begun = true;
      begin();
    }
    // START_STICKY asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  private void begin() {
    Intent intent = startIntent;
    if (intent != null) {
      // Stored credentials are overwritten only when both extras are present. Otherwise
      // mintCastKey reads the ones saved earlier, or empty strings if none were ever saved.
      String path = intent.getStringExtra("path");
      String secret = intent.getStringExtra("secret");
      if (path != null && secret != null) {
        getSharedPreferences("hivecast", MODE_PRIVATE).edit()
            .putString("devicePath", path).putString("secret", secret).apply();
      }
    }
    // Without the permission, adding a TYPE_APPLICATION_OVERLAY window would fail. The service
    // opens the Settings screen and stops, so it must be started again after the user grants
    // access.
    if (!Settings.canDrawOverlays(this)) {
      Log.w(TAG, "bubble: overlay permission missing — opening Settings");
      try {
        Intent s = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(s);
      } catch (Throwable ignored) {}
      stopSelf();
      return;
    }
    // Minting is network I/O, which Android forbids on the main thread; only the view work is
    // posted back.
    new Thread(() -> {
      try {
        if (!mintCastKey()) {
          ui.post(this::stopSelf);
          return;
        }
        // stopped is rechecked here because stopSelf or the Close action may have run while the
        // request was in flight.
        ui.post(() -> {
          // Belt and braces: if the service was stopped while the key was
          // minting, do not lay a live overlay the user never sees.
          if (stopped) {
            Log.i(TAG, "bubble: reply after teardown — not building the overlay");
            return;
          }
          buildBubble();
          startPolling();
        });
      } catch (Exception e) {
        Log.e(TAG, "bubble: no cast key: " + e);
        ui.post(this::stopSelf);
      }
    }).start();
  }

  /** The relay's base URL: the "relay" preference, else API. */
  private String relay() {
    // A "relay" preference overrides API, so every request in this class follows it.
    return getSharedPreferences("hivecast", MODE_PRIVATE).getString("relay", API);
  }

  /** Mint a cast key for THIS device from its stored path and secret. */
  private boolean mintCastKey() {
    // Success means a non-empty token. The room may still be empty, in which case startPolling
    // silently does nothing.
    try {
      String path = getSharedPreferences("hivecast", MODE_PRIVATE).getString("devicePath", "");
      String secret = getSharedPreferences("hivecast", MODE_PRIVATE).getString("secret", "");
      org.json.JSONObject resp = Net.post(relay() + "/api/devices/chat-token",
          new org.json.JSONObject().put("path", path).put("secret", secret), null);
      room = resp.optString("room", "");
      token = resp.optString("token", "");
      Log.i(TAG, "bubble: cast key for " + room);
      return !token.isEmpty();
    } catch (Exception e) {
      Log.e(TAG, "bubble: no cast key: " + e);
      return false;
    }
  }

  // ── bubble + ✕ target ────────────────────────────────────────────────

  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private int screenW() { return getResources().getDisplayMetrics().widthPixels; }
  private int screenH() { return getResources().getDisplayMetrics().heightPixels; }

  /** The honey bubble itself — a chat-head circle with an unread badge. */
  private void buildBubble() {
    TextView face = new TextView(this);
    face.setText("💬");
    face.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    face.setGravity(Gravity.CENTER);
    GradientDrawable disc = new GradientDrawable();
    disc.setColor(HONEY);
    disc.setShape(GradientDrawable.OVAL);
    face.setBackground(disc);

    badge = new TextView(this);
    badge.setTextColor(Color.WHITE);
    badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    badge.setTypeface(Typeface.DEFAULT_BOLD);
    badge.setGravity(Gravity.CENTER);
    GradientDrawable dot = new GradientDrawable();
    dot.setColor(Color.rgb(255, 93, 108));
    dot.setShape(GradientDrawable.OVAL);
    badge.setBackground(dot);
    badge.setVisibility(View.GONE);

    FrameLayout wrap = new FrameLayout(this);
    int dp56 = dp(56);
    wrap.addView(face, new FrameLayout.LayoutParams(dp56, dp56));
    FrameLayout.LayoutParams b = new FrameLayout.LayoutParams(dp(20), dp(20));
    b.gravity = Gravity.END | Gravity.TOP;
    wrap.addView(badge, b);

    // Not focusable, so the app underneath keeps keyboard focus; FLAG_LAYOUT_NO_LIMITS lets the
    // window sit against any screen edge.
    bubbleLp = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_SECURE,
        PixelFormat.TRANSLUCENT);
    bubbleLp.gravity = Gravity.TOP | Gravity.START;
    // Starts near the right edge: on a 1080 px wide screen at density 3.0, x = 1080 - 216 = 864.
    // The max keeps it at least 16dp from the left on narrow screens.
    bubbleLp.x = Math.max(dp(16), screenW() - dp(72));
    bubbleLp.y = dp(220);

    wrap.setOnTouchListener(new View.OnTouchListener() {
      // dx/dy hold the finger's raw start and sx/sy the window's start. Raw coordinates are used
      // because the view itself moves under the finger.
      float dx, dy; int sx, sy; long downAt; boolean moved;
      @Override public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            dx = e.getRawX(); dy = e.getRawY(); sx = bubbleLp.x; sy = bubbleLp.y;
            downAt = System.currentTimeMillis(); moved = false; return true;
          case MotionEvent.ACTION_MOVE: {
            // The new position is start plus finger travel, clamped so the whole 56dp disc stays
            // on screen.
            int nx = sx + (int) (e.getRawX() - dx), ny = sy + (int) (e.getRawY() - dy);
            nx = Math.max(0, Math.min(nx, screenW() - dp(56)));
            ny = Math.max(0, Math.min(ny, screenH() - dp(56)));
            // Only a move beyond 6dp from the start counts as a drag. It collapses an open panel
            // and shows the ✕ target once per gesture.
            if (!moved && (Math.abs(nx - sx) > dp(6) || Math.abs(ny - sy) > dp(6))) {
              moved = true;
              if (expanded) close();
              showDismissTarget();
            }
            bubbleLp.x = nx; bubbleLp.y = ny;
            wm.updateViewLayout(bubble, bubbleLp);
            if (moved) paintTargetHot(overTarget());
            return true;
          }
          // A drag ends either in dismissal or in nothing. Without a drag, a hold of at least
          // 600ms dismisses, under 400ms toggles the panel, and anything between does nothing.
          case MotionEvent.ACTION_UP:
            long heldFor = System.currentTimeMillis() - downAt;
            if (moved) {
              if (overTarget()) { hideDismissTarget(); toast("Bubble closed"); stopSelf(); }
              else hideDismissTarget();
            } else if (heldFor >= 600) {
              // Long-press dismiss (no drag).
              toast("Bubble closed");
              stopSelf();
            } else if (heldFor < 400) {
              toggle();
            }
            // 400–600ms: ignored.
            return true;
        }
        return false;
      }
    });
    bubble = wrap;
    wm.addView(wrap, bubbleLp);
  }

  /**
   * The ✕ target is 64dp across, and its bottom edge sits 96dp above the screen bottom.
   */
  private int targetSize() { return dp(64); }
  /**
   * Example: at density 2.0 with a 2000 px tall screen, the centre is 2000 - 192 - 64 = 1744 px.
   */
  private int targetCenterY() { return screenH() - dp(96) - targetSize() / 2; }

  private void showDismissTarget() {
    if (dismissShown) return;
    TextView t = new TextView(this);
    t.setText("✕");
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    t.setGravity(Gravity.CENTER);
    t.setTextColor(TEXT);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(Color.argb(210, 26, 26, 34));
    ring.setStroke(dp(2), Color.rgb(74, 74, 90));
    t.setBackground(ring);
    // FLAG_NOT_TOUCHABLE keeps the target from stealing the drag; moves keep reaching the bubble
    // even when it passes over the target.
    dismissLp = new WindowManager.LayoutParams(targetSize(), targetSize(),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_SECURE,
        PixelFormat.TRANSLUCENT);
    dismissLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    dismissLp.y = dp(96);
    dismissTarget = t;
    // dismissShown becomes true only if addView succeeds, so hideDismissTarget never removes a
    // view that was not added.
    try { wm.addView(t, dismissLp); dismissShown = true; } catch (Throwable th) { Log.w(TAG, "dismiss target: " + th); }
  }

  private void hideDismissTarget() {
    if (!dismissShown || dismissTarget == null) return;
    try { wm.removeView(dismissTarget); } catch (Throwable ignored) {}
    dismissTarget = null;
    dismissShown = false;
  }

  /**
   * Compares the bubble's on-screen centre with the target's centre, using the same geometry the
   * target's layout params produce.
   */
  private boolean overTarget() {
    if (!dismissShown) return false;
    int[] loc = new int[2];
    if (bubble == null) return false;
    bubble.getLocationOnScreen(loc);
    float bx = loc[0] + bubble.getWidth() / 2f, by = loc[1] + bubble.getHeight() / 2f;
    float tx = screenW() / 2f, ty = targetCenterY();
    // The 90dp radius is far wider than the target's 32dp radius, so dropping near it is enough.
    return Math.hypot(bx - tx, by - ty) < dp(90);
  }

  /**
   * Runs on every drag move; a new drawable swaps the fill and stroke to red while the bubble is
   * over the target.
   */
  private void paintTargetHot(boolean over) {
    if (dismissTarget == null) return;
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(over ? Color.argb(235, 90, 18, 24) : Color.argb(210, 26, 26, 34));
    ring.setStroke(dp(2), over ? Color.rgb(255, 93, 108) : Color.rgb(74, 74, 90));
    dismissTarget.setBackground(ring);
  }

  // ── expand / collapse the chat panel ─────────────────────────────────

  /** Tap the bubble — expand right-next-to-it; tap again — collapse. */
  private void toggle() {
    Log.i(TAG, "TOGGLE expanded=" + expanded + " panel=" + (panel != null));
    // Debounce: the outside touch that just collapsed the panel must not
    // reopen it within the same gesture.
    if (!expanded && panel == null && System.currentTimeMillis() - closedAt < 350) {
      Log.i(TAG, "TOGGLE ignored — same gesture that just closed it");
      return;
    }
    if (expanded || panel != null) { close(); return; }
    expanded = true;
    // Opening the panel counts as reading everything, so the badge hides.
    unread = 0;
    paintBadge();

    LinearLayout p = new LinearLayout(this);
    p.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(BG); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), LINE);
    p.setBackground(bg);
    p.setPadding(dp(12), dp(10), dp(12), dp(10));

    LinearLayout head = new LinearLayout(this);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(this);
    // The room shown is the one current when the panel opens; a later re-mint does not update it.
    title.setText("@" + room + " · tap the bubble to hide");
    title.setTextColor(MUTED);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView x = new TextView(this);
    x.setText("✕");
    x.setTextColor(MUTED);
    x.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    x.setPadding(dp(10), 0, 0, dp(6));
    x.setOnClickListener(v -> close());
    head.addView(x);
    p.addView(head);

    // Message log — seeded from what the poll already fetched.
    log = new LinearLayout(this);
    log.setOrientation(LinearLayout.VERTICAL);
    scroller = new ScrollView(this);
    scroller.addView(log);
    p.addView(scroller, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

    // Composer.
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    input = new EditText(this);
    input.setHint("Say something…");
    input.setTextColor(TEXT);
    input.setHintTextColor(MUTED);
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setBackground(null);
    row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button send = new Button(this);
    send.setText("Send");
    send.setAllCaps(false);
    send.setTextColor(Color.rgb(20, 14, 2));
    send.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    GradientDrawable sbg = new GradientDrawable();
    sbg.setColor(HONEY); sbg.setCornerRadius(dp(10));
    send.setBackground(sbg);
    send.setOnClickListener(v -> sendMessage());
    row.addView(send);
    p.addView(row);

    // Panel sits BESIDE the bubble, clamped on-screen — not a full overlay.
    int pw = dp(300);
    // Focusable, unlike the bubble, so the EditText can raise the keyboard. NOT_TOUCH_MODAL passes
    // outside touches to the windows behind, and WATCH_OUTSIDE_TOUCH still reports them as
    // ACTION_OUTSIDE.
    WindowManager.LayoutParams plp = new WindowManager.LayoutParams(
        pw, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SECURE
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT);
    plp.gravity = Gravity.TOP | Gravity.START;
    // This first position is temporary; placePanel moves the panel once its size is known.
    plp.x = bubbleLp.x; plp.y = bubbleLp.y;
    // A tap anywhere OUTSIDE the panel collapses it.
    p.setOnTouchListener((v, e) -> {
      if (e.getActionMasked() == android.view.MotionEvent.ACTION_OUTSIDE) {
        Log.i(TAG, "OUTSIDE touch — collapsing");
        closedAt = System.currentTimeMillis();
        close();
      }
      // Returning false leaves normal touches to the panel's children.
      return false;
    });
    panel = p;
    wm.addView(p, plp);
    renderLog();
    // Measure, then place it beside the bubble on the side that fits.
    p.post(() -> placePanel(plp));
    input.requestFocus();
  }

  private void placePanel(WindowManager.LayoutParams plp) {
    if (panel == null) return;
    int gap = dp(10), pad = dp(10), dp56 = dp(56);
    // Falls back to 300dp by 320dp if the panel has not been measured yet.
    int pw = panel.getWidth() > 0 ? panel.getWidth() : dp(300);
    int ph = panel.getHeight() > 0 ? panel.getHeight() : dp(320);
    int sw = screenW(), sh = screenH();
    // Example at density 3.0 on a 1080 px screen with the bubble at x=864: 864+168+30+900+30 =
    // 1992 > 1080, so it opens left at 864-30-900 = -66, which the next line clamps to 30.
    int x = bubbleLp.x + dp56 + gap + pw + pad <= sw
        ? bubbleLp.x + dp56 + gap      // space on the right — open there
        : bubbleLp.x - gap - pw;        // else open on the left
    x = Math.max(pad, x);
    if (x + pw > sw - pad) x = Math.max(pad, sw - pad - pw);
    int y = bubbleLp.y;
    // The panel is first pulled up to end 10dp above the bottom; the max below wins when the panel
    // is taller than the screen.
    if (y + ph > sh - pad) y = sh - pad - ph;
    y = Math.max(pad, y);
    plp.x = x; plp.y = y;
    try { wm.updateViewLayout(panel, plp); } catch (Throwable ignored) {}
    Log.i(TAG, "panel placed at " + x + "," + y + " (bubble " + bubbleLp.x + "," + bubbleLp.y + ")");
  }

  /** When an outside touch last collapsed the panel — the same tap that
   *  closed it must not also reopen it on ACTION_UP. */
  private long closedAt = 0;

  /**
   * Safe to call repeatedly: expanded is cleared even when no panel is attached, and the panel is
   * removed only once.
   */
  private void close() {
    Log.i(TAG, "CLOSE expanded=" + expanded + " panel=" + (panel != null));
    expanded = false;
    if (panel != null) {
      try { wm.removeView(panel); } catch (Throwable t) { Log.i(TAG, "CLOSE removeView failed: " + t); }
      panel = null;
    }
  }

  private void paintBadge() {
    if (badge == null) return;
    if (unread > 0) {
      // The badge caps at one digit: 12 unread shows "9".
      badge.setText(String.valueOf(Math.min(unread, 9)));
      badge.setVisibility(View.VISIBLE);
    } else {
      badge.setVisibility(View.GONE);
    }
  }

  // ── chat polling (2.5s) ──────────────────────────────────────────────

  private void startPolling() {
    // Prevents a second poll loop and skips polling without a room or token.
    if (polling || room.isEmpty() || token.isEmpty()) return;
    polling = true;
    ui.postDelayed(poll, 300);
  }

  /**
   * Runs on the main thread only to start a worker. The next run is scheduled after each fetch
   * finishes, so requests never overlap and there is a 2.5s gap after each one.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!polling) return;
      new Thread(() -> {
        try {
          org.json.JSONArray msgs = fetchMessages();
          ui.post(() -> consume(msgs));
        } catch (Exception e) {
          String err = String.valueOf(e.getMessage());
          // Relies on fetchMessages' "HTTP <code>" message to detect a rejected token.
          if (err.contains("401") || err.contains("403")) {
            // The cast key was rejected: mint a fresh one and keep polling.
            Log.w(TAG, "bubble poll: " + err + " — minting a new cast key");
            // On re-mint failure the loop keeps going with the old token and retries on the next
            // 401 or 403.
            if (!mintCastKey()) Log.e(TAG, "bubble: could not re-mint the key");
          } else {
            Log.w(TAG, "bubble poll: " + e);
          }
        }
        // polling is read again, so onDestroy clearing it ends the loop after a fetch in flight.
        if (polling) ui.postDelayed(poll, 2500);
      }).start();
    }
  };

  private org.json.JSONArray fetchMessages() throws Exception {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
        new java.net.URL(relay() + "/api/messages?room=" + java.net.URLEncoder.encode(room, "UTF-8") + "&limit=25").openConnection();
    c.setRequestProperty("authorization", "Bearer " + token);
    c.setConnectTimeout(8000); c.setReadTimeout(8000);
    int code = c.getResponseCode();
    // Error codes become an exception whose message carries the status, which the poll loop
    // inspects.
    if (code >= 400) { c.disconnect(); throw new Exception("HTTP " + code); }
    java.io.InputStream in = c.getInputStream();
    StringBuilder sb = new StringBuilder();
    try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"))) {
      String line; while ((line = br.readLine()) != null) sb.append(line);
    }
    // A reply without a "messages" array is treated as no new messages.
    org.json.JSONArray arr = new org.json.JSONObject(sb.toString()).optJSONArray("messages");
    return arr == null ? new org.json.JSONArray() : arr;
  }

  /** Fold new messages into the log; count unread only while collapsed. */
  private void consume(org.json.JSONArray msgs) {
    boolean added = false;
    for (int i = 0; i < msgs.length(); i++) {
      org.json.JSONObject m = msgs.optJSONObject(i);
      if (m == null) continue;
      String id = m.optString("id", "");
      // Entries without an id are skipped, and ids already in seen are skipped, because
      // consecutive windows of 25 overlap.
      if (id.isEmpty() || seen.containsKey(id)) continue;
      org.json.JSONObject user = m.optJSONObject("user");
      // Uses the nested user's handle, then its displayName, then "?"; without a user object, the
      // top-level handle or "?".
      String who = user != null ? user.optString("handle", user.optString("displayName", "?")) : m.optString("handle", "?");
      String body = m.optString("body", "");
      seen.put(id, who + ": " + body);
      added = true;
      // Unread counts only messages that arrive while the panel is collapsed.
      if (!expanded) unread++;
    }
    // Keep the log bounded.
    while (seen.size() > 120) seen.remove(seen.keySet().iterator().next());
    // The badge and log are touched only when something new arrived.
    if (added) {
      paintBadge();
      if (expanded) renderLog();
    }
  }

  private void renderLog() {
    if (log == null) return;
    log.removeAllViews();
    java.util.List<String> lines = new java.util.ArrayList<>(seen.values());
    // Only the last 40 lines are drawn: with 120 stored, indexes 80 to 119.
    int start = Math.max(0, lines.size() - 40);
    int shown = 0;
    for (int i = start; i < lines.size(); i++) {
      TextView tv = new TextView(this);
      tv.setText(lines.get(i));
      tv.setTextColor(TEXT);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      tv.setPadding(0, dp(3), 0, dp(3));
      log.addView(tv);
      shown++;
    }
    if (shown == 0) {
      TextView empty = new TextView(this);
      empty.setText("No messages yet.");
      empty.setTextColor(MUTED);
      empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
      log.addView(empty);
    }
    // Posted so the scroll happens after the new lines are laid out.
    scroller.post(() -> scroller.fullScroll(ScrollView.FOCUS_DOWN));
  }

  private void sendMessage() {
    // The field is captured once, so the code below works on one EditText.
    final EditText src = input;
    if (src == null) return;
    final String body = src.getText().toString().trim();
    if (body.isEmpty()) return;
    // The field is cleared before the request, so a double tap on Send does not post the text
    // twice.
    src.setText("");
    new Thread(() -> {
      try {
        Net.post(relay() + "/api/messages", new org.json.JSONObject().put("room", room).put("body", body), token);
      } catch (Exception e) {
        String detail = e.getMessage() == null ? "" : e.getMessage();
        // A "no live" error gets a friendlier text; an empty message becomes "could not send".
        String shown = detail.toLowerCase().contains("no live") ? "There is no live currently."
            : (detail.isEmpty() ? "could not send" : detail);
        Log.w(TAG, "bubble send failed: " + shown);
        ui.post(() -> {
          // Put the text BACK — a failed send must never eat the message.
          if (input != null && input.getText().toString().trim().isEmpty()) {
            input.setText(body);
            input.setSelection(input.getText().length());
          }
          toast(shown);
        });
      }
    }).start();
  }

  /** Set on teardown so a late key reply does not build the overlay. */
  private volatile boolean stopped = false;

  @Override
  public void onDestroy() {
    stopped = true;
    polling = false;
    // Drops the pending poll and any posted overlay builds before the windows are removed.
    ui.removeCallbacksAndMessages(null);
    try { if (panel != null) wm.removeView(panel); } catch (Throwable ignored) {}
    try { if (bubble != null) wm.removeView(bubble); } catch (Throwable ignored) {}
    try { if (dismissTarget != null) wm.removeView(dismissTarget); } catch (Throwable ignored) {}
    super.onDestroy();
  }

  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

  /**
   * Binding is refused; the service is only started.
   */
  @Override public IBinder onBind(Intent i) { return null; }
}
