/*
 * Lets the player pick an offerwall, using the list of ids the native side returns from
 * Utils.getOfferwallSeatingNDK. start branches on list size: one id posts that offerwall's event
 * with no UI shown, zero ids post the end event, and more than one shows a darkening curtain, a
 * dialog image and a scrolling column with one button per recognized id plus a cancel button.
 * onCreate must run before start, since it loads the four bitmaps and builds the views, and
 * onUpdateLayout must run before the first multi-id start because button sizes come from scale_.
 * end detaches the three top views; onDestroy releases image references, then recycles the
 * bitmaps.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class OfferwallView extends RelativeLayout {
private static final String AppDriverId="AppDriver";
private static final String CARewardId="CAReward";
private Activity activity_;
/**
 * Curtain covers the whole view; the dialog and scroll area get pixel sizes from onUpdateLayout.
 */
private final RelativeLayout.LayoutParams curtainParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
private final RelativeLayout.LayoutParams dialogParam_ = new RelativeLayout.LayoutParams(0, 0);
private final RelativeLayout.LayoutParams scrollViewParam_ = new RelativeLayout.LayoutParams(0, 0);
private final LinearLayout.LayoutParams scrollContainerParam_ = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
private View curtain_;
private ImageView dialog_;
private final ArrayList<ImageView> rewardViewStore_ = new ArrayList<ImageView>();
private ScrollView scrollView_;
private LinearLayout scrollContainer_;
/**
 * Buttons are built once; later multi-id starts reuse them even if the id list changes.
 */
private boolean isSeated_;
//parameter
private int width_;
private int height_;
private float scale_;
// bitmaps
private final ArrayList<Bitmap> bmps_ = new ArrayList<Bitmap>();
private int bmpDialogId_;
private int bmpAppDriverId_;
private int bmpCARewardId_;
private int bmpCancelId_;

public OfferwallView(Activity activity) {
super(activity);
activity_ = activity;
isSeated_=false;
}

public void onCreate() {
//Bitmaps
onLoadRes();
curtain_ = new View(activity_);
// Being clickable, the curtain consumes touches in its area, so views behind the dialog get none.
curtain_.setClickable(true);
curtain_.setBackgroundColor(Color.argb(192, 0x00, 0x00, 0x00));    	
dialog_ = new ImageView(activity_);
dialog_.setImageBitmap(bmps_.get(bmpDialogId_));	
scrollView_ = new ScrollView(activity_);
scrollContainer_ = new LinearLayout(activity_);
scrollContainer_.setOrientation(LinearLayout.VERTICAL);
scrollView_.addView(scrollContainer_, scrollContainerParam_);
}

public void onDestroy() {
for(int i=0;i<rewardViewStore_.size();i++){
final ImageView elem=rewardViewStore_.get(i);
elem.setImageBitmap(null);	
}
rewardViewStore_.clear();	
scrollView_=null;
scrollContainer_ = null;
if(dialog_!=null){
dialog_.setImageBitmap(null);	
}
dialog_=null;
//Bitmaps
onUnloadRes();
}

public void onUpdateLayout(int x, int y, int w, int h) {
width_=w;
height_=h;
// Example: w=1080, h=1920 gives scale_ 2.25, a 1080x1080 dialog at top 420, and a 990x742 list
// area at left 45 and top 420+315=735.
final float wscale=width_/480f;
final float hscale=height_/480f;
scale_=(wscale<hscale?wscale:hscale);
final int dialogW=(int)(scale_*480);
final int dialogH=(int)(scale_*480);
dialogParam_.width=dialogW;
dialogParam_.height=dialogH;
dialogParam_.leftMargin=(width_-dialogW)/2;
dialogParam_.topMargin=(height_-dialogH)/2;
final int rewardAreaW=(int)(scale_*440);
final int rewardAreaH=(int)(scale_*330);
scrollViewParam_.width=rewardAreaW;
scrollViewParam_.height=rewardAreaH;
scrollViewParam_.leftMargin=(width_-rewardAreaW)/2;
scrollViewParam_.topMargin=(height_-dialogH)/2+(int)(scale_*140);
}

public void onResume() {
}

public void onSuspend() {
}

public void start() {
String[] reqAry=Utils.getOfferwallSeatingNDK();
// A single id matching neither known id posts nothing.
if(reqAry.length==1){
if(reqAry[0].equals(AppDriverId)){
UIEvent uiev = new UIEvent(UIEvent.TypeAppDriverOfferwall);
EventQueue.postUIEvent(uiev);
} else if(reqAry[0].equals(CARewardId)){
UIEvent uiev = new UIEvent(UIEvent.TypeCARewardOfferwall);
EventQueue.postUIEvent(uiev);
}
} else if(reqAry.length>1){
// Curtain first, then dialog, then scroll view, so the list draws above the dialog image.
addView(curtain_,curtainParam_);
addView(dialog_,dialogParam_);
addView(scrollView_,scrollViewParam_);
if(!isSeated_){
isSeated_=true;
setupOfferwalls(reqAry);
}
} else {
UIEvent uiev = new UIEvent(UIEvent.TypeOfferwallEnd);
EventQueue.postUIEvent(uiev);
}
}

/**
 * Appends buttons in list order, skipping unknown ids, then always ends with the cancel button.
 */
private void setupOfferwalls(String[] reqAry){
for(int i=0;i<reqAry.length;i++){
final String itr=reqAry[i];
if(itr.equals(AppDriverId)){
ImageView btn=new ImageView(activity_);
LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
btn.setImageBitmap(bmps_.get(bmpAppDriverId_));
btn.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
UIEvent uiev = new UIEvent(UIEvent.TypeAppDriverOfferwall);
EventQueue.postUIEvent(uiev);
}});
btn.setScaleType(ImageView.ScaleType.FIT_XY);
param.leftMargin=0;
param.topMargin=0;
// Each button is 440x120 at the scale_ in effect now; later onUpdateLayout calls do not resize
// buttons already built.
param.width=(int)(440*scale_);
param.height=(int)(120*scale_);
rewardViewStore_.add(btn);	    		
scrollContainer_.addView(btn, param);	    		

} else if(itr.equals(CARewardId)){
ImageView btn=new ImageView(activity_);
LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
btn.setImageBitmap(bmps_.get(bmpCARewardId_));
btn.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
UIEvent uiev = new UIEvent(UIEvent.TypeCARewardOfferwall);
EventQueue.postUIEvent(uiev);
}});
btn.setScaleType(ImageView.ScaleType.FIT_XY);
param.leftMargin=0;
param.topMargin=0;
param.width=(int)(440*scale_);
param.height=(int)(120*scale_);
rewardViewStore_.add(btn);	    		
scrollContainer_.addView(btn, param);
}
}
// cancel button
{
ImageView btn=new ImageView(activity_);
LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
btn.setImageBitmap(bmps_.get(bmpCancelId_));
btn.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
UIEvent uiev = new UIEvent(UIEvent.TypeOfferwallEnd);
EventQueue.postUIEvent(uiev);
}});
btn.setScaleType(ImageView.ScaleType.FIT_XY);
param.leftMargin=0;
param.topMargin=0;
param.width=(int)(440*scale_);
param.height=(int)(120*scale_);
// Every button is recorded so onDestroy can clear its image before the bitmaps are recycled.
rewardViewStore_.add(btn);	    		
scrollContainer_.addView(btn, param);	    		
}    
}

public void end() {
if(curtain_.getParent()!=null){
removeView(curtain_);
}    				
if(dialog_.getParent()!=null){
removeView(dialog_);
}    				
if(scrollView_.getParent()!=null){
removeView(scrollView_);
}
}	
// Render resource functions

private void onLoadRes() {
// Each id is the list size before the add, so the four bitmaps take indices 0 to 3 in this order.
bmpDialogId_=bmps_.size(); bmps_.add(loadAssetBitmap("offerwall/dialog.png"));
bmpAppDriverId_=bmps_.size(); bmps_.add(loadAssetBitmap("offerwall/button1.png"));
bmpCARewardId_=bmps_.size(); bmps_.add(loadAssetBitmap("offerwall/button2.png"));
bmpCancelId_=bmps_.size(); bmps_.add(loadAssetBitmap("offerwall/button_cancel.png"));
}

private void onUnloadRes()
{
for(int i=0;i<bmps_.size();i++){
Bitmap bmp = bmps_.get(i);
// Called from onDestroy after the dialog and button images are cleared, so no view still shows a
// recycled bitmap.
bmp.recycle();	
}
bmps_.clear();
}

private static Bitmap loadAssetBitmap(String name){
byte[] data = Utils.loadAssets(name);
return BitmapFactory.decodeByteArray(data, 0, data.length);
}


}
