package com.melbetra.operatorradio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbetra.operatorradio.BaseApp;
import com.melbetra.operatorradio.PlayerService;
import com.melbetra.operatorradio.R;
import com.melbetra.operatorradio.api.ApiCallback;
import com.melbetra.operatorradio.api.ApiClient;
import com.melbetra.operatorradio.api.models.MusicSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows play state and the current and next sets. Playback itself runs in PlayerService, which is
 * controlled through startService intents.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * 60 * 60 * 1000 ms.
     */
    private static final long INTERVAL = 3600000; // (1 hour)

    private TextView playButton;
    private TextView stopButton;
    private ProgressBar progressView;
    private TextView nowPlayingTitleLabel;
    private TextView nowPlayingLabel;
    private TextView nextSetTitleLabel;
    private TextView nextSetLabel;

    /**
     * The last successful now-playing result, or null. It is kept across recreation and sent to
     * the service as metadata.
     */
    private MusicSet nowPlaying;

    /**
     * Fetches every hour while the activity exists; cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * BroadcastReceiver reacts on 'MediaStateUpdate' changes.
     */
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service sends one of three state strings. Any other value is ignored.
            String state = intent.getStringExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE);

            switch (state) {
                case BaseApp.INTENT_EXTRA_MEDIA_STATE_BUFFERING:
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case BaseApp.INTENT_EXTRA_MEDIA_STATE_PLAYING:
                    progressView.setVisibility(View.GONE);

                    playButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);

                    // Metadata is re-sent once playback starts, so the service gets the current
                    // set even if it was fetched earlier.
                    broadcastMetadataUpdate();
                    break;
                case BaseApp.INTENT_EXTRA_MEDIA_STATE_STOPPED:
                    progressView.setVisibility(View.GONE);

                    stopButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Restoring the saved set lets the service receive metadata before the new fetch in
        // onStart completes.
        if (savedInstanceState != null) {
            nowPlaying = savedInstanceState.getParcelable(BaseApp.INTENT_EXTRA_METADATA);
        }

        playButton = (TextView) findViewById(R.id.play_button);
        stopButton = (TextView) findViewById(R.id.stop_button);
        progressView = (ProgressBar) findViewById(R.id.progress);

        nowPlayingTitleLabel = (TextView) findViewById(R.id.now_playing_title_label);
        nowPlayingLabel = (TextView) findViewById(R.id.now_playing_label);
        nextSetTitleLabel = (TextView) findViewById(R.id.next_set_title_label);
        nextSetLabel = (TextView) findViewById(R.id.next_set_label);

        // We want an easy way to make the progress spinner in the header white, with this snippet
        // we tell Android to use a color filter for the spinner, which will result in a white bar.

        progressView.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(0x000000, 0xffffff));

        // This timer makes sure we fetch the new metadata (next set, now playing) every hour.

        timer = new Timer();
        // The first run is delayed by INTERVAL because onStart already loads immediately. The
        // timer task runs on the Timer's background thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                loadShowInfo();
            }
        }, INTERVAL, INTERVAL);

        // To keep the buttons/state up-to-date and to play/stop the audio stream from the service
        // this activity is communicating with the service. A BroadcastReceiver listens on updates
        // sent from the service, which adjusts the view accordingly.

        LocalBroadcastManager.getInstance(this).registerReceiver(mediaStateReceiver, new IntentFilter(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // nowPlaying may be null here. The null is stored and restored as null.
        outState.putParcelable(BaseApp.INTENT_EXTRA_METADATA, nowPlaying);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the activity starts make the service broadcast it's current media state.

        Intent intent = new Intent(this, PlayerService.class);
        // The service answers through the media-state broadcast, which sets the correct button and
        // spinner for the current playback.
        intent.setAction(BaseApp.INTENT_ACTION_REPORT_MEDIA_STATE);
        startService(intent);

        // Now load the next set and now playing info from the API.
        loadShowInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver is never left registered after
        // the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaStateReceiver);
        timer.cancel();
    }

    public void onPlayClick(View view) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(BaseApp.INTENT_ACTION_PLAY);
        startService(intent);
    }

    public void onStopClick(View view) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(BaseApp.INTENT_ACTION_STOP);
        startService(intent);
    }

    public void onHeaderClick(View view) {
        openWebsite("https://www.station.example");
    }

    public void onFooterClick(View view) {
        openWebsite("https://www.studio.example");
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW.
     */
    private void openWebsite(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Loads next set and show info (title, time) from the API. If one of these fails the
     * associated labels disappear.
     */
    private void loadShowInfo() {
        // Fetch and show info about the show that's playing now
        ApiClient.getNowPlaying(new ApiCallback<MusicSet>() {
            @Override
            public void onSuccess(MusicSet result) {
                nowPlaying = result;
                // Produces text like "deep house / Friday, 22:00 - 23:00". The day name and the
                // lower-casing follow the default locale.
                nowPlayingLabel.setText(String.format("%s / %s - %s",
                        result.getTitle().toLowerCase(),
                        getDateFormat(true).format(result.getStartDate()),
                        getDateFormat(false).format(result.getEndDate())));
                nowPlayingTitleLabel.setVisibility(View.VISIBLE);
                nowPlayingLabel.setVisibility(View.VISIBLE);
                broadcastMetadataUpdate();
            }

            @Override
            public void onError(Exception e) {
                // Clearing nowPlaying and still sending the update keeps stale set data from
                // staying with the service after a failed fetch.
                nowPlaying = null;
                nowPlayingTitleLabel.setVisibility(View.GONE);
                nowPlayingLabel.setVisibility(View.GONE);
                broadcastMetadataUpdate();
            }
        });

        // Fetch and show info about the show that's playing next
        ApiClient.getNextSet(new ApiCallback<MusicSet>() {
            @Override
            public void onSuccess(MusicSet result) {
                nextSetLabel.setText(String.format("%s / %s - %s",
                        result.getTitle().toLowerCase(),
                        getDateFormat(true).format(result.getStartDate()),
                        getDateFormat(false).format(result.getEndDate())));
                nextSetTitleLabel.setVisibility(View.VISIBLE);
                nextSetLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                nextSetTitleLabel.setVisibility(View.GONE);
                nextSetLabel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * SimpleDateFormat used for the show times.
     *
     * @param showDayOfWeek Include the day of the week in the date format
     * @return SimpleDateFormat for the current locale and given format.
     */
    private DateFormat getDateFormat(boolean showDayOfWeek) {
        return new SimpleDateFormat(showDayOfWeek ? "EEEE, HH:mm" : "HH:mm", Locale.getDefault());
    }

    private void broadcastMetadataUpdate() {
        // nowPlaying may be null, and that null is sent as the extra.
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(BaseApp.INTENT_ACTION_UPDATE_METADATA);
        intent.putExtra(BaseApp.INTENT_EXTRA_METADATA, nowPlaying);
        startService(intent);
    }
}
