package com.lorriza.studyii.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: does what the phone would around the app under Robolectric. It starts the activities
 * that the app asks for and hands their results back, clicks, types, picks list items and tabs,
 * answers dialogs and pickers, and prints or draws the screen. Tests and the start share it.
 */
public class Phone {

    /** One activity on the back stack and the request that started it. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        /**
         * caller is null and requestCode -1 for a start not made for a result. closeFinished hands
         * back a result only when both are set.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * settle stops after this long with no looper work, no start or close and no busy worker.
     */
    private static final long QUIET_MS = 250;
    private static final long MAX_SETTLE_MS = 60000;   // a loaded machine can take over 20 s for a first login

    /**
     * The first element is the screen on top (push, peek). The last is the task's base activity.
     */
    private final Deque<Screen> stack = new ArrayDeque<>();
    /** Intents for other apps (pickers, browsers) that the app asked for, with their callers. */
    private final List<Screen> outside = new ArrayList<>();
    /**
     * The activity whose view was last acted on. A request it makes takes it as caller, so the
     * result goes to the tab's activity that asked. launch sets it to null.
     */
    private Activity actor;
    /** The latest request made to another app, until the screen has shown it. */
    private Intent asked;

    /**
     * Points every host the app names at the backend stand-in on this machine, the https ones (S3, Cognito) through its
     * CONNECT proxy, and has the JVM trust the stand-in's certificate.
     */
    public Phone(int backendPort, int httpsProxyPort) {
        this.backendPort = backendPort;
        // An empty nonProxyHosts sends even localhost through the proxy; the JDK's default list
        // would leave it out.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backendPort));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(httpsProxyPort));
        // The JDK reads these when the default SSL context is first made, so a Phone must exist
        // before the first https connection.
        System.setProperty("javax.net.ssl.trustStore", studyii.backend.S3.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", studyii.backend.S3.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // the user has allowed what the app asks for; the device has its picture index (MediaStore)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaStore Uris have the authority "media", so the app's picture queries reach
        // DevicePictures.
        Robolectric.setupContentProvider(DevicePictures.class, "media");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);     // see CameraShadow
        // One back-facing camera as id 0, which is what CameraShadow.open looks for.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    private final int backendPort;

    /** The phone's network: off, nothing answers the app (its hosts point where nothing listens); on, the stand-in does again. */
    public void network(boolean on) {
        // Port 1 on this machine has nothing listening, so connections through the proxy are
        // refused.
        System.setProperty("http.proxyPort", on ? String.valueOf(backendPort) : "1");
    }

    /** Puts a picture on the device (the camera folder), where the gallery finds it. */
    public File photo(File picture) throws IOException {
        File f = new File(DevicePictures.folder(), picture.getName());
        // Without COPY_ATTRIBUTES the copy gets a new modification time, so it lists as newest. A
        // picture with the same name replaces the older one.
        java.nio.file.Files.copy(picture.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    public Activity open(Class<? extends Activity> type, Intent intent) {
        // With no intent given, an explicit one for the class is used. requestCode -1 and no
        // caller mean no result is handed back.
        launch(intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent, type, null, -1);
        settle();
        return top();
    }

    private void launch(Intent intent, Class<? extends Activity> type, Activity caller, int requestCode) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Screen(controller, intent, caller, requestCode));
        actor = null;                           // what it starts from its onCreate is its own request
        // setup takes the activity from create to resume and makes it visible. The starts it asks
        // for wait until settle.
        controller.setup();
    }

    /** The home key was pressed: the app's task is in the background. */
    private boolean away;

    /** The home key: the app's screen goes to the background (paused, stopped); its task stays. */
    public void home() {
        // Only the top screen is paused and stopped. away tells reuse that a screen brought back
        // must restart and resume.
        stack.peek().controller.pause().stop();
        away = true;
        settle();
    }

    /** The app's task comes back from the background (the recent apps): its screen restarts and resumes. */
    public void reopen() {
        stack.peek().controller.restart().resume();
        away = false;
        settle();
    }

    /** The phone is turned: Android makes the screen's activity again from the state it saved (onSaveInstanceState). */
    public void rotate() {
        // recreate keeps the same controller, so the stack entry stays valid for the new activity.
        stack.peek().controller.recreate();
        settle();
    }

    /** Taps the n-th posted notification: its content intent starts as Android would start it. */
    public void notification(int n) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // n counts from 0 over the active notifications. An n past the end throws.
        StatusBarNotification posted = nm.getActiveNotifications()[n];
        // An auto-cancel notification is removed before its intent runs, so screen() no longer
        // lists it.
        if ((posted.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(posted.getTag(), posted.getId());
        }
        if (posted.getNotification().contentIntent != null) {
            Intent intent = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
            Class<? extends Activity> type = ownActivity(intent);
            // A CLEAR_TOP or SINGLE_TOP intent may bring back a running screen. Otherwise a new
            // screen goes on top with no caller.
            if (!reuse(intent, type)) {
                away = false;
                launch(intent, type, null, -1);
            }
        }
        settle();
    }

    /** What ActivityManager.getRunningTasks tells the app: its one task, with its bottom and top activities. */
    private void reportTask() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // This runs in every settle round, so getRunningTasks follows the stack as it changes.
            task.baseActivity = stack.peekLast().controller.get().getComponentName();
            task.topActivity = top().getComponentName();
            tasks.add(task);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The activity whose views the user sees: a tab's activity inside a TabActivity. */
    public Activity front() {
        Activity a = top();
        if (a instanceof ActivityGroup) {
            Activity child = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
            if (child != null) {
                return child;
            }
        }
        return a;
    }

    /** Runs the main looper, starts what the app asked for and finishes what it closed, until all is quiet. */
    public void settle() {
        // Each round runs due looper messages, finishes a tab's TabActivity, starts one requested
        // activity and closes finished ones. The loop ends once nothing happened for QUIET_MS. It
        // also ends without error after MAX_SETTLE_MS, whatever is still pending.
        long start = System.currentTimeMillis();
        long quiet = start;
        while (System.currentTimeMillis() - start <= MAX_SETTLE_MS) {
            // a worker seen done here has posted all it will, so the looper check below sees its last message
            boolean busy = workersBusy();
            boolean acted = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                acted = true;
            }
            acted |= finishFromChild();
            acted |= startRequested();
            acted |= closeFinished();
            reportTask();
            if (acted || busy) {
                // Any activity restarts the quiet time. With about 15 ms per idle round, roughly
                // 17 quiet rounds end the loop.
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet >= QUIET_MS) {
                break;
            }
            if (!acted) {
                sleep(15);
                // The paused main looper's clock moves 15 ms, so delayed posts come due. The sleep
                // gives worker threads the same real time.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(15));   // time passes, as on a phone: frames are drawn
            }
        }
    }

    /** Whether the app's worker threads are still at work; done, they have posted all they will to the main looper. */
    public static boolean workersBusy() {
        // Only default Java thread names ("Thread-N"), default executor pools ("pool-N-thread-M")
        // and AsyncTask threads count. Robolectric's and the JVM's own threads are ignored.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            String name = t.getName();
            if (t.isAlive() && (name.startsWith("Thread-") || name.startsWith("pool-") || name.startsWith("AsyncTask"))
                    && !idle(t, e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** A worker that ended in Looper.loop() and waits for messages, or a pool's thread waiting for a task, is done with its work. */
    private static boolean idle(Thread t, StackTraceElement[] stack) {
        // A running or blocked worker is busy even inside loop(). A waiting one is idle only with
        // loop or getTask on its stack, so a worker in a sleep or a lock wait counts as busy.
        if (t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        for (StackTraceElement f : stack) {
            if ((f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop"))
                    || (f.getClassName().equals("java.util.concurrent.ThreadPoolExecutor") && f.getMethodName().equals("getTask"))) {
                return true;
            }
        }
        return false;
    }

    /** A tab's activity that finishes takes its TabActivity along (Activity.finish: mParent.finishFromChild), as on Android. */
    private boolean finishFromChild() {
        Activity child = front();
        // This acts only when a tab's activity is shown and finishing and its TabActivity is not
        // yet finishing. child == top means the screen has no tabs.
        if (child == null || child == top() || !child.isFinishing() || top().isFinishing()) {
            return false;
        }
        // Activity.finishFromChild finishes the TabActivity, and closeFinished closes it in the
        // same round.
        top().finishFromChild(child);
        return true;
    }

    private boolean startRequested() {
        if (stack.isEmpty()) {                  // the app is closed: a start from its service (a popup)
            IntentForResult started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (started != null && ownActivity(started.intent) != null) {
                launch(started.intent, ownActivity(started.intent), null, -1);
            }
            // Any start counts as acted, even one for another app. Such an intent is taken off and
            // not started.
            return started != null;
        }
        // One start per round; the next round takes the next one.
        IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        // The caller is the acted-on activity while it is live, else the shown tab's activity.
        // closeFinished later gives it the result.
        Activity caller = actor != null && !actor.isFinishing() ? actor : front();
        Intent intent = next.intent;
        Class<? extends Activity> type = ownActivity(intent);
        if (type == null) {
            // Another app's request only waits here. answer() hands its result to the caller.
            outside.add(new Screen(null, intent, caller, next.requestCode));
            asked = intent;
        } else if (!reuse(intent, type)) {
            launch(intent, type, caller, next.requestCode);
        }
        return true;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP / SINGLE_TOP as Android does them: the activities above the running one of that class
     * finish, and (SINGLE_TOP) it gets the intent through onNewIntent instead of a new instance. False if none runs.
     */
    private boolean reuse(Intent intent, Class<? extends Activity> type) {
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        Screen found = null;
        for (Screen s : stack) {
            // The walk goes from the top. The match is the first instance of the class that is not
            // finishing; finishing screens above it are passed over.
            if (s.controller.get().getClass() == type && !s.controller.get().isFinishing()) {
                found = s;
                break;
            }
            if (!clearTop && !s.controller.get().isFinishing()) {
                return false;                   // SINGLE_TOP only: not on top
            }
        }
        // Without either flag a new instance is always started.
        if (found == null || (!clearTop && !singleTop)) {
            return false;
        }
        // A screen that was covered or in the background must restart and resume after
        // onNewIntent, as on Android.
        boolean covered = stack.peek() != found || away;
        while (stack.peek() != found) {
            Screen above = stack.pop();
            above.controller.get().finish();
            // Each screen above finishes and goes down its lifecycle here. No result goes back to
            // its caller.
            above.controller.pause().stop().destroy();
        }
        // With CLEAR_TOP alone the match finishes too. false has the caller start a new instance.
        if (!singleTop) {
            found.controller.get().finish();
            return false;
        }
        found.controller.newIntent(intent);
        if (covered) {
            found.controller.restart().resume();
        }
        // The task is in front again after any reuse.
        away = false;
        return true;
    }

    /**
     * An explicit component counts even when its package is another one. An implicit intent counts
     * only if it resolves within the app's own package. null means another app's activity, as does
     * a class that cannot be loaded.
     */
    private static Class<? extends Activity> ownActivity(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean closeFinished() {
        boolean acted = false;
        // Finishing screens are popped from the top one after another. Each one started for a
        // result hands it to its caller, then the screen below restarts and resumes.
        while (!stack.isEmpty() && top().isFinishing()) {
            Screen done = stack.pop();
            Activity a = done.controller.get();
            done.controller.pause().stop().destroy();
            if (done.requestCode >= 0 && done.caller != null) {
                // The request is matched by its intent; the result code and data are what the
                // activity set before finishing.
                shadowOf(done.caller).receiveResult(done.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (!stack.isEmpty()) {
                stack.peek().controller.restart().resume();
            }
            acted = true;
        }
        return acted;
    }

    // ---- what the user does ----

    public View find(String idName) {
        return find(idName, 0);
    }

    /** The n-th shown view with that id name (0 = the first), e.g. a button of the n-th list row. */
    public View find(String idName, int n) {
        // Example: "list/0/2" is the view with id list, then its first child, then that child's
        // third child. A step through a view that is not a ViewGroup throws.
        if (idName.contains("/")) {                 // ID/C/C...: a child (by position) of the view with that id
            String[] path = idName.split("/");
            View v = find(path[0], n);
            for (int i = 1; i < path.length; i++) {
                v = ((ViewGroup) v).getChildAt(Integer.parseInt(path[i]));
            }
            return v;
        }
        int id = idName.matches("\\d+") ? Integer.parseInt(idName) : RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());   // a number: an id the app set
        // getIdentifier gives 0 for a name the app does not have.
        if (id == 0) {
            throw new IllegalArgumentException("no id " + idName);
        }
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            findShown(root, id, found);
        }
        // n counts from 0 in roots() order (popups, dialogs, the window), depth first within each.
        if (n >= found.size()) {
            throw new IllegalStateException("no view " + idName + (n > 0 ? " " + n : "") + " on the screen");
        }
        return found.get(n);
    }

    private static void findShown(View v, int id, List<View> found) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                findShown(g.getChildAt(i), id, found);
            }
        }
    }

    /** The open dialogs first (newest first), then the activity's window. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {      // shown popup windows (menus) lie over the rest
            if (windows.get(i).getClass().getName().endsWith("PopupDecorView")) {
                roots.add(windows.get(i));
            }
        }
        // Dialogs come after the popup windows, newest first, and only those of the top screen.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && onTop(dialogs.get(i))) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (top() != null) {
            // The window comes last, so a view in a dialog is found before one with the same id
            // behind it.
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** Whether a dialog belongs to the screen on top (or to one of its tabs): Android shows only that screen's dialogs. */
    private boolean onTop(Dialog d) {
        Context c = d.getContext();
        // Wrappers such as themed contexts are unwrapped until an Activity is reached.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // A dialog without an activity context, such as one on the application context, always
        // counts as on top.
        return !(c instanceof Activity) || c == top() || ((Activity) c).getParent() == top();
    }

    private void actOn(View v) {
        Context c = v.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // A view outside any activity's context makes the shown activity the actor.
        actor = c instanceof Activity ? (Activity) c : front();
    }

    public void click(String idName) {
        click(idName, 0);
    }

    public void click(String idName, int n) {
        View v = find(idName, n);
        actOn(v);
        // A view with a click listener, or one without a touch listener, is clicked. A view with
        // only a touch listener gets a finger down and up instead.
        if (shadowOf(v).getOnClickListener() != null || !touch(v)) {
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();  // a tap that the view does not take goes to the row holding it
            }
            (target.isClickable() ? target : v).performClick();
        }
        settle();
    }

    /** A finger down and up on a view that listens to touches (the app opens some rows and pictures so). */
    private static boolean touch(View v) {
        if (shadowOf(v).getOnTouchListener() == null) {
            return false;
        }
        press(v);
        return true;
    }

    private static void press(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Both events carry the same time, at x 1, y 1 just inside the view's top left corner,
            // with no meta keys.
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, 1, 1, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    public void type(String idName, String text) {
        EditText e = (EditText) find(idName);
        // The whole text is set in one change: watchers see it once, and no key events are sent.
        e.setText(text);
        settle();
    }

    public void item(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) find(idName);
        actOn(list);
        tap(list, itemView(list, position), position);
    }

    /** Taps a row: a row that takes its own taps or touches gets them, as on Android; any other is an item click. */
    private void tap(AdapterView<?> list, View row, int position) {
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else if (!touch(row)) {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        settle();
    }

    private static View itemView(AdapterView<?> list, int position) {
        // Example: with the first visible position 10, position 12 is child 2. A row off the
        // screen gets a new view from the adapter that is not attached to the list.
        int shown = position - list.getFirstVisiblePosition();
        if (shown >= 0 && shown < list.getChildCount()) {
            return list.getChildAt(shown);
        }
        return list.getAdapter().getView(position, null, list);
    }

    /** Touches a list row (down, then up): for rows that act on a touch rather than on an item click. */
    public void touch(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) find(idName);
        actOn(list);
        press(itemView(list, position));
        settle();
    }

    public void group(String idName, int group) {
        ExpandableListView list = (ExpandableListView) find(idName);
        actOn(list);
        // The flat position counts groups and the expanded children above. With group 0 expanded
        // to 3 children, group 1 is flat 4.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(itemView(list, flat), flat, list.getAdapter().getItemId(flat));
        settle();
    }

    public void child(String idName, int group, int child) {
        ExpandableListView list = (ExpandableListView) find(idName);
        actOn(list);
        if (!list.isGroupExpanded(group)) {
            // Expanding and settling first makes the child's row exist, and its flat position
            // counts it.
            list.expandGroup(group);
            settle();
        }
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        tap(list, itemView(list, flat), flat);
    }

    public void tab(int index) {
        // Only the top screen's TabHost is used. The tab's activity starts through
        // LocalActivityManagerShadow.
        TabHost host = (TabHost) top().findViewById(android.R.id.tabhost);
        host.setCurrentTab(index);
        settle();
    }

    /** Sets the date picker on the screen (an open dialog first) to year, month (1-12), day, as the user would. */
    public void date(int year, int month, int day) {
        // DatePicker months run 0-11, so month 3 is passed as 2.
        shown(android.widget.DatePicker.class).updateDate(year, month - 1, day);
        settle();
    }

    /** Sets the time picker on the screen (an open dialog first) to hour (0-23) and minute. */
    public void time(int hour, int minute) {
        android.widget.TimePicker picker = shown(android.widget.TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        settle();
    }

    private <T extends View> T shown(Class<T> type) {
        // The search is breadth first over roots(), so a picker in a popup or dialog is found
        // before one in the window.
        Deque<View> todo = new ArrayDeque<>(roots());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    todo.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on the screen");
    }

    /** Presses a button of the open Android AlertDialog: -1 positive, -2 negative, -3 neutral. */
    public void button(int which) {
        // A permission request is answered in place of a dialog: -1 allows and any other value
        // denies.
        if (permissionRequest() != null) {                    // the system's question for a permission
            answerPermissions(which == -1);
            return;
        }
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        actOn(d.getButton(which));
        d.getButton(which).performClick();
        settle();
    }

    /** Picks a row of the open Android AlertDialog's list. */
    public void dialogItem(int position) {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        actOn(d.getListView());
        // The item id passed is the position itself.
        d.getListView().performItemClick(itemView(d.getListView(), position), position, position);
        settle();
    }

    /** Picks an item (by its id name) of the open popup menu. */
    public void menuItem(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {        // the newest dialog is on top
            Dialog d = dialogs.get(i);
            if (d.isShowing() && onTop(d)) {
                d.onBackPressed();
                settle();
                return;
            }
        }
        // The shown activity becomes the actor, so a start it makes on back takes it as caller.
        actor = front();
        front().onBackPressed();
        settle();
    }

    /** Answers the latest request made to another app (a picker, a camera) with a result and data. */
    public void answer(int resultCode, Intent data) {
        // The newest request is taken off the list. With none waiting, remove(-1) throws.
        Screen request = outside.remove(outside.size() - 1);
        if (request.requestCode >= 0) {
            shadowOf(request.caller).receiveResult(request.intent, resultCode, data);
        }
        settle();
    }

    public void pick(File file) {
        Intent request = lastOutsideRequest();
        // A request for a contacts Uri gets a contact made from the vCard. Any other request gets
        // a document Uri.
        if (request != null && request.getData() != null && ContactsContract.AUTHORITY.equals(request.getData().getAuthority())) {
            answer(Activity.RESULT_OK, new Intent().setData(contact(file)));
            return;
        }
        answer(Activity.RESULT_OK, new Intent().setData(document(file)));
    }

    private final List<File> documents = new ArrayList<>();
    private final List<String> documentNames = new ArrayList<>();

    /** A file of the phone as the documents app hands it to another app: a content Uri, with its name and bytes. */
    public Uri document(File file) {
        return document(file, file.getName());
    }

    /** The same, under the name (display name) that the documents app shows for it, which need not be a file name. */
    public Uri document(File file, String name) {
        // The provider is registered on the first document only. It reads these same lists, so
        // later documents need no new registration.
        if (documents.isEmpty()) {
            Documents provider = new Documents(documents, documentNames);
            android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
            info.authority = DOCUMENTS;
            provider.attachInfo(RuntimeEnvironment.getApplication(), info);     // a provider reads its files in its own context
            ShadowContentResolver.registerProviderInternal(DOCUMENTS, provider);
        }
        documents.add(file);
        documentNames.add(name);
        // The last path segment is the list index: the first document is .../document/0.
        return Uri.parse("content://" + DOCUMENTS + "/document/" + (documents.size() - 1));
    }

    private static final String DOCUMENTS = "com.android.externalstorage.documents";

    /** The documents app's provider: the files that were picked or shared, by number, with their names and sizes. */
    private static class Documents extends Provider {
        private final List<File> files;
        private final List<String> names;

        Documents(List<File> files, List<String> names) {
            this.files = files;
            this.names = names;
        }

        private File file(Uri uri) {
            // An index outside the list throws.
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Only DISPLAY_NAME and SIZE are filled; any other column is null. There is always
                // exactly one row.
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? names.get(Integer.parseInt(uri.getLastPathSegment()))
                        : columns[i].equals(OpenableColumns.SIZE) ? file(uri).length() : null;
            }
            c.addRow(row);
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file opens read only, whatever mode is asked for.
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) { return java.net.URLConnection.guessContentTypeFromName(file(uri).getName()); }
    }

    /** The contacts app's answer: the contact of a vCard file (its FN and first TEL line), served at a content Uri. */
    private static Uri contact(File vcard) {
        // A file without an FN or TEL line gives an empty name or number.
        String name = "";
        String number = "";
        try {
            for (String line : java.nio.file.Files.readAllLines(vcard.toPath())) {
                String l = line.trim();
                if (l.startsWith("FN:")) {
                    name = l.substring(3);
                } else if (l.startsWith("TEL") && number.isEmpty()) {
                    // Only the first TEL line counts, taking the text after its first colon:
                    // "TEL;TYPE=CELL:555" gives "555".
                    number = l.substring(l.indexOf(':') + 1);
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts(name, number));
        // The Uri always has id 1; the provider answers every query with this one contact.
        return android.content.ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 1);
    }

    /** The contacts app's provider, holding the one picked contact. */
    private static class Contacts extends Provider {
        private final String name;
        private final String number;

        Contacts(String name, String number) {
            this.name = name;
            this.number = number;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A projection is needed here: a null one throws.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? number
                        : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? name : null;
            }
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }
    }

    /** Another app's provider that the app only reads from. */
    private abstract static class Provider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The app's open request for permissions (Android asks the user in a system dialog), or null. */
    public String[] permissionRequest() {
        // Only the newest outside request is looked at. An older permission request under a newer
        // one is not seen.
        Intent last = lastOutsideRequest();
        return last != null && REQUEST_PERMISSIONS.equals(last.getAction()) ? last.getStringArrayExtra(PERMISSION_NAMES) : null;
    }

    /** Allows or denies the requested permissions, as the user does in the system dialog. */
    public void answerPermissions(boolean allow) {
        String[] names = permissionRequest();
        int[] results = new int[names.length];
        // There is one result per name, all of them the same.
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) {
            // The names are granted before the answer arrives, so a permission check in the app's
            // handler sees them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        answer(Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    public Intent lastOutsideRequest() {
        return outside.isEmpty() ? null : outside.get(outside.size() - 1).intent;
    }

    // ---- what the user sees ----

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        if (front() == null) {
            out.append("== (the app is closed)\n");
        } else {
            out.append("== ").append(front().getClass().getSimpleName());
            if (front() != top()) {
                out.append(" (in ").append(top().getClass().getSimpleName()).append(')');
            }
            out.append('\n');
        }
        for (View root : roots()) {
            dump(root, 0, out);
        }
        if (permissionRequest() != null) {
            out.append("permission asked (yes/no): ").append(String.join(", ", permissionRequest())).append('\n');
        } else if (asked != null) {
            // A chooser wraps its target in EXTRA_INTENT, and the target is what gets printed.
            Intent shown = asked.hasExtra(Intent.EXTRA_INTENT) ? asked.getParcelableExtra(Intent.EXTRA_INTENT) : asked;
            out.append("another app was asked: ").append(shown.getAction()).append(' ')
                    .append(shown.getData() != null ? shown.getData() : shown.getType()).append('\n');
        }
        // Each request to another app is printed once, by the first screen() after it.
        asked = null;
        if (toast() != null) {
            out.append("toast: ").append(toast()).append('\n');
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // These keys are Notification.EXTRA_TITLE and EXTRA_TEXT.
            out.append("notification: ").append(n.getNotification().extras.getCharSequence("android.title"))
                    .append(" | ").append(n.getNotification().extras.getCharSequence("android.text")).append('\n');
        }
        return out.toString();
    }

    private static void dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Only positive ids are named. Views without an id have -1 (View.NO_ID).
        if (v.getId() > 0) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = v instanceof CompoundButton ? String.valueOf(v.getId()) : "";   // an id the app set at run time
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        String page = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;   // Robolectric draws no web page
        // A view is printed only with an id, text or page, but its children are walked either way.
        if (!id.isEmpty() || (text != null && text.length() > 0) || page != null) {
            // Indentation stops at depth 20 (40 spaces), so deep trees stay readable.
            out.append("  ".repeat(Math.min(depth, 20))).append(v.getClass().getSimpleName());
            if (!id.isEmpty()) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                // Writing newlines as \n keeps each view on one line.
                out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) {
                out.append(" [x]");
            }
            if (page != null) {
                out.append(" page: ").append(page);
            }
            out.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the window (and the open dialog over it) into a PNG; needs @GraphicsMode(NATIVE). */
    public void png(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        // A window not yet laid out has width or height 0, and createBitmap throws on 0, so the
        // minimum is 1 x 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && onTop(d)) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                // Each dialog is centred over the window. Dialogs draw in the order they were
                // shown, so the newest ends up on top.
                canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the thread's owner still sees it. settle goes on
            // with its rounds.
            Thread.currentThread().interrupt();
        }
    }
}
