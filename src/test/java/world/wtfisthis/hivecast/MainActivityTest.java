package world.wtfisthis.hivecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.wtfisthis.hivecast.CaptureServiceTest.await;
import static world.wtfisthis.hivecast.CaptureServiceTest.logged;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjectionCallback;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CaptureServiceTest.Ingest ingest;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before public void listen() throws Exception {
        CaptureService.paused = false; // what earlier lives left
        CaptureService.lastUrl = "";
        ingest = new CaptureServiceTest.Ingest(ServerSocketFactory.getDefault());
    }

    @After public void tearDown() throws Exception {
        for (ServiceController<?> s : services) s.destroy();
        ingest.close();
    }

    static List<View> views(View root, List<View> out) {
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    private static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View v : views(a.findViewById(android.R.id.content), new ArrayList<>())) if (type.isInstance(v)) out.add(type.cast(v));
        return out;
    }

    private static Button button(Activity a, String text) {
        for (Button b : all(a, Button.class)) if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    /** Runs the service the activity started, as the system would. */
    private <T extends android.app.Service> T run(Class<T> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        ServiceController<T> s = Robolectric.buildService(type, started).create().startCommand(0, 1);
        services.add(s);
        return s.get();
    }

    /** Answers the consent request the activity made. */
    private static void consent(Activity a, int result, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, result, data);
    }

    @Test public void launchShowsTheFieldsTheButtonsAndTheStatus() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, all(a, EditText.class).size());
        button(a, "Share screen");
        button(a, "Chat bubble");
        List<TextView> texts = all(a, TextView.class);
        assertEquals("Not live", texts.get(texts.size() - 1).getText().toString());
    }

    @Test public void shareStartsCaptureOnTheTypedUrlOnlyWithConsent() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        String url = "rtmp://127.0.0.1:" + ingest.port() + "/live/key";
        all(a, EditText.class).get(0).setText(url);
        button(a, "Share screen").performClick();
        consent(a, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        button(a, "Share screen").performClick();
        consent(a, Activity.RESULT_OK, CaptureServiceTest.consent(new IMediaProjectionCallback[1]));
        run(CaptureService.class);
        await("the live", () -> CaptureService.connected);
        controller.pause().resume();
        String status = all(a, TextView.class).get(all(a, TextView.class).size() - 1).getText().toString();
        assertTrue(status, status.startsWith("Live ") && status.endsWith(url));
    }

    @Test public void chatBubbleHandsThePathAndSecretToTheBubble() throws Exception {
        RelayServer relay = new RelayServer(0, "phones/9:pw9:den:bee:Bee");
        try {
            app.getSharedPreferences("hivecast", Context.MODE_PRIVATE).edit()
                    .putString("relay", "http://127.0.0.1:" + relay.port()).commit();
            ShadowSettings.setCanDrawOverlays(true);
            Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            all(a, EditText.class).get(1).setText("phones/9");
            all(a, EditText.class).get(2).setText("pw9");
            button(a, "Chat bubble").performClick();
            run(BubbleService.class);
            await("the cast key", () -> logged("bubble: cast key for den"));
        } finally {
            relay.stop();
        }
    }

    @Test public void theEndedNoteResumesTheShareToTheSameUrl() throws Exception {
        String url = "rtmp://127.0.0.1:" + ingest.port() + "/live/again";
        IMediaProjectionCallback[] stop = new IMediaProjectionCallback[1];
        Intent start = new Intent(app, CaptureService.class).putExtra("code", Activity.RESULT_OK)
                .putExtra("data", CaptureServiceTest.consent(stop)).putExtra("url", url);
        services.add(Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1));
        stop[0].onStop();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = shadowOf(CaptureServiceTest.note(42).contentIntent).getSavedIntent();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        consent(controller.get(), Activity.RESULT_OK, CaptureServiceTest.consent(new IMediaProjectionCallback[1]));
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(url, again.getStringExtra("url"));
        assertEquals(Activity.RESULT_OK, again.getIntExtra("code", 0));

        all(controller.get(), EditText.class).get(0).setText("rtmp://elsewhere/x");
        controller.newIntent(tapped); // the single-top relaunch
        consent(controller.get(), Activity.RESULT_OK, CaptureServiceTest.consent(new IMediaProjectionCallback[1]));
        assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("url"));
    }
}
