// Stand-in for the Kamcord SDK (com.kamcord.android.Kamcord): keeps the recording and paused state, the setup and
// the share settings and default texts, and records every call as "method(args)" (Activity args left out).
package com.kamcord.android;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Kamcord
{
    // whether this device is on Kamcord's list of supported devices (a test sets it)
    public static boolean whitelisted_;
    // the setup and share settings given, by setter name (e.g. "setDefaultTweet")
    public static final Map<String, String> settings_ = new ConcurrentHashMap<String, String>();

    private static final List<String> calls_ = new CopyOnWriteArrayList<String>();
    private static Activity activity_;
    private static boolean recording_;
    private static boolean paused_;

    static {
        reset();
    }

    public static void reset()
    {
        calls_.clear();
        settings_.clear();
        whitelisted_ = true;
        activity_ = null;
        recording_ = false;
        paused_ = false;
    }

    public static List<String> calls()
    {
        return calls_;
    }

    private static void set(final String name, final String value)
    {
        calls_.add(name + "(" + value + ")");
        settings_.put(name, value);
    }

    public static void setShareTargets(final int[] targets)
    {
        set("setShareTargets", Arrays.toString(targets));
    }

    public static void initKeyAndSecret(final String key, final String secret, final String title)
    {
        set("initKeyAndSecret", key + ", " + secret + ", " + title);
    }

    public static void initActivity(final Activity activity)
    {
        calls_.add("initActivity()");
        activity_ = activity;
    }

    public static void setVoiceOverlayEnabled(final boolean enabled)
    {
        set("setVoiceOverlayEnabled", String.valueOf(enabled));
    }

    public static void setAutomaticAudioRecording(final boolean enabled)
    {
        set("setAutomaticAudioRecording", String.valueOf(enabled));
    }

    public static void setNicoNicoDeveloperCredentials(final String key, final String secret)
    {
        set("setNicoNicoDeveloperCredentials", key + ", " + secret);
    }

    public static boolean isEnabled()
    {
        return activity_ != null && whitelisted_;
    }

    public static boolean isWhitelisted()
    {
        return whitelisted_;
    }

    public static void startRecording()
    {
        // Only a flag is set here, and no video or audio is captured. Kamcord itself records the
        // game's screen while recording.
        calls_.add("startRecording()");
        recording_ = isEnabled();
        paused_ = false;
    }

    public static void stopRecording()
    {
        calls_.add("stopRecording()");
        recording_ = false;
        paused_ = false;
    }

    public static void pauseRecording()
    {
        calls_.add("pauseRecording()");
        paused_ = recording_;
    }

    public static void resumeRecording()
    {
        calls_.add("resumeRecording()");
        paused_ = false;
    }

    public static boolean isRecording()
    {
        return recording_;
    }

    public static boolean isPaused()
    {
        return paused_;
    }

    public static void showView()
    {
        // Only the call is recorded and nothing comes on screen, unlike Kamcord, which opens its
        // own view over the game.
        calls_.add("showView()");
    }

    public static void showWatchView()
    {
        calls_.add("showWatchView()");
    }

    public static void setDefaultVideoTitle(final String title)
    {
        set("setDefaultVideoTitle", title);
    }

    public static void setDefaultYoutubeDescription(final String description)
    {
        set("setDefaultYoutubeDescription", description);
    }

    public static void setDefaultYoutubeKeywords(final String keywords)
    {
        set("setDefaultYoutubeKeywords", keywords);
    }

    public static void setDefaultFacebookDescription(final String description)
    {
        set("setDefaultFacebookDescription", description);
    }

    public static void setDefaultNicoNicoDescription(final String description)
    {
        set("setDefaultNicoNicoDescription", description);
    }

    public static void setDefaultTweet(final String tweet)
    {
        set("setDefaultTweet", tweet);
    }

    public static void setDefaultTwitterDescription(final String description)
    {
        set("setDefaultTwitterDescription", description);
    }
}
