// Stand-in for the device's media playback: gives ShadowMediaPlayer the length of every clip (it cannot decode them),
// as Device.Video plays a VideoView's clip (prepares it once its path is set, completes it ClipMs after start) and,
// as Device.Pool, replaces the SoundPool native (reads the sound data it is given, reports each load on the
// pool's looper after a decoding time, as the native does, keeps the streams it plays with their volume).
package jp.co.obranix.framework;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public final class Device
{
    // every clip on this device plays for one second
    static final int ClipMs = 1000;

    private static final List<Stream> streams_ = new ArrayList<Stream>();

    static void install()
    {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ClipMs, 0));
        synchronized (streams_) {
            streams_.clear();
        }
    }

    // the sound effects playing now
    static List<Stream> streams()
    {
        synchronized (streams_) {
            return new ArrayList<Stream>(streams_);
        }
    }

    static final class Stream
    {
        final Pool pool;
        final int id;
        final String data;
        final int loop;
        float left;
        float right;

        Stream(final Pool pool, final int id, final String data, final float left, final float right, final int loop)
        {
            this.pool = pool;
            this.id = id;
            this.data = data;
            this.left = left;
            this.right = right;
            this.loop = loop;
        }
    }

    @Implements(VideoView.class)
    public static final class Video extends ShadowVideoView
    {
        private final Handler handler_ = new Handler(Looper.getMainLooper());
        /**
         * Completion fires ClipMs after start whatever the clip, and passes the listener null
         * where a real VideoView passes its MediaPlayer.
         */
        private final Runnable complete_ = () -> {
            if (getCurrentVideoState() == START && getOnCompletionListener() != null) {
                getOnCompletionListener().onCompletion(null);
            }
        };

        @Implementation
        @Override
        protected void setVideoPath(final String path)
        {
            super.setVideoPath(path);
            // Prepared is reported for any path, with a null player. A real VideoView passes its
            // MediaPlayer here, and reports an unreadable file through its error listener instead.
            handler_.post(() -> {
                if (getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(null);
                }
            });
        }

        @Implementation
        @Override
        protected void start()
        {
            super.start();
            handler_.removeCallbacks(complete_);
            handler_.postDelayed(complete_, ClipMs);
        }

        @Implementation
        @Override
        protected void stopPlayback()
        {
            super.stopPlayback();
            handler_.removeCallbacks(complete_);
        }
    }

    @Implements(SoundPool.class)
    public static final class Pool
    {
        private static final int SampleLoaded = 1;
        private static final int DecodeMs = 50;

        @RealObject
        private SoundPool real_;
        private final Map<Integer, String> sounds_ = new HashMap<Integer, String>();
        private int nextSound_ = 1;
        private int nextStream_ = 1;

        @Implementation
        protected int _load(final FileDescriptor fd, final long offset, final long length, final int priority)
        {
            final ByteBuffer data = ByteBuffer.allocate((int)length);
            try {
                new FileInputStream(fd).getChannel().read(data, offset);
            }
            catch (final Throwable ignored) {
                return 0;
            }
            return loaded(new String(data.array(), 0, data.position(), StandardCharsets.UTF_8));
        }

        // the raw resource read as a stream: closing its descriptor here needs java.io opened to Robolectric on JDK 17
        @Implementation
        protected int load(final Context context, final int resId, final int priority)
        {
            try (final InputStream in = context.getResources().openRawResource(resId)) {
                return loaded(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            catch (final Throwable ignored) {
                return 0;
            }
        }

        // keeps the sound and reports it loaded through the pool's event handler once decoded, as the native does
        private int loaded(final String data)
        {
            final int id;
            synchronized (this) {
                id = nextSound_++;
                sounds_.put(id, data);
            }
            final Handler h = ReflectionHelpers.<AtomicReference<Handler>>getField(real_, "mEventHandler").get();
            if (h != null) {
                h.sendMessageDelayed(h.obtainMessage(SampleLoaded, id, 0), DecodeMs);
            }
            return id;
        }

        @Implementation
        protected synchronized boolean unload(final int soundId)
        {
            return sounds_.remove(soundId) != null;
        }

        /**
         * rate and priority are ignored and there is no stream limit. A real pool plays at the
         * given rate and uses priority when it runs out of streams.
         */
        @Implementation
        protected int _play(final int soundId, final float left, final float right, final int priority, final int loop,
            final float rate, final int playerIId)
        {
            final String data;
            final int id;
            synchronized (this) {
                data = sounds_.get(soundId);
                if (data == null) {
                    return 0;
                }
                id = nextStream_++;
            }
            synchronized (streams_) {
                // A stream stays listed until stop or release, even with loop 0. A real pool ends
                // a non-looping stream when its sound has finished playing.
                streams_.add(new Stream(this, id, data, left, right, loop));
            }
            return id;
        }

        @Implementation
        protected void _setVolume(final int streamId, final float left, final float right)
        {
            synchronized (streams_) {
                for (final Stream s : streams_) {
                    if (s.pool == this && s.id == streamId) {
                        s.left = left;
                        s.right = right;
                    }
                }
            }
        }

        @Implementation
        protected void stop(final int streamId)
        {
            synchronized (streams_) {
                streams_.removeIf(s -> s.pool == this && s.id == streamId);
            }
        }

        @Implementation
        protected void native_release()
        {
            synchronized (streams_) {
                streams_.removeIf(s -> s.pool == this);
            }
            synchronized (this) {
                sounds_.clear();
            }
        }
    }
}
