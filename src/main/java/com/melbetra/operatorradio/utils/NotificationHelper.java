/*
 * Builds the media-style player notification for a service and keeps the service's foreground
 * state in step with playback. show makes the service a foreground service with the notification.
 * The update overloads repost it through NotificationManager and drop foreground status once
 * playback stops, leaving the notification in place. stop removes it together with foreground
 * status. Every path goes through getNotificationBuilder, which picks the text from the optional
 * MusicSet and the single action from isPlaying, and routes tap, stop, play and dismiss to
 * MainActivity or PlayerService intents.
 */
package com.melbetra.operatorradio.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;

import com.melbetra.operatorradio.BaseApp;
import com.melbetra.operatorradio.PlayerService;
import com.melbetra.operatorradio.R;
import com.melbetra.operatorradio.api.models.MusicSet;
import com.melbetra.operatorradio.ui.MainActivity;

/**
 * Builds and posts the single player notification under BaseApp.NOTIFICATION_ID_PLAYER; every
 * path reuses that id, so each call replaces the notification shown before.
 */
public final class NotificationHelper {

    /**
     * No MusicSet is passed, so the notification shows the generic title, plus the buffering text
     * when isLoading is set.
     */
    public static void show(Service service, MediaSessionCompat mediaSession, boolean isPlaying, boolean isLoading) {
        Notification notification = getNotificationBuilder(service, mediaSession, isPlaying, isLoading, null).build();
        service.startForeground(BaseApp.NOTIFICATION_ID_PLAYER, notification);
    }

    public static void update(Service service, MediaSessionCompat mediaSession, boolean isPlaying, boolean isLoading) {
        update(service, mediaSession, isPlaying, isLoading, null);
    }

    /**
     * Once track details are known the player counts as playing and not loading, so the stop
     * action shows with the artist as title and the set's title as text.
     */
    public static void update(Service service, MediaSessionCompat mediaSession, MusicSet musicSet) {
        update(service, mediaSession, true, false, musicSet);
    }

    private static void update(Service service, MediaSessionCompat mediaSession, boolean isPlaying, boolean isLoading, MusicSet musicSet) {
        Notification notification = getNotificationBuilder(service, mediaSession, isPlaying, isLoading, musicSet).build();
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(BaseApp.NOTIFICATION_ID_PLAYER, notification);
        // stopForeground(false) ends foreground status but keeps the notification just posted, so
        // a paused player can be swiped away, which sends the dismiss intent.
        if (!isPlaying) {
            service.stopForeground(false);
        }
    }

    /**
     * Passing true removes the notification along with foreground status.
     */
    public static void stop(Service service) {
        service.stopForeground(true);
    }

    private static NotificationCompat.Builder getNotificationBuilder(Context context, MediaSessionCompat mediaSession, boolean isPlaying, boolean isLoading, MusicSet musicSet) {
        Intent tapActionIntent = new Intent(context, MainActivity.class);
        tapActionIntent.setAction(BaseApp.INTENT_ACTION_SHOW_PLAYER);

        Intent stopActionIntent = new Intent(context, PlayerService.class);
        stopActionIntent.setAction(BaseApp.INTENT_ACTION_STOP);

        Intent playActionIntent = new Intent(context, PlayerService.class);
        playActionIntent.setAction(BaseApp.INTENT_ACTION_PLAY);

        Intent swipeActionIntent = new Intent(context, PlayerService.class);
        swipeActionIntent.setAction(BaseApp.INTENT_ACTION_DISMISS);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(tapActionIntent);

        PendingIntent tapActionPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // The distinct request codes 10, 11 and 12, together with the distinct actions, keep the
        // three service PendingIntents apart; flag 0 reuses an existing matching one unchanged.
        PendingIntent stopActionPendingIntent = PendingIntent.getService(context, 10, stopActionIntent, 0);
        PendingIntent playActionPendingIntent = PendingIntent.getService(context, 11, playActionIntent, 0);
        PendingIntent swipeActionPendingIntent = PendingIntent.getService(context, 12, swipeActionIntent, 0);


        NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();
        style.setMediaSession(mediaSession.getSessionToken());
        // Index 0 is the single action added below, stop or play, so the compact view always shows
        // it.
        style.setShowActionsInCompactView(0);
        style.setShowCancelButton(true);
        // The MediaStyle cancel button and the delete intent set below both send the dismiss
        // action to PlayerService.
        style.setCancelButtonIntent(swipeActionPendingIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.artwork_notification_image));
        if (musicSet == null) {
            builder.setContentTitle(context.getString(R.string.media_controls_notification_title));
            // isLoading only matters without a MusicSet; with one, the text is always the set's
            // title.
            builder.setContentText(context.getString(isLoading ? R.string.media_controls_notification_text_buffering : R.string.media_controls_notification_text));
        } else {
            builder.setContentTitle(musicSet.getArtist());
            builder.setContentText(musicSet.getTitle());
        }
        builder.setShowWhen(false);
        builder.setStyle(style);
        builder.setContentIntent(tapActionPendingIntent);
        builder.setDeleteIntent(swipeActionPendingIntent);

        // Exactly one action is added: stop while playing, play otherwise.
        if (isPlaying) {
            builder.addAction(R.drawable.ic_stop_black_24dp, context.getString(R.string.media_controls_notification_stop), stopActionPendingIntent);
        } else {
            builder.addAction(R.drawable.ic_play_arrow_black_24dp, context.getString(R.string.media_controls_notification_play), playActionPendingIntent);
        }

        return builder;
    }

}
