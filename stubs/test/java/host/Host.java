/*
 * Host stand-in for the part of Android that Robolectric leaves undone here: it starts each
 * service when the first startService intent for it comes and hands it every such intent with
 * onStartCommand, and it keeps the main looper running with the clock moving forward, so that
 * AsyncTask results and ExoPlayer's playback thread progress.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    private static final Duration STEP = Duration.ofMillis(10);

    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static Application application;
    private static int startId;

    private Host() {
    }

    /** The service created for this class, or null if no intent has started it yet. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        deliverStartedServices();
        return (T) SERVICES.get(serviceClass.getName());
    }

    /** Hands each pending startService intent to its service, creating the service first. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            SERVICES.clear();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = SERVICES.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                SERVICES.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper while the clock moves forward by the given time, in small steps. */
    public static void idleFor(Duration duration) {
        for (Duration done = Duration.ZERO; done.compareTo(duration) < 0; done = done.plus(STEP)) {
            step();
        }
    }

    /** Runs the main looper, the clock moving forward, until the condition holds or time is up. */
    public static boolean idleUntil(BooleanSupplier condition, Duration realTimeout) {
        long end = System.nanoTime() + realTimeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        deliverStartedServices();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
