// Stand-in for the game's native library (libgame.so), GameActivity's natives: each call is recorded through
// Engine; reads are answered from the settings; the input filters hand back the text they are given.
package jp.co.obranix.framework;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity
{
    @Implementation
    protected static void onCreateNDK(final byte[] file_dir, final byte[] os_ver, final byte[] model, final AssetManager assetManager)
    {
        Engine.record("onCreateNDK", file_dir, os_ver, model, assetManager);
    }

    @Implementation
    protected static void onStartNDK(final int width, final int height)
    {
        Engine.record("onStartNDK", width, height);
    }

    @Implementation
    protected static void onDestroyNDK()
    {
        Engine.record("onDestroyNDK");
    }

    @Implementation
    protected static void onEndNDK()
    {
        Engine.record("onEndNDK");
    }

    @Implementation
    protected static void onUITimerNDK()
    {
        Engine.record("onUITimerNDK");
    }

    @Implementation
    protected static void onSuspendNDK()
    {
        Engine.record("onSuspendNDK");
    }

    @Implementation
    protected static void onResumeNDK(final byte[] link)
    {
        Engine.record("onResumeNDK", link);
    }

    @Implementation
    protected static void onTouchDownNDK(final int tid, final int x, final int y)
    {
        Engine.record("onTouchDownNDK", tid, x, y);
    }

    @Implementation
    protected static void onTouchMoveNDK(final int tid, final int x, final int y)
    {
        Engine.record("onTouchMoveNDK", tid, x, y);
    }

    @Implementation
    protected static void onTouchUpNDK(final int tid, final int x, final int y)
    {
        Engine.record("onTouchUpNDK", tid, x, y);
    }

    @Implementation
    protected static void onKeyDownNDK(final int key)
    {
        Engine.record("onKeyDownNDK", key);
    }

    @Implementation
    protected static void onKeyUpNDK(final int key)
    {
        Engine.record("onKeyUpNDK", key);
    }

    @Implementation
    protected static boolean isNoahPassDebugMode()
    {
        Engine.record("isNoahPassDebugMode");
        return Boolean.parseBoolean(Engine.get("noah.debug"));
    }

    @Implementation
    protected static void registerIdNDK(final byte[] regId)
    {
        Engine.record("registerIdNDK", regId);
    }

    @Implementation
    protected static void onImeFinishedNDK(final byte[] text)
    {
        Engine.record("onImeFinishedNDK", text);
    }

    @Implementation
    protected static void onImeCanceledNDK()
    {
        Engine.record("onImeCanceledNDK");
    }

    @Implementation
    protected static void onBrowserClosedNDK(final byte[] resultWeb, final byte[] inAppParam, final byte[] cookie)
    {
        Engine.record("onBrowserClosedNDK", resultWeb, inAppParam, cookie);
    }

    @Implementation
    protected static void onFinishVideo()
    {
        Engine.record("onFinishVideo");
    }

    @Implementation
    protected static void onOfferwallEndNDK()
    {
        Engine.record("onOfferwallEndNDK");
    }

    @Implementation
    protected static void onIABFinished(final int code, final int money)
    {
        Engine.record("onIABFinished", code, money);
    }

    @Implementation
    protected static void onAccountChoosenNDK(final byte[] name)
    {
        Engine.record("onAccountChoosenNDK", name);
    }

    @Implementation
    protected static void onAccountCanceledNDK()
    {
        Engine.record("onAccountCanceledNDK");
    }

    @Implementation
    protected static void onProfileFinishedNDK(final byte[] name, final int gender)
    {
        Engine.record("onProfileFinishedNDK", name, gender);
    }

    @Implementation
    protected static void onProfileIgnoredNDK(final byte[] name, final int gender)
    {
        Engine.record("onProfileIgnoredNDK", name, gender);
    }

    @Implementation
    protected static void onProfileCanceledNDK()
    {
        Engine.record("onProfileCanceledNDK");
    }

    @Implementation
    protected static void onDialogYesNDK()
    {
        Engine.record("onDialogYesNDK");
    }

    @Implementation
    protected static void onDialogNoNDK()
    {
        Engine.record("onDialogNoNDK");
    }

    @Implementation
    protected static void notifyNoahPassBannerNDK(final int result)
    {
        Engine.record("notifyNoahPassBannerNDK", result);
    }

    @Implementation
    protected static void notifyNoahPassReviewNDK(final int result)
    {
        Engine.record("notifyNoahPassReviewNDK", result);
    }

    @Implementation
    protected static void setNoahPassId(final byte[] id)
    {
        Engine.record("setNoahPassId", id);
    }

    @Implementation
    protected static String[] getAppDriverParamNDK()
    {
        Engine.record("getAppDriverParamNDK");
        return Engine.list("appdriver.params");
    }

    @Implementation
    protected static String[] getCARewardParamNDK()
    {
        Engine.record("getCARewardParamNDK");
        return Engine.list("careward.params");
    }

    @Implementation
    protected static void notifyNoahRewardNum(final int rewardNum)
    {
        Engine.record("notifyNoahRewardNum", rewardNum);
    }

    @Implementation
    protected static void notifyNewNoahOffer(final boolean hasNewOffer)
    {
        Engine.record("notifyNewNoahOffer", hasNewOffer);
    }

    @Implementation
    protected static void notifyNoahState(final boolean isConnected, final boolean hasBanner, final boolean hasBannerWall, final boolean hasOffer)
    {
        Engine.record("notifyNoahState", isConnected, hasBanner, hasBannerWall, hasOffer);
    }

    @Implementation
    protected static void notifyLocationErrorNDK(final int reason)
    {
        Engine.record("notifyLocationErrorNDK", reason);
    }

    @Implementation
    protected static void updateGlobalPositoinNDK(final float longitude, final float latitude)
    {
        Engine.record("updateGlobalPositoinNDK", longitude, latitude);
    }

    @Implementation
    protected static void sendCheatDeviceReport(final boolean isCheating)
    {
        Engine.record("sendCheatDeviceReport", isCheating);
    }

    @Implementation
    protected static String inputFilterNDK(final byte[] src)
    {
        Engine.record("inputFilterNDK", src);
        return new String(src, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String inputableFilterNDK(final byte[] src)
    {
        Engine.record("inputableFilterNDK", src);
        return new String(src, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String nameLengthFilterNDK(final byte[] name)
    {
        Engine.record("nameLengthFilterNDK", name);
        return new String(name, StandardCharsets.UTF_8);
    }
}
