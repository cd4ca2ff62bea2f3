package world.wtfisthis.hivecast;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import relay.RelayServer;

/**
 * Starts the app as its users start it, in Robolectric, its host here: the relay stand-in runs on
 * 127.0.0.1, the "relay" preference points at it, and MainActivity is launched; then the texts on
 * its screen and the app's log are printed. It checks nothing. README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws Exception {
        RelayServer relay = new RelayServer(0, "phones/1:s3cret:hive:bee:Bee");
        RuntimeEnvironment.getApplication().getSharedPreferences("hivecast", Context.MODE_PRIVATE).edit()
                .putString("relay", "http://127.0.0.1:" + relay.port()).commit();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (View v : MainActivityTest.views(screen.findViewById(android.R.id.content), new java.util.ArrayList<>())) {
            if (v instanceof EditText) System.out.println("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
            else if (v instanceof TextView) System.out.println(((TextView) v).getText());
        }
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("HIVECAST")) System.out.println("HIVECAST " + line.msg);
        relay.stop();
    }
}
