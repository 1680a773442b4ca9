/* Stand-in for the Firebase Cloud Messaging client (needs Google Play services and Google's servers). */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A data push: its key-value data map. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
