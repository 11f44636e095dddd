// Stand-in for Firebase's FirebaseInstanceId (not served by Maven Central): only the members Studyii calls.
// The push token is made on the device: a random id, made once and kept in the app's SharedPreferences.
// The app's Context is the running Application (the real library gets it from its own init provider).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId(currentApplication());
        }
        return sInstance;
    }

    private static Context currentApplication() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find the running application", e);
        }
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process: no application is running");
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            public String getToken() {
                return token;
            }
        });
    }

    private String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
