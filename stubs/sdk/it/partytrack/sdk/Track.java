// Stand-in for the PartyTrack SDK (it.partytrack.sdk.Track): records start, event and payment as
// "method(args)" (Activity args left out).
package it.partytrack.sdk;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Track
{
    private static final List<String> calls_ = new CopyOnWriteArrayList<String>();

    public static void reset()
    {
        calls_.clear();
    }

    public static List<String> calls()
    {
        return calls_;
    }

    /**
     * These three only record their arguments here, where the real PartyTrack SDK sends each to
     * its tracking server.
     */
    public static void start(final Activity activity, final int appId, final String appKey)
    {
        calls_.add("start(" + appId + ", " + appKey + ")");
    }

    public static void event(final int eventId)
    {
        calls_.add("event(" + eventId + ")");
    }

    public static void payment(final String itemName, final int price, final String currency, final int count)
    {
        calls_.add("payment(" + itemName + ", " + price + ", " + currency + ", " + count + ")");
    }
}
