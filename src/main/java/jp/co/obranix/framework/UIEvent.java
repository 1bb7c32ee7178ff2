/*
 * Defines one mutable message record passed between the framework's UI side and its other code,
 * tagged by an integer type code. Each type constant is the previous one plus one, so the codes
 * form a dense sequence from TypeTerminate at 0 to TypeUsers at 61. The remaining fields are a
 * shared payload that each kind of event fills only in part.
 */
package jp.co.obranix.framework;

final class UIEvent
{
    /**
     * Starting point of the chain. Every later code is derived from its predecessor, so inserting
     * or reordering a line renumbers all the codes after it, which matters wherever these numbers
     * are compared or passed outside Java.
     */
    static final int TypeTerminate = 0;

    static final int TypeResume = TypeTerminate + 1;
    static final int TypeSuspend = TypeResume + 1;


    /**
     * Touch codes follow the three lifecycle codes, giving TypeTouchDown 3, TypeTouchMove 4 and
     * TypeTouchUp 5.
     */
    static final int TypeTouchDown = TypeSuspend + 1;
    static final int TypeTouchMove = TypeTouchDown + 1;
    static final int TypeTouchUp = TypeTouchMove + 1;

    static final int TypeKeyUp = TypeTouchUp + 1;
    static final int TypeKeyDown = TypeKeyUp + 1;

    static final int TypeInputTextSetLocation = TypeKeyDown + 1;
    static final int TypeInputTextLaunch = TypeInputTextSetLocation + 1;
    static final int TypeInputTextFinished = TypeInputTextLaunch + 1;
    static final int TypeInputTextCanceled = TypeInputTextFinished + 1;

    static final int TypeBrowserSetLocation = TypeInputTextCanceled + 1;
    static final int TypeBrowserOpen = TypeBrowserSetLocation + 1;
    static final int TypeBrowserClose = TypeBrowserOpen + 1;

    static final int TypeOfferwallStart = TypeBrowserClose + 1;
    static final int TypeOfferwallEnd = TypeOfferwallStart + 1;

    static final int TypeAppDriverOfferwall = TypeOfferwallEnd + 1;
    static final int TypeCARewardOfferwall = TypeAppDriverOfferwall + 1;

    static final int TypeAccountStartChoosing = TypeCARewardOfferwall + 1;
    static final int TypeAccountChoosen = TypeAccountStartChoosing + 1;
    static final int TypeAccountCanceled = TypeAccountChoosen + 1;

    static final int TypeProfileStart = TypeAccountCanceled + 1;
    static final int TypeProfileFinished = TypeProfileStart + 1;
    static final int TypeProfileIgnored = TypeProfileFinished + 1;
    static final int TypeProfileCanceled = TypeProfileIgnored + 1;

    static final int TypeDialogStart = TypeProfileCanceled + 1;
    static final int TypeDialogYes = TypeDialogStart + 1;
    static final int TypeDialogNo = TypeDialogYes + 1;

    static final int TypeIndicatorStart = TypeDialogNo + 1;
    static final int TypeIndicatorStop = TypeIndicatorStart + 1;

    static final int TypeIABPrepare = TypeIndicatorStop + 1;
    static final int TypeIABEnabled = TypeIABPrepare + 1;
    static final int TypeIABDisabled = TypeIABEnabled + 1;
    static final int TypeIABGetPendingProduct = TypeIABDisabled + 1;
    static final int TypeIABPurchase = TypeIABGetPendingProduct + 1;
    static final int TypeIABFinished = TypeIABPurchase + 1;

    static final int TypeStartVib = TypeIABFinished + 1;
    static final int TypeStopVib = TypeStartVib + 1;

    static final int TypePlayVideo = TypeStopVib + 1;

    static final int TypeLoadBGMData = TypePlayVideo + 1;
    static final int TypeLoadBGMUrl = TypeLoadBGMData + 1;
    static final int TypeUnloadBGM = TypeLoadBGMUrl + 1;
    static final int TypePlayBGM = TypeUnloadBGM + 1;
    static final int TypeStopBGM = TypePlayBGM + 1;
    static final int TypeSetBGMVolume = TypeStopBGM + 1;

    static final int TypeLoadSEData = TypeSetBGMVolume + 1;
    static final int TypeLoadSEUrl = TypeLoadSEData + 1;
    static final int TypeUnloadSE = TypeLoadSEUrl + 1;
    static final int TypePlaySE = TypeUnloadSE + 1;
    static final int TypeStopSE = TypePlaySE + 1;
    static final int TypeSetSEVolume = TypeStopSE + 1;

    static final int TypeStartGPS = TypeSetSEVolume + 1;
    static final int TypeStopGPS = TypeStartGPS + 1;

	/* for NOAH */
    static final int TypeNoahShowBanner = TypeStopGPS + 1;
    /**
     * Continues from TypeStopGPS at 53, so TypeNoahShowBanner is 54 and this code is 55.
     */
    static final int TypeNoahHideBanner = TypeNoahShowBanner + 1;
    static final int TypeNoahOffer = TypeNoahHideBanner + 1;
    static final int TypeNoahReview = TypeNoahOffer + 1;
    static final int TypeNoahBannerWall = TypeNoahReview + 1;

    /* for NOAH */
    static final int TypeNoahSetGUID = TypeNoahBannerWall + 1;


    static final int TypeKillDialog = TypeNoahSetGUID + 1;
    /**
     * Last code in the chain, at 61; a code appended after it leaves every existing value
     * unchanged.
     */
    static final int TypeUsers = TypeKillDialog + 1;
    /**
     * Fixed at construction and the only final field; every payload field below starts as zero,
     * false or null until the sender sets it.
     */
    final int type;


    int key;

    boolean isStoppable;

    int loopNum;

    float loopBeginSec;

    float tx;
    float ty;

    float volume;
    int x;
    int y;
    int dlgMode;
    int code;
    int bgmId;
    int seId;
    int profileMode;
    int gender;
    int tid;
    int[] location;
    int displayMode;
    int inputMode;
    int limitChars;

    String title;
    String msg;
    String name;
    String url;
    String productId;
    String inAppParam;
    String resultWeb;
    String hint;
    String path;
    String text;
    byte[] data;

    /**
     * Optional task carried with the event; this class never runs it itself.
     */
    Runnable r;

    boolean recreate;
    String uid;

    /**
     * Only the type is set here; callers fill whichever payload fields they need directly, since
     * none of them has a setter.
     */
    UIEvent(int type) {
        this.type = type;
    }
}
