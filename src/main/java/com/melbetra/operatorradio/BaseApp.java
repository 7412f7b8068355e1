/*
 * Starts crash reporting and the Notificare SDK when the application process is created, before
 * any component of the app runs. It also holds the string keys that PlayerService matches on and
 * sends out. The action constants name the commands sent to PlayerService and the state broadcast
 * it sends back. The extra constants carry the new playback state or the now-playing data.
 */
package com.melbetra.operatorradio;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import re.notifica.Notificare;

public class BaseApp extends Application {
    public static final String INTENT_ACTION_PLAY = "action.Play";
    public static final String INTENT_ACTION_STOP = "action.Stop";
    public static final String INTENT_ACTION_DISMISS = "action.Dismiss";
    public static final String INTENT_ACTION_UPDATE_METADATA = "action.UpdateMetadata";
    public static final String INTENT_EXTRA_METADATA = "extra.Metadata";
    /**
     * PlayerService sends this local broadcast on every state change. Its extra under
     * INTENT_EXTRA_MEDIA_STATE holds one of the state values below.
     */
    public static final String INTENT_ACTION_MEDIA_STATE_UPDATE = "action.MediaStateUpdate";
    public static final String INTENT_EXTRA_MEDIA_STATE = "extra.MediaStateUpdate";
    public static final String INTENT_EXTRA_MEDIA_STATE_PLAYING = "extra.MediaStateUpdate.Playing";
    public static final String INTENT_EXTRA_MEDIA_STATE_BUFFERING = "extra.MediaStateUpdate.Buffering";
    public static final String INTENT_EXTRA_MEDIA_STATE_BUFFERING_DONE = "extra.MediaStateUpdate.BufferingDone";
    public static final String INTENT_EXTRA_MEDIA_STATE_STOPPED = "extra.MediaStateUpdate.Stopped";
    public static final String INTENT_ACTION_SHOW_PLAYER = "action.ShowPlayer";
    public static final String INTENT_ACTION_REPORT_MEDIA_STATE = "action.ReportMediaState";
    public static final int NOTIFICATION_ID_PLAYER = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // Initialize the Notificare SDK
        Notificare.shared().launch(this);
        // Debug logging follows the build type, so it is off in this release configuration.
        Notificare.shared().setDebugLogging(BuildConfig.DEBUG);
        // Push events go to AppReceiver, which enables notifications and registers the device
        // token.
        Notificare.shared().setIntentReceiver(AppReceiver.class);
        Notificare.shared().setAllowJavaScript(true);
    }
}
