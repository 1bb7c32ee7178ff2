/*
 * A GLSurfaceView that registers itself as its own renderer, with empty callbacks, and reports its
 * laid-out width and height as the GL size. isEnable stays false until both are positive, that is,
 * until layout has given the view a nonzero size.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The engine's drawing surface: the native library draws into it; its laid-out size is the GL size.
public final class GLView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    public GLView(final Activity activity) {
        super(activity);
        setRenderer(this);
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onSuspend() {
        // onPause is GLSurfaceView's own method and pauses its rendering thread.
        onPause();
    }

    public boolean isEnable() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public int getGLWidth() {
        return getWidth();
    }

    public int getGLHeight() {
        return getHeight();
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
    }
}
