package jp.co.obranix.framework;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Every member is static, so all callers in the process share one set of 256 music slots, 256
 * effect slots and one SoundPool.
 */
public class AudioPlayer {
    /**
     * Slot counts size the fixed arrays below, so valid ids run from 0 to 255. MAX_SE_POOL_NUM is
     * the SoundPool limit on streams sounding at once, not on loaded sounds.
     */
    private static final int MAX_BGM_NUM = 256;
    private static final int MAX_SE_NUM = 256;
    private static final int MAX_SE_POOL_NUM = 16;
    /**
     * A url must start with one of these prefixes at index 0. The rest is, in turn, a path under
     * the files directory, a raw resource name or an asset path.
     */
    private static final String FileScheme = "file://";
    private static final String ResScheme = "resource://";
    private static final String AssetScheme = "asset://";

    // sync operations
    private static final Object BgmMutex = new Object();
    /**
     * True runs each request on the caller's thread at once; false defers it to update() through
     * the event queue. Only onLoad sets these. In sync mode BGM work is also serialised on
     * BgmMutex, while SE work takes no lock.
     */
    private static boolean isSyncBgm_ = true;
    private static boolean isSyncSe_ = true;


    ///////////////////////////////////////////////////////////////////////////////
    // structs
    ///////////////////////////////////////////////////////////////////////////////
    private final static class BGM {
        /**
         * Set by playBGMImpl and cleared when stopBGMImpl releases the player; findBGM matches
         * completion callbacks against this reference.
         */
        MediaPlayer media = null;
        String url = "";
        float vol = 1.0f;
        /**
         * Restarts left after the track ends: 0 stops, a positive count is decremented on each
         * restart, and a negative value restarts forever. loopBeginSec is the restart position in
         * seconds.
         */
        int loopNums = 0;
        float loopBeginSec = 0.0f;
    }

    private final static class BGMInf {
        /**
         * Caller-facing mirror of a slot, guarded by the AudioPlayer.class lock, so getters answer
         * at once even while the real work is still queued.
         */
        boolean used = false;
        float vol = 1.0f;
        boolean isPlaying = false;
    }

    private final static class SE {
        /**
         * Zero means no sound is loaded in this slot; streamId is the stream of the latest play,
         * zero when there is none.
         */
        int soundId = 0;
        int streamId = 0;
        String url = "";
        float vol = 1.0f;
        int loopNums = 0;
        /**
         * Written from the SoundPool load callback and polled by the waiting loop in loadSE, hence
         * volatile.
         */
        volatile boolean isLoaded = false;
    }

    private final static class SEInf {
        /**
         * Starts at 0.0, unlike BGMInf, so getSEVolume returns 0.0 for a slot that has never been
         * loaded or set.
         */
        public float vol = 0.0f;
    }

    /**
     * The static block fills every element, so slot lookups within range never see null.
     */
    private static final BGMInf[] bgmInf = new BGMInf[MAX_BGM_NUM];
    private static final BGM[] bgms_ = new BGM[MAX_BGM_NUM];
    private static final SEInf[] seInf = new SEInf[MAX_SE_NUM];

    private static final SE[] ses_ = new SE[MAX_SE_NUM];

    private static SoundPool soundPool_;
    /**
     * Number of load calls made on the current SoundPool, failed and repeated ones included;
     * prepareLoadSE rebuilds the pool once this reaches 255.
     */
    private static int soundPoolLoadCnt_;

    // marks the matching SE as loaded; shared by every SoundPool instance
    private static final SoundPool.OnLoadCompleteListener loadCompleteListener_ = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
            // Finds the slot by sound id; an id held by no slot gives -1 and is ignored.
            int seId = findSE(soundId);
            if (seId >= 0 && MAX_SE_NUM > seId) {
                ses_[seId].isLoaded = true;
            }
        }
    };

    /**
     * Events taken from EventQueue but not yet run; update() keeps whatever a timeout leaves here
     * for its next call.
     */
    private static final Queue<UIEvent> q_;

    static {
        // Creates every slot object up front so code can index any in-range id without null
        // checks.
        for (int i = 0; i < MAX_BGM_NUM; ++i) {
            bgmInf[i] = new BGMInf();
        }
        for (int i = 0; i < MAX_BGM_NUM; ++i) {
            bgms_[i] = new BGM();
        }

        for (int i = 0; i < MAX_SE_NUM; ++i) {
            seInf[i] = new SEInf();
        }
        for (int i = 0; i < MAX_SE_NUM; ++i) {
            ses_[i] = new SE();
        }

        q_ = new LinkedList<>();
    }

    /**
     * The flags are stored before the pool is built, so the first request afterwards already takes
     * the chosen path. onLoadSE creates the SoundPool that every SE load and play goes through, so
     * this must run before them.
     */
    public static void onLoad(boolean isSyncBgm, boolean isSyncSe) {
        isSyncBgm_ = isSyncBgm;
        isSyncSe_ = isSyncSe;

        // Drops events left in the local queue; events still held by EventQueue are not touched
        // here.
        q_.clear();
        onLoadBGM();
        onLoadSE();
    }

    /**
     * BGMs are unloaded before SEs through the Impl methods directly, so this runs on the calling
     * thread even in async mode. The pool is null afterwards until the next onLoad.
     */
    public static void onUnload() {
        onUnloadBGM();
        onUnloadSE();
        q_.clear();
    }

    /**
     * Restarts paused music; onResumeSE does nothing because suspended effects were stopped, not
     * paused.
     */
    public static void onResume() {
        onResumeBGM();
        onResumeSE();
    }

    /**
     * Music players are paused in place but effect streams are stopped, so only music can pick up
     * where it left off.
     */
    public static void onSuspend() {
        onSuspendBGM();
        onSuspendSE();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // BGM
    ///////////////////////////////////////////////////////////////////////////////
    private static int getNewBGMId() {
        // Returns the lowest free slot, or -1 once all 256 are in use; callers hold the class
        // lock, so two loads cannot claim the same slot.
        for (int i = 0; i < MAX_BGM_NUM; ++i) {
            if (!bgmInf[i].used) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares by reference and returns -1 for a player that has already been released and cleared
     * from its slot.
     */
    static int findBGM(MediaPlayer mp) {
        for (int i = 0; i < MAX_BGM_NUM; ++i) {
            if (bgms_[i].media == mp) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims a slot, marks it used at volume 1.0 and not playing, then stores the bytes as that
     * slot's cache file. Returns the new id, or -1 when no slot is free; a failed file write still
     * returns the id, with the slot's url left as it was.
     */
    public static int loadBGM(byte[] data) {
        int bgmId = 0;

        // Slot allocation and the mirror update happen under the class lock that every Inf read
        // and write shares.
        synchronized (AudioPlayer.class) {
            bgmId = getNewBGMId();
            if (bgmId < 0) {
                return -1;
            }

            BGMInf inf = bgmInf[bgmId];
            inf.used = true;
            inf.vol = 1.0f;
            inf.isPlaying = false;
        }

        UIEvent e = new UIEvent(UIEvent.TypeLoadBGMData);
        e.bgmId = bgmId;
        e.data = data;
        // In sync mode the work runs now; otherwise the event carries the id and bytes to
        // update(), which calls the same Impl.
        if (isSyncBgm_) {
            loadBGMImpl(e.bgmId, e.data);
        } else {
            EventQueue.postSNDEvent(e);
        }
        return bgmId;
    }

    private static void loadBGMImpl(int bgmId, byte[] data) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        // The sync branch holds BgmMutex so it cannot interleave with a completion callback, and
        // it swallows any Throwable; the async branch does the same work without the lock and lets
        // errors reach its caller.
        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                try {
                    if (saveBGMCache(bgmId, data)) {
                        BGM bgm = bgms_[bgmId];
                        bgm.url = getBGMCacheUrl(bgmId);
                        bgm.vol = 1.0f;
                        bgm.loopNums = 0;
                        bgm.loopBeginSec = 0.0f;
                    }
                } catch (Throwable e) {
                }
            }
        } else {
            if (saveBGMCache(bgmId, data)) {
                BGM bgm = bgms_[bgmId];
                bgm.url = getBGMCacheUrl(bgmId);
                bgm.vol = 1.0f;
                bgm.loopNums = 0;
                bgm.loopBeginSec = 0.0f;
            }
        }
    }

    /**
     * Unlike the byte version, this checks the url first and returns -1 without claiming a slot
     * when the file, resource or asset is not found.
     */
    public static int loadBGM(String url) {
        int bgmId = 0;

        if (!isExistData(url)) {
            return -1;
        }

        synchronized (AudioPlayer.class) {
            bgmId = getNewBGMId();
            if (bgmId < 0) {
                return -1;
            }

            BGMInf inf = bgmInf[bgmId];
            inf.used = true;
            inf.vol = 1.0f;
            inf.isPlaying = false;
        }

        UIEvent e = new UIEvent(UIEvent.TypeLoadBGMUrl);
        e.bgmId = bgmId;
        e.url = url;
        if (isSyncBgm_) {
            loadBGMImpl(e.bgmId, e.url);
        } else {
            EventQueue.postSNDEvent(e);
        }

        return bgmId;
    }

    /**
     * Only records the url; no player is created until playBGMImpl, so a url that cannot be opened
     * only shows up at play time.
     */
    private static void loadBGMImpl(int bgmId, String url) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                try {
                    BGM bgm = bgms_[bgmId];
                    bgm.url = url;
                    bgm.vol = 1.0f;
                    bgm.loopNums = 0;
                    bgm.loopBeginSec = 0.0f;
                } catch (Throwable e) {
                }
            }
        } else {
            BGM bgm = bgms_[bgmId];
            bgm.url = url;
            bgm.vol = 1.0f;
            bgm.loopNums = 0;
            bgm.loopBeginSec = 0.0f;
        }
    }

    /**
     * Frees the slot in the mirror before the player is torn down, so in async mode a new load can
     * be handed the same id while the unload is still queued.
     */
    public static void unloadBGM(int bgmId) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        synchronized (AudioPlayer.class) {
            bgmInf[bgmId].used = false;
        }

        UIEvent e = new UIEvent(UIEvent.TypeUnloadBGM);
        e.bgmId = bgmId;
        if (isSyncBgm_) {
            unloadBGMImpl(e.bgmId);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * The player is stopped and released before the cache file is deleted, and then the slot's
     * fields go back to their defaults.
     */
    private static void unloadBGMImpl(int bgmId) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                try {
                    if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                        return;
                    }

                    stopBGMImpl(bgmId);
                    removeBGMCache(bgmId);

                    BGM bgm = bgms_[bgmId];
                    bgm.media = null;
                    bgm.url = "";
                    bgm.vol = 1.0f;
                    bgm.loopNums = 0;
                    bgm.loopBeginSec = 0.0f;
                } catch (Throwable e) {
                }
            }
        } else {
            if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                return;
            }

            stopBGMImpl(bgmId);
            removeBGMCache(bgmId);

            BGM bgm = bgms_[bgmId];
            bgm.media = null;
            bgm.url = "";
            bgm.vol = 1.0f;
            bgm.loopNums = 0;
            bgm.loopBeginSec = 0.0f;
        }
    }

    /**
     * Sets the playing flag right away so isPlayingBGM reports true before a queued play runs.
     * loopNum is the number of extra passes, and a negative value loops without end.
     */
    public static void playBGM(int bgmId, int loopNum, float loopBeginSec) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        synchronized (AudioPlayer.class) {
            bgmInf[bgmId].isPlaying = true;
        }

        UIEvent e = new UIEvent(UIEvent.TypePlayBGM);
        e.bgmId = bgmId;
        e.loopNum = loopNum;
        e.loopBeginSec = loopBeginSec;
        if (isSyncBgm_) {
            playBGMImpl(e.bgmId, e.loopNum, e.loopBeginSec);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * Any current player for the slot is stopped and released first, then a new one is built from
     * the slot's url, so a second play restarts the track instead of layering it.
     */
    private static void playBGMImpl(int bgmId, int loopNum, float loopBeginSec) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        // The sync branch takes BgmMutex here and again in the listener. Java monitors are
        // reentrant, so stopBGMImpl can take the lock again while it is held.
        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                try {
                    if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                        return;
                    }

                    BGM bgm = bgms_[bgmId];
                    stopBGMImpl(bgmId);
                    MediaPlayer media = loadMediaPlayer(bgm.url);
                    if (media == null) {
                        return;
                    }

                    // Loop settings are stored only after a player exists, so a failed load keeps
                    // the previous values.
                    bgm.loopNums = loopNum;
                    bgm.loopBeginSec = loopBeginSec;

                    // At each natural end the listener either rewinds to loopBeginSec and
                    // restarts, or tears the player down and clears the playing flag.
                    media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            synchronized (BgmMutex) {
                                try {
                                    int bgmId = findBGM(mp);
                                    if (bgmId < 0) {
                                        return;
                                    }

                                    BGM bgm = bgms_[bgmId];
                                    if (bgm.loopNums != 0) {
                                        // Seconds become milliseconds truncated to int, so
                                        // loopBeginSec 1.25 seeks to 1250 ms. With loopNum 2 the
                                        // track plays once in full, then twice from 1250 ms, and
                                        // at the third end loopNums is 0, so it stops.
                                        bgm.media.seekTo((int) (bgm.loopBeginSec * 1000.0f));
                                        bgm.media.start();
                                        if (bgm.loopNums > 0) {
                                            bgm.loopNums--;
                                        }
                                    } else {
                                        // stopBGMImpl also detaches this listener and releases the
                                        // player, so this player sends the slot no more
                                        // completions.
                                        stopBGMImpl(bgmId);
                                        synchronized (AudioPlayer.class) {
                                            bgmInf[bgmId].isPlaying = false;
                                        }
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                    });

                    // The player is stored before it starts so findBGM can match it in the
                    // completion callback. The volume applied is the slot's last stored value.
                    bgm.media = media;
                    media.seekTo(0);
                    media.setVolume(bgm.vol, bgm.vol);
                    media.start();
                } catch (Throwable e) {
                }
            }
        } else {
            if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                return;
            }

            BGM bgm = bgms_[bgmId];
            stopBGMImpl(bgmId);
            MediaPlayer media = loadMediaPlayer(bgm.url);
            if (media == null) {
                return;
            }

            bgm.loopNums = loopNum;
            bgm.loopBeginSec = loopBeginSec;

            // Same loop logic as the sync branch, without BgmMutex or error catching.
            media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    int bgmId = findBGM(mp);
                    if (bgmId < 0) {
                        return;
                    }

                    BGM bgm = bgms_[bgmId];
                    if (bgm.loopNums != 0) {
                        bgm.media.seekTo((int) (bgm.loopBeginSec * 1000.0f));
                        bgm.media.start();
                        if (bgm.loopNums > 0) {
                            bgm.loopNums--;
                        }
                    } else {
                        stopBGMImpl(bgmId);
                        synchronized (AudioPlayer.class) {
                            bgmInf[bgmId].isPlaying = false;
                        }
                    }
                }
            });

            bgm.media = media;
            media.seekTo(0);
            media.setVolume(bgm.vol, bgm.vol);
            media.start();
        }
    }

    /**
     * Clears the playing flag at once; the player itself is released now or by the queued event.
     */
    public static void stopBGM(int bgmId) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        synchronized (AudioPlayer.class) {
            bgmInf[bgmId].isPlaying = false;
        }

        UIEvent e = new UIEvent(UIEvent.TypeStopBGM);
        e.bgmId = bgmId;
        if (isSyncBgm_) {
            stopBGMImpl(e.bgmId);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * Does nothing when the slot has no player, so repeated stops and stops of never-played slots
     * have no effect.
     */
    private static void stopBGMImpl(int bgmId) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                try {
                    if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                        return;
                    }

                    BGM bgm = bgms_[bgmId];
                    if (bgm.media == null) {
                        return;
                    }

                    bgm.media.stop();
                    // The listener is detached before release, so this player's callbacks stop
                    // reaching the slot.
                    bgm.media.setOnCompletionListener(null);
                    bgm.media.release();
                    bgm.media = null;
                } catch (Throwable e) {
                }
            }
        } else {
            if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                return;
            }

            BGM bgm = bgms_[bgmId];
            if (bgm.media == null) {
                return;
            }

            bgm.media.stop();
            bgm.media.setOnCompletionListener(null);
            bgm.media.release();
            bgm.media = null;
        }
    }

    /**
     * Reads the mirror, which playBGM sets and which stopBGM and the last-loop completion clear;
     * it does not query the MediaPlayer, and it returns false for an out-of-range id.
     */
    public static boolean isPlayingBGM(int bgmId) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return false;
        }

        synchronized (AudioPlayer.class) {
            BGMInf inf = bgmInf[bgmId];
            return inf.isPlaying;
        }
    }

    /**
     * The mirror is updated first, so getBGMVolume reflects the new value before a queued change
     * takes effect.
     */
    public static void setBGMVolume(int bgmId, float volume) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        synchronized (AudioPlayer.class) {
            BGMInf inf = bgmInf[bgmId];
            inf.vol = volume;
        }

        UIEvent e = new UIEvent(UIEvent.TypeSetBGMVolume);
        e.bgmId = bgmId;
        e.volume = volume;
        if (isSyncBgm_) {
            setBGMVolumeImpl(e.bgmId, e.volume);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * The volume is stored in the slot even without a player, so the next playBGMImpl starts at
     * it; loading new bytes or a new url resets it to 1.0.
     */
    private static void setBGMVolumeImpl(int bgmId, float volume) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return;
        }

        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                try {
                    if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                        return;
                    }

                    BGM bgm = bgms_[bgmId];
                    bgm.vol = volume;
                    if (bgm.media != null) {
                        bgm.media.setVolume(bgm.vol, bgm.vol);
                    }
                } catch (Throwable e) {
                }
            }
        } else {
            if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
                return;
            }

            BGM bgm = bgms_[bgmId];
            bgm.vol = volume;
            if (bgm.media != null) {
                bgm.media.setVolume(bgm.vol, bgm.vol);
            }
        }
    }

    /**
     * Returns the requested volume from the mirror, or 0.0 for an out-of-range id.
     */
    public static float getBGMVolume(int bgmId) {
        if (!(bgmId >= 0 && MAX_BGM_NUM > bgmId)) {
            return 0.0f;
        }

        synchronized (AudioPlayer.class) {
            BGMInf inf = bgmInf[bgmId];
            return inf.vol;
        }
    }

    /**
     * Relative to the app files directory. Each slot has one fixed file, so a later load into the
     * same id overwrites it.
     */
    private static String getBGMCacheLocation(int bgmId) {
        return "lmr_snd/" + bgmId + ".bgm";
    }

    private static String getBGMCacheUrl(int bgmId) {
        return FileScheme + getBGMCacheLocation(bgmId);
    }

    private static boolean saveBGMCache(int bgmId, byte[] data) {
        return writeFile(getBGMCacheLocation(bgmId), data);
    }

    private static void removeBGMCache(int bgmId) {
        removeFile(getBGMCacheLocation(bgmId));
    }

    /**
     * BGM needs no setup at load time; players are created on demand by playBGMImpl.
     */
    private static void onLoadBGM() {
    }

    /**
     * Walks all 256 slots; for unused slots this only tries to delete a cache file that may not
     * exist.
     */
    private static void onUnloadBGM() {
        for (int i = 0; i < MAX_BGM_NUM; ++i) {
            unloadBGMImpl(i);
        }
    }

    /**
     * Restarts every slot that still holds a player, including those paused by onSuspendBGM. In
     * the sync branch a Throwable ends the loop for the remaining slots.
     */
    private static void onResumeBGM() {
        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                for (int i = 0; i < MAX_BGM_NUM; ++i) {
                    try {
                        BGM bgm = bgms_[i];
                        if (bgm.media != null) {
                            bgm.media.start();
                        }
                    } catch (Throwable e) {
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < MAX_BGM_NUM; ++i) {
                BGM bgm = bgms_[i];
                if (bgm.media != null) {
                    bgm.media.start();
                }
            }
        }
    }

    /**
     * Pauses players without releasing them, so they keep their position and listener for
     * onResumeBGM.
     */
    private static void onSuspendBGM() {
        if (isSyncBgm_) {
            synchronized (BgmMutex) {
                for (int i = 0; i < MAX_BGM_NUM; ++i) {
                    try {
                        BGM bgm = bgms_[i];
                        if (bgm.media != null) {
                            bgm.media.pause();
                        }
                    } catch (Throwable e) {
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < MAX_BGM_NUM; ++i) {
                BGM bgm = bgms_[i];
                if (bgm.media != null) {
                    bgm.media.pause();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    // SE
    ///////////////////////////////////////////////////////////////////////////////
    static int findSE(int soundId) {
        // Linear search that returns the first slot holding this sound id, or -1. Empty slots hold
        // 0, so a lookup for 0 returns the first empty slot.
        for (int i = 0; i < MAX_SE_NUM; ++i) {
            if (ses_[i].soundId == soundId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The caller chooses the slot id. The sync path blocks until the pool reports the sound loaded
     * or the load fails, so a playSE right after it can sound at once.
     */
    public static int loadSE(int seId, byte[] data) {
        synchronized (AudioPlayer.class) {
            seInf[seId].vol = 1.0f;
        }

        UIEvent e = new UIEvent(UIEvent.TypeLoadSEData);
        e.seId = seId;
        e.data = data;
        if (isSyncSe_) {
            loadSEImpl(e.seId, e.data);
            SE se = ses_[seId];
            // Polls every millisecond. loadSEImpl leaves soundId non-zero only on success and the
            // load callback sets isLoaded, so either outcome ends the loop; there is no timeout.
            while (true) {
                if (se.isLoaded || se.soundId == 0) {
                    break;
                }

                try {
                    Thread.sleep(1);
                } catch (Throwable e2) {
                }
            }
        } else {
            EventQueue.postSNDEvent(e);
        }

        return seId;
    }

    /**
     * Writes the bytes to lmr_snd/<id>.se, then loads that file into the pool. A failed load rolls
     * the slot back with unloadSEImpl, which also deletes the cache file.
     */
    private static void loadSEImpl(int seId, byte[] data) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        // Rebuilds the pool first when it has taken 255 loads, so the load below goes to a fresh
        // pool.
        prepareLoadSE();
        if (saveSECache(seId, data)) {
            SE se = ses_[seId];
            se.soundId = 0;
            se.streamId = 0;
            se.url = getSECacheUrl(seId);
            se.vol = 1.0f;
            se.loopNums = 0;
            // isLoaded is cleared before the load starts, so only the callback for the new sound
            // sets it.
            se.isLoaded = false;

            int soundId = loadSound(se.url);
            // Any id not above zero counts as failure; the loaders return 0 when they catch an
            // error.
            if (soundId <= 0) {
                unloadSEImpl(seId);
            } else {
                se.soundId = soundId;
            }
        }
    }

    /**
     * Checks the url before touching the slot and returns -1 if it is missing; otherwise it
     * returns the caller's seId.
     */
    public static int loadSE(int seId, String url) {
        if (!isExistData(url)) {
            return -1;
        }

        synchronized (AudioPlayer.class) {
            seInf[seId].vol = 1.0f;
        }

        UIEvent e = new UIEvent(UIEvent.TypeLoadSEUrl);
        e.seId = seId;
        e.url = url;
        if (isSyncSe_) {
            loadSEImpl(e.seId, e.url);
            SE se = ses_[seId];
            while (true) {
                if (se.isLoaded || se.soundId == 0) {
                    break;
                }

                try {
                    Thread.sleep(1);
                } catch (Throwable e2) {
                }
            }
        } else {
            EventQueue.postSNDEvent(e);
        }

        return seId;
    }

    /**
     * Same as the byte version but points the slot at the given url, so no cache file is written
     * for it.
     */
    private static void loadSEImpl(int seId, String url) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        prepareLoadSE();

        SE se = ses_[seId];
        se.soundId = 0;
        se.streamId = 0;
        se.url = url;
        se.vol = 1.0f;
        se.loopNums = 0;
        se.isLoaded = false;

        int soundId = loadSound(se.url);
        if (soundId <= 0) {
            unloadSEImpl(seId);
        } else {
            se.soundId = soundId;
        }
    }

    /**
     * No mirror update here, so the volume kept in seInf survives an unload.
     */
    public static void unloadSE(int seId) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        UIEvent e = new UIEvent(UIEvent.TypeUnloadSE);
        e.seId = seId;
        if (isSyncSe_) {
            unloadSEImpl(e.seId);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * Stops the stream, unloads the sound, deletes any cache file for the id and resets every
     * field, leaving soundId 0 so a waiting loadSE ends.
     */
    private static void unloadSEImpl(int seId) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        SE se = ses_[seId];

        stopSEImpl(seId);
        // soundPool_ must exist here; onUnloadSE calls this for every slot before it releases the
        // pool.
        if (se.soundId != 0) {
            soundPool_.stop(se.streamId);
            soundPool_.unload(se.soundId);
            se.soundId = 0;
        }

        removeSECache(seId);

        se.soundId = 0;
        se.streamId = 0;
        se.url = "";
        se.vol = 1.0f;
        se.loopNums = 0;
        se.isLoaded = false;
    }

    /**
     * loopNum follows SoundPool: 0 plays once, -1 loops until stopped, and n plays n extra times.
     */
    public static void playSE(int seId, int loopNum) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        UIEvent e = new UIEvent(UIEvent.TypePlaySE);
        e.seId = seId;
        e.loopNum = loopNum;
        if (isSyncSe_) {
            playSEImpl(e.seId, e.loopNum);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    private static void playSEImpl(int seId, int loopNum) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        SE se = ses_[seId];
        se.loopNums = loopNum;
        // Playing a sound that has not finished loading is allowed; the pool is asked to play
        // anyway and may return stream 0.
        if (!se.isLoaded) {
            Log.d("obranix", "this sound has not been loaded yet. please wait a few seconds.");
        }

        // Only the newest stream is remembered, so after overlapping plays stopSE and setSEVolume
        // reach just the last one.
        se.streamId = soundPool_.play(se.soundId, se.vol, se.vol, 0, se.loopNums, 1.0f);
    }

    public static void stopSE(int seId) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        UIEvent e = new UIEvent(UIEvent.TypeStopSE);
        e.seId = seId;
        if (isSyncSe_) {
            stopSEImpl(e.seId);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * A streamId of 0 means there is nothing to stop; the id is cleared afterwards, so a second
     * stop does nothing.
     */
    private static void stopSEImpl(int seId) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        SE se = ses_[seId];
        if (se.streamId == 0) {
            return;
        }

        soundPool_.stop(se.streamId);
        se.streamId = 0;
    }

    /**
     * Mirror first, so getSEVolume answers with the new value even while the change is queued.
     */
    public static void setSEVolume(int seId, float volume) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        synchronized (AudioPlayer.class) {
            SEInf inf = seInf[seId];
            inf.vol = volume;
        }

        UIEvent e = new UIEvent(UIEvent.TypeSetSEVolume);
        e.seId = seId;
        e.volume = volume;
        if (isSyncSe_) {
            setSEVolumeImpl(e.seId, e.volume);
        } else {
            EventQueue.postSNDEvent(e);
        }
    }

    /**
     * Stored for later plays and applied to the newest stream when a sound is loaded; with
     * streamId 0 there is no stream to change.
     */
    private static void setSEVolumeImpl(int seId, float volume) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return;
        }

        SE se = ses_[seId];
        se.vol = volume;
        if (se.soundId != 0) {
            soundPool_.setVolume(se.streamId, se.vol, se.vol);
        }
    }

    public static float getSEVolume(int seId) {
        if (!(seId >= 0 && MAX_SE_NUM > seId)) {
            return 0.0f;
        }

        synchronized (AudioPlayer.class) {
            SEInf inf = seInf[seId];
            return inf.vol;
        }
    }

    /**
     * Each pool load raises soundPoolLoadCnt_. At 255 this unloads every sound, replaces the pool
     * and reloads each slot that still has a url, so the count starts again from those reloads.
     * Slot ids and urls stay the same but sound ids change, and isLoaded stays false until each
     * reload's callback arrives.
     */
    private static void prepareLoadSE() {
        if (soundPoolLoadCnt_ >= MAX_SE_NUM - 1) {
            for (int i = 0; i < MAX_SE_NUM; ++i) {
                SE se = ses_[i];
                if (se == null) {
                    continue;
                }

                if (se.soundId != 0) {
                    soundPool_.stop(se.streamId);
                    soundPool_.unload(se.soundId);
                    se.soundId = 0;
                }

                se.isLoaded = false;
            }

            soundPool_.release();
            // The new pool has the same stream limit and needs the shared listener, or isLoaded
            // would never be set for sounds loaded into it.
            soundPool_ = new SoundPool(MAX_SE_POOL_NUM, AudioManager.STREAM_MUSIC, 0);
            soundPool_.setOnLoadCompleteListener(loadCompleteListener_);
            soundPoolLoadCnt_ = 0;

            // Slots with an empty url are skipped. A failed reload leaves that slot's soundId at 0
            // while its url stays set.
            for (int i = 0; i < MAX_SE_NUM; ++i) {
                SE se = ses_[i];
                if (se.url.equals("")) {
                    continue;
                }

                int soundId = loadSound(se.url);
                if (soundId <= 0) {
                    continue;
                }

                se.soundId = soundId;
            }
        }
    }

    private static String getSECacheLocation(int seId) {
        return "lmr_snd/" + seId + ".se";
    }

    private static String getSECacheUrl(int seId) {
        return FileScheme + getSECacheLocation(seId);
    }

    private static boolean saveSECache(int seId, byte[] data) {
        return writeFile(getSECacheLocation(seId), data);
    }

    private static void removeSECache(int seId) {
        removeFile(getSECacheLocation(seId));
    }

    /**
     * Builds the pool that every SE call uses, attaches the shared load listener and starts the
     * counter at zero.
     */
    private static void onLoadSE() {
        soundPool_ = new SoundPool(MAX_SE_POOL_NUM, AudioManager.STREAM_MUSIC, 0);
        soundPool_.setOnLoadCompleteListener(loadCompleteListener_);
        soundPoolLoadCnt_ = 0;
    }

    /**
     * Slots are unloaded while the pool still exists; then the listener is detached and the pool
     * is released and set to null.
     */
    private static void onUnloadSE() {
        for (int i = 0; i < MAX_SE_NUM; ++i) {
            unloadSEImpl(i);
        }
        soundPool_.setOnLoadCompleteListener(null);
        soundPool_.release();
        soundPool_ = null;
        soundPoolLoadCnt_ = 0;
    }

    private static void onResumeSE() {
    }

    /**
     * Streams are stopped rather than paused, so effects cut off by a suspend do not come back.
     */
    private static void onSuspendSE() {
        for (int i = 0; i < MAX_SE_NUM; ++i) {
            stopSEImpl(i);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    // asset, resource, file
    ///////////////////////////////////////////////////////////////////////////////
    private static boolean isExistData(String url) {
        if (url.indexOf(FileScheme) == 0) {
            return isExistLocalFile(url.substring(FileScheme.length()));
        } else if (url.indexOf(ResScheme) == 0) {
            return isExistResFile(url.substring(ResScheme.length()));
        } else if (url.indexOf(AssetScheme) == 0) {
            return isExistAssetFile(url.substring(AssetScheme.length()));
        }

        return false;
    }

    /**
     * Returns null for an unknown prefix or any loader failure, and playBGMImpl then leaves the
     * slot without a player.
     */
    private static MediaPlayer loadMediaPlayer(String url) {
        if (url.indexOf(FileScheme) == 0) {
            return loadMediaPlayerFromLocalFile(url.substring(FileScheme.length()));
        } else if (url.indexOf(ResScheme) == 0) {
            return loadMediaPlayerFromResFile(url.substring(ResScheme.length()));
        } else if (url.indexOf(AssetScheme) == 0) {
            return loadMediaPlayerFromAssetFile(url.substring(AssetScheme.length()));
        }

        return null;
    }

    /**
     * Returns 0 for an unknown prefix, which loadSEImpl treats as a failed load.
     */
    private static int loadSound(String url) {
        if (url.indexOf(FileScheme) == 0) {
            return loadSoundFromLocalFile(url.substring(FileScheme.length()));
        } else if (url.indexOf(ResScheme) == 0) {
            return loadSoundFromResFile(url.substring(ResScheme.length()));
        } else if (url.indexOf(AssetScheme) == 0) {
            return loadSoundFromAssetFile(url.substring(AssetScheme.length()));
        }

        return 0;
    }

    // local file ///////////////////////////////////////////////////////////////////////////////
    private static boolean isExistLocalFile(String location) {
        // location is relative to the app files directory, the same base writeFile uses for cache
        // files.
        Activity activity = Utils.getActivity();
        File file = new File(activity.getFilesDir(), location);
        return file.exists();
    }

    private static MediaPlayer loadMediaPlayerFromLocalFile(String location) {
        Activity activity = Utils.getActivity();
        MediaPlayer mp = null;
        FileInputStream is = null;
        try {
            // For location lmr_snd/3.bgm this opens <files dir>/lmr_snd/3.bgm.
            String fullPath = activity.getFilesDir() + "/" + location;
            is = new FileInputStream(fullPath);
            mp = new MediaPlayer();
            mp.setDataSource(is.getFD());
            // Prepared synchronously; any failure releases the half-built player and returns null.
            // The stream is closed in finally either way.
            mp.prepare();
        } catch (Throwable e) {
            if (mp != null) {
                mp.release();
                mp = null;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }

        return mp;
    }

    private static int loadSoundFromLocalFile(String location) {
        Activity activity = Utils.getActivity();
        int soundId = 0;
        FileInputStream is = null;
        try {
            String fullPath = activity.getFilesDir() + "/" + location;
            is = new FileInputStream(fullPath);
            // The counter is raised before the call, so a load that throws still counts toward the
            // pool rebuild.
            soundPoolLoadCnt_++;
            // Loads the whole file, from offset 0 with a length taken from available() on the
            // just-opened stream. Any exception leaves soundId 0.
            soundId = soundPool_.load(is.getFD(), 0, is.available(), 1);
        } catch (Throwable e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }

        return soundId;
    }

    // resource ///////////////////////////////////////////////////////////////////////////////
    private static boolean isExistResFile(String location) {
        Activity activity = Utils.getActivity();

        int ext = location.lastIndexOf('.');
        String s = location;
        if (ext >= 0) {
            s = s.substring(0, ext);
        }
        int rid = activity.getResources().getIdentifier(s, "raw", activity.getPackageName());
        return rid != 0;
    }

    private static MediaPlayer loadMediaPlayerFromResFile(String location) {
        Activity activity = Utils.getActivity();

        int ext = location.lastIndexOf('.');
        String s = location;
        if (ext >= 0) {
            s = s.substring(0, ext);
        }
        int rid = activity.getResources().getIdentifier(s, "raw", activity.getPackageName());
        // MediaPlayer.create prepares the player itself and returns null when it cannot create it.
        return MediaPlayer.create(activity, rid);
    }

    private static int loadSoundFromResFile(String location) {
        Activity activity = Utils.getActivity();

        int ext = location.lastIndexOf('.');
        String s = location;
        if (ext >= 0) {
            s = s.substring(0, ext);
        }
        int rid = activity.getResources().getIdentifier(s, "raw", activity.getPackageName());
        // Counted even when rid is 0.
        soundPoolLoadCnt_++;
        return soundPool_.load(activity, rid, 1);
    }


    // asset file ///////////////////////////////////////////////////////////////////////////////
    private static boolean isExistAssetFile(String location) {
        Activity activity = Utils.getActivity();

        // An asset counts as existing only if it opens as a file descriptor with a positive
        // length; an empty asset or any exception gives false.
        long length = -1;
        AssetFileDescriptor afd = null;
        try {
            afd = activity.getAssets().openFd(location);
            length = afd.getLength();
        } catch (Throwable e) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable e) {
                }
            }
        }

        return length > 0;
    }

    private static MediaPlayer loadMediaPlayerFromAssetFile(String content) {
        Activity activity = Utils.getActivity();

        MediaPlayer mp = null;
        AssetFileDescriptor afd = null;
        try {
            afd = activity.getAssets().openFd(content);
            mp = new MediaPlayer();
            // The descriptor covers only this asset's byte range, so its offset and length are
            // passed on with it.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.prepare();
        } catch (Throwable e) {
            if (mp != null) {
                mp.release();
                mp = null;
            }
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable e) {
                }
            }
        }

        return mp;
    }

    private static int loadSoundFromAssetFile(String content) {
        Activity activity = Utils.getActivity();

        int soundId = 0;
        AssetFileDescriptor afd = null;
        try {
            afd = activity.getAssets().openFd(content);
            soundPoolLoadCnt_++;
            // SoundPool takes the asset descriptor directly, and the descriptor is closed in
            // finally once load has returned.
            soundId = soundPool_.load(afd, 1);
        } catch (Throwable e) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Throwable e) {
                }
            }
        }

        return soundId;
    }

    // file write read remove ///////////////////////////////////////////////////////////////////////////////
    private static boolean writeFile(String location, byte[] data) {
        Activity activity = Utils.getActivity();
        FileOutputStream fos = null;
        try {
            // location is appended to the files directory, for example lmr_snd/3.se, and missing
            // parent folders are created first.
            String path = activity.getFilesDir() + "/" + location;

            File file = new File(path);
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            fos = new FileOutputStream(path);
            fos.write(data);
        } catch (Throwable e) {
            // Returns false on any failure, including a null data array or a failed write; the
            // finally block still closes the stream before the return completes.
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
        }

        return true;
    }

    private static void removeFile(String location) {
        Activity activity = Utils.getActivity();

        try {
            File file = new File(activity.getFilesDir(), location);
            // The delete result is ignored, so removing a file that was never written is silent.
            file.delete();
        } catch (Throwable e) {
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    // event
    ///////////////////////////////////////////////////////////////////////////////
    public static void update(long timeoutMs) {
        // A timeout of zero or less means no limit: endTm stays 0 and the whole queue is run.
        long endTm = 0;
        if (timeoutMs > 0) {
            endTm = System.currentTimeMillis() + timeoutMs;
        }

        // New events go after any left from the last call, so order is kept; the received queue is
        // emptied once its events are copied.
        Queue<UIEvent> tmp = EventQueue.receiveSNDEvent();
        q_.addAll(tmp);
        tmp.clear();

        while (!q_.isEmpty()) {
            // The event is peeked, run and only then removed, so an exception from a handler
            // leaves it at the head for the next call.
            UIEvent e = q_.element();
            // Each type calls the Impl its public method would have called in sync mode; an
            // unknown type is simply removed.
            if (e.type == UIEvent.TypeLoadBGMData) {
                loadBGMImpl(e.bgmId, e.data);
            } else if (e.type == UIEvent.TypeLoadBGMUrl) {
                loadBGMImpl(e.bgmId, e.url);
            } else if (e.type == UIEvent.TypeUnloadBGM) {
                unloadBGMImpl(e.bgmId);
            } else if (e.type == UIEvent.TypePlayBGM) {
                playBGMImpl(e.bgmId, e.loopNum, e.loopBeginSec);
            } else if (e.type == UIEvent.TypeStopBGM) {
                stopBGMImpl(e.bgmId);
            } else if (e.type == UIEvent.TypeSetBGMVolume) {
                setBGMVolumeImpl(e.bgmId, e.volume);
            } else if (e.type == UIEvent.TypeLoadSEData) {
                loadSEImpl(e.seId, e.data);
            } else if (e.type == UIEvent.TypeLoadSEUrl) {
                loadSEImpl(e.seId, e.url);
            } else if (e.type == UIEvent.TypeUnloadSE) {
                unloadSEImpl(e.seId);
            } else if (e.type == UIEvent.TypePlaySE) {
                playSEImpl(e.seId, e.loopNum);
            } else if (e.type == UIEvent.TypeStopSE) {
                stopSEImpl(e.seId);
            } else if (e.type == UIEvent.TypeSetSEVolume) {
                setSEVolumeImpl(e.seId, e.volume);
            }

            q_.poll();
            // The timeout is checked only after an event finishes, so each call runs at least one
            // event and a slow event can overrun the limit; events not reached stay in q_.
            if (endTm > 0 && System.currentTimeMillis() > endTm) {
                break;
            }
        }

    }
}
