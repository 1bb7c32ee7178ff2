/*
 * Robolectric tests, run in the landscape configuration, that call GameActivity's static entry
 * points and then inspect two things: the views that appear in the activity's window, and the
 * native calls recorded by Engine. Each test idles the main looper through Host so that posted UI
 * work runs. The tests then act on the views as a user would: typing, clicking, or pressing the
 * back key. The private helpers at the end walk the view tree depth-first to find views by class
 * or by text.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// The engine's calls open the views, the user acts on them, the results reach the engine.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ViewsTest
{
    /**
     * The activity that Host started for this test; it serves as the Context for AccountManager
     * and as the source of root().
     */
    private GameActivity game_;

    @Before
    public void setUp() {
        // Rereads the settings from stubs/engine.settings and clears the call log, so an
        // Engine.set from an earlier test (offerwall.seating) does not carry over. Host.start then
        // waits until the first onResumeNDK is recorded, so each test begins with one resume
        // already logged.
        Engine.reset();
        game_ = Host.start(null);
    }

    @Test
    public void inputText() {
        GameActivity.setInputTextLocation(10, 20, 300, 40);
        GameActivity.startInputText("abc", "hint", 1, 0, 20);
        // idle(200) advances the main looper in 10 ms steps, 20 of them, with a 1 ms real sleep
        // after each.
        Host.idle(200);
        // find returns null when nothing matches, so a missing view shows up as a
        // NullPointerException on the next line.
        final InputTextView view = find(root(), InputTextView.class);
        final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)view.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 40), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
        EditText edit = find(view, EditText.class);
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        edit.setText("hello");
        // The IME's Done action ends the input. The filter check uses contains, so the filter may
        // also have been called with other text.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle(200);
        assertEquals(Arrays.asList("onImeFinishedNDK(hello)"), Engine.calls("onImeFinishedNDK"));
        assertTrue(Engine.calls("inputFilterNDK").contains("inputFilterNDK(hello)"));
        // Finishing the input detaches the view from the window.
        assertNull(view.getParent());

        GameActivity.startInputText("", "", 0, 0, 20);
        Host.idle(200);
        // The EditText is searched inside the earlier InputTextView object, so this check sees the
        // new settings only if that object is the one reused.
        edit = find(view, EditText.class);
        assertNull(edit.getTransformationMethod());
        GameActivity.cancelInputText();
        Host.idle(200);
        assertEquals(1, Engine.calls("onImeCanceledNDK").size());

        GameActivity.startInputText("", "", 0, 0, 20);
        Host.idle(200);
        back();
        // Calls accumulate over the test, so the back-key cancel brings the count from 1 to 2.
        assertEquals(2, Engine.calls("onImeCanceledNDK").size());
        assertNull(view.getParent());
    }

    @Test
    public void browser() {
        GameActivity.setBrowserLocation(20, 10, 400, 300);
        GameActivity.openBrowser("http://127.0.0.1/a", false);
        Host.idle(300);
        final BrowserView view = find(root(), BrowserView.class);
        final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)view.getLayoutParams();
        assertEquals(Arrays.asList(20, 10, 400, 300), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
        final WebView web = find(view, WebView.class);
        // Robolectric's WebView shadow records the URL passed to loadUrl.
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
        // Engine.record decodes each byte[] argument as UTF-8 and joins them with ", ". With no
        // result or parameter but this cookie set, the close is recorded as "onBrowserClosedNDK(,
        // , sid=42)".
        CookieManager.getInstance().setCookie("http://127.0.0.1/a", "sid=42");
        GameActivity.closeBrowser();
        Host.idle(200);
        assertEquals(Arrays.asList("onBrowserClosedNDK(, , sid=42)"), Engine.calls("onBrowserClosedNDK"));
        assertNull(view.getParent());
    }

    // reopening keeps the page's WebView; recreate loads into a fresh one
    @Test
    public void browserReopenAndRecreate() {
        GameActivity.openBrowser("http://127.0.0.1/a", false);
        Host.idle(300);
        final WebView first = find(root(), WebView.class);
        GameActivity.closeBrowser();
        // No idle runs between close and open, so both are handled in the same idle. Passing false
        // reuses the first WebView, which is why its getUrl is read directly.
        GameActivity.openBrowser("http://127.0.0.1/b", false);
        Host.idle(300);
        assertSame(first, find(root(), WebView.class));
        assertEquals("http://127.0.0.1/b", first.getUrl());
        GameActivity.closeBrowser();
        // Passing true destroys the old WebView and loads into a new one.
        GameActivity.openBrowser("http://127.0.0.1/c", true);
        Host.idle(300);
        final WebView fresh = find(root(), WebView.class);
        assertNotSame(first, fresh);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals("http://127.0.0.1/c", shadowOf(fresh).getLastLoadedUrl());
        GameActivity.closeBrowser();
        Host.idle(200);
        // The three closes each produce one call, and all of them have empty arguments because no
        // cookie is set in this test.
        assertEquals(Arrays.asList("onBrowserClosedNDK(, , )", "onBrowserClosedNDK(, , )", "onBrowserClosedNDK(, , )"),
            Engine.calls("onBrowserClosedNDK"));
    }

    // several walls seated -> a button each and a cancel
    @Test
    public void offerwallChooser() {
        // Two walls are seated, so the list holds 2 + 1 = 3 children; index 2 is the last one, the
        // cancel.
        Engine.set("offerwall.seating", "AppDriver,CAReward");
        GameActivity.startOfferwall();
        Host.idle(200);
        final OfferwallView view = find(root(), OfferwallView.class);
        // The buttons sit in the ScrollView's first child.
        final ViewGroup list = (ViewGroup)find(view, ScrollView.class).getChildAt(0);
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).performClick();
        Host.idle(200);
        assertEquals(1, Engine.calls("onOfferwallEndNDK").size());
        assertNull(view.getParent());
    }

    // none seated ends at once; one goes straight to that wall
    @Test
    public void offerwallNoneOrOne() {
        // With an empty seating, the offerwall ends after one idle and onOfferwallEndNDK is
        // recorded once.
        Engine.set("offerwall.seating", "");
        GameActivity.startOfferwall();
        Host.idle(200);
        assertEquals(1, Engine.calls("onOfferwallEndNDK").size());

        // With one wall, its parameters are read once. An OfferwallView is still found but has no
        // children, and the end count stays at 1, so no second end comes within the 200 ms.
        Engine.set("offerwall.seating", "AppDriver");
        GameActivity.startOfferwall();
        Host.idle(200);
        assertEquals(Arrays.asList("getAppDriverParamNDK()"), Engine.calls("getAppDriverParamNDK"));
        assertEquals(0, find(root(), OfferwallView.class).getChildCount());
        assertEquals(1, Engine.calls("onOfferwallEndNDK").size());
    }

    // only Google accounts are listed, afresh each time
    @Test
    public void accountChooser() {
        final AccountManager am = AccountManager.get(game_);
        // The shadow holds two accounts, but only the one of type com.google is expected in the
        // dialog.
        shadowOf(am).addAccount(new Account("taro@gmail.com", "com.google"));
        shadowOf(am).addAccount(new Account("other@example.com", "com.example"));
        for (int i = 0; i < 2; i++) {
            GameActivity.chooseAccount();
            Host.idle(200);
            // texts includes Buttons, since Button extends TextView, so the list reads the account
            // name and then Cancel. Running this twice checks that the list is built anew each
            // time.
            assertEquals(Arrays.asList("taro@gmail.com", "Cancel"), texts(find(root(), AccountDialog.class)));
            // The first pass picks the account and the second pass cancels.
            text(i == 0 ? "taro@gmail.com" : "Cancel").performClick();
            Host.idle(200);
        }
        assertEquals(Arrays.asList("onAccountChoosenNDK(taro@gmail.com)"), Engine.calls("onAccountChoosenNDK"));
        assertEquals(1, Engine.calls("onAccountCanceledNDK").size());
        assertNull(find(root(), AccountDialog.class));
    }

    @Test
    public void profile() {
        GameActivity.startProfileEdit("Taro", 0, 0);
        Host.idle(200);
        final ProfileView view = find(root(), ProfileView.class);
        // The profile view's width and height are expected to be equal.
        assertEquals(view.getLayoutParams().width, view.getLayoutParams().height);
        final EditText edit = find(view, EditText.class);
        assertEquals("Taro", edit.getText().toString());
        // setText alone triggers both filters; no idle is needed before the checks.
        edit.setText("Hanako");
        assertTrue(Engine.calls("inputableFilterNDK").contains("inputableFilterNDK(Hanako)"));
        assertTrue(Engine.calls("nameLengthFilterNDK").contains("nameLengthFilterNDK(Hanako)"));
        // Choosing Female before OK makes the finished call carry gender 1, although the edit
        // started with 0.
        text("Female").performClick();
        text("OK").performClick();
        Host.idle(200);
        assertEquals(Arrays.asList("onProfileFinishedNDK(Hanako, 1)"), Engine.calls("onProfileFinishedNDK"));
        assertNull(view.getParent());
    }

    // skip hands over the name and gender as they are; back cancels once
    @Test
    public void profileSkipAndBack() {
        // The edit starts with gender 1, and Skip reports that 1 together with the unchanged name
        // "Taro".
        GameActivity.startProfileEdit("Taro", 1, 0);
        Host.idle(200);
        text("Skip").performClick();
        Host.idle(200);
        assertEquals(Arrays.asList("onProfileIgnoredNDK(Taro, 1)"), Engine.calls("onProfileIgnoredNDK"));
        GameActivity.startProfileEdit("Taro", 1, 0);
        Host.idle(200);
        back();
        assertEquals(Arrays.asList("onProfileCanceledNDK()"), Engine.calls("onProfileCanceledNDK"));
        assertNull(find(root(), ProfileView.class));
    }

    // mode 0 has one button (Yes); a Yes/No dialog survives a pause
    @Test
    public void dialog() {
        GameActivity.startDialog("Title", "Message", 0);
        Host.idle(200);
        // ShadowAlertDialog keeps the latest dialog shown. AlertDialogs have their own window, so
        // they are not under root().
        AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Message", shadowOf(d).getMessage().toString());
        // In mode 0 the positive button is gone; the only button shown is the neutral one,
        // labelled OK, and pressing it reports onDialogYesNDK.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle(200);
        assertEquals(1, Engine.calls("onDialogYesNDK").size());
        assertFalse(d.isShowing());

        GameActivity.startDialog("Title", "Sure?", 1);
        Host.idle(200);
        d = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals("Yes", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Host.game() is the ActivityController, so pause and resume drive the real lifecycle
        // callbacks.
        Host.game().pause();
        assertFalse(d.isShowing());
        Host.game().resume();
        // The count of 2 is the resume from setUp plus this one. await idles in 10 ms steps until
        // that holds, for at most 3000 ms of real time.
        Host.await(() -> Engine.calls("onResumeNDK").size() == 2, 3000);
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(200);
        assertEquals(1, Engine.calls("onDialogNoNDK").size());
        // The Yes count is still the 1 from the first dialog, so No did not also report Yes.
        assertEquals(1, Engine.calls("onDialogYesNDK").size());
        assertFalse(d.isShowing());
    }

    @Test
    public void indicator() {
        GameActivity.startIndicator("Loading", 240, 160);
        Host.idle(100);
        final Indicator view = find(root(), Indicator.class);
        final ImageView image = find(view, ImageView.class);
        final Set<Bitmap> frames = new HashSet<Bitmap>();
        // Host.idle(66) runs steps at t = 0, 10, …, 60, which is seven steps or 70 ms of looper
        // time. The 12 samples are therefore taken 70 ms apart, and each frame must be 72 by 72.
        for (int i = 0; i < 12; i++) {
            final Bitmap b = ((BitmapDrawable)image.getDrawable()).getBitmap();
            assertEquals(Arrays.asList(72, 72), Arrays.asList(b.getWidth(), b.getHeight()));
            frames.add(b);
            Host.idle(66);
        }
        // More than six distinct bitmaps, as the HashSet counts them, means the image keeps
        // changing while the indicator is running.
        assertTrue(frames.size() > 6);
        assertEquals("Loading", find(view, TextView.class).getText().toString());
        GameActivity.stopIndicator();
        Host.idle(100);
        assertNull(view.getParent());
        // Stopping the indicator also empties the view, not just detaches it.
        assertEquals(0, view.getChildCount());
    }

    private View root() {
        // The top of the activity's window, where the game's views are added; each search starts
        // here.
        return game_.getWindow().getDecorView();
    }

    // the back key as the device delivers it: before the IME, then to the window
    private void back() {
        for (final int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            final KeyEvent ev = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!root().dispatchKeyEventPreIme(ev)) {
                root().dispatchKeyEvent(ev);
            }
        }
        // The idle lets the callbacks triggered by the key reach Engine before the caller checks
        // them.
        Host.idle(200);
    }

    private TextView text(final String s) {
        for (final TextView v : all(root(), TextView.class, new ArrayList<TextView>())) {
            // Only shown views count, and the first match in tree order wins. A missing text fails
            // the test with that text in the message.
            if (v.isShown() && v.getText().toString().equals(s)) {
                return v;
            }
        }
        throw new AssertionError("no view " + s);
    }

    /**
     * Unlike text, this collects every TextView under root, shown or not, in tree order.
     */
    private static List<String> texts(final View root) {
        final List<String> r = new ArrayList<String>();
        for (final TextView v : all(root, TextView.class, new ArrayList<TextView>())) {
            r.add(v.getText().toString());
        }
        return r;
    }

    private static <T extends View> T find(final View root, final Class<T> c) {
        final List<T> r = all(root, c, new ArrayList<T>());
        // Returns the first match in pre-order (a parent before its children, and children by
        // index), or null if nothing matches. The whole subtree is walked even after a match is
        // found.
        return r.isEmpty() ? null : r.get(0);
    }

    /**
     * Adds v before recursing into its children, which gives pre-order. The same list r is filled
     * throughout and then returned.
     */
    private static <T extends View> List<T> all(final View v, final Class<T> c, final List<T> r) {
        if (c.isInstance(v)) {
            r.add(c.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                all(((ViewGroup)v).getChildAt(i), c, r);
            }
        }
        return r;
    }
}
