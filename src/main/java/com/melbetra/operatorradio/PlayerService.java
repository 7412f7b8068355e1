/*
 * Plays the station's live stream in the background as a media browser service. Commands arrive as
 * intents in onStartCommand or as media buttons. They go through a media controller to the session
 * callback, which calls startPlayback or stopPlayback. Those two methods take and release the
 * Wi-Fi and wake locks, audio focus and the headphone-unplug receiver, and they drive ExoPlayer,
 * the session state and the notification. Player state changes and errors go back to listeners as
 * local broadcasts. The playing flag is the state most paths read and change;
 * audioFocusLossTransient lets playback resume once a temporary focus loss ends.
 */
package com.melbetra.operatorradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.melbetra.operatorradio.api.models.MusicSet;
import com.melbetra.operatorradio.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayerService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = PlayerService.class.getSimpleName();

    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    private SimpleExoPlayer player;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by startPlayback and cleared by stopPlayback. It decides what DISMISS, REPORT MEDIA
     * STATE, UPDATE METADATA, onDestroy and the unplug receiver do.
     */
    private boolean playing;
    /**
     * Set when focus is lost only for a while. While it is set, giveUpAudioFocus keeps the focus
     * request, and the next AUDIOFOCUS_GAIN resumes playback and clears the flag.
     */
    private boolean audioFocusLossTransient;
    private HeadphoneUnplugReceiver headphoneUnplugReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusLossTransient = false;
        headphoneUnplugReceiver = new HeadphoneUnplugReceiver();

        // Order matters: the controller is built from the session's token, so the session must
        // exist first. The locks and the player must exist before any play command reaches
        // startPlayback.
        createLocks();
        createMediaSession();
        createMediaController();
        createExoPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system calls a sticky service with a null intent when it recreates it after killing
        // it. In that case the notification is removed and the service stops itself.
        if (intent == null) {
            Log.v(TAG, "Null-Intent received. Stopping self.");
            NotificationHelper.stop(this);
            stopSelf();
        } else {
            // Each action is compared in turn. An unknown action only falls through to the
            // media-button handling below.
            if (intent.getAction().equals(BaseApp.INTENT_ACTION_PLAY)) {
                Log.v(TAG, "Service received command: PLAY");
                // Goes through the controller, so the session callback's onPlay runs
                // startPlayback, the same path that media buttons take.
                mediaController.getTransportControls().play();
            } else if (intent.getAction().equals(BaseApp.INTENT_ACTION_STOP)) {
                Log.v(TAG, "Service received command: STOP");
                mediaController.getTransportControls().stop();
            } else if (intent.getAction().equals(BaseApp.INTENT_ACTION_DISMISS)) {
                Log.v(TAG, "Service received command: DISMISS");
                // Stops only if playing, then removes the notification and deactivates the session
                // so it no longer takes media buttons. The stop runs here, not through the transport
                // controls, whose posted call would show the notification and activate the session
                // again afterwards.
                if (playing) {
                    stopPlayback();
                }
                NotificationHelper.stop(this);
                mediaSession.setActive(false);
            } else if (intent.getAction().equals(BaseApp.INTENT_ACTION_REPORT_MEDIA_STATE)) {
                Log.v(TAG, "Service received command: REPORT MEDIA STATE");
                Intent mediaStateIntent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
                // Answers with only PLAYING or STOPPED, taken from the flag; buffering is never
                // reported by this command.
                mediaStateIntent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, playing ? BaseApp.INTENT_EXTRA_MEDIA_STATE_PLAYING : BaseApp.INTENT_EXTRA_MEDIA_STATE_STOPPED);
                LocalBroadcastManager.getInstance(this).sendBroadcast(mediaStateIntent);
            } else if(intent.getAction().equals(BaseApp.INTENT_ACTION_UPDATE_METADATA)) {
                Log.v(TAG, "Service received command: UPDATE METADATA");
                // A metadata update is ignored after a stop, so it refreshes the notification only
                // while the stream plays.
                if (playing) {
                    MusicSet nowPlaying = intent.getParcelableExtra(BaseApp.INTENT_EXTRA_METADATA);
                    NotificationHelper.update(this, mediaSession, nowPlaying);
                }
            }
        }
        // Runs for every intent, including the null one. The session acts only on media-button
        // intents and ignores the rest, so it calls the same play and stop callback as the
        // commands above.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        // START_STICKY makes the system recreate the service after killing it and deliver a null
        // intent, which is handled at the top.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, named after the app, with no extras. The root is never
        // null, so no client is turned away.
        return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // There are no browsable items: an empty list, as null would tell the client the id is
        // invalid.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops here, not through the transport controls, whose posted call would reach a
        // released session.
        if (playing) {
            stopPlayback();
        }
        // Cleared even when no stop ran, so the flag is false before the session and player are
        // released.
        playing = false;
        // The null checks cover a service destroyed before onCreate finished building these
        // objects.
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (player != null) {
            player.release();
        }
        // The notification is removed last, after the stop above may have updated it.
        NotificationHelper.stop(this);
    }

    /**
     * Turns an ExoPlayer state into a word for the log only; any unknown value gives "something
     * else".
     */
    private String getStateString(int playbackState) {
        String stateString;

        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                stateString = "idle";
                break;
            case ExoPlayer.STATE_BUFFERING:
                stateString = "buffering";
                break;
            case ExoPlayer.STATE_READY:
                stateString = "ready";
                break;
            case ExoPlayer.STATE_ENDED:
                stateString = "ended";
                break;
            default:
                stateString = "something else";
                break;
        }

        return stateString;
    }

    private void createLocks() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock and a partial wake lock keep the network and the CPU running while the
        // stream plays with the screen off. They are created here, taken in startPlayback and
        // released in stopPlayback.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Station_wifi_lock");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Station_wake_lock");
    }

    private void createMediaSession() {
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // playing is still false here, so the first state the session shows is STOPPED with only
        // the play action.
        mediaSession.setPlaybackState(getPlaybackState());
        // Only play and stop are handled; any other transport call reaches the callback's empty
        // default method.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                startPlayback();
            }

            @Override
            public void onStop() {
                stopPlayback();
            }
        });
        // Publishing the token lets media browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
    }

    private void createMediaController() {
        try {
            // A controller for this service's own session sends commands, focus changes and unplug
            // events through the same callback that outside controllers use.
            mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());
        } catch(RemoteException ex) {
            Log.e(TAG, "error creating the media controller", ex);
        }
    }

    private void createExoPlayer() {
        TrackSelector trackSelector = new DefaultTrackSelector(getApplicationContext());
        // Uses an allocator that trims on reset, with buffer segments of 128 * 1024 = 131072
        // bytes.
        LoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 128 * 1024)).build();
        player = new SimpleExoPlayer.Builder(getApplicationContext(), new DefaultRenderersFactory(getApplicationContext())).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        // Maps each ExoPlayer state to a local broadcast; only BUFFERING and READY also refresh
        // the notification.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) { }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v(TAG, "isLoading: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "playWhenReady: " + playWhenReady + " | state: " + getStateString(playbackState));
                switch(playbackState) {
                    // IDLE follows player.stop(), so it is reported to listeners as STOPPED.
                    case ExoPlayer.STATE_IDLE:
                        Intent stoppedIntent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
                        stoppedIntent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_STOPPED);
                        LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(stoppedIntent);
                        break;
                    case ExoPlayer.STATE_BUFFERING:
                        Intent bufferingIntent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
                        bufferingIntent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_BUFFERING);
                        LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(bufferingIntent);
                        // The last argument is true only while buffering; READY passes false.
                        NotificationHelper.update(PlayerService.this, mediaSession, playing, true);
                        break;
                    case ExoPlayer.STATE_READY:
                        Intent readyIntent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
                        // READY is reported as PLAYING without checking playWhenReady.
                        readyIntent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_PLAYING);
                        LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(readyIntent);
                        NotificationHelper.update(PlayerService.this, mediaSession, playing, false);
                        break;
                    case ExoPlayer.STATE_ENDED:
                        Intent endedIntent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
                        endedIntent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_STOPPED);
                        LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(endedIntent);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.w(TAG, "player error");
                Intent errorIntent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
                errorIntent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_STOPPED);
                LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(errorIntent);
            }

            @Override
            public void onPositionDiscontinuity(int reason) { }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
        });
    }

    private void prepareExoPlayer() {
        // The null argument passes no transfer listener to the data sources.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "station-app-android"), null);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Builds a progressive source for the stream URL from BuildConfig. The error policy's 32
        // is its minimum retry count for a failed load before the error reaches onPlayerError.
        MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(32)).createMediaSource(MediaItem.fromUri(Uri.parse(BuildConfig.OPERATOR_STREAM_URL)));
        // A new source is set on each start, so every play opens the live stream afresh instead of
        // resuming old buffered data.
        player.setMediaSource(source);
        player.prepare();
    }

    private void startPlayback() {
        // While focus is denied, for example during a call, nothing starts.
        if (!requestAudioFocus()) {
            return;
        }
        // A player still set to play, for example after a second play command, is stopped first so
        // the stream restarts cleanly.
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            player.stop();
        }
        playing = true;

        // Android wake and Wi-Fi locks are reference-counted by default. The held checks keep each
        // lock taken only once, so one release in stopPlayback frees it.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Sent before the player is prepared: ExoPlayer reports BUFFERING at once, and the screen
        // shows the spinner until READY is reported.
        Intent intent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
        intent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_PLAYING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Focus was granted above, so the player is prepared and the session activated.
        prepareExoPlayer();
        player.setPlayWhenReady(true);
        // playing is already true, so the session shows PLAYING with only the stop action.
        mediaSession.setPlaybackState(getPlaybackState());
        mediaSession.setMetadata(getMetadata());
        mediaSession.setActive(true);
        // Both calls pass true for buffering; READY later switches the notification to false.
        NotificationHelper.show(this, mediaSession, playing, true);
        NotificationHelper.update(this, mediaSession, playing, true);

        // Registered on each start and unregistered in stopPlayback, so unplug events only matter
        // while playing.
        registerReceiver(headphoneUnplugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    private void stopPlayback() {
        // Cleared first, so getPlaybackState below gives STOPPED with the play action, and the
        // notification calls pass false.
        playing = false;

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        player.setPlayWhenReady(false);
        player.stop();
        // Focus is kept while a transient loss is pending; see giveUpAudioFocus.
        giveUpAudioFocus();
        mediaSession.setPlaybackState(getPlaybackState());
        NotificationHelper.update(this, mediaSession, playing, false);
        mediaSession.setActive(true);

        Intent intent = new Intent(BaseApp.INTENT_ACTION_MEDIA_STATE_UPDATE);
        intent.putExtra(BaseApp.INTENT_EXTRA_MEDIA_STATE, BaseApp.INTENT_EXTRA_MEDIA_STATE_STOPPED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        NotificationHelper.update(this, mediaSession, playing, false);

        // Unregistering throws IllegalArgumentException when the receiver is not registered, for
        // example on a stop without a started playback. That case is only logged.
        try {
            unregisterReceiver(headphoneUnplugReceiver);
        } catch(Exception ex) {
            Log.e(TAG, "error removing headphone unplug receiver", ex);
        }
    }

    private boolean requestAudioFocus() {
        // Asks for long-lasting focus on the music stream. Only a granted result counts; any other
        // result leaves startPlayback without playing.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean giveUpAudioFocus() {
        // While a transient loss is pending, focus is not abandoned, so this listener still gets
        // AUDIOFOCUS_GAIN and can resume; the result is then false.
        return !audioFocusLossTransient && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private PlaybackStateCompat getPlaybackState() {
        // Position and speed are both 0, as a live stream has no position. Each state offers only
        // the action that leaves it: stop while playing, play while stopped.
        return playing ? new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).setActions(PlaybackStateCompat.ACTION_STOP).build() :
                new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY).build();
    }

    private MediaMetadataCompat getMetadata() {
        // The artwork and the app name are read again on every start to fill the session metadata.
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.artwork_notification_image);
        String album = getResources().getString(R.string.app_name);
        return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, image).build();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // After a transient loss, playback resumes through the controller like a user
                // play, and the flag is cleared.
                if (audioFocusLossTransient) {
                    mediaController.getTransportControls().play();
                    audioFocusLossTransient = false;
                } else if (playing) {
                    if (player == null) {
                        createExoPlayer();
                        prepareExoPlayer();
                        player.setPlayWhenReady(true);
                    } else if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(true);
                    }
                    // Full volume undoes the ducking from the case below.
                    player.setVolume(1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null && player.getPlayWhenReady()) {
                    // Lowers the volume to 10% while another app plays briefly, and only while the
                    // player is set to play.
                    player.setVolume(0.1f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // On a temporary loss, the flag makes the next gain resume playback and keeps
                // focus held. The stop goes through the controller like a user stop.
                if (playing && player != null && player.getPlayWhenReady()) {
                    audioFocusLossTransient = true;
                    mediaController.getTransportControls().stop();
                    playing = true;
                } else if (!playing && player != null && player.getPlayWhenReady()) {
                    audioFocusLossTransient = true;
                    player.setPlayWhenReady(false);
                    playing = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss stops playback, and no resume is set up for a later gain.
                if (playing && player.getPlayWhenReady()) {
                    mediaController.getTransportControls().stop();
                }
                break;
        }
    }

    /**
     * Stops playback when audio is about to become noisy, for example when headphones are
     * unplugged, so the stream does not move to the speaker.
     */
    public class HeadphoneUnplugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag check ignores the event when nothing is playing.
            if (playing && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mediaController.getTransportControls().stop();
            }
        }
    }
}
