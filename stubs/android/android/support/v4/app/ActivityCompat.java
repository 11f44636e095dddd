// Stand-in for the Android Support Library's ActivityCompat (not served by Maven Central): only the members Studyii calls.
// The answer comes back through the framework's Activity.onRequestPermissionsResult, which the app overrides.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
