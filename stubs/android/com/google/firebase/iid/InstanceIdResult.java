// Stand-in for Firebase's InstanceIdResult (not served by Maven Central): only the members Studyii calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
