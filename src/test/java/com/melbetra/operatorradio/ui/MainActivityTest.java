/*
 * Tests the main screen's set labels against the loopback server. With both set endpoints
 * answered, the now-playing and next-set labels show lower-cased titles with a weekday and hours.
 * Failed or incomplete answers hide the labels and send the service empty metadata. The on-air set
 * must survive a save and restore through a parcel, and the header and footer must open web pages.
 * The default time zone is pinned, so the formatted hours do not depend on the machine.
 */
package com.melbetra.operatorradio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.melbetra.operatorradio.LoopbackServer;
import com.melbetra.operatorradio.R;
import com.melbetra.operatorradio.api.models.MusicSet;

import java.time.Duration;
import java.util.TimeZone;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Captured at construction, so tearDown can restore whatever zone the JVM had.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private LoopbackServer server;

    @Before
    public void setUp() {
        // Pinned to the zone the server's dates carry, so a 22:00 start renders as 22:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        server = LoopbackServer.get();
        server.answer("/now-playing.json", 200, LoopbackServer.setJson("Kai Brenner", "Deep House", "2026-12-18 22:00:00", "2026-12-19 00:00:00"));
        server.answer("/next-set.json", 200, LoopbackServer.setJson("Jules Maas", "Late Night Disco", "2026-12-19 00:00:00", "2026-12-19 12:00:00"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static TextView label(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void showsTheSetOnAirAndTheNextSet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until both labels are showing; their visibility marks that each answer has been
        // handled.
        assertTrue(Host.idleUntil(() -> label(activity, R.id.next_set_label).getVisibility() == View.VISIBLE
                && label(activity, R.id.now_playing_label).getVisibility() == View.VISIBLE, Duration.ofSeconds(30)));

        // Titles are lower-cased, and the weekday is taken from the start, so a set that runs from
        // 22:00 to midnight reads "Friday, 22:00 - 00:00".
        assertEquals("deep house / Friday, 22:00 - 00:00", label(activity, R.id.now_playing_label).getText().toString());
        assertEquals("late night disco / Saturday, 00:00 - 12:00", label(activity, R.id.next_set_label).getText().toString());
        assertEquals(View.VISIBLE, label(activity, R.id.now_playing_title_label).getVisibility());
        assertEquals(View.VISIBLE, label(activity, R.id.next_set_title_label).getVisibility());
    }

    @Test
    public void failedOrIncompleteAnswersHideTheirLabelsAndClearTheServiceMetadata() throws InterruptedException {
        // A 503 and a body with an artist but no title or dates must both count as failures.
        server.answer("/now-playing.json", 503, "{}");
        server.answer("/next-set.json", 200, "{\"artist\": \"Jules Maas\"}");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent metadata = null;
        // Up to 3000 rounds, each advancing the main looper 10 ms and sleeping 1 ms of real time
        // so the network threads can answer. Each round scans the started services for the
        // update-metadata intent.
        for (int i = 0; i < 3000 && metadata == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                if ("action.UpdateMetadata".equals(started.getAction())) {
                    metadata = started;
                }
            }
        }
        // The extra is present but null, so a failure sends explicit empty metadata rather than
        // leaving the extra out.
        assertTrue(metadata.hasExtra("extra.Metadata"));
        assertNull(metadata.getParcelableExtra("extra.Metadata"));
        // Both requests must have reached the server before the labels are checked; the extra
        // second lets both answers be handled.
        assertTrue(Host.idleUntil(() -> server.requests.size() == 2, Duration.ofSeconds(30)));
        Host.idleFor(Duration.ofSeconds(1));
        for (int id : new int[] {R.id.now_playing_title_label, R.id.now_playing_label, R.id.next_set_title_label, R.id.next_set_label}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void theSetOnAirSurvivesRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls the private field until the now-playing answer has been stored.
        assertTrue(Host.idleUntil(() -> ReflectionHelpers.getField(controller.get(), "nowPlaying") != null, Duration.ofSeconds(30)));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing the bundle through a Parcel and reading it back forces MusicSet to go through
        // real parcelling, which an in-memory Bundle would skip.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // MusicSet's class loader is needed to unparcel it.
        Bundle restored = parcel.readBundle(MusicSet.class.getClassLoader());

        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).create(restored).get();
        MusicSet set = ReflectionHelpers.getField(recreated, "nowPlaying");
        MusicSet original = ReflectionHelpers.getField(controller.get(), "nowPlaying");
        assertEquals("Kai Brenner", set.getArtist());
        assertEquals("Deep House", set.getTitle());
        assertEquals(original.getStartDate(), set.getStartDate());
        assertEquals(original.getEndDate(), set.getEndDate());

        // Counts java.util.Timer threads, which take the default name Timer-N. At least one of
        // them must end after destroy, so the screen must cancel a Timer it started.
        long timers = timerThreads();
        controller.pause().stop().destroy();
        assertTrue(Host.idleUntil(() -> timerThreads() < timers, Duration.ofSeconds(30)));
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void headerAndFooterOpenTheSites() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();

        // getNextStartedActivity returns the started intents in order, so header is read before
        // footer; both must be view intents.
        activity.findViewById(R.id.header).performClick();
        Intent header = shadowOf(app).getNextStartedActivity();
        activity.findViewById(R.id.footer).performClick();
        Intent footer = shadowOf(app).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, header.getAction());
        assertEquals("https://www.station.example", header.getDataString());
        assertEquals(Intent.ACTION_VIEW, footer.getAction());
        assertEquals("https://www.studio.example", footer.getDataString());
    }
}
