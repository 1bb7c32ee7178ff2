/*
 * Checks the device services GameActivity offers the engine: vibration, video in VideoActivity,
 * BGM through MediaPlayer, sound effects as playing streams, GPS positions and errors, and the
 * cheat-tool check. start() launches the game and then records every MediaPlayer Robolectric
 * creates in players_, so last() reads the newest player's state. Engine-side loads that wait for
 * an answer on the UI thread run on their own thread through onEngineThread, or they would block
 * the looper that delivers the answer. Device.streams() lists the playing effect streams, and
 * heard() turns them into "data@left" strings.
 */
package jp.co.obranix.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obranix.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MediaTest
{
    /**
     * Players in creation order; the BGM test indexes into it, so the order of loads and plays
     * there matters.
     */
    private final List<MediaPlayer> players_ = new ArrayList<MediaPlayer>();

    @Before
    public void setUp()
    {
        Engine.reset();
    }

    // the engine calls from its own thread (a sync SE load waits for the pool's answer on the UI thread)
    private static void onEngineThread(final Runnable r)
    {
        final Thread t = new Thread(r);
        t.start();
        // Fails if the loads have not all returned within 3 s, for example when a load's wait is
        // never answered.
        assertTrue(Host.await(() -> !t.isAlive(), 3000));
    }

    private GameActivity start()
    {
        final GameActivity game = Host.start(null);
        // Set after Host.start, so players made during launch are not recorded.
        ShadowMediaPlayer.setCreateListener((p, s) -> players_.add(p));
        return game;
    }

    private State last()
    {
        // Throws if no player has been created yet.
        return shadowOf(players_.get(players_.size() - 1)).getState();
    }

    private static List<String> heard(final List<Device.Stream> streams)
    {
        final List<String> r = new ArrayList<String>();
        for (final Device.Stream s : streams) {
            r.add(s.data + "@" + s.left);
        }
        return r;
    }

    @Test
    public void vibrationStartsAndStops()
    {
        final GameActivity game = start();
        final Vibrator vib = (Vibrator)game.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration state is read only after 200 ms of idle.
        GameActivity.startVib();
        Host.idle(200);
        assertTrue(shadowOf(vib).isVibrating());
        GameActivity.stopVib();
        Host.idle(200);
        assertFalse(shadowOf(vib).isVibrating());
    }

    // playVideo -> VideoActivity over the game; returns it once its view is up
    private static VideoActivity playVideo(final String path, final boolean stoppable)
    {
        GameActivity.playVideo(path, stoppable);
        Host.idle(400);
        // The cast fails if anything but a VideoActivity is in front after 400 ms.
        return (VideoActivity)Host.foreground();
    }

    private static void backToGame(final VideoActivity video)
    {
        assertTrue(video.isFinishing());
        // Waits up to 3 s for the engine to hear onFinishVideo, then resets so later checks see
        // only new calls.
        assertTrue(Host.await(() -> !Engine.calls("onFinishVideo").isEmpty(), 3000));
        Engine.reset();
    }

    private static void tap(final VideoActivity a)
    {
        final long t = SystemClock.uptimeMillis();
        // A down and an up at (10, 10) with the same timestamp form a tap.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void videoPlaysUntilItEndsOrIsTapped()
    {
        start();
        final VideoActivity video = playVideo("resource://opening.mp4", false);
        final ViewGroup content = video.findViewById(android.R.id.content);
        // The VideoView is the first child of the content view's first child.
        final VideoView view = (VideoView)((ViewGroup)content.getChildAt(0)).getChildAt(0);
        final ShadowVideoView sv = shadowOf(view);
        assertEquals("android.resource://jp.co.obranix.game/" + R.raw.opening, sv.getVideoPath());
        // the stand-in prepares the clip, VideoActivity starts it, and it ends after the clip's length
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        // Not stoppable: a tap is ignored.
        tap(video);
        assertFalse(video.isFinishing());
        // Letting the clip's full length pass ends it and finishes the activity.
        Host.idle(Device.ClipMs);
        backToGame(video);

        final VideoActivity stoppable = playVideo("resource://opening.mp4", true);
        // Stoppable: a tap alone finishes the activity.
        tap(stoppable);
        backToGame(stoppable);

        GameActivity.playVideo("asset://opening.mp4", true); // closes at once
        Host.idle(400);
        // Even when nothing plays, the engine still hears onFinishVideo exactly once.
        assertEquals(Arrays.asList("onFinishVideo()"), Engine.calls("onFinishVideo"));
    }

    @Test
    public void bgmPlaysFromEachSourceWithLoopsVolumeAndTheActivity()
    {
        final GameActivity game = start();
        final int bytes = AudioPlayer.loadBGM("song".getBytes());
        final File cache = new File(game.getFilesDir(), "lmr_snd/" + bytes + ".bgm");
        assertTrue(cache.exists());
        // A missing asset returns -1.
        assertEquals(-1, AudioPlayer.loadBGM("asset://none.ogg"));
        for (final String url : Arrays.asList("file://lmr_snd/" + bytes + ".bgm", "asset://click.ogg", "resource://jingle.ogg")) {
            final int id = AudioPlayer.loadBGM(url);
            AudioPlayer.playBGM(id, 0, 0.0f);
            // Each source starts on play and is released (END) on unload.
            assertEquals(url, State.STARTED, last());
            AudioPlayer.unloadBGM(id);
            assertEquals(url, State.END, last());
        }
        assertEquals(R.raw.jingle, shadowOf(players_.get(2)).getSourceResId());

        AudioPlayer.playBGM(bytes, 1, 0.5f);
        // Replaying the cached id creates a new player, the fourth one recorded.
        final MediaPlayer mp = players_.get(3);
        AudioPlayer.setBGMVolume(bytes, 0.25f);
        // setBGMVolume reaches the playing player's volume.
        assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0.0f);
        // With a loop count of 1 the clip plays a second time: still STARTED just past one clip
        // length, ended 500 ms later.
        Host.idle(Device.ClipMs + 100);
        assertEquals(State.STARTED, last());
        Host.idle(500);
        assertEquals(State.END, last());
        assertFalse(AudioPlayer.isPlayingBGM(bytes));

        // -1 keeps the music playing until stopped; pause and resume of the activity pause and
        // restart it.
        AudioPlayer.playBGM(bytes, -1, 0.0f);
        Host.game().pause();
        assertEquals(State.PAUSED, last());
        Host.game().resume();
        assertTrue(Host.await(() -> last() == State.STARTED, 2000));
        AudioPlayer.stopBGM(bytes);
        assertEquals(State.END, last());
        AudioPlayer.unloadBGM(bytes);
        // Unloading the bytes-loaded BGM deletes its cache file.
        assertFalse(cache.exists());
    }

    @Test
    public void seLoadsPlaysAndItsVolumeReachesThePlayingStream()
    {
        start();
        // Loads run here on their own thread so the UI looper stays free to answer them.
        onEngineThread(() -> {
            AudioPlayer.loadSE(0, "boom".getBytes());
            AudioPlayer.loadSE(1, "resource://jingle.ogg");
            AudioPlayer.loadSE(2, "asset://click.ogg");
            // a sound the pool cannot load (a folder) ends the wait too
            AudioPlayer.loadSE(3, "file://lmr_snd");
        });
        // Second argument is the loop count; id 2 plays with 3 loops and becomes the first stream.
        AudioPlayer.playSE(2, 3);
        AudioPlayer.playSE(0, 0);
        AudioPlayer.playSE(1, 0);
        assertEquals(3, Device.streams().get(0).loop);
        AudioPlayer.setSEVolume(2, 0.5f);
        // Streams are listed in play order; the volume set after playing already reached click's
        // stream.
        assertEquals(Arrays.asList("click@0.5", "boom@1.0", "jingle@1.0"), heard(Device.streams()));

        AudioPlayer.stopSE(0);
        // Stopping id 0 ends its stream and unloading id 1 ends jingle's, leaving only click.
        AudioPlayer.unloadSE(1);
        assertEquals(Arrays.asList("click@0.5"), heard(Device.streams()));
        // Playing an unloaded id adds no stream.
        AudioPlayer.playSE(1, 0);
        assertEquals(1, Device.streams().size());
        Host.game().pause();
        // Pausing the activity ends every playing effect stream.
        assertEquals(0, Device.streams().size());
    }

    @Test
    public void asyncAudioWaitsForTheUITimer()
    {
        // With "async" for both, loads and plays are held until the UI timer runs.
        Engine.set("SYS:BGM", "async");
        Engine.set("SYS:SE", "async");
        start();
        final int bgm = AudioPlayer.loadBGM("asset://click.ogg");
        AudioPlayer.playBGM(bgm, 0, 0.0f);
        AudioPlayer.loadSE(0, "asset://click.ogg");
        // Nothing is created until the timer has run.
        assertTrue(players_.isEmpty());
        Host.idle(200);
        assertEquals(State.STARTED, last());
        AudioPlayer.playSE(0, 0);
        AudioPlayer.setSEVolume(0, 0.5f);
        // The volume set before the stream existed is still applied once the timer plays it.
        assertEquals(0, Device.streams().size());
        Host.idle(200);
        assertEquals(Arrays.asList("click@0.5"), heard(Device.streams()));
    }

    private static Location at(final String provider, final double lon, final double lat)
    {
        final Location l = new Location(provider);
        l.setLongitude(lon);
        l.setLatitude(lat);
        // Each fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void gpsReportsPositionsUntilStopped()
    {
        final GameActivity game = start();
        final ShadowLocationManager lm = shadowOf((LocationManager)game.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GameActivity.startGPS();
        Host.idle(200);
        lm.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 139.5, 35.25));
        Host.idle(200);
        // Longitude comes first: (139.5, 35.25).
        assertEquals(Arrays.asList("updateGlobalPositoinNDK(139.5, 35.25)"), Engine.calls("updateGlobalPositoinNDK"));
        GameActivity.stopGPS();
        Host.idle(200);
        lm.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 1.0, 2.0));
        Host.idle(200);
        assertEquals(1, Engine.calls("updateGlobalPositoinNDK").size());
        // After stopGPS later fixes are not reported and no update listener is left.
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsErrorsReachTheEngine()
    {
        final GameActivity game = start();
        final ShadowLocationManager lm = shadowOf((LocationManager)game.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, startGPS reports error 2.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GameActivity.startGPS();
        Host.idle(200);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Allowing mock locations makes the next start report error 3.
        Settings.Secure.putInt(game.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        GameActivity.startGPS();
        Host.idle(200);
        Settings.Secure.putInt(game.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
        GameActivity.startGPS();
        Host.idle(200);
        // A normal start registers one listener; an OUT_OF_SERVICE status from it reports error 1
        // and removes the listener.
        lm.getLocationUpdateListeners().get(0).onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(Arrays.asList("notifyLocationErrorNDK(2)", "notifyLocationErrorNDK(3)", "notifyLocationErrorNDK(1)"),
            Engine.calls("notifyLocationErrorNDK"));
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cheatToolIsReportedAndEndsTheApp()
    {
        final GameActivity game = start();
        // The check runs at launch; a device without a listed tool reports false and shows no
        // dialog.
        assertTrue(Host.await(() -> !Engine.calls("sendCheatDeviceReport").isEmpty(), 3000));
        assertEquals(Arrays.asList("sendCheatDeviceReport(false)"), Engine.calls("sendCheatDeviceReport"));
        assertNull(ShadowDialog.getLatestDialog());

        final PackageInfo tool = new PackageInfo();
        tool.packageName = "org.sbtools.gamehack";
        // Installs one of the packages the check looks for.
        shadowOf(game.getPackageManager()).installPackage(tool);
        // Pause and resume run the check again.
        Host.game().pause().resume();
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null, 3000));
        assertEquals("sendCheatDeviceReport(true)", Engine.calls("sendCheatDeviceReport").get(1));
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // Title, message and button label all come from engine strings.
        assertEquals(Engine.get("S:CheatDialog/title"), shadowOf(dialog).getTitle().toString());
        assertEquals(Engine.get("S:CheatDialog/message"), shadowOf(dialog).getMessage().toString());
        assertEquals(Engine.get("S:ok"), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(game.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle(100);
        // The dialog's only action ends the game.
        assertTrue(game.isFinishing());
    }
}
