/*
 * Host stand-in for the system's media session service (see MediaSessionDispatch): a media button
 * sent through a framework MediaController reaches its session's callback.
 */
package host;

import android.content.Intent;
import android.media.session.MediaController;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

@Implements(MediaController.class)
public class MediaControllerDispatch extends ShadowMediaController {
    @RealObject
    private MediaController controller;

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        return MediaSessionDispatch.dispatch(controller.getSessionToken(),
                callback -> callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)));
    }
}
