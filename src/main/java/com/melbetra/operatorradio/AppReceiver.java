/*
 * Handles push events from the Notificare SDK, which BaseApp registers this class with. Once the
 * SDK reports that it is ready, this class enables notifications. When registration finishes, it
 * registers the device token with Notificare and only logs whether that succeeded or failed.
 */
package com.melbetra.operatorradio;

import android.os.Bundle;
import android.util.Log;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.push.gcm.DefaultIntentReceiver;

public class AppReceiver extends DefaultIntentReceiver {
    private static final String TAG = AppReceiver.class.getSimpleName();

    public AppReceiver() {}

    @Override
    public void onReady() {
        Notificare.shared().enableNotifications();
    }

    @Override
    public void onNotificationReceived(String alert, String notificationId, String inboxItemId, Bundle extras) {
        // The superclass call keeps the default handling of the notification; without it, only the
        // log line would run.
        super.onNotificationReceived(alert, notificationId, inboxItemId, extras);
        Log.d(TAG, "received notification");
    }

    @Override
    public void onRegistrationFinished(String deviceToken) {
        Notificare.shared().registerDevice(deviceToken, new NotificareCallback<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "device registered with Notificare");
            }

            @Override
            public void onError(NotificareError notificareError) {
                Log.e(TAG, "Error registering device", notificareError);
            }
        });
    }
}
