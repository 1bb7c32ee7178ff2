/*
 * Wraps the Play Store billing service for "inapp" items at API version 3. startSetup binds the
 * service, and its binder must be connected before the other calls, which all use it. Inventory
 * queries and consumes run on new threads and report back through a main-looper handler. A
 * purchase opens the store's buy screen, and the host activity must pass the result to
 * handleActivityResult, which calls the saved listener once. Store response codes pass through
 * unchanged; the negative codes are chosen here for exceptions, bad data and cancel.
 */
package jp.co.obranix.framework.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

// In-app billing (v3) through Google Play's billing service; listeners are called on the UI thread.
public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private static final int    API_VERSION = 3;
    private static final String ITEM_TYPE   = "inapp";

    private final Context                       context_;
    /**
     * Uses the main looper, so results from the worker threads reach their listeners on the UI
     * thread.
     */
    private final Handler                       handler_ = new Handler(Looper.getMainLooper());
    private ServiceConnection                   connection_;
    private IInAppBillingService                service_;
    /**
     * This field and the next hold the pending purchase between launchPurchaseFlow and
     * handleActivityResult. Only one purchase can be pending, and a new launch overwrites it.
     */
    private int                                 requestCode_;
    private OnIabPurchaseFinishedListener       purchaseListener_;

    public IabHelper(final Context context)
    {
        context_ = context;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // No app answers the billing bind intent, so the listener is called at once, on the
        // caller's thread, with code 3.
        if (context_.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(3)); // BILLING_UNAVAILABLE
            return;
        }
        connection_ = new ServiceConnection() {
            public void onServiceConnected(final ComponentName name, final IBinder binder)
            {
                service_ = IInAppBillingService.Stub.asInterface(binder);
                // Stays -1001 if isBillingSupported throws. Only a returned 0 makes the result a
                // success.
                int response = -1001; // remote exception
                try {
                    response = service_.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE);
                }
                catch (final Throwable ignored) {}
                // Runs on the main thread when the bind completes. If the service reconnects after
                // onServiceDisconnected, the listener is called again.
                listener.onIabSetupFinished(new IabResult(response));
            }

            public void onServiceDisconnected(final ComponentName name)
            {
                service_ = null;
            }
        };
        context_.bindService(intent, connection_, Context.BIND_AUTO_CREATE);
    }

    public void dispose()
    {
        if (connection_ != null) {
            // Unbinds only if setup got as far as binding. Without that, or on a second call,
            // dispose only clears the fields.
            context_.unbindService(connection_);
        }
        connection_ = null;
        service_ = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        new Thread(new Runnable() {
            public void run()
            {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Any exception here, including a null service_ before setup completes, makes
                    // the result -1002. A nonzero store code leaves the inventory empty.
                    final Bundle owned = service_.getPurchases(API_VERSION, context_.getPackageName(), ITEM_TYPE, null);
                    response = owned.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        final List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        final List<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are parallel, with entry i of each
                        // describing one purchase. Bad JSON in any entry jumps to the catch, but
                        // purchases already added stay in the inventory.
                        for (int i = 0; i < data.size(); i++) {
                            inventory.purchases_.add(new Purchase(data.get(i), sigs.get(i)));
                        }
                    }
                }
                catch (final Throwable ignored) {
                    response = -1002; // bad response
                }
                final IabResult result = new IabResult(response);
                handler_.post(new Runnable() {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener, final String payload)
    {
        int response;
        try {
            final Bundle buy = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE, payload);
            response = buy.getInt("RESPONSE_CODE");
            if (response == 0) {
                final PendingIntent intent = buy.getParcelable("BUY_INTENT");
                // These are saved only once a buy intent exists, so handleActivityResult can
                // recognise this request code.
                requestCode_ = requestCode;
                purchaseListener_ = listener;
                activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (final Throwable ignored) {
            response = -1001; // remote exception, or the buy screen could not start
        }
        // Clears any listener left from an earlier launch, so a late result for it is ignored. The
        // current listener is told of the failure immediately.
        purchaseListener_ = null;
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returns false for other request codes, or when no purchase is pending, so the caller
        // handles the result itself.
        if (requestCode != requestCode_ || purchaseListener_ == null) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = purchaseListener_;
        // Cleared before the callback, so each launch reports only once and a purchase the
        // listener starts is not wiped.
        purchaseListener_ = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(-1005), null); // user canceled
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0. For example, RESULT_OK with code 0 gives a
        // Purchase, but JSON without a purchaseToken gives -1002 and null.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        if (response == 0) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
            catch (final Throwable ignored) {
                response = -1002; // bad response
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        new Thread(new Runnable() {
            public void run()
            {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (final Purchase purchase : purchases) {
                    // Each purchase gets a result at the same list position. A failed call,
                    // including one made with no service, records -1001 and the loop moves on to
                    // the next purchase.
                    int response = -1001;
                    try {
                        response = service_.consumePurchase(API_VERSION, context_.getPackageName(), purchase.token_);
                    }
                    catch (final Throwable ignored) {}
                    results.add(new IabResult(response));
                }
                handler_.post(new Runnable() {
                    public void run()
                    {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }
}
