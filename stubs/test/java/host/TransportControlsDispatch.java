/*
 * Host stand-in for the system's media session service (see MediaSessionDispatch): play and stop
 * sent through a framework MediaController's transport controls reach its session's callback.
 */
package host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaController.TransportControls.class)
public class TransportControlsDispatch {
    @RealObject
    private MediaController.TransportControls controls;

    @Implementation
    protected void play() {
        MediaSessionDispatch.dispatch(controller().getSessionToken(), callback -> callback.onPlay());
    }

    @Implementation
    protected void stop() {
        MediaSessionDispatch.dispatch(controller().getSessionToken(), callback -> callback.onStop());
    }

    private MediaController controller() {
        return ReflectionHelpers.getField(controls, "this$0");
    }
}
