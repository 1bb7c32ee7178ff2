/*
 * Plays one video packaged as a raw resource in full screen and closes itself when playback ends,
 * or on a tap or Back press when the launching intent allows stopping. onCreate fixes the screen
 * orientation from this activity's manifest entry and points a VideoView at the resource. onResume
 * then polls on a Handler until the screen is unlocked and the orientation matches before
 * attaching the view, and onPause cancels that polling and detaches the view again. Resume and
 * pause are also forwarded to two native hooks.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public final class VideoActivity extends Activity
{
    /**
     * Polling period in milliseconds: integer division gives 66, roughly fifteen checks per
     * second.
     */
    private final int interval_ = 1000 / 15;
    /**
     * Settling delay after the screen becomes usable; 500 / 66 gives a countdown of 7 polls.
     */
    private final int resumeWaitInterval_ = 500;
    private Handler handler_;
    private RelativeLayout layout_;
    private VideoView video_;
    private boolean isStoppable_;
    /**
     * Guards setContentView so the layout is installed only on the first successful poll, not on
     * every resume.
     */
    private boolean isInitedUI_;
    private int enableOrientation_;
    /**
     * Polls still to wait before attaching the view; it keeps its value across pause and resume.
     */
    private int resumeWaitCnt_;

    private final RelativeLayout.LayoutParams videoParam_;

    public VideoActivity() {
        videoParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            handler_ = new Handler();

            layout_ = new RelativeLayout(this);
            layout_.setGravity(Gravity.CENTER);


            // Landscape stays the default when the package lookup throws or no manifest entry
            // matches.
            enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
            try {
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
                ActivityInfo[] activityInfos = packageInfo.activities;

                for (ActivityInfo ai : activityInfos) {
                    if (ai.name.equals(this.getLocalClassName())) {
                        // Only an explicit portrait entry selects portrait; any other manifest
                        // orientation, including unspecified, falls back to landscape.
                        if (ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            enableOrientation_ = Configuration.ORIENTATION_PORTRAIT;
                            break;
                        } else {
                            enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
                            break;
                        }
                    }
                }
            } catch(final Throwable e) {
            }

            // Locks the activity to the chosen orientation so the resume poll can compare against
            // it.
            setRequestedOrientation((enableOrientation_ == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            video_ = new VideoView(this);
            // Playback starts only after the player has prepared the source, not when the path is
            // set.
            video_.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(final MediaPlayer mp) {
                    video_.start();
                }
            });
            // Reaching the end of the video closes the activity.
            video_.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(final MediaPlayer mp) {
                    VideoActivity.this.finish();
                }
            });

            final Intent intent = this.getIntent();

            isStoppable_ = intent.getBooleanExtra("isStoppable", false);

            final String path = intent.getStringExtra("path");
            final String fileHeader = "file://";
            final String assetHeader = "asset://";
            final String resourceHeader = "resource://";

            if (path.indexOf(fileHeader) == 0) {
                this.finish();
                return;
            } else if(path.indexOf(resourceHeader) == 0) {
                String fname = path.substring(resourceHeader.length());
                int ext = fname.lastIndexOf('.');
                if (0 <= ext) {
                    fname = fname.substring(0, ext);
                }
                final int rid = this.getResources().getIdentifier(fname, "raw", this.getPackageName());
                final String filePath = "android.resource://" + this.getPackageName() + "/" + rid;
                video_.setVideoPath(filePath);
            } else if(path.indexOf(assetHeader) == 0) {
                this.finish();
                return;
            } else {
                this.finish();
                return;
            }
        } catch(final Throwable e) {
            // Any failure while setting up closes the activity instead of showing an empty screen.
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Listeners are cleared before stopping so no prepare or completion callback reaches
            // the activity after teardown; exceptions are swallowed so super.onDestroy always
            // runs.
            video_.setOnPreparedListener(null);
            video_.setOnCompletionListener(null);
            video_.stopPlayback();

            if (null != video_.getParent()) {
                layout_.removeView(video_);
            }

            video_ = null;
        } catch (final Throwable e) {
        }

        super.onDestroy();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        try {
            onResumeNDK();
            handler_.postDelayed(new Runnable() {
                public void run() {
                    boolean ok = false;

                    // An orientation of 0 accepts any orientation; otherwise the current
                    // configuration must equal the locked one.
                    final boolean isEnableUI =
                        !isDeviceLocked() &&
                        (
                            enableOrientation_ == 0 ||
                            enableOrientation_ == getResources().getConfiguration().orientation
                        )
                    ;

                    if (!isEnableUI) {
                        // Any unusable poll restarts the full 7-poll wait, so the view is attached
                        // only after about 460 ms of continuously usable screen.
                        resumeWaitCnt_ = resumeWaitInterval_ / interval_;
                    } else if (resumeWaitCnt_ > 0) {
                        --resumeWaitCnt_;
                    } else {
                        if (!isInitedUI_) {
                            isInitedUI_ = true;
                            setContentView(layout_);
                        }

                        // onPause removes the view, so each resume attaches it again here.
                        if (video_.getParent() == null) {
                            layout_.addView(video_, videoParam_);
                        }

                        ok = true;
                    }

                    // The runnable reschedules itself until one poll succeeds; it then stops
                    // polling.
                    if (!ok) {
                        handler_.postDelayed(this, interval_);
                    }
                }
            }, interval_);
        } catch(final Throwable e) {
            // Also reached when the native hook is not linked, since the resulting error is a
            // Throwable.
            this.finish();
        }
    }

    @Override
    protected final void onPause() {
        try {
            onSuspendNDK();
            // Cancels any pending poll so the view cannot be attached while paused.
            handler_.removeCallbacksAndMessages(null);
            if (null != video_.getParent()) {
                layout_.removeView(video_);
            }
        } catch(final Throwable e) {
        }

        super.onPause();
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        try {
            final int action = event.getAction();
            // Masking removes the pointer index, so every finger's up action matches the cases
            // below.
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // A finger lifting ends playback only when stopping is allowed; down and move events
            // are ignored.
            case MotionEvent.ACTION_UP:
                if (isStoppable_) {
                    finish();
                }
                break;
            default:
                break;
            }
        } catch(final Throwable e) {
            this.finish();
        }

        // The event still reaches the default handling whether or not the activity finished.
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        // super.onKeyUp is skipped for Back, so the default back handling does not run and only
        // isStoppable_ can close the activity.
        case KeyEvent.KEYCODE_BACK:
            if (isStoppable_) {
                finish();
            }
            ret = false;
            break;
        default:
            ret = super.onKeyUp(keyCode, event);
            break;
        }

        return ret;
    }

    /**
     * True while the lock screen restricts input, which keeps the resume poll from attaching the
     * view.
     */
    private boolean isDeviceLocked() {
        final KeyguardManager keyMgr = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        return keyMgr.inKeyguardRestrictedInputMode();
    }

    /**
     * Implemented in a native library that must be loaded before these run; otherwise the calls
     * throw and the surrounding catch blocks handle it.
     */
    static native void onResumeNDK();
    static native void onSuspendNDK();
}
