// Stand-in for the Noah Pass SDK (jp.noahapps.sdk.Noah): keeps the connection, GUID, flags and reward count,
// answers the activity's listeners and records every call as "method(args)" (Activity args left out). Its own screens
// are plain: the review is a dialog whose "Close" answers onReview(903); the banner has an "X" answering onBanner(903).
package jp.noahapps.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Noah
{
    public interface OnConnectedListener
    {
        void onConnect(int result);
    }

    public interface On15minutesListener
    {
        void on15minutes();
    }

    public interface OnCommittedListener
    {
        void onCommit(int result, String keyword);
    }

    public interface OnBannerListener
    {
        void onBanner(int result);
    }

    public interface OnBannerViewListener
    {
        void onBannerView(int result, View view);
    }

    public interface OnDeletedListener
    {
        void onDelete(int result);
    }

    public interface OnReviewListener
    {
        void onReview(int result);
    }

    public interface OnRewardViewListener
    {
        void onRewardView(int result, View view);
    }

    public interface OnGUIDListener
    {
        void onGUID(int result);
    }

    // what the Noah server holds for this app and user (a test sets these)
    public static boolean bannerFlag_;
    public static boolean bannerWallFlag_;
    public static boolean offerFlag_;
    public static boolean newOffer_;
    public static int rewardNum_;
    // the last views handed out (null once the banner is closed)
    public static View banner_;
    public static View rewardView_;

    private static final List<String> calls_ = new CopyOnWriteArrayList<String>();
    private static Activity activity_;
    private static boolean connected_;
    private static String guid_;

    static {
        reset();
    }

    public static void reset()
    {
        calls_.clear();
        activity_ = null;
        connected_ = false;
        guid_ = "";
        bannerFlag_ = true;
        bannerWallFlag_ = true;
        offerFlag_ = true;
        newOffer_ = false;
        rewardNum_ = 0;
        banner_ = null;
        rewardView_ = null;
    }

    public static List<String> calls()
    {
        return calls_;
    }

    public static void setDebugMode(final boolean debug)
    {
        calls_.add("setDebugMode(" + debug + ")");
    }

    public static void connect(final Activity activity, final String appId, final String key, final int mode)
    {
        // Connect reaches no server in this stub: it marks the connection and calls the activity's
        // onConnect(900) before returning, where the real SDK first contacts Noah's server.
        calls_.add("connect(" + appId + ", " + key + ", " + mode + ")");
        activity_ = activity;
        connected_ = true;
        ((OnConnectedListener)activity).onConnect(900);
    }

    public static boolean isConnect()
    {
        return connected_;
    }

    public static void onPause()
    {
        calls_.add("onPause()");
        connected_ = false;
    }

    public static void commit(final String id)
    {
        calls_.add("commit(" + id + ")");
        ((OnCommittedListener)activity_).onCommit(900, id);
    }

    public static void setGUID(final String guid)
    {
        calls_.add("setGUID(" + guid + ")");
        guid_ = guid;
    }

    public static String getNoahID()
    {
        return connected_ ? guid_ : "";
    }

    public static boolean getBannerFlag()
    {
        return bannerFlag_;
    }

    public static boolean getBannerWallFlag()
    {
        return bannerWallFlag_;
    }

    public static boolean getOfferFlag()
    {
        return offerFlag_;
    }

    public static boolean hasNewOffer()
    {
        return newOffer_;
    }

    public static void setBannerEffect(final int effect)
    {
        calls_.add("setBannerEffect(" + effect + ")");
    }

    public static View getBanner(final int type)
    {
        calls_.add("getBanner(" + type + ")");
        // The banner here holds only an "X" close button and loads no ad, where the real SDK's
        // banner shows an advertisement fetched from its server.
        final LinearLayout banner = new LinearLayout(activity_);
        final Button close = new Button(activity_);
        close.setText("X");
        close.setOnClickListener(v -> ((OnBannerListener)activity_).onBanner(903));
        banner.addView(close);
        banner_ = banner;
        return banner_;
    }

    public static void closeBanner()
    {
        calls_.add("closeBanner()");
        banner_ = null;
    }

    public static Intent getOfferIntent(final String uid, final int orientation)
    {
        calls_.add("getOfferIntent(" + uid + ", " + orientation + ")");
        return new Intent("jp.noahapps.sdk.OFFER").putExtra("uid", uid).putExtra("orientation", orientation);
    }

    public static Intent getBannerWallIntent(final int orientation)
    {
        calls_.add("getBannerWallIntent(" + orientation + ")");
        return new Intent("jp.noahapps.sdk.BANNER_WALL").putExtra("orientation", orientation);
    }

    public static void showReviewDialog()
    {
        calls_.add("showReviewDialog()");
        if (activity_ != null) {
            new AlertDialog.Builder(activity_).setMessage("Review").setCancelable(false)
                .setPositiveButton("Close", (d, w) -> ((OnReviewListener)activity_).onReview(903)).show();
        }
    }

    public static int getRewardNum()
    {
        return rewardNum_;
    }

    public static void setRewardEffect(final int effect)
    {
        calls_.add("setRewardEffect(" + effect + ")");
    }

    public static void getRewardView()
    {
        calls_.add("getRewardView()");
        if (rewardNum_ > 0) {
            rewardView_ = new View(activity_);
            ((OnRewardViewListener)activity_).onRewardView(900, rewardView_);
        }
    }
}
