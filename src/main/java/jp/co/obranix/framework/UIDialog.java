/*
 * Builds an AlertDialog that cannot be cancelled from a title, message and mode, and keeps it
 * visible only while resumed. onResume shows the built dialog if it is not already showing, and
 * onSuspend dismisses it. Each button posts a DialogYes or DialogNo UIEvent to the UI queue; in
 * one-button mode, OK counts as yes. A dialog built by start first appears at the next onResume.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

// The engine's dialog: mode 0 has one button (S:ok), any other mode Yes/No (S:yes, S:no); shown while resumed.
public final class UIDialog extends RelativeLayout
{
    private static final int ModeOneButton = 0;
    private final Activity activity_;
    private AlertDialog dialog_;

    public UIDialog(final Activity activity) {
        super(activity);
        activity_ = activity;
    }

    public void onCreate() {
    }

    public void onDestroy() {
        onSuspend();
        dialog_ = null;
    }

    public void onResume() {
        if (dialog_ != null && !dialog_.isShowing()) {
            dialog_.show();
        }
    }

    public void onSuspend() {
        if (dialog_ != null) {
            dialog_.dismiss();
        }
    }

    public void start(final String title, final String msg, final int mode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
        builder.setTitle(title);
        builder.setMessage(msg);
        if (mode == ModeOneButton) {
            builder.setNeutralButton(Utils.getSystemString("S:ok"), post(UIEvent.TypeDialogYes));
        } else {
            builder.setPositiveButton(Utils.getSystemString("S:yes"), post(UIEvent.TypeDialogYes));
            builder.setNegativeButton(Utils.getSystemString("S:no"), post(UIEvent.TypeDialogNo));
        }
        // Back and outside touches cannot close the dialog, so it only goes away through a button
        // (which AlertDialog also dismisses on click) or onSuspend.
        builder.setCancelable(false);
        dialog_ = builder.create();
    }

    private static DialogInterface.OnClickListener post(final int type) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                EventQueue.postUIEvent(new UIEvent(type));
            }
        };
    }
}
