// Stand-in for the device starting the app (Robolectric as the Android device): launcher intent or VIEW link ->
// RootActivity -> the GameActivity it starts; idles the UI thread as the device's main looper would run.
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host
{
    private static final long STEP_ = 10;
    private static ActivityController<GameActivity> game_;
    private static ActivityController<? extends Activity> over_;

    public static GameActivity start(final String link)
    {
        if (game_ != null) {
            // the game a previous test left: its window belonged to that test's looper, which is gone
            try {
                game_.close();
            }
            catch (final Throwable ignored) {}
            game_ = null;
            over_ = null;
            Engine.clear();
        }
        Device.install();
        PlayStore.install();
        GameServer.start();

        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = (link == null)
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(app, RootActivity.class);
        Robolectric.buildActivity(RootActivity.class, intent).create();

        game_ = Robolectric.buildActivity(GameActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> !Engine.calls("onResumeNDK").isEmpty(), 3000);
        return game_.get();
    }

    public static void idle(final long ms)
    {
        for (long t = 0; t < ms; t += STEP_) {
            // a finishing game is taken down as the system does
            if (game_ != null && game_.get().isFinishing() && !game_.get().isDestroyed()) {
                game_.close();
            }
            // an activity of the app that it started comes up over the game; once it finishes, the game comes back
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (over_ == null && next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                game_.pause();
                final ActivityController<? extends Activity> over;
                try {
                    over = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
                }
                catch (final ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // one that finishes in onCreate is taken down at once, as Android does
                if (over.get().isFinishing()) {
                    over.destroy();
                    game_.resume();
                }
                else {
                    over_ = over.start().postCreate(null).resume().visible();
                }
            }
            else if (over_ != null && over_.get().isFinishing()) {
                over_.pause();
                game_.resume();
                over_.stop().destroy();
                over_ = null;
            }
            PlayStore.step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_));
            try {
                Thread.sleep(1);
            }
            catch (final InterruptedException ignored) {}
        }
    }

    // idles until cond holds, for at most ms of real time (background threads run in real time)
    public static boolean await(final BooleanSupplier cond, final long ms)
    {
        final long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(STEP_);
        }
        return cond.getAsBoolean();
    }

    public static ActivityController<GameActivity> game()
    {
        return game_;
    }

    // the activity in front: one the app started over the game, or the game
    public static Activity foreground()
    {
        return (over_ != null) ? over_.get() : game_.get();
    }
}
