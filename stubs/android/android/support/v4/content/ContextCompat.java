// Stand-in for the Android Support Library's ContextCompat (not served by Maven Central): only the members Studyii calls.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * No null check here, unlike the library, which throws IllegalArgumentException for a null
     * permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
