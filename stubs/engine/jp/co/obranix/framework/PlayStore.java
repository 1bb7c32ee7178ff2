// Stand-in for Google Play's billing service on the device (com.android.vending, InAppBillingService, API v3):
// reachable from IabHelper's bind, keeps the purchases the user owns until they are consumed, signs each purchase
// (SHA1withRSA, with this store's key) and answers the purchase screen: the user cancels unless a test's own
// payNext() has the next purchase go through.
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class PlayStore extends IInAppBillingService.Stub
{
    private static final KeyPair                   keys_  = newKeys();
    private static final Map<String, String[]>     owned_ = new LinkedHashMap<String, String[]>(); // sku -> {json, sig, token}
    private static boolean                         payNext_;
    private static int                             orders_;
    private static PendingIntent                   buyIntent_;
    private static String                          buySku_;
    private static String                          buyPayload_;

    // makes the store's billing service bindable from the app under test
    public static void install()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        final ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new PlayStore());
    }

    // a clean account: nothing owned, the next purchase canceled
    public static synchronized void reset()
    {
        owned_.clear();
        payNext_ = false;
        buyIntent_ = null;
    }

    // the user pays at the next purchase screen
    public static synchronized void payNext()
    {
        payNext_ = true;
    }

    public static PublicKey publicKey()
    {
        return keys_.getPublic();
    }

    // answers the purchase screen once the activity has started it for result
    public static synchronized void step()
    {
        final Activity activity = Utils.getActivity();
        if (buyIntent_ == null || activity == null) {
            return;
        }
        final ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || ((RoboIntentSender)request.intentSender).getPendingIntent() != buyIntent_) {
            return;
        }
        buyIntent_ = null;
        final Intent data = new Intent();
        if (!payNext_) {
            data.putExtra("RESPONSE_CODE", 1); // USER_CANCELED
            shadowOf(activity).internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_CANCELED, data);
            return;
        }
        payNext_ = false;
        try {
            final String token = "token." + orders_ + "." + buySku_;
            final String json = new JSONObject()
                .put("orderId", "GPA.0000-" + orders_)
                .put("packageName", activity.getPackageName())
                .put("productId", buySku_)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", buyPayload_)
                .put("purchaseToken", token)
                .toString();
            final Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys_.getPrivate());
            signer.update(json.getBytes("UTF-8"));
            final String sig = Base64.getEncoder().encodeToString(signer.sign());
            owned_.put(buySku_, new String[] { json, sig, token });
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", sig);
        }
        catch (final Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(activity).internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(final int apiVersion, final String packageName, final String type)
    {
        // Any API version, package or item type gets 0 here, so billing is always reported as
        // supported, whereas Google Play answers 3 (BILLING_UNAVAILABLE) for an API version it
        // does not serve.
        return 0; // this store serves billing v3 in-app items
    }

    @Override
    public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload)
    {
        synchronized (PlayStore.class) {
            final Bundle b = new Bundle();
            // Ownership is keyed by sku alone, and the type and package are ignored. An in-app
            // item and a subscription with the same sku therefore share one entry, where Google
            // Play keeps them apart.
            if (owned_.containsKey(sku)) {
                b.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
                return b;
            }
            final Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            orders_++;
            buyIntent_ = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), orders_, screen, PendingIntent.FLAG_IMMUTABLE);
            buySku_ = sku;
            buyPayload_ = developerPayload;
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", buyIntent_);
            return b;
        }
    }

    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken)
    {
        synchronized (PlayStore.class) {
            // Every owned item comes back in one page, whatever the type or continuation token.
            // The bundle has no INAPP_PURCHASE_ITEM_LIST, which Google Play's v3 service includes,
            // and never has a continuation token, so a caller reading either gets null.
            final ArrayList<String> data = new ArrayList<String>();
            final ArrayList<String> sigs = new ArrayList<String>();
            for (final String[] p : owned_.values()) {
                data.add(p[0]);
                sigs.add(p[1]);
            }
            final Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
            return b;
        }
    }

    @Override
    public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken)
    {
        synchronized (PlayStore.class) {
            for (final Map.Entry<String, String[]> e : owned_.entrySet()) {
                if (e.getValue()[2].equals(purchaseToken)) {
                    owned_.remove(e.getKey());
                    return 0;
                }
            }
            return 8; // ITEM_NOT_OWNED
        }
    }

    private static KeyPair newKeys()
    {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
