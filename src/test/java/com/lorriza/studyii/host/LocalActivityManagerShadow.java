package com.lorriza.studyii.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Host part: starts a tab's activity inside its TabActivity, as Android's LocalActivityManager does. */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {

    @RealObject
    private LocalActivityManager realObject;
    private final Map<String, Activity> started = new LinkedHashMap<>();
    private Activity current;
    /**
     * Each child's controller is kept so that a later resume can drive its lifecycle.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private boolean resumedOnce;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // One activity per tab id: a tab shown again gets its running activity back, not a new
        // instance.
        Activity child = started.get(id);
        if (child == null) {
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            child = controller.get();
            // With the TabActivity as parent, the child's getParent() is that TabActivity. Phone
            // uses this to tell a tab's dialogs apart.
            Activity parent = ReflectionHelpers.getField(realObject, "mParent");
            shadowOf(child).setParent(parent);
            // The child goes through create to resume before its window is handed back to the
            // TabHost.
            controller.create().start().postCreate(null).resume();
            started.put(id, child);
            controllers.put(child, controller);
        }
        current = child;
        return child.getWindow();
    }

    /**
     * The TabActivity resumes (after another screen was on top): so does its current tab's activity. The phone
     * does not pause a screen that another covers, so the tab's activity is paused here first.
     */
    @Implementation
    protected void dispatchResume() {
        if (!resumedOnce) {
            resumedOnce = true;                       // the first resume: the tab's activity has just been resumed
        } else if (current != null && !current.isFinishing()) {
            // Only the tab that is shown is paused and resumed. A finishing one is not resumed
            // again.
            controllers.get(current).pause().resume();
        }
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current;
    }

    @Implementation
    protected Activity getActivity(String id) {
        return started.get(id);
    }
}
