/*
 * Stand-in for the Notificare push SDK's default receiver (the SDK is not served). Its default
 * handling of a message shows the alert as a notification of the app.
 */
package re.notifica.push.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import re.notifica.Notificare;

public class DefaultIntentReceiver {
    public void onReady() {
    }

    public void onRegistrationFinished(String deviceToken) {
    }

    public void onNotificationReceived(String alert, String notificationId, String inboxItemId, Bundle extras) {
        Context context = Notificare.shared().getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(notificationId.hashCode(), builder.build());
    }
}
