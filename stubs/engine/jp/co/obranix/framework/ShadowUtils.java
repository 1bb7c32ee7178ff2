// Stand-in for the game's native library (libgame.so), Utils' natives: the engine's reads, recorded and answered from the settings through Engine.
package jp.co.obranix.framework;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public final class ShadowUtils
{
    @Implementation
    protected static String getSystemString(final String key)
    {
        return Engine.answer("getSystemString", key, Engine.get(key));
    }

    @Implementation
    protected static String getUIDNDK()
    {
        Engine.record("getUIDNDK");
        return Engine.get("uid");
    }

    @Implementation
    protected static String getSystemUrlNDK(final int id)
    {
        return Engine.answer("getSystemUrlNDK", id, Engine.get("url." + id));
    }

    @Implementation
    protected static String[] getOfferwallSeatingNDK()
    {
        Engine.record("getOfferwallSeatingNDK");
        return Engine.list("offerwall.seating");
    }
}
