/*
 * Builds a vertical form in code, prefilled from the "hivecast" preferences and
 * CaptureService.lastUrl, with a status line under two buttons. "Share screen" asks the system for
 * screen-capture consent, and a granted result starts CaptureService with the result code, the
 * consent intent and the trimmed URL. "Chat bubble" starts BubbleService with the trimmed path and
 * secret. An intent carrying "resume", at launch or later, refills the URL and asks for consent
 * again. onResume reads CaptureService's static state to show whether the live runs, its stream
 * size and its URL.
 */
package world.wtfisthis.hivecast;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pedro.library.rtmp.RtmpDisplay;

/** The launcher screen: the ingest URL and device fields, "Share screen", "Chat bubble", and the live's status. */
public class MainActivity extends Activity {
  /**
   * Request code matched in onActivityResult; the notification permission request uses 2, so its
   * answer never reaches the capture path.
   */
  private static final int CONSENT = 1;

  private EditText url, path, secret;
  private TextView status;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    SharedPreferences prefs = getSharedPreferences("hivecast", MODE_PRIVATE);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BubbleService.BG);
    // 16dp in pixels, rounded; at density 2.0 that is 32px on every side.
    int pad = Math.round(16 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    url = field(root, "rtmp:// or rtmps:// ingest URL", CaptureService.lastUrl);
    path = field(root, "Device path", prefs.getString("devicePath", ""));
    secret = field(root, "Device secret", prefs.getString("secret", ""));
    button(root, "Share screen").setOnClickListener(v -> askConsent());
    // The fields are read at click time, so whatever was typed after creation is what the service
    // gets.
    button(root, "Chat bubble").setOnClickListener(v -> startForegroundService(
        new Intent(this, BubbleService.class)
            .putExtra("path", path.getText().toString().trim())
            .putExtra("secret", secret.getText().toString().trim())));
    status = new TextView(this);
    status.setTextColor(BubbleService.MUTED);
    root.addView(status);
    setContentView(root);
    // the share's notes need this from Android 13 on
    if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 2);
    // A fresh launch can already carry "resume"; onNewIntent only covers an activity that is
    // already running.
    resumeIfAsked(getIntent());
  }

  /** The "Screen share ended" note reopens this single-top activity with "resume". */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without this, later getIntent calls would still return the intent that created the activity.
    setIntent(intent);
    resumeIfAsked(intent);
  }

  private void resumeIfAsked(Intent intent) {
    if (!intent.getBooleanExtra("resume", false)) return;
    // onActivityResult sends the field's text, so the field must hold the last URL before consent
    // is asked.
    url.setText(CaptureService.lastUrl);
    askConsent();
  }

  private void askConsent() {
    startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), CONSENT);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Other request codes, a refusal, or a result without data start nothing.
    if (request != CONSENT || result != RESULT_OK || data == null) return;
    startForegroundService(new Intent(this, CaptureService.class)
        .putExtra("code", result).putExtra("data", data).putExtra("url", url.getText().toString().trim()));
  }

  @Override
  protected void onResume() {
    super.onResume();
    RtmpDisplay live = CaptureService.display();
    status.setText((CaptureService.connected ? "Live" : CaptureService.paused ? "Ended" : "Not live")
        + (live != null ? " " + live.getStreamWidth() + "x" + live.getStreamHeight() : "")
        + (CaptureService.lastUrl.isEmpty() ? "" : " · " + CaptureService.lastUrl));
  }

  /**
   * Views are appended to root in call order, so the order of field and button calls sets the
   * layout.
   */
  private EditText field(LinearLayout root, String hint, String value) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setText(value);
    e.setSingleLine(true);
    e.setTextColor(BubbleService.TEXT);
    e.setHintTextColor(BubbleService.MUTED);
    e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    root.addView(e);
    return e;
  }

  private Button button(LinearLayout root, String text) {
    Button b = new Button(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextColor(BubbleService.BG);
    b.setBackgroundColor(BubbleService.HONEY);
    root.addView(b);
    return b;
  }
}
