/*
 * Holds the current activity in a static field between onStart and onEnd, so other framework
 * classes can reach it, and reads app assets through it. getActivity returns null outside that
 * span. The four native methods are bound to native code at run time.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// Helpers shared by the framework, and the engine's reads (system strings, user id, URLs, offerwall seating).
public final class Utils
{
    private static Activity activity_ = null;

    static void onStart(final Activity activity)
    {
        activity_ = activity;
    }

    static void onEnd()
    {
        activity_ = null;
    }

    static Activity getActivity()
    {
        return activity_;
    }

    // bytes of an asset of the app, or null
    static byte[] loadAssets(final String name)
    {
        InputStream in = null;
        try {
            in = activity_.getAssets().open(name);
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final byte[] temp = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at end of stream. An empty asset gives
            // an empty array. A missing asset, or a call while activity_ is null, ends in the
            // catch and gives null.
            for (int size = in.read(temp); size > 0; size = in.read(temp)) {
                buf.write(temp, 0, size);
            }
            return buf.toByteArray();
        }
        catch (final Throwable ignored) {
            return null;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (final Throwable ignored) {}
            }
        }
    }

    static void traceInAppBilling(final String msg)
    {
        Log.d("obranix.iab", msg);
    }

    static native String getSystemString(String key);
    static native String getUIDNDK();
    static native String getSystemUrlNDK(int id);
    static native String[] getOfferwallSeatingNDK();
}
