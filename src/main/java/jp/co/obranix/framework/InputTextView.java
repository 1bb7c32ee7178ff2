/*
 * Hosts one full-size, single-line text field that accepts player input and reports the outcome as
 * UI events. start sets input type, length limit, initial text, hint and masking, and turns on
 * filtering; onResume attaches the field and focuses it, which raises the soft keyboard; onSuspend
 * hides the keyboard and detaches the field. Each edit is passed through a native filter with line
 * breaks removed. Done, Enter or D-pad center posts a finished event with the text; Back, or
 * Delete on a field empty for over 500 ms, posts a canceled event.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class InputTextView extends RelativeLayout {
private Activity activity_;
private UIEditText edit_;
private final RelativeLayout.LayoutParams editParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
/**
 * Gates the filtering in onTextChanged; false before start and after end.
 */
private boolean isRunning_;
/**
 * Time the filter last left the field empty; 0 until then, so Delete on a field that starts empty
 * cancels at once.
 */
private long emptyTm_;

public InputTextView(Activity activity) {
super(activity);
activity_ = activity;
isRunning_=false;
edit_ = new UIEditText(activity_);
edit_.setGravity(Gravity.TOP | Gravity.LEFT);
edit_.setTextColor(Color.rgb(0x00, 0x00, 0x00));
edit_.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
edit_.setSingleLine();
}

public void onCreate() {
}

public void onDestroy() {
edit_ = null;
}

public void onUpdateLayout(int x, int y, int w, int h) {
Display display = activity_.getWindowManager().getDefaultDisplay();
DisplayMetrics outMetrics = new DisplayMetrics();
display.getMetrics(outMetrics);
// Text height is 80% of the view height in pixels, with 20% as side padding; h=100 gives 80 px
// text and 20 px padding.
edit_.setTextSize((h*0.8f)/outMetrics.scaledDensity);
edit_.setPadding((int)(h*0.2f), 0, (int)(h*0.2f), 0);
}

public void onResume() {
addView(edit_, editParam_);
// Gaining focus runs the listener set in UIEditText, which forces the soft keyboard up.
edit_.requestFocus();
}

public void onSuspend() {
InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
imm.hideSoftInputFromWindow(edit_.getWindowToken(), 0);
if(edit_!=null){
if(edit_.getParent()!=null){
removeView(edit_);
}
}
}

public void start() {
}

public void start(String text, String hint, boolean hidden, boolean number, int limitChars) {
edit_.setInputType(number?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT);
// A limit of 0 or less installs an empty filter array, removing any earlier length limit.
edit_.setFilters(limitChars>0?new InputFilter[]{new InputFilter.LengthFilter(limitChars)}:new InputFilter[0]);
edit_.setText(text);
edit_.setHint(hint);
edit_.setTransformationMethod(hidden?PasswordTransformationMethod.getInstance():null);
// The flag is set after setText, so after an end call the initial text skips the native filter.
isRunning_=true;
}

public void end() {
isRunning_=false;
}

// private function

private void cancel(){
// Any Throwable from building or posting the event is ignored.
try{
UIEvent uiev = new UIEvent(UIEvent.TypeInputTextCanceled);
EventQueue.postUIEvent(uiev);
} catch(final Throwable e){
}
}

private void finish(){
try{
// Reads the field when confirmed; the text has already passed the filter in onTextChanged.
String edittext=edit_.getText().toString();
UIEvent uiev = new UIEvent(UIEvent.TypeInputTextFinished);
uiev.text=edittext;
EventQueue.postUIEvent(uiev);
} catch(final Throwable e){
}
}

final class UIEditText extends EditText implements TextView.OnEditorActionListener {

public UIEditText(Context context) {
super(context);
// Keyboard visibility follows focus: hidden on loss, force-shown on gain.
setOnFocusChangeListener(new View.OnFocusChangeListener(){
@Override
public void onFocusChange(View v, boolean hasFocus) {
if(!hasFocus){
InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
} else {
final InputMethodManager imm = (InputMethodManager)activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
}
}});
setOnEditorActionListener(this);
}

@Override
public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
if(!isRunning_){return;}
String srcStr=text.toString();
String dstStr=srcStr;
int srcSel=getSelectionStart();
int dstSel=srcSel;
StringBuffer newdst=new StringBuffer();
for(int i=0;i<dstStr.length();i++){
char ch=dstStr.charAt(i);
// Line breaks are stripped before the native filter, keeping the single line.
if(ch=='\r'||ch=='\n'){continue;}
newdst.append(ch);
}
dstStr=newdst.toString();
// getBytes uses the platform default charset to encode the text handed to the native side.
dstStr=GameActivity.inputFilterNDK(dstStr.getBytes());
if(!dstStr.equals(srcStr)){
// setText re-enters onTextChanged; the nesting ends once a pass leaves the string unchanged.
setText(dstStr);
}
// The cursor is clamped to the new length: "ab\ncd" with the cursor at 5 becomes "abcd" with the
// cursor at 4.
if(dstStr.length()<dstSel){
dstSel=dstStr.length();
}
if(dstSel!=getSelectionStart()){
setSelection(dstSel);
}
if(dstStr.isEmpty()){
emptyTm_=System.currentTimeMillis();
}
}

@Override
public boolean onKeyPreIme (int keyCode, KeyEvent event) {
if (event.getKeyCode()==KeyEvent.KEYCODE_BACK){
if (event.getAction()==KeyEvent.ACTION_DOWN){
// Only the press posts cancel, so a press-and-release pair sends one event.
cancel();
}
return false;// back key will not execute super method.
}else{
return super.onKeyPreIme(keyCode,event);
}
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event){
String text = getText().toString();
if(event.getKeyCode()==KeyEvent.KEYCODE_DEL){
// onKeyDown sees the text before the delete applies. Deleting "a" empties the field and stamps
// emptyTm_; a second Delete within 500 ms does nothing, and one after 500 ms cancels.
if(text.equals("")&&System.currentTimeMillis()-emptyTm_>500){
cancel();
}
} else if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER){
finish();
}
return super.onKeyDown(keyCode, event);
}

@Override
public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
boolean handled = false;
if (actionId == EditorInfo.IME_ACTION_DONE) {
finish();
handled = true;
} else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
if (event.getAction() == KeyEvent.ACTION_DOWN) {
finish();
}
// Enter is consumed on both press and release, but only the press finishes.
handled = true;
}
return handled;
}

}

}
