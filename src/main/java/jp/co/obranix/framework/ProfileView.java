/*
 * Builds a white vertical panel with a single-line name field, a horizontal pair of gender radio
 * buttons, and OK and skip buttons, and reports the outcome through the UI event queue. start
 * fills in the labels, name and gender and turns on filtering. While filtering is on, each edit of
 * the name passes through two native filters and is replaced if they change it. OK and skip post a
 * finished or ignored event carrying the current name and gender. A back key released in the field
 * posts a canceled event. onCreate must run before the other methods, because they all use the
 * views it creates.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

// The profile editor: the name (filtered by the engine as it is typed), the gender, OK and skip; back cancels.
public final class ProfileView extends RelativeLayout
{
    private static final int GenderMale   = 0;
    private static final int GenderFemale = 1;
    private final Activity activity_;
    private NameEditText edit_;
    private RadioGroup genders_;
    private RadioButton male_;
    private RadioButton female_;
    private Button ok_;
    private Button skip_;
    /**
     * Set at the end of start and cleared by end. While it is false, text changes are not
     * filtered, so the name that start sets goes in unfiltered unless an earlier start was never
     * ended.
     */
    private boolean isRunning_;
    /**
     * The gender sent with OK or skip. It is set by start and by clicks on the radio buttons, so
     * it keeps the preset value until the user clicks one.
     */
    private int gender_;

    public ProfileView(final Activity activity) {
        super(activity);
        activity_ = activity;
    }

    public void onCreate() {
        edit_ = new NameEditText(activity_);
        edit_.setSingleLine();
        edit_.setTextColor(Color.BLACK);
        male_ = newGenderButton(GenderMale);
        female_ = newGenderButton(GenderFemale);
        genders_ = new RadioGroup(activity_);
        genders_.setOrientation(LinearLayout.HORIZONTAL);
        genders_.addView(male_);
        genders_.addView(female_);
        ok_ = newButton(UIEvent.TypeProfileFinished);
        skip_ = newButton(UIEvent.TypeProfileIgnored);
        final LinearLayout buttons = new LinearLayout(activity_);
        buttons.addView(ok_);
        buttons.addView(skip_);
        final LinearLayout panel = new LinearLayout(activity_);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        panel.addView(edit_, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(genders_);
        panel.addView(buttons);
        addView(panel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void onDestroy() {
        removeAllViews();
        edit_ = null;
    }

    // sizes the texts to the square (side h) GameActivity places this view in
    public void onUpdateLayout(final int x, final int y, final int w, final int h) {
        // Every control gets the same pixel size. For example, h = 600 gives 50 px text.
        final float size = h / 12f;
        edit_.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        male_.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        female_.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ok_.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        skip_.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void onResume() {
        edit_.requestFocus();
    }

    public void onSuspend() {
        final InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token to hide the soft keyboard that was opened for it.
        imm.hideSoftInputFromWindow(edit_.getWindowToken(), 0);
    }

    public void start(final String name, final int gender, final int mode) {
        male_.setText(Utils.getSystemString("S:male"));
        female_.setText(Utils.getSystemString("S:female"));
        ok_.setText(Utils.getSystemString("S:ok"));
        skip_.setText(Utils.getSystemString("S:skip"));
        edit_.setText(name);
        gender_ = gender;
        // clearCheck first drops any earlier selection. A gender other than 0 or 1 leaves both
        // buttons unchecked, while gender_ still holds that value and will be sent.
        genders_.clearCheck();
        male_.setChecked(gender == GenderMale);
        female_.setChecked(gender == GenderFemale);
        isRunning_ = true;
    }

    public void end() {
        isRunning_ = false;
    }

    private RadioButton newGenderButton(final int gender) {
        final RadioButton btn = new RadioButton(activity_);
        btn.setTextColor(Color.BLACK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only records the choice here; nothing is posted until OK or skip is pressed.
                gender_ = gender;
            }
        });
        return btn;
    }

    private Button newButton(final int type) {
        final Button btn = new Button(activity_);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final UIEvent evt = new UIEvent(type);
                // OK and skip both send the field text and gender_ as they are at the moment of
                // the click, so skip also carries any edited name.
                evt.name = edit_.getText().toString();
                evt.gender = gender_;
                EventQueue.postUIEvent(evt);
            }
        });
        return btn;
    }

    final class NameEditText extends EditText
    {
        NameEditText(final Context context) {
            super(context);
        }

        @Override
        protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
            if (!isRunning_) {
                return;
            }
            final String src = text.toString();
            // The text goes to the inputable filter as bytes in the platform default charset. That
            // result, again as bytes, then goes to the length filter.
            final String dst = GameActivity.nameLengthFilterNDK(GameActivity.inputableFilterNDK(src.getBytes()).getBytes());
            // A result is written back only when it differs from the input. setText calls this
            // method again with dst, and the recursion stops once the filters return their input
            // unchanged. setSelection then moves the cursor to the end.
            if (!dst.equals(src)) {
                setText(dst);
                setSelection(dst.length());
            }
        }

        @Override
        public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
            // Checking for ACTION_UP posts one cancel per press instead of one each for key down
            // and key up. The key is still passed on to super either way.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeProfileCanceled));
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
