/*
 * Parses the store's purchase JSON once but keeps the raw string unchanged beside its signature,
 * so it can be checked against the signature exactly as it was signed. The constructor throws
 * JSONException for text that is not JSON or lacks productId or purchaseToken. The token is
 * package-visible for consuming.
 */
package jp.co.obranix.framework.iab;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the store reports it: its JSON (as signed) and signature.
public class Purchase
{
    private final String originalJson_;
    private final String signature_;
    private final String sku_;
    final String         token_;

    Purchase(final String json, final String signature) throws JSONException
    {
        final JSONObject o = new JSONObject(json);
        originalJson_ = json;
        signature_    = signature;
        sku_          = o.getString("productId");
        token_        = o.getString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return originalJson_;
    }

    public String getSignature()
    {
        return signature_;
    }

    public String getSku()
    {
        return sku_;
    }
}
