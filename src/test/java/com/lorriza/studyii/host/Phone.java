package com.lorriza.studyii.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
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
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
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
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private static final long QUIET_MS = 250;
    private static final long MAX_SETTLE_MS = 20000;

    private final Deque<Screen> stack = new ArrayDeque<>();
    /** Intents for other apps (pickers, browsers) that the app asked for, with their callers. */
    private final List<Screen> outside = new ArrayList<>();
    private Activity actor;

    /** Points every host the app names at the backend stand-in on this machine. */
    public Phone(int backendPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backendPort));
        System.setProperty("http.nonProxyHosts", "");
    }

    public Activity open(Class<? extends Activity> type, Intent intent) {
        launch(intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent, type, null, -1);
        settle();
        return top();
    }

    private void launch(Intent intent, Class<? extends Activity> type, Activity caller, int requestCode) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Screen(controller, intent, caller, requestCode));
        controller.setup();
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
        long start = System.currentTimeMillis();
        long quiet = start;
        while (System.currentTimeMillis() - quiet < QUIET_MS || workersBusy() || !shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() - start > MAX_SETTLE_MS) {
                break;
            }
            boolean acted = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                acted = true;
            }
            acted |= startRequested();
            acted |= closeFinished();
            if (acted) {
                quiet = System.currentTimeMillis();
            } else {
                sleep(15);
            }
        }
    }

    private static boolean workersBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey().isAlive() && t.getKey().getName().startsWith("Thread-") && !waitsInLooper(t.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** A worker that ended in Looper.loop() with nothing to do (Writing's senders do) is not busy. */
    private static boolean waitsInLooper(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getMethodName().endsWith("nativePollOnce")) {
                return true;
            }
        }
        return false;
    }

    private boolean startRequested() {
        if (stack.isEmpty()) {
            return false;
        }
        IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        Activity caller = actor != null && !actor.isFinishing() ? actor : front();
        Intent intent = next.intent;
        Class<? extends Activity> type = ownActivity(intent);
        if (type == null) {
            outside.add(new Screen(null, intent, caller, next.requestCode));
        } else {
            launch(intent, type, caller, next.requestCode);
        }
        return true;
    }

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
        while (!stack.isEmpty() && top().isFinishing()) {
            Screen done = stack.pop();
            Activity a = done.controller.get();
            done.controller.pause().stop().destroy();
            if (done.requestCode >= 0 && done.caller != null) {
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
        if (idName.contains("/")) {                 // ID/C/C...: a child (by position) of the view with that id
            String[] path = idName.split("/");
            View v = find(path[0], n);
            for (int i = 1; i < path.length; i++) {
                v = ((ViewGroup) v).getChildAt(Integer.parseInt(path[i]));
            }
            return v;
        }
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + idName);
        }
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            findShown(root, id, found);
        }
        if (n >= found.size()) {
            throw new IllegalStateException("no view " + idName + (n > 0 ? " " + n : "") + " on the screen");
        }
        return found.get(n);
    }

    private static void findShown(View v, int id, List<View> found) {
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
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private void actOn(View v) {
        Context c = v.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        actor = c instanceof Activity ? (Activity) c : front();
    }

    public void click(String idName) {
        click(idName, 0);
    }

    public void click(String idName, int n) {
        View v = find(idName, n);
        for (View p = v; !v.isClickable() && p.getParent() instanceof View; ) {   // a tap goes to a clickable parent
            p = (View) p.getParent();
            if (p.isClickable()) {
                v = p;
            }
        }
        actOn(v);
        v.performClick();
        settle();
    }

    public void type(String idName, String text) {
        EditText e = (EditText) find(idName);
        e.setText(text);
        settle();
    }

    public void item(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) find(idName);
        actOn(list);
        tap(list, itemView(list, position), position);
    }

    /** Taps a row: a row that handles touches itself gets the finger, any other is an item click. */
    private void tap(AdapterView<?> list, View row, int position) {
        if (shadowOf(row).getOnTouchListener() != null) {
            long t = android.os.SystemClock.uptimeMillis();
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        settle();
    }

    private static View itemView(AdapterView<?> list, int position) {
        int shown = position - list.getFirstVisiblePosition();
        if (shown >= 0 && shown < list.getChildCount()) {
            return list.getChildAt(shown);
        }
        return list.getAdapter().getView(position, null, list);
    }

    public void group(String idName, int group) {
        ExpandableListView list = (ExpandableListView) find(idName);
        actOn(list);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(itemView(list, flat), flat, list.getAdapter().getItemId(flat));
        settle();
    }

    public void child(String idName, int group, int child) {
        ExpandableListView list = (ExpandableListView) find(idName);
        actOn(list);
        if (!list.isGroupExpanded(group)) {
            list.expandGroup(group);
            settle();
        }
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        tap(list, itemView(list, flat), flat);
    }

    public void tab(int index) {
        TabHost host = (TabHost) top().findViewById(android.R.id.tabhost);
        host.setCurrentTab(index);
        settle();
    }

    /** Presses a button of the open Android AlertDialog: -1 positive, -2 negative, -3 neutral. */
    public void button(int which) {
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
        d.getListView().performItemClick(itemView(d.getListView(), position), position, position);
        settle();
    }

    public void back() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.onBackPressed();
                settle();
                return;
            }
        }
        actor = front();
        front().onBackPressed();
        settle();
    }

    /** Answers the latest request made to another app (a picker, a camera) with a result and data. */
    public void answer(int resultCode, Intent data) {
        Screen request = outside.remove(outside.size() - 1);
        if (request.requestCode >= 0) {
            shadowOf(request.caller).receiveResult(request.intent, resultCode, data);
        }
        settle();
    }

    public void pick(File file) {
        Intent request = lastOutsideRequest();
        if (request != null && request.getData() != null && ContactsContract.AUTHORITY.equals(request.getData().getAuthority())) {
            answer(Activity.RESULT_OK, new Intent().setData(contact(file)));
            return;
        }
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The contacts app's answer: the contact of a vCard file (its FN and first TEL line), served at a content Uri. */
    private static Uri contact(File vcard) {
        String name = "";
        String number = "";
        try {
            for (String line : java.nio.file.Files.readAllLines(vcard.toPath())) {
                String l = line.trim();
                if (l.startsWith("FN:")) {
                    name = l.substring(3);
                } else if (l.startsWith("TEL") && number.isEmpty()) {
                    number = l.substring(l.indexOf(':') + 1);
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts(name, number));
        return android.content.ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 1);
    }

    /** The contacts app's provider, holding the one picked contact. */
    private static class Contacts extends android.content.ContentProvider {
        private final String name;
        private final String number;

        Contacts(String name, String number) {
            this.name = name;
            this.number = number;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; }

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
        Intent last = lastOutsideRequest();
        return last != null && REQUEST_PERMISSIONS.equals(last.getAction()) ? last.getStringArrayExtra(PERMISSION_NAMES) : null;
    }

    /** Allows or denies the requested permissions, as the user does in the system dialog. */
    public void answerPermissions(boolean allow) {
        String[] names = permissionRequest();
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) {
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
        out.append("== ").append(front().getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            dump(root, 0, out);
        }
        if (permissionRequest() != null) {
            out.append("permission asked (yes/no): ").append(String.join(", ", permissionRequest())).append('\n');
        }
        if (toast() != null) {
            out.append("toast: ").append(toast()).append('\n');
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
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
        if (v.getId() > 0) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            out.append("  ".repeat(Math.min(depth, 20))).append(v.getClass().getSimpleName());
            if (!id.isEmpty()) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) {
                out.append(" [x]");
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
