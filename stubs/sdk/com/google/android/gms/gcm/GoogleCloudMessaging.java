// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): register gives a
// registration id made from the sender id and the app's package, refuses an empty sender id; records calls.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleCloudMessaging
{
    private static final List<String> calls_ = new CopyOnWriteArrayList<String>();
    private final Context context_;

    private GoogleCloudMessaging(final Context context)
    {
        context_ = context;
    }

    public static List<String> calls()
    {
        return calls_;
    }

    public static GoogleCloudMessaging getInstance(final Context context)
    {
        return new GoogleCloudMessaging(context);
    }

    public String register(final String senderId) throws IOException
    {
        calls_.add("register(" + senderId + ")");
        if (senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return "reg:" + context_.getPackageName() + ":" + senderId;
    }
}
