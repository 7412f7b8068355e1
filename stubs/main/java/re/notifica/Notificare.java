/*
 * Stand-in for the Notificare push SDK (not served, and its push service can't be had here). One
 * instance for the app: it becomes ready on the main looper after launch, creates the intent
 * receiver, makes a device token once notifications are enabled and registers devices locally.
 */
package re.notifica;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import re.notifica.push.gcm.DefaultIntentReceiver;

public final class Notificare {
    private static final String TAG = "Notificare";
    private static final Notificare INSTANCE = new Notificare();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private Class<? extends DefaultIntentReceiver> intentReceiverClass = DefaultIntentReceiver.class;
    private DefaultIntentReceiver intentReceiver;
    private boolean debugLogging;
    private boolean allowJavaScript;
    private boolean notificationsEnabled;

    private Notificare() {
    }

    public static Notificare shared() {
        return INSTANCE;
    }

    public void launch(Context context) {
        this.context = context.getApplicationContext();
        notificationsEnabled = false;
        debug("launching");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    intentReceiver = intentReceiverClass.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + intentReceiverClass.getName(), e);
                }
                Log.i(TAG, "ready");
                intentReceiver.onReady();
            }
        });
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void setIntentReceiver(Class<? extends DefaultIntentReceiver> intentReceiverClass) {
        this.intentReceiverClass = intentReceiverClass;
    }

    public void setAllowJavaScript(boolean allowJavaScript) {
        this.allowJavaScript = allowJavaScript;
        debug("JavaScript in notifications allowed: " + allowJavaScript);
    }

    public void enableNotifications() {
        notificationsEnabled = true;
        Log.i(TAG, "notifications enabled");
        // Each call makes a new random token of 32 hex digits, where the real SDK gets its device
        // token from the push service. The token goes to the receiver through the same main-looper
        // handler that launch posts to, so launch must be called first, or intentReceiver is still
        // null when the token is delivered.
        final String deviceToken = UUID.randomUUID().toString().replace("-", "");
        debug("device token " + deviceToken);
        handler.post(new Runnable() {
            @Override
            public void run() {
                intentReceiver.onRegistrationFinished(deviceToken);
            }
        });
    }

    public void registerDevice(final String deviceToken, final NotificareCallback<String> callback) {
        if (!notificationsEnabled || TextUtils.isEmpty(deviceToken)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new NotificareError(notificationsEnabled ? "empty device token" : "notifications are not enabled"));
                }
            });
            return;
        }
        final String deviceId = UUID.nameUUIDFromBytes(deviceToken.getBytes()).toString();
        Log.i(TAG, "device registered with token " + deviceToken + " as " + deviceId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceId);
            }
        });
    }

    private void debug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
