// Stand-in for the game's native library (libgame.so): records every native call the Java layer makes and
// answers the engine's reads (system strings, user id, URL table, offerwall seating and parameters) from
// stubs/engine.settings.
package jp.co.obranix.framework;

import android.content.res.AssetManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Engine
{
    private static final List<String> calls_ = new ArrayList<String>();
    private static final Map<String, String> settings_ = new ConcurrentHashMap<String, String>();

    public static void reset()
    {
        clear();
        settings_.clear();
        try {
            for (final String line : Files.readAllLines(Paths.get("stubs/engine.settings"), StandardCharsets.UTF_8)) {
                final int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    settings_.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        catch (final Throwable e) {
            throw new RuntimeException(e);
        }
    }

    static void clear()
    {
        synchronized (calls_) {
            calls_.clear();
        }
    }

    public static List<String> calls()
    {
        synchronized (calls_) {
            return new ArrayList<String>(calls_);
        }
    }

    public static List<String> calls(final String name)
    {
        final List<String> r = new ArrayList<String>();
        for (final String c : calls()) {
            if (c.startsWith(name + "(")) {
                r.add(c);
            }
        }
        return r;
    }

    public static String get(final String key)
    {
        final String v = settings_.get(key);
        return (v == null) ? "" : v;
    }

    public static void set(final String key, final String value)
    {
        settings_.put(key, value);
    }

    public static void terminate()
    {
        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeTerminate));
    }

    static void record(final String name, final Object... args)
    {
        final StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            final Object a = args[i];
            sb.append(i > 0 ? ", " : "");
            if (a instanceof byte[]) {
                sb.append(new String((byte[])a, StandardCharsets.UTF_8));
            }
            else if (a instanceof Object[]) {
                sb.append(Arrays.toString((Object[])a));
            }
            else if (a instanceof AssetManager) {
                sb.append("assets");
            }
            else {
                sb.append(a);
            }
        }
        synchronized (calls_) {
            calls_.add(sb.append(')').toString());
        }
    }

    // the engine's answer to a read, recorded with it
    static String answer(final String name, final Object arg, final String value)
    {
        record(name, arg);
        return value;
    }

    static String[] list(final String key)
    {
        final String v = get(key);
        return v.isEmpty() ? new String[0] : v.split(",");
    }
}
