// Stand-in for the game's native library (libgame.so), VideoActivity's natives: recorded through Engine as VideoActivity.<name>.
package jp.co.obranix.framework;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VideoActivity.class)
public class ShadowVideoActivity extends ShadowActivity
{
    @Implementation
    protected static void onResumeNDK()
    {
        Engine.record("VideoActivity.onResumeNDK");
    }

    @Implementation
    protected static void onSuspendNDK()
    {
        Engine.record("VideoActivity.onSuspendNDK");
    }
}
