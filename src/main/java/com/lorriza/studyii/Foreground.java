/*
 * Tracks whether any of the app's activities is resumed by listening to the lifecycle callbacks of
 * the whole application. init registers one instance and has to run before the flag means
 * anything; AndromedaApplication calls it from onCreate. Only resume and pause change the flag.
 */
package com.lorriza.studyii;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// Tells whether one of the app's activities is on the screen (resumed).
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    private boolean foreground = false;

    public static Foreground init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    /**
     * Returns the instance made by init; if init has not run, it makes one that is not registered
     * for callbacks, so its flag stays false.
     */
    public static Foreground get() {
        if (instance == null) {
            instance = new Foreground();
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Between one activity pausing and the next one resuming, the flag reads false for that
        // short span.
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
