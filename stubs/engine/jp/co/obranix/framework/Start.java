// Stand-in for the device's launcher: starts the app under Robolectric (landscape) as Android would, performs the
// steps given on the command line (the engine's calls and the user's actions) and prints the engine stand-in's
// record of native calls after each step.
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kamcord.android.Kamcord;

import it.partytrack.sdk.Track;

import jp.co.CAReward_Ack.CARAdIdManager;
import jp.noahapps.sdk.Noah;

import net.adways.appdriver.sdk.ADAService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class Start
{
    public static void main(final String[] args)
    {
        System.setProperty("start.steps", String.join("\n", args));
        final Result r = JUnitCore.runClasses(Run.class);
        for (final Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "land")
    public static final class Run
    {
        private static final Pattern CALL_ = Pattern.compile("(GameActivity|AudioPlayer)\\.(\\w+)\\((.*)\\)");
        private int printed_;
        private Object result_;

        @Test
        public void run() throws Exception
        {
            Engine.reset();
            final String[] steps = System.getProperty("start.steps").split("\n");
            final boolean link = steps[0].startsWith("link:");
            Host.start(link ? steps[0].substring(5) : null);
            print(link ? steps[0] : "start");
            for (int i = link ? 1 : 0; i < steps.length; i++) {
                if (!steps[i].isEmpty()) {
                    step(steps[i]);
                    Host.idle(300);
                    print(steps[i]);
                }
            }
            // what reached the SDK stand-ins
            System.out.println("Noah " + Noah.calls() + "\nKamcord " + Kamcord.calls() + "\nTrack " + Track.calls()
                + "\nADAService " + ADAService.calls() + "\nCARAdIdManager " + CARAdIdManager.calls()
                + "\nGoogleCloudMessaging " + GoogleCloudMessaging.calls());
        }

        private void print(final String step)
        {
            final List<String> calls = Engine.calls();
            System.out.println("> " + step + ((result_ != null) ? " = " + result_ : ""));
            result_ = null;
            for (int i = printed_; i < calls.size(); i++) {
                int n = 1;
                while (i + 1 < calls.size() && calls.get(i + 1).equals(calls.get(i))) {
                    i++;
                    n++;
                }
                System.out.println("  " + calls.get(i) + ((n > 1) ? "  x" + n : ""));
            }
            printed_ = calls.size();
        }

        private void step(final String s) throws Exception
        {
            final Activity game = Host.game().get();
            final int colon = s.indexOf(':');
            final String verb = (colon < 0) ? s : s.substring(0, colon);
            final String[] a = s.substring(colon + 1).split(",");
            final Matcher call = CALL_.matcher(s);
            if (call.matches()) {
                result_ = invoke(Class.forName("jp.co.obranix.framework." + call.group(1)), call.group(2), call.group(3));
            }
            else if (verb.equals("idle")) {
                Host.idle(Long.parseLong(a[0]));
            }
            else if (verb.equals("touch")) {
                final int action = a[0].equals("down") ? MotionEvent.ACTION_DOWN : a[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                final MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties() };
                final MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords() };
                p[0].id = Integer.parseInt(a[1]);
                c[0].x = Float.parseFloat(a[2]);
                c[0].y = Float.parseFloat(a[3]);
                final long now = SystemClock.uptimeMillis();
                // Each event carries exactly one pointer and has source 0. Its down time is the
                // moment of this event, even for a move or an up. On a device, a touchscreen event
                // has the touchscreen source and keeps the gesture's first down time, and a second
                // finger arrives as ACTION_POINTER_DOWN with both pointers.
                Host.foreground().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            else if (verb.equals("key")) {
                key(a[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, Integer.parseInt(a[1]));
            }
            else if (verb.equals("back")) {
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            }
            else if (verb.equals("pause")) {
                Host.game().pause();
            }
            else if (verb.equals("resume")) {
                Host.game().resume();
            }
            else if (verb.equals("portrait")) {
                RuntimeEnvironment.setQualifiers("port");
                Host.game().configurationChange();
            }
            else if (verb.equals("click")) {
                final View v = find(s.substring(colon + 1), false);
                v.performClick();
            }
            else if (verb.equals("type")) {
                final TextView v = (TextView)find(null, true);
                v.setText(s.substring(colon + 1));
                // The text replaces the field's content in one go, and IME_ACTION_DONE is always
                // sent. A device's keyboard commits the typed text and sends the action set in the
                // field's imeOptions instead.
                v.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
            else if (verb.equals("location")) {
                // a fix from the network if it is on, else from the GPS
                final LocationManager lm = (LocationManager)game.getSystemService(Context.LOCATION_SERVICE);
                final Location l = new Location(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
                l.setLongitude(Double.parseDouble(a[0]));
                l.setLatitude(Double.parseDouble(a[1]));
                l.setTime(System.currentTimeMillis());
                shadowOf(lm).simulateLocation(l);
            }
            else if (verb.equals("install")) {
                final PackageInfo p = new PackageInfo();
                p.packageName = a[0];
                shadowOf(game.getPackageManager()).installPackage(p);
            }
            else if (verb.equals("set")) {
                final int eq = s.indexOf('=');
                Engine.set(s.substring(colon + 1, eq), s.substring(eq + 1));
            }
            else if (verb.equals("terminate")) {
                Engine.terminate();
            }
            else {
                throw new IllegalArgumentException("unknown step: " + s);
            }
        }

        // the engine calling a static of a framework class from its own thread, the arguments converted to its
        // parameter types (the overloads taking bytes are left to the tests)
        private static Object invoke(final Class<?> c, final String name, final String args) throws Exception
        {
            for (final Method m : c.getDeclaredMethods()) {
                final Class<?>[] t = m.getParameterTypes();
                final String[] a = args.isEmpty() ? new String[0] : args.split(",", t.length);
                if (m.getName().equals(name) && a.length == t.length && !Arrays.asList(t).contains(byte[].class)) {
                    final Object[] v = new Object[t.length];
                    for (int i = 0; i < t.length; i++) {
                        v[i] = (t[i] == int.class) ? Integer.valueOf(a[i]) : (t[i] == float.class) ? Float.valueOf(a[i])
                            : (t[i] == boolean.class) ? Boolean.valueOf(a[i]) : a[i];
                    }
                    m.setAccessible(true);
                    final Object[] result = new Object[1];
                    final Thread engine = new Thread(() -> {
                        try {
                            result[0] = m.invoke(null, v);
                        }
                        catch (final Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    engine.start();
                    Host.await(() -> !engine.isAlive(), 10000);
                    return result[0];
                }
            }
            throw new NoSuchMethodException(c.getSimpleName() + "." + name);
        }

        // keys go to the top window as the device's input does: first before the IME, then to the window
        private static void key(final int action, final int code)
        {
            final View root = roots()[roots().length - 1];
            // This event's down and event times are both 0 and its repeat count is 0. A key from a
            // device carries the time it was pressed.
            final KeyEvent ev = new KeyEvent(action, code);
            if (!root.dispatchKeyEventPreIme(ev)) {
                root.dispatchKeyEvent(ev);
            }
        }

        private static View[] roots()
        {
            final WindowManagerGlobal g = WindowManagerGlobal.getInstance();
            final String[] names = g.getViewRootNames();
            final View[] r = new View[names.length];
            for (int i = 0; i < names.length; i++) {
                r[i] = g.getRootView(names[i]);
            }
            return r;
        }

        // the shown view with that text (or the focused text field), topmost window first
        private static View find(final String text, final boolean focused)
        {
            final View[] roots = roots();
            for (int i = roots.length - 1; i >= 0; i--) {
                final View v = find(roots[i], text, focused);
                if (v != null) {
                    return v;
                }
            }
            throw new IllegalStateException("no view " + (focused ? "focused" : text));
        }

        private static View find(final View v, final String text, final boolean focused)
        {
            if (v.isShown() && (focused ? v.isFocused() && v instanceof TextView
                    : v instanceof TextView && ((TextView)v).getText().toString().equals(text))) {
                return v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                    final View f = find(((ViewGroup)v).getChildAt(i), text, focused);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }
    }
}
