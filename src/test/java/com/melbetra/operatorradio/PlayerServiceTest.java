/*
 * Drives the playback service through the real main screen under Robolectric. The loopback server
 * serves /station through StationServer.streamSilence and answers the now-playing request. Each
 * test then clicks buttons, sends intents or calls the focus callback, and waits until the screen,
 * player, media session, wake lock and notification agree. Private service fields are read by name
 * through reflection, so renaming them in the service breaks these tests at run time, not at
 * compile time.
 */
package com.melbetra.operatorradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.melbetra.operatorradio.api.models.MusicSet;
import com.melbetra.operatorradio.ui.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import host.Host;
import host.SilentMp3Decoder;
import station.StationServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * The upper bound for every idleUntil wait in this class.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Registered before the activity is built, so it is in place before any playback starts.
        SilentMp3Decoder.register();
        server = LoopbackServer.get();
        server.handle("/station", StationServer::streamSilence);
        server.answer("/now-playing.json", 200, LoopbackServer.setJson("Kai Brenner", "Deep House", "2026-12-18 22:00:00", "2026-12-19 00:00:00"));
        // setup() runs the activity through create, start and resume; the half second of idling
        // after it lets start-up work run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleFor(Duration.ofMillis(500));
    }

    @After
    public void tearDown() {
        // The service outlives each test's activity. Destroying it here keeps the next test from
        // inheriting a running service.
        PlayerService service = Host.service(PlayerService.class);
        // null when no step of the test started the service.
        if (service != null) {
            service.onDestroy();
        }
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private PlayerService service() {
        return Host.service(PlayerService.class);
    }

    private SimpleExoPlayer player() {
        // Reads the private field by name; a rename in the service fails here at run time.
        return ReflectionHelpers.getField(service(), "player");
    }

    private MediaSessionCompat session() {
        return ReflectionHelpers.getField(service(), "mediaSession");
    }

    private Notification notification() {
        // null once the player notification has been removed, which the dismiss and sticky-restart
        // tests rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BaseApp.NOTIFICATION_ID_PLAYER);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private void play() {
        // Waits for three conditions together: stop shown, spinner hidden and the player READY.
        // Checking the buttons alone could pass while the player is still buffering.
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(Host.idleUntil(() -> visible(R.id.stop_button) && !visible(R.id.progress)
                && player().getPlaybackState() == SimpleExoPlayer.STATE_READY, TIMEOUT));
    }

    private void assertStopped() {
        // Only the play button is waited for; the other two checks run once the screen has
        // switched.
        assertTrue(Host.idleUntil(() -> visible(R.id.play_button), TIMEOUT));
        assertFalse(visible(R.id.stop_button));
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void playShowsTheSpinnerWhileBufferingThenStop() {
        CountDownLatch streamOpen = new CountDownLatch(1);
        // The handler blocks on the latch and holds the stream unopened, so the buffering state
        // lasts long enough to observe.
        server.handle("/station", exchange -> {
            try {
                streamOpen.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            StationServer.streamSilence(exchange);
        });
        activity.findViewById(R.id.play_button).performClick();
        // After 500 ms the stream has still not opened, so both the spinner and the stop button
        // must be showing.
        Host.idleFor(Duration.ofMillis(500));
        assertTrue(visible(R.id.progress));
        assertTrue(visible(R.id.stop_button));

        // Releasing the latch lets the handler stream, which ends the buffering.
        streamOpen.countDown();
        assertTrue(Host.idleUntil(() -> visible(R.id.stop_button) && !visible(R.id.progress), TIMEOUT));
        assertEquals(SimpleExoPlayer.STATE_READY, player().getPlaybackState());
        assertTrue(session().isActive());
        // The service must still be in the foreground under the player notification id, and the
        // notification's first action must offer Stop.
        assertFalse(shadowOf(service()).isForegroundStopped());
        assertEquals(BaseApp.NOTIFICATION_ID_PLAYER, shadowOf(service()).getLastForegroundNotificationId());
        assertEquals("Stop", notification().actions[0].title.toString());
    }

    private boolean wakeLockHeld() {
        return ((PowerManager.WakeLock) ReflectionHelpers.getField(service(), "wakeLock")).isHeld();
    }

    @Test
    public void playWhileFocusIsDeniedStartsNothing() {
        // Robolectric's audio manager refuses the next focus request, so play must leave the
        // buttons, wake lock and notification untouched.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        activity.findViewById(R.id.play_button).performClick();
        Host.idleFor(Duration.ofMillis(500));

        assertTrue(visible(R.id.play_button));
        assertFalse(visible(R.id.stop_button));
        assertFalse(wakeLockHeld());
        assertNull(notification());
    }

    @Test
    public void destroyWhilePlayingReleasesTheLocksAndFocus() {
        play();
        service().onDestroy();

        assertFalse(wakeLockHeld());
        // The listener that abandoned focus is the service itself, the same object whose
        // onAudioFocusChange the focus test calls.
        assertEquals(service(), shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void stopShowsPlayAndTheNotificationOffersPlay() {
        play();
        activity.findViewById(R.id.stop_button).performClick();

        assertStopped();
        assertEquals("Play", notification().actions[0].title.toString());
    }

    @Test
    public void notificationShowsTheSetWhilePlayingOnly() throws JSONException {
        play();
        // The set arrives in the notification only after the now-playing answer, so the title is
        // polled rather than read at once.
        assertTrue(Host.idleUntil(() -> "Kai Brenner".equals(text(notification(), Notification.EXTRA_TITLE)), TIMEOUT));
        assertEquals("Deep House", text(notification(), Notification.EXTRA_TEXT));

        activity.findViewById(R.id.stop_button).performClick();
        assertStopped();
        // Sent while stopped: metadata for another set must not reach the notification, which
        // keeps the plain app title.
        MusicSet other = new MusicSet(new JSONObject(LoopbackServer.setJson("Eva Stam", "Warm Up", "2026-12-18 12:00:00", "2026-12-18 22:00:00")));
        app.startService(new Intent(app, PlayerService.class).setAction(BaseApp.INTENT_ACTION_UPDATE_METADATA).putExtra(BaseApp.INTENT_EXTRA_METADATA, other));
        // A fixed idle instead of a poll, because the expected outcome is that nothing changes.
        Host.idleFor(Duration.ofMillis(200));
        assertEquals("Operator Radio", text(notification(), Notification.EXTRA_TITLE));
    }

    @Test
    public void aNewScreenShowsTheReportedMediaState() {
        play();
        // A screen built after playback has started must show the state the service reports, with
        // stop shown and play gone.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> second.findViewById(R.id.stop_button).getVisibility() == View.VISIBLE, TIMEOUT));
        assertEquals(View.GONE, second.findViewById(R.id.play_button).getVisibility());
    }

    @Test
    public void dismissStopsRemovesTheNotificationAndDeactivatesTheSession() throws Exception {
        play();
        // Fires the notification's delete intent, which is what swiping the notification away
        // triggers.
        notification().deleteIntent.send();
        assertStopped();

        assertNull(notification());
        assertFalse(session().isActive());
    }

    @Test
    public void mediaButtonsPlayAndStop() {
        // Play then stop, in that order, each delivered through MediaButtonReceiver as a key-down
        // event.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            new MediaButtonReceiver().onReceive(app, button);
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                // Playback is shown by the stop button together with playWhenReady.
                assertTrue(Host.idleUntil(() -> visible(R.id.stop_button) && player().getPlayWhenReady(), TIMEOUT));
            } else {
                assertStopped();
            }
        }
    }

    @Test
    public void audioFocusDucksStopsAndResumes() {
        play();
        // Ducking keeps playback going at a tenth of the volume (0.1), and regaining focus
        // restores 1.0.
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player().getVolume(), 0.001f);
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player().getVolume(), 0.001f);

        // A transient loss stops playback and the next gain resumes it; after that, a permanent
        // loss stops it again.
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertStopped();
        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Host.idleUntil(() -> visible(R.id.stop_button) && player().getPlayWhenReady(), TIMEOUT));

        service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertStopped();
    }

    @Test
    public void unpluggedHeadphonesStop() {
        play();
        // Android sends this broadcast when audio output is about to move to the speaker, for
        // example when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertStopped();
    }

    @Test
    public void mediaBrowserGetsTheRootAndNoChildren() {
        PlayerService service = service();
        ComponentName component = new ComponentName(app, PlayerService.class);
        // Robolectric has no real binding, so the binder the service returns for the browser
        // interface is registered for the component before the browser connects.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // One-element arrays let the anonymous callbacks store results that the polling lambdas
        // can read.
        boolean[] connected = {false};
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        assertTrue(Host.idleUntil(() -> connected[0], TIMEOUT));
        // The root id is the same text as the notification title in the other tests.
        assertEquals("Operator Radio", browser.getRoot());

        Object[] children = {null};
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children[0] = items;
            }

            @Override
            public void onError(String parentId) {
                // An error is stored as a string, so the later cast to List fails outright instead
                // of the wait timing out.
                children[0] = "error";
            }
        });
        assertTrue(Host.idleUntil(() -> children[0] != null, TIMEOUT));
        assertEquals(0, ((List<?>) children[0]).size());
    }

    @Test
    public void stickyRestartWithNullIntentRemovesTheNotificationAndStops() {
        PlayerService service = service();
        // A null intent, as Android passes on a sticky restart, must remove the notification and
        // make the service stop itself.
        service.onStartCommand(null, 0, 99);

        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
