package jp.co.obranix.framework;

import android.app.IntentService;
import android.content.Intent;

// Push service declared in the manifest; GameActivity reads SENDER_ID from it to register with GCM.
public class GCMIntentService extends IntentService
{
    // GCM sender id (the app's Google project number)
    public static final String SENDER_ID = "123456789012";

    public GCMIntentService()
    {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
    }
}
