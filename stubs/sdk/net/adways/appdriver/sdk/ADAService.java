// Stand-in for the AppDriver SDK (net.adways.appdriver.sdk.ADAService): keeps the site set up by setup and opens
// the offer wall (an Intent to the SDK's wall screen) once set up; records calls as "method(args)" (Activity left out).
package net.adways.appdriver.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ADAService
{
    private static final List<String> calls_ = new CopyOnWriteArrayList<String>();
    private static int siteId_;
    private static String siteKey_;

    public static void reset()
    {
        calls_.clear();
        siteId_ = 0;
        siteKey_ = null;
    }

    public static List<String> calls()
    {
        return calls_;
    }

    public static void setup(final Activity activity, final int siteId, final String siteKey)
    {
        calls_.add("setup(" + siteId + ", " + siteKey + ")");
        siteId_ = siteId;
        siteKey_ = siteKey;
    }

    public static void openOfferWall(final Activity activity, final int mediaId, final String uid)
    {
        calls_.add("openOfferWall(" + mediaId + ", " + uid + ")");
        if (siteKey_ != null) {
            activity.startActivity(new Intent("net.adways.appdriver.sdk.OFFER_WALL")
                    .putExtra("site_id", siteId_).putExtra("site_key", siteKey_)
                    .putExtra("media_id", mediaId).putExtra("user_id", uid));
        }
    }
}
