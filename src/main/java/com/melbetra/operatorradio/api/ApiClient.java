/*
 * Fetches the current and upcoming music set as JSON over HTTP and hands each parsed MusicSet, or
 * the failure, to an ApiCallback. Both methods join a fixed file name onto the base URL from the
 * build configuration and start a Requesty request. An HTTP 200 response with parsable JSON
 * reaches onSuccess, and every other outcome reaches onError. The methods return at once, so
 * results arrive only through the callback.
 */
package com.melbetra.operatorradio.api;

import android.net.Uri;

import com.melbetra.operatorradio.BuildConfig;
import com.melbetra.operatorradio.api.models.MusicSet;

import nl.melbetra.support.networking.http.Requesty;
import nl.melbetra.support.networking.http.RequestyLog;
import nl.melbetra.support.networking.http.Responsy;
import nl.melbetra.support.networking.http.callbacks.RequestyCallback;

import org.json.JSONException;

public class ApiClient {

    private static final RequestyLog.Level LOG_LEVEL = RequestyLog.Level.DETAILED;

    public static void getNowPlaying(final ApiCallback<MusicSet> callback) {
        // appendPath adds the name as one encoded segment, so a base path ending in /v1 yields
        // /v1/now-playing.json.
        final Uri apiUri = Uri.parse(BuildConfig.OPERATOR_API_URL).buildUpon().appendPath("now-playing.json").build();

        Requesty.load(apiUri.toString())
                .setLogLevel(LOG_LEVEL)
                .setCallback(new RequestyCallback() {
                    @Override
                    public void onSuccess(Responsy response) {
                        // Only exactly 200 counts as success; any other code, such as 204, reaches
                        // onError with a null exception instead of an Exception object.
                        if (response.getResponseCode() != 200) {
                            callback.onError(null);
                        } else {
                            // Parse the JSON data from the response
                            try {
                                MusicSet result = new MusicSet(response.asJsonObject());
                                callback.onSuccess(result);
                            } catch (JSONException e) {
                                callback.onError(e);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Request failures reported by Requesty are forwarded unchanged.
                        callback.onError(e);
                    }
                });
    }

    public static void getNextSet(final ApiCallback<MusicSet> callback) {
        // Same flow as getNowPlaying, differing only in the next-set.json segment.
        final Uri apiUri = Uri.parse(BuildConfig.OPERATOR_API_URL).buildUpon().appendPath("next-set.json").build();

        Requesty.load(apiUri.toString())
                .setLogLevel(LOG_LEVEL)
                .setCallback(new RequestyCallback() {
                    @Override
                    public void onSuccess(Responsy response) {
                        if (response.getResponseCode() != 200) {
                            callback.onError(null);
                        } else {
                            // Parse the JSON data from the response
                            try {
                                MusicSet result = new MusicSet(response.asJsonObject());
                                callback.onSuccess(result);
                            } catch (JSONException e) {
                                callback.onError(e);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                });
    }
}
