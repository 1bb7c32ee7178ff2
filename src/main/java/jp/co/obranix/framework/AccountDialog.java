/*
 * Shows a dimmed overlay that takes all touches, with a centered, scrolling column of buttons: one
 * for each "com.google" account that AccountManager reports, then a cancel button. Each click
 * posts a UIEvent to the UI queue. An account button's event carries the account name as uid, and
 * the cancel event carries only its type. onCreate must run before start, end or onDestroy,
 * because they use the list it builds. end empties the list so the next start fills it again.
 */
package jp.co.obranix.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

// The account chooser: a button per Google account of the device, and a cancel.
public final class AccountDialog extends RelativeLayout
{
    private final Activity activity_;
    private final RelativeLayout.LayoutParams scrollParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    private ScrollView scroll_;
    private LinearLayout list_;

    public AccountDialog(final Activity activity) {
        super(activity);
        activity_ = activity;
    }

    public void onCreate() {
        // An alpha of 192 out of 255 darkens the screen behind without hiding it. Being clickable
        // makes this view consume touches, so views underneath get none.
        setBackgroundColor(Color.argb(192, 0x00, 0x00, 0x00));
        setClickable(true);
        list_ = new LinearLayout(activity_);
        list_.setOrientation(LinearLayout.VERTICAL);
        scroll_ = new ScrollView(activity_);
        scroll_.addView(list_);
        scrollParam_.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(scroll_, scrollParam_);
    }

    public void onDestroy() {
        end();
        removeAllViews();
        list_ = null;
        scroll_ = null;
    }

    public void onResume() {
    }

    public void onSuspend() {
    }

    public void start() {
        // If the device has no Google accounts, the loop adds nothing and only the cancel button
        // is shown.
        for (final Account account : AccountManager.get(activity_).getAccountsByType("com.google")) {
            final UIEvent evt = new UIEvent(UIEvent.TypeAccountChoosen);
            evt.uid = account.name;
            addButton(account.name, evt);
        }
        addButton(Utils.getSystemString("S:cancel"), new UIEvent(UIEvent.TypeAccountCanceled));
    }

    public void end() {
        list_.removeAllViews();
    }

    private void addButton(final String text, final UIEvent evt) {
        final Button btn = new Button(activity_);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EventQueue.postUIEvent(evt);
            }
        });
        list_.addView(btn);
    }
}
