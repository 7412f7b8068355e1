/*
 * Host stand-in for Android's media session service, which Robolectric leaves out: its framework
 * MediaController sends transport controls and media buttons into an empty proxy. This shadow
 * notes each session's callback and handler by its token, so that the controller shadows below
 * can post play, stop and media buttons to it, as the system service does.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaSession.class)
public class MediaSessionDispatch extends ShadowMediaSession {
    private static final Map<MediaSession.Token, Target> TARGETS = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession session;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        if (callback == null) {
            TARGETS.remove(session.getSessionToken());
        } else {
            TARGETS.put(session.getSessionToken(), new Target(callback, handler != null ? handler : new Handler(Looper.myLooper())));
        }
        reflector(SessionReflector.class, session).setCallback(callback, handler);
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        TARGETS.clear();
    }

    /** Posts a call to the callback of the session behind the token; false when there is none. */
    static boolean dispatch(MediaSession.Token token, Call call) {
        final Target target = token == null ? null : TARGETS.get(token);
        return target != null && target.handler.post(() -> call.run(target.callback));
    }

    interface Call {
        void run(MediaSession.Callback callback);
    }

    private static final class Target {
        final MediaSession.Callback callback;
        final Handler handler;

        Target(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }
}
