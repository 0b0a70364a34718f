// Stand-in for Google Play services GCM (a push service on the device, not here): topic
// subscriptions, recorded in SharedPreferences per token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.gcm.pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<>(getTopics(registrationToken));
        topics.add(topic);
        prefs.edit().putStringSet(registrationToken, topics).apply();
    }

    /** Stand-in only: the topics that registrationToken is subscribed to. */
    public Set<String> getTopics(String registrationToken) {
        return prefs.getStringSet(registrationToken, new HashSet<String>());
    }
}
