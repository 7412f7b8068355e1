/*
 * The start: runs the app in Robolectric, its host here. It launches MainActivity as the launcher
 * does, keeps the main looper running with the clock moving forward, performs the taps named in
 * the system property "taps" (play, stop, header, footer; comma-separated) on the real views, and
 * prints what the screen shows after load and after each tap.
 * Run: mvn test -Dtest=AppLauncher -Dtaps=play,stop (see README.md).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melbetra.operatorradio.R;
import com.melbetra.operatorradio.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final Duration SETTLE = Duration.ofSeconds(Long.getLong("settle.seconds", 10));

    @Test
    public void run() {
        SilentMp3Decoder.register();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.idleFor(SETTLE);
        print("after load", activity);
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            activity.findViewById(viewId(tap.trim())).performClick();
            Host.idleFor(SETTLE);
            print("after " + tap.trim(), activity);
        }
    }

    private static int viewId(String tap) {
        switch (tap) {
            case "play":
                return R.id.play_button;
            case "stop":
                return R.id.stop_button;
            case "header":
                return R.id.header;
            case "footer":
                return R.id.footer;
            default:
                throw new IllegalArgumentException("unknown tap: " + tap);
        }
    }

    private static void print(String step, MainActivity activity) {
        StringBuilder out = new StringBuilder("=== ").append(step).append('\n');
        label(out, activity, R.id.now_playing_title_label);
        label(out, activity, R.id.now_playing_label);
        label(out, activity, R.id.next_set_title_label);
        label(out, activity, R.id.next_set_label);
        out.append("visible:");
        visible(out, activity, R.id.play_button, "play button");
        visible(out, activity, R.id.stop_button, "stop button");
        visible(out, activity, R.id.progress, "spinner");
        out.append('\n');
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) {
                    out.append(" | action: ").append(action.title);
                }
            }
            out.append('\n');
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            out.append("started activity: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
        }
        System.out.print(out);
    }

    private static void label(StringBuilder out, MainActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        if (view.getVisibility() == View.VISIBLE) {
            out.append(activity.getResources().getResourceEntryName(id)).append(": ").append(view.getText()).append('\n');
        }
    }

    private static void visible(StringBuilder out, MainActivity activity, int id, String name) {
        if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
            out.append(' ').append(name);
        }
    }
}
