/*
 * Acts as a launch trampoline: it passes any link in its intent to GameActivity, starts
 * GameActivity only on the first launch, then closes itself.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RootActivity extends Activity {
/**
 * Set on the first creation, so later launches only forward the link.
 */
static boolean isRunning;

@Override
protected final void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
try{
if(isRunning){
onNewIntent(getIntent());
finish();
} else {
isRunning = true;
Intent i = new Intent(this, GameActivity.class);
startActivity(i);
onNewIntent(getIntent());
finish();
}
}catch(Throwable e){
finish();
}
}

@Override
protected final void onDestroy() {
super.onDestroy();
}

// passes the path part after the host of a VIEW link to the game
@Override
protected void onNewIntent(Intent intent) {
final String action =intent.getAction();
// Stays empty unless a VIEW intent carries data, which clears any earlier link.
String link="";
if(action!=null){
final String url =intent.getDataString();
if(url!=null){
if(Intent.ACTION_VIEW.equals(action)){
int is=url.indexOf("://");
if(is>=0){
int ie=url.indexOf("/",is+3);
if(ie>=0){
link=url.substring(ie+1);
}
}
}
}
}
GameActivity.linkParameter=link;
}

}
