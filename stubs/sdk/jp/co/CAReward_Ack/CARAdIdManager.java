// Stand-in for CAReward's advertising-id reader (jp.co.CAReward_Ack.CARAdIdManager): start() reads the device's
// advertising id and then calls the listener's onSDKReady on the main looper; records calls as "method(args)".
package jp.co.CAReward_Ack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.adteck.SDK;

public final class CARAdIdManager
{
    // the device's advertising id (null: none to read) and its "limit ad tracking" setting (a test sets these)
    public static String deviceAdId_ = UUID.randomUUID().toString();
    public static boolean deviceLimitAdTracking_ = false;

    private static final List<String> calls_ = new CopyOnWriteArrayList<String>();
    private final SDK.Listener listener_;
    private int status_;
    private String adId_;

    private CARAdIdManager(final SDK.Listener listener)
    {
        listener_ = listener;
    }

    public static List<String> calls()
    {
        return calls_;
    }

    public static CARAdIdManager getInstance(final Context context, final SDK.Listener listener)
    {
        calls_.add("getInstance()");
        return new CARAdIdManager(listener);
    }

    public void start()
    {
        calls_.add("start()");
        adId_ = deviceAdId_;
        status_ = (adId_ != null) ? 1 : 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                listener_.onSDKReady();
            }
        });
    }

    public int getStatus()
    {
        return status_;
    }

    public String getAdId()
    {
        return adId_;
    }

    public boolean getLimitAdTrackingEnabled()
    {
        return deviceLimitAdTracking_;
    }
}
