/*
 * Hosts a WebView that fills this view. While resumed, it polls the WEB event queue every 66 ms
 * and loads each posted URL in order. start attaches the WebView and end detaches it. onCreate
 * must come first, because every other method uses the WebView it creates. A load event flagged
 * recreate destroys the current WebView and attaches a new one before loading, so history and page
 * state start empty. getLastUrl reads the current WebView's URL.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

// The in-game browser: a WebView filling the place GameActivity gives this view; while resumed it loads the pages posted to the WEB queue.
public final class BrowserView extends RelativeLayout implements Runnable
{
    private final int interval_ = 66;
    /**
     * The handler is bound to the looper of the thread that constructs this view, so run always
     * executes on that thread.
     */
    private final Handler handler_ = new Handler();
    private final RelativeLayout.LayoutParams webParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    private final Activity activity_;
    private WebView web_;

    public BrowserView(final Activity activity) {
        super(activity);
        activity_ = activity;
    }

    public void onCreate() {
        web_ = createWebView();
    }

    public void onDestroy() {
        // Polling is stopped first so that run cannot reach a WebView that has been destroyed and
        // set to null.
        handler_.removeCallbacks(this);
        end();
        web_.destroy();
        web_ = null;
    }

    public void onUpdateLayout(final int x, final int y, final int w, final int h) {
    }

    public void onResume() {
        handler_.postDelayed(this, interval_);
    }

    public void onSuspend() {
        handler_.removeCallbacks(this);
    }

    public void start() {
        addView(web_, webParam_);
    }

    public void end() {
        if (web_.getParent() != null) {
            removeView(web_);
        }
    }

    // the page the WebView shows now (the last one loaded)
    public String getLastUrl() {
        return web_.getUrl();
    }

    @Override
    public void run() {
        for (final WEBEvent evt : EventQueue.receiveWEBEvent()) {
            if (evt.type == WEBEvent.TypeLoad) {
                if (evt.recreate) {
                    end();
                    web_.destroy();
                    web_ = createWebView();
                    start();
                }
                web_.loadUrl(evt.url);
            }
        }
        // run posts itself again, so polling continues until onSuspend or onDestroy removes the
        // callback.
        handler_.postDelayed(this, interval_);
    }

    private WebView createWebView() {
        final WebView web = new WebView(activity_);
        web.setWebViewClient(new WebViewClient());
        return web;
    }
}
