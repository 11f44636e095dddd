// Stand-in for Firebase's RemoteMessage (not served by Maven Central): only the members Studyii calls.
// A data message: every extra of the delivering Intent becomes one key/value pair.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData = new HashMap<String, String>();

    public RemoteMessage(Bundle bundle) {
        // Unlike Firebase, keys starting google. or gcm. stay in the data.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) {
                mData.put(key, value.toString());
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
