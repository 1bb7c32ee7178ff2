/*
 * Checks how GameActivity connects its SDKs with the engine: Noah (connect, banner, offer, banner
 * wall, review, GUID), Kamcord recording and sharing, PartyTrack, GCM registration and the two
 * offerwall seats. Each SDK class is reset and primed through its static fields before the game
 * starts; tests then compare the SDK's recorded calls, engine callbacks and started intents with
 * values read from the engine's settings through Engine.get. nextStarted() takes the next activity
 * start recorded by Robolectric, so each call consumes one intent.
 */
package jp.co.obranix.framework;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.kamcord.android.Kamcord;

import it.partytrack.sdk.Track;

import java.util.Arrays;
import java.util.List;

import jp.co.CAReward_Ack.CARAdIdManager;
import jp.co.CAReward_Media.CARMIntent;
import jp.noahapps.sdk.Noah;

import net.adways.appdriver.sdk.ADAService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SdkTest
{
    @Before
    public void setUp()
    {
        Engine.reset();
        Noah.reset();
        Kamcord.reset();
        Track.reset();
        ADAService.reset();
    }

    private static Intent nextStarted()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void noahConnectsOnStartAndServesBannerOfferReviewWallAndGuid()
    {
        // Set before start so the connect at launch reports two rewards and a new offer.
        Noah.rewardNum_ = 2;
        Noah.newOffer_ = true;
        Host.start(null);
        final String uid = Engine.get("uid");
        // At launch the engine uid becomes the GUID, and connect gets the app id, key and 0.
        assertTrue(Noah.calls().containsAll(Arrays.asList("setGUID(" + uid + ")",
                "connect(" + Engine.get("SDK:NP:appId") + ", " + Engine.get("SDK:NP:key") + ", 0)",
                "commit(" + Engine.get("SDK:NP:offerId") + ")")));
        assertEquals(List.of("setNoahPassId(" + uid + ")"), Engine.calls("setNoahPassId"));
        assertEquals(List.of("notifyNoahRewardNum(2)"), Engine.calls("notifyNoahRewardNum"));
        assertEquals(List.of("notifyNewNoahOffer(true)"), Engine.calls("notifyNewNoahOffer"));
        // All four state flags are true once connected.
        assertEquals("notifyNoahState(true, true, true, true)", last(Engine.calls("notifyNoahState")));
        // the reward view is shown for 3 seconds
        assertTrue(Noah.rewardView_.isAttachedToWindow());
        // 3500 ms is past the 3-second display.
        Host.idle(3500);
        assertFalse(Noah.rewardView_.isAttachedToWindow());

        GameActivity.showNoahBanner();
        Host.idle(200);
        final View banner = Noah.banner_;
        assertTrue(banner.isAttachedToWindow());
        // Hiding from the engine detaches the banner and clears Noah.banner_ but sends no notify.
        GameActivity.hideNoahBanner();
        Host.idle(200);
        assertNull(Noah.banner_);
        assertFalse(banner.isAttachedToWindow());
        assertTrue(Engine.calls("notifyNoahPassBannerNDK").isEmpty());
        // the user closes the banner: it leaves the layout and the engine hears it finished
        GameActivity.showNoahBanner();
        Host.idle(200);
        final View closed = Noah.banner_;
        ((ViewGroup)closed).getChildAt(0).performClick();
        assertFalse(closed.isAttachedToWindow());
        // A user close reports 2.
        assertEquals(List.of("notifyNoahPassBannerNDK(2)"), Engine.calls("notifyNoahPassBannerNDK"));

        GameActivity.showNoahOffer();
        Host.idle(200);
        final Intent offer = nextStarted();
        assertEquals("jp.noahapps.sdk.OFFER", offer.getAction());
        assertEquals(uid, offer.getStringExtra("uid"));
        // The offer intent carries the uid and an orientation of 1.
        assertEquals(1, offer.getIntExtra("orientation", -1));

        GameActivity.showNoahBannerWall();
        Host.idle(200);
        final Intent wall = nextStarted();
        assertEquals("jp.noahapps.sdk.BANNER_WALL", wall.getAction());
        assertEquals(1, wall.getIntExtra("orientation", -1));

        GameActivity.showNoahReview();
        // The new GUID is passed to Noah and later becomes the pass id.
        GameActivity.setNoahGUID("guid-7");
        Host.idle(200);
        assertTrue(Noah.calls().containsAll(List.of("showReviewDialog()", "setGUID(guid-7)")));
        // the user closes the review: the engine hears it finished
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(List.of("notifyNoahPassReviewNDK(2)"), Engine.calls("notifyNoahPassReviewNDK"));

        // pause disconnects; the next resume connects again and passes the engine's GUID on (the closed review stays closed)
        Host.game().pause();
        assertFalse(Noah.isConnect());
        assertEquals("notifyNoahState(false, false, false, false)", last(Engine.calls("notifyNoahState")));
        // Cleared so the checks below see only calls made by resume.
        Noah.calls().clear();
        Host.game().resume();
        // Waits for the second resume to reach the engine before reading Noah's state.
        Host.await(() -> Engine.calls("onResumeNDK").size() == 2, 3000);
        assertTrue(Noah.isConnect());
        assertTrue(Noah.calls().contains("setGUID(guid-7)"));
        assertFalse(Noah.calls().contains("showReviewDialog()"));
        assertEquals("setNoahPassId(guid-7)", last(Engine.calls("setNoahPassId")));
    }

    // what the Noah server does not offer is not shown
    @Test
    public void noahWithoutBannerOrOfferReportsTheBannerErrorAndOpensNothing()
    {
        // The server offers neither banner nor offer.
        Noah.bannerFlag_ = false;
        Noah.offerFlag_ = false;
        Host.start(null);
        assertEquals(List.of("notifyNoahRewardNum(0)"), Engine.calls("notifyNoahRewardNum"));
        // With no rewards no reward view is made.
        assertNull(Noah.rewardView_);
        GameActivity.showNoahBanner();
        GameActivity.showNoahOffer();
        Host.idle(200);
        // showNoahBanner reports 3 and shows nothing; showNoahOffer starts no activity.
        assertEquals(List.of("notifyNoahPassBannerNDK(3)"), Engine.calls("notifyNoahPassBannerNDK"));
        assertNull(Noah.banner_);
        assertNull(nextStarted());
    }

    @Test
    public void kamcordIsSetUpFromTheSettingsAndRecords()
    {
        Host.start(null);
        // Share targets and both credential pairs are set at launch from the engine's settings.
        assertTrue(Kamcord.calls().containsAll(List.of("setShareTargets([0, 1, 2, -1])",
                "initKeyAndSecret(" + Engine.get("SDK:KC:key") + ", " + Engine.get("SDK:KC:secret") + ", "
                        + Engine.get("SDK:KC:title") + ")", "initActivity()",
                "setNicoNicoDeveloperCredentials(" + Engine.get("SDK:NicoNico:key") + ", "
                        + Engine.get("SDK:NicoNico:secret") + ")")));
        assertTrue(GameActivity.kamcordIsEnabled());
        assertTrue(GameActivity.kamcordIsWhitelisted());

        // Each control call changes the state the matching query reports.
        GameActivity.kamcordStartRecording();
        assertTrue(GameActivity.kamcordIsRecording());
        GameActivity.kamcordPauseRecording();
        assertTrue(GameActivity.kamcordIsPaused());
        GameActivity.kamcordResumeRecording();
        assertFalse(GameActivity.kamcordIsPaused());
        GameActivity.kamcordStopRecording();
        assertFalse(GameActivity.kamcordIsRecording());

        GameActivity.kamcordSetDefaultTweet("my play");
        GameActivity.kamcordSetDefaultVideoTitle("best run");
        GameActivity.kamcordShowView();
        assertEquals("my play", Kamcord.settings_.get("setDefaultTweet"));
        assertEquals("best run", Kamcord.settings_.get("setDefaultVideoTitle"));
        // Tweet and title go through settings; showView is the last call made.
        assertEquals("showView()", last(Kamcord.calls()));
    }

    // Track.payment after a purchase is checked in PurchaseTest
    @Test
    public void partyTrackStartsAndSendsEvents()
    {
        Host.start(null);
        GameActivity.initPartyTrack(4321, "pt-key");
        GameActivity.sendPartyTrackEvent(7);
        // Start and events are passed on unchanged, in call order.
        assertEquals(List.of("start(4321, pt-key)", "event(7)"), Track.calls());
    }

    @Test
    public void gcmRegistrationIdReachesTheEngine()
    {
        Host.start(null);
        // The recorded registration id is "reg:", the package name, ":" and the sender id.
        assertEquals(List.of("registerIdNDK(reg:" + RuntimeEnvironment.getApplication().getPackageName() + ":"
                + GCMIntentService.SENDER_ID + ")"), Engine.calls("registerIdNDK"));
    }

    // offerwall with one seat, AppDriver: its wall opens with the engine's media id and the user id; back -> end
    @Test
    public void offerwallOpensTheAppDriverWall()
    {
        // One seat, AppDriver, is configured before launch.
        Engine.set("offerwall.seating", "AppDriver");
        Host.start(null);
        // The third argument, 55, comes back as site_id on the wall intent.
        GameActivity.initAppDriver(false, "", 55, "site-key");
        GameActivity.startOfferwall();
        Host.idle(300);
        final Intent intent = nextStarted();
        // media_id is the engine's appdriver.params read as a number; user_id is the engine uid.
        assertEquals(Integer.parseInt(Engine.get("appdriver.params")), intent.getIntExtra("media_id", -1));
        assertEquals(Engine.get("uid"), intent.getStringExtra("user_id"));
        assertEquals(55, intent.getIntExtra("site_id", -1));
        // Returning from the wall, seen as pause then resume, makes the engine hear
        // onOfferwallEndNDK once.
        Host.game().pause().resume();
        Host.await(() -> !Engine.calls("onOfferwallEndNDK").isEmpty(), 3000);
        assertEquals(List.of("onOfferwallEndNDK()"), Engine.calls("onOfferwallEndNDK"));
    }

    // offerwall with one seat, CAReward: CARMIntent gets the engine's parameters, the user id and the advertising id
    @Test
    public void offerwallOpensTheCARewardWall()
    {
        Engine.set("offerwall.seating", "CAReward");
        Host.start(null);
        GameActivity.startOfferwall();
        Host.idle(300);
        // Read from the activity in front, which must be CARMIntent.
        final Intent intent = Host.foreground().getIntent();
        assertEquals(CARMIntent.class.getName(), intent.getComponent().getClassName());
        // careward.params is comma-separated, in the order of the keys below.
        final String[] p = Engine.get("careward.params").split(",");
        final String[] keys = {"m_id", "m_owner_id", "url", "api_key", "app_key", "loading_msg"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(p[i], intent.getStringExtra(keys[i]));
        }
        assertEquals(Engine.get("uid"), intent.getStringExtra("user_id"));
        // dpid is the advertising id held by CARAdIdManager.
        assertEquals(CARAdIdManager.deviceAdId_, intent.getStringExtra("dpid"));
    }

    private static String last(final List<String> l)
    {
        // Throws on an empty list.
        return l.get(l.size() - 1);
    }
}
