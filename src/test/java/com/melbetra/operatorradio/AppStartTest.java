/*
 * Robolectric tests of app start-up and of incoming push messages. The first test checks, through
 * captured log lines, that start-up goes through its steps in a fixed order. The second checks
 * that a received message is posted as a notification with the app title and the message text.
 */
package com.melbetra.operatorradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startEnablesNotificationsAndRegistersTheDeviceWithItsToken() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApp);
        // Runs every task queued on the main looper, so the start-up callbacks have logged before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these two tags are kept, so other log output cannot shift the expected
            // positions.
            if (item.tag.equals("Notificare") || item.tag.equals("AppReceiver")) {
                lines.add(item.tag + ": " + item.msg);
            }
        }
        assertEquals(4, lines.size());
        assertEquals("Notificare: ready", lines.get(0));
        assertEquals("Notificare: notifications enabled", lines.get(1));
        // The token differs from run to run, so only the prefix is fixed; the line itself is the
        // failure message.
        assertTrue(lines.get(2), lines.get(2).startsWith("Notificare: device registered with token "));
        assertEquals("AppReceiver: device registered with Notificare", lines.get(3));
    }

    @Test
    public void receivedMessageShowsAsNotification() {
        new AppReceiver().onNotificationReceived("New set tonight", "msg-1", "inbox-1", new Bundle());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the message id's hashCode, which is the id it is
        // expected to be posted with.
        Notification notification = shadowOf(manager).getNotification("msg-1".hashCode());
        assertEquals("Operator Radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New set tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
