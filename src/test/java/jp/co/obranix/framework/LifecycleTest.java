/*
 * Drives GameActivity under Robolectric in landscape and checks which engine callbacks each
 * lifecycle step produces. Each test starts from Engine.reset(), launches through Host.start with
 * or without a deep link, lets time pass with Host.idle(ms), and compares Engine.calls(name) with
 * exact call strings. Order matters: create, start and resume must reach the engine before timer
 * ticks, and a portrait start holds back start and resume until a landscape configuration change
 * arrives.
 */
package jp.co.obranix.framework;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// launch and deep link, lifecycle, touch and keys
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LifecycleTest
{
    @Before
    public void setUp()
    {
        // Clears the recorded engine calls so the exact-list assertions below see only this test's
        // calls.
        Engine.reset();
    }

    @Test
    public void launcherStartsGameOnceAndRunsTheEngine()
    {
        final GameActivity game = Host.start(null);
        // No further activity was queued, so the launch produced the one game and nothing else.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The files dir arrives with a trailing slash, followed by the OS release, the device
        // model and "assets".
        assertEquals(Arrays.asList("onCreateNDK(" + game.getFilesDir() + "/, " + Build.VERSION.RELEASE + ", " + Build.MODEL + ", assets)"),
            Engine.calls("onCreateNDK"));
        final List<String> start = Engine.calls("onStartNDK");
        final View content = game.findViewById(android.R.id.content);
        // onStartNDK gets the content view's size; the next line checks that the land qualifier
        // makes it wider than tall.
        assertEquals(Arrays.asList("onStartNDK(" + content.getWidth() + ", " + content.getHeight() + ")"), start);
        assertTrue(content.getWidth() > content.getHeight());
        assertEquals(Arrays.asList("onResumeNDK()"), Engine.calls("onResumeNDK"));

        // the UI timer runs at the engine's interval once the game runs
        GameActivity.setUIInterval(20);
        // Counted first so ticks from the launch itself are not credited to the idle below.
        final int before = Engine.calls("onUITimerNDK").size();
        Host.idle(1000);
        final int ticks = Engine.calls("onUITimerNDK").size() - before;
        // At a 20 ms interval, 1000 ms gives 50 ticks; 45 to 51 leaves room for timing at either
        // end of the idle.
        assertTrue("ticks " + ticks, ticks >= 45 && ticks <= 51);
        // Ticking never restarts the game.
        assertEquals(1, Engine.calls("onStartNDK").size());
    }

    @Test
    public void viewLinkReachesResumeAndARelaunchStartsNoSecondGame()
    {
        Host.start("obranix://host/a/b?c");
        assertEquals(Arrays.asList("onResumeNDK(a/b?c)"), Engine.calls("onResumeNDK"));

        final Intent again = new Intent(Intent.ACTION_VIEW, Uri.parse("obranix://host/d"));
        again.setClass(RuntimeEnvironment.getApplication(), RootActivity.class);
        // A second VIEW intent reaches RootActivity while the game runs.
        Robolectric.buildActivity(RootActivity.class, again).create();
        // The relaunch starts no activity; it only updates GameActivity.linkParameter, and
        // onCreateNDK stays at one call.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("d", GameActivity.linkParameter);
        assertEquals(1, Engine.calls("onCreateNDK").size());
    }

    @Test
    public void pauseResumeAndTheEnd()
    {
        final GameActivity game = Host.start("obranix://host/x");
        Host.game().pause();
        assertEquals(Arrays.asList("onSuspendNDK()"), Engine.calls("onSuspendNDK"));
        Host.game().resume();
        Host.idle(1000);
        // the link is handed over once; a later resume starts nothing again
        assertEquals(Arrays.asList("onResumeNDK(x)", "onResumeNDK()"), Engine.calls("onResumeNDK"));
        assertEquals(1, Engine.calls("onStartNDK").size());

        // Ending from the engine side: after 200 ms end and destroy each fire once, the activity
        // is destroyed and RootActivity.isRunning is cleared.
        Engine.terminate();
        Host.idle(200);
        assertEquals(1, Engine.calls("onEndNDK").size());
        assertEquals(1, Engine.calls("onDestroyNDK").size());
        assertTrue(game.isDestroyed());
        assertFalse(RootActivity.isRunning);
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitShowsTheOrientationImageAndResumeWaits()
    {
        // Portrait start: neither onStartNDK nor onResumeNDK reaches the engine, and an image is
        // shown instead.
        final GameActivity game = Host.start(null);
        Host.idle(1000);
        assertEquals(0, Engine.calls("onStartNDK").size());
        assertEquals(0, Engine.calls("onResumeNDK").size());
        assertTrue(hasImage(game.getWindow().getDecorView()));

        // Switching the qualifiers and delivering the change lets the held-back start and a
        // link-less resume through, and removes the image.
        RuntimeEnvironment.setQualifiers("land");
        Host.game().configurationChange();
        Host.idle(1000);
        assertEquals(1, Engine.calls("onStartNDK").size());
        assertEquals(Arrays.asList("onResumeNDK()"), Engine.calls("onResumeNDK"));
        assertFalse(hasImage(game.getWindow().getDecorView()));
    }

    @Test
    public void touchesWithPointerIdsAndKeysReachTheEngine()
    {
        final GameActivity game = Host.start(null);
        touch(game, MotionEvent.ACTION_DOWN, new int[] { 3 }, 10, 20);
        // Pointer index 1 in the action's index bits: the second pointer, id 5, goes down at (30,
        // 40).
        touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 3, 5 }, 10, 20, 30, 40);
        // Pointer 3 stays at (10, 20) and is not reported; pointer 5 moves to x -7, which is
        // clamped to 0.
        touch(game, MotionEvent.ACTION_MOVE, new int[] { 3, 5 }, 10, 20, -7, 45);
        // No index bits, so the pointer at index 0, id 3, goes up.
        touch(game, MotionEvent.ACTION_POINTER_UP, new int[] { 3, 5 }, 10, 20, 0, 45);
        touch(game, MotionEvent.ACTION_UP, new int[] { 5 }, 0, 45);
        // Keys pass through by key code: volume up is 24, back is 4.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(200);

        // moves report only the pointers that moved, clamped to the screen
        assertEquals(Arrays.asList("onTouchDownNDK(3, 10, 20)", "onTouchDownNDK(5, 30, 40)", "onTouchMoveNDK(5, 0, 45)",
            "onTouchUpNDK(3, 10, 20)", "onTouchUpNDK(5, 0, 45)", "onKeyDownNDK(24)", "onKeyUpNDK(24)", "onKeyUpNDK(4)"),
            Engine.calls().stream().filter(c -> c.startsWith("onTouch") || c.startsWith("onKey")).toList());
        // Back is only forwarded as key 4; it does not finish the activity.
        assertFalse(game.isFinishing());
    }

    private static void touch(final GameActivity game, final int action, final int[] ids, final float... xy)
    {
        // One PointerProperties and PointerCoords per id, with xy holding x and y in pairs: id i
        // takes xy[2i] and xy[2i+1].
        final MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[ids.length];
        final MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = ids[i];
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[i * 2];
            c[i].y = xy[i * 2 + 1];
        }
        final long now = SystemClock.uptimeMillis();
        // Down and event time are both now; meta and button state, device, edge flags, source and
        // flags are 0, precision is 1.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static boolean hasImage(final View v)
    {
        // Depth-first search for a shown ImageView that has a drawable.
        if (v instanceof ImageView && v.isShown() && ((ImageView)v).getDrawable() != null) {
            return true;
        }
        // The loop condition also stops at views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
            if (hasImage(((ViewGroup)v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
