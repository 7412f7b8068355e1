/*
 * Turns each stage of a request (start, end, redirect, authorization renewal) into one debug line
 * under a single tag. Every entry point goes through log, so the level check lives in one place.
 */
package nl.melbetra.support.networking.http;

import android.util.Log;

/**
 * Logs a request's life, one line a call, at DETAILED; every call is silent at NONE.
 */
public final class RequestyLog {
    private static final String TAG = "Requesty";

    public enum Level {
        NONE,
        DETAILED
    }

    private RequestyLog() {
    }

    static void start(Level level, Requesty request) {
        log(level, "start: " + request.buildCurlCommand());
    }

    /**
     * An error takes precedence: when getError is set, the line shows only the error and leaves
     * out the response code and body.
     */
    static void end(Level level, Responsy response) {
        if (response.getError() != null) {
            log(level, "end: error " + response.getError());
        } else {
            log(level, "end: " + response.getResponseCode() + " " + response.getBody());
        }
    }

    static void redirect(Level level, String location) {
        log(level, "redirect: " + location);
    }

    static void authRenewStart(Level level) {
        log(level, "authorization renewal started");
    }

    static void authRenewEnd(Level level, boolean success) {
        log(level, "authorization renewal " + (success ? "succeeded" : "failed"));
    }

    /**
     * Any level other than DETAILED writes nothing, and a null level compares false rather than
     * throwing.
     */
    private static void log(Level level, String message) {
        if (level == Level.DETAILED) {
            Log.d(TAG, message);
        }
    }
}
