/*
 * Shows a busy overlay made of a translucent dark box, a message line and a 12-frame spinner cut
 * from one asset image, all placed around a point the caller gives. onCreate must run first:
 * loadRes fills the frame array that createUI reads, and createUI builds the views that
 * onUpdateLayout and start touch. onUpdateLayout sets scale_, which start then uses to size and
 * place the three views, and end detaches them. Between onResume and onSuspend the Handler
 * re-posts run every 66 ms, so frames keep stepping whether or not the overlay is attached.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class Indicator extends RelativeLayout implements Runnable {
/**
 * Fit factor min(short/640, long/960), so 1.0 means a 640x960 screen in either orientation; stays
 * 0 until onUpdateLayout runs, which makes every size in start 0.
 */
private float scale_;
/**
 * The no-argument Handler binds to the looper of the thread that builds this view, so run and its
 * re-posts execute on that thread.
 */
private final Handler handler_ = new Handler();
private final int interval_=66;
private Activity activity_;
private View indicatorBase_;
private TextView indicatorText_;
private ImageView indicator_;
private RelativeLayout.LayoutParams indicatorBaseParam_ = new RelativeLayout.LayoutParams(0, 0);	
private RelativeLayout.LayoutParams indicatorTextParam_ = new RelativeLayout.LayoutParams(0, 0);	
private RelativeLayout.LayoutParams indicatorParam_ = new RelativeLayout.LayoutParams(0, 0);
/**
 * Index of the frame on screen, kept in 0..11 by runIndicator.
 */
private int cnt_;
private static final int BMP_ID_INDICATOR = 0;
private static final int BMP_INDICATOR_ANIME_NUM = 12;
private static final int BMP_ID_MAX_NUM = BMP_ID_INDICATOR+BMP_INDICATOR_ANIME_NUM;
/**
 * Frame ids are array indices, so valid ids are 0..11.
 */
private final Bitmap[] bitmaps_=new Bitmap[BMP_ID_MAX_NUM];

public Indicator(Activity activity) {
super(activity);
activity_ = activity;
}

public void onCreate() {
loadRes();
createUI();
}

public void onDestroy() {
destroyUI();
unloadRes();
}

public void onUpdateLayout(int x, int y, int w, int h) {
int s,l;
if(w<h){
s=w;l=h;
} else {
s=h;l=w;
}
float s_scale=s/640f;
float l_scale=l/960f;
// Example: w=1080, h=1920 gives s_scale 1.6875 and l_scale 2.0, so scale_ is 1.6875 and the layout
// fits the tighter axis.
scale_=(s_scale<l_scale?s_scale:l_scale);
Display display = activity_.getWindowManager().getDefaultDisplay();
DisplayMetrics outMetrics = new DisplayMetrics();
display.getMetrics(outMetrics);
// setTextSize takes sp, so dividing by scaledDensity makes the text 24*scale_ pixels on any
// device, for example 40.5 px at scale_ 1.6875.
indicatorText_.setTextSize(24f/outMetrics.scaledDensity*scale_);
}

public void onResume() {
handler_.postDelayed(this, interval_);
}

public void onSuspend() {
handler_.removeCallbacks(this);
}

public void start() {
}

/**
 * Everything hangs off a frame origin 96*scale_ above y. Example at scale_ 1, x=540, y=960: origin
 * 864, box at (468,912) sized 144x192, spinner at (492,928) sized 96, text at (444,1024) sized
 * 192x48.
 */
public void start(String msg, int x, int y) {
//parameter
final int idcTextW=(int)(192*scale_);
final int idcTextH=(int)(48*scale_);
final int idcBaseW=(int)(144*scale_);
final int idcBaseH=(int)(192*scale_);
final int idcSize=(int)(96*scale_);
final int idcFrameOrgX=x;
final int idcFrameOrgY=y-idcBaseH/2;
//calc
final int idcBaseX=idcFrameOrgX-idcBaseW/2;
final int idcBaseY=idcFrameOrgY+(int)(48*scale_);
final int idcTextX=idcFrameOrgX-idcTextW/2;
final int idcTextY=idcFrameOrgY+(int)(160*scale_);
final int idcX=idcFrameOrgX-idcSize/2;
final int idcY=idcFrameOrgY+(int)(64*scale_);
//create layout parameter
indicatorBaseParam_.width=idcBaseW;
indicatorBaseParam_.height=idcBaseH;
indicatorBaseParam_.leftMargin=idcBaseX;
indicatorBaseParam_.topMargin=idcBaseY;			
indicatorTextParam_.width=idcTextW;
indicatorTextParam_.height=idcTextH;
indicatorTextParam_.leftMargin=idcTextX;
indicatorTextParam_.topMargin=idcTextY;			
indicatorParam_.width=idcSize;
indicatorParam_.height=idcSize;
indicatorParam_.leftMargin=idcX;
indicatorParam_.topMargin=idcY;			
indicatorText_.setText(msg);
// add to displist
if(indicatorBase_.getParent()==null){
addView(indicatorBase_, indicatorBaseParam_);	
} else {
updateViewLayout(indicatorBase_,indicatorBaseParam_);	
}
if(indicatorText_.getParent()==null){
addView(indicatorText_, indicatorTextParam_);	
} else {
updateViewLayout(indicatorText_,indicatorTextParam_);
}
if(indicator_.getParent()==null){
addView(indicator_, indicatorParam_);
} else {
updateViewLayout(indicator_,indicatorParam_);
}
}

public void end() {
// remove from displist
if(indicatorBase_.getParent()!=null){
removeView(indicatorBase_);
}
if(indicatorText_.getParent()!=null){
removeView(indicatorText_);
}
if(indicator_.getParent()!=null){
removeView(indicator_);
}
}

@Override
public void run() {
runIndicator();
handler_.postDelayed(this, interval_);
}

public void runIndicator() {
// Wraps from 11 back to 0.
cnt_=(cnt_+1)%BMP_INDICATOR_ANIME_NUM;
indicator_.setImageBitmap(null);
indicator_.setImageBitmap(getBitmap(BMP_ID_INDICATOR+cnt_));
}

private void createUI() {
indicatorBase_ = new View(activity_);
indicatorBase_.setBackgroundColor(Color.argb(192, 0x00, 0x00, 0x00));    	
indicatorText_ = new TextView(activity_);
indicatorText_.setTextColor(Color.WHITE);
indicatorText_.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
indicator_ = new ImageView(activity_);
// Frame 0 is shown until the first tick, so loadRes must already have run.
indicator_.setImageBitmap(getBitmap(BMP_ID_INDICATOR+0));
}

private void destroyUI() {
// Views are detached here before unloadRes recycles the bitmaps the spinner displays.
if(indicatorBase_!=null){
if(indicatorBase_.getParent()!=null){
removeView(indicatorBase_);
}
}
indicatorBase_=null;
if(indicatorText_!=null){
if(indicatorText_.getParent()!=null){
removeView(indicatorText_);
}
}
indicatorText_=null;
if(indicator_!=null){
if(indicator_.getParent()!=null){
indicator_.setImageBitmap(null);
removeView(indicator_);
}
}
indicator_=null;
}

// cuts the 72x72 animation frames out of the strip
void loadRes() {
// Bitmap.createBitmap throws if the strip is narrower than 12*72 = 864 px or shorter than 72 px.
byte[] dat=Utils.loadAssets("indicator.png");
Bitmap all=BitmapFactory.decodeByteArray(dat, 0, dat.length);
for(int i=0;i<BMP_INDICATOR_ANIME_NUM;i++){
bitmaps_[BMP_ID_INDICATOR+i]=Bitmap.createBitmap(all, i*72, 0, 72, 72);
}
all.recycle();
}

void unloadRes() {
for(int i=0;i<BMP_ID_MAX_NUM;i++){
if(bitmaps_[i]!=null){
bitmaps_[i].recycle();
bitmaps_[i]=null;
}
}
}

/**
 * rid must be 0..11; anything else throws ArrayIndexOutOfBoundsException.
 */
Bitmap getBitmap(int rid){
return bitmaps_[rid];
}

}
