/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a notification, an in-app
 * refresh, a toast or an unregistration, chosen by the numeric "type" field in the data payload.
 * onMessageReceived first applies the user's shared-preference gates: push on or off, an optional
 * daily time window, and a user level. For content types it bumps a per-type unread counter,
 * pushes a launcher badge through setParBadge or setInstBadge, works out whether the app is not
 * running, in the background, or in the foreground on or off MainListTab, and hands a code for
 * that type and state to handleMessage. handleMessage builds the matching intent and either starts
 * it directly or wraps it in a notification. Every notification shares one id and one channel, so
 * a new one replaces the last, and Unregister fetches the current FCM token and asks the server,
 * off the main thread, to drop it.
 */
package com.lorriza.studyii;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lorriza.studyii.activity.Intro;
import com.lorriza.studyii.activity.MainListTab;
import com.lorriza.studyii.activity.MainTab;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Runs as a FirebaseMessagingService, so the platform creates it and calls onMessageReceived for
 * incoming data messages. State that lasts past one call lives in the shared preference file, in
 * flags on AndromedaApplication and in instance fields such as bFeedbackRe.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Notification id passed to every notify call in this class, so each new notification replaces
     * whichever one is still showing instead of stacking beside it.
     */
    public static final int NEW_MESSAGE = 11073;

    private String title;
    private String msg;

    /**
     * Set to true when a type 6 push arrives and forwarded as an extra by ShowPopup; nothing in
     * this class sets it back, so it stays true for the rest of this service instance's life.
     */
    boolean bFeedbackRe = false;

    /**
     * Gates, counts and routes one incoming push. The data keys read are "type" (the integer
     * selector), "ct" and "aid" (forwarded untouched to intents, except that type 60 parses ct),
     * and "message" (the text for types 50 and 60). Returns early, before any counter or badge,
     * when pushes are switched off or the clock is outside the configured window.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // 3000 is the fallback when "type" is missing or not an integer; it matches no case of the
        // switch, so such a push passes the preference checks and then does nothing.
        int nType = 3000;
        int iLevel = 0;

        try {
            String strType = message.getData().get("type");
            // parseInt throws NumberFormatException on null or non-numeric text, and the empty
            // catch leaves nType at 3000.
            nType = Integer.parseInt(strType);
        } catch (Exception e) {

        }

        // Application context, whose package name is the prefix matched against task class names
        // below and which the badge helpers use to find the launcher activity.
        Context context = getApplication().getApplicationContext();

        // ct and aid are read once here and forwarded unchanged as extras by every handleMessage
        // branch; either is null when the payload lacks the key, and putExtra accepts null.
        String ct = message.getData().get("ct");
        String aid = message.getData().get("aid");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The platform lists tasks from the most recent, and the snapshot is taken before any
        // branch runs. The content types scan it for the first task rooted in this package, and
        // type 60 also counts the foreign tasks listed ahead of that one.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        SharedPreferences sharedPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
        // User level from preferences, 0 when never stored. Types 0, 1, 2, 4, 6 and 99 act only
        // for levels 2 and 5, while types 50, 60 and 10000 ignore the level.
        iLevel = sharedPref.getInt("iLevel", 0);

        // Master switch, true by default. When false the push is dropped before any counter,
        // badge, notification or unregistration, types 99 and 10000 included.
        boolean bGetPush = sharedPref.getBoolean("bGetPush", true);
        if(!bGetPush) {
            return;
        }

        // only deliver pushes inside the configured alarm time range
        boolean bTimePush = sharedPref.getBoolean("bTimePush", false);
        // The window is off by default, and only when the user turned it on does the current time
        // matter.
        if(bTimePush) {
            // Calendar.getInstance uses the device's default time zone, so the window follows
            // local wall-clock time.
            Calendar calendar = Calendar.getInstance();
            int nHour = calendar.get(Calendar.HOUR_OF_DAY);
            int nMin = calendar.get(Calendar.MINUTE);

            // Stored times must have the form hours, colon, minutes, such as the defaults "9:00"
            // and "19:00". The split must yield at least two numeric parts; any other shape makes
            // the index or parseInt throw out of this method.
            String strAlarmStart = sharedPref.getString("alarmstart", "9:00");
            String []strArrayStart = strAlarmStart.split(":");
            String strAlarmEnd = sharedPref.getString("alarmend", "19:00");
            String []strArrayEnd = strAlarmEnd.split(":");

            // Encodes the clock as hours times 100 plus minutes so that times compare as plain
            // integers: 14:35 becomes 1435 and 9:05 becomes 905.
            int nTime = nHour * 100 + nMin;

            // Same encoding for the bounds, so the defaults give 900 and 1900. Minutes stay below
            // 60, so the order of the encoded values matches the order of clock times.
            int nStartTime = Integer.parseInt(strArrayStart[0]) * 100 + Integer.parseInt(strArrayStart[1]);
            int nEndTime = Integer.parseInt(strArrayEnd[0]) * 100 + Integer.parseInt(strArrayEnd[1]);

            // With 900 to 1900, a push at 2030 is dropped and one at exactly 1900 is kept, since
            // both bounds are inclusive. With 2200 to 700 the window wraps: 1200 is dropped while
            // 2330 and 500 are kept. Equal bounds keep only that single minute.
            if((nStartTime <= nEndTime) ? ((nTime < nStartTime) || (nTime > nEndTime)) : ((nTime < nStartTime) && (nTime > nEndTime))) {   // a range past midnight wraps
                return;
            }
        }

        SharedPreferences.Editor editor;

        // Types 0, 1, 2, 4 and 6 share one pattern: count the item, refresh the badge, then pick a
        // handleMessage code whose last digit encodes app state. That digit is 1 for not running,
        // 2 for background, 3 for foreground on MainListTab and 5 for foreground elsewhere. The
        // tens digit is 0 for types 0 and 6, and 1, 2 or 4 for types 1, 2 and 4. For example, type
        // 1 arriving while MainListTab is on top yields code 13.
        switch(nType) {
            case 4:
                // Level gate: any level other than 2 or 5 drops the push without counting it or
                // touching the badge.
                if((iLevel == 2) || (iLevel == 5)) {
                    editor = sharedPref.edit();

                    // Read-modify-write of the per-type unread counter. A missing key starts at 0,
                    // so the first such push stores 1.
                    editor.putInt("NEW_TYPE_4", sharedPref.getInt("NEW_TYPE_4", 0) + 1);

                    // commit writes synchronously, so the sum that setParBadge reads right after
                    // already includes this increment.
                    editor.commit();
                    setParBadge(context, sharedPref);

                    boolean bHandle = false;
                    // Looks for the first task whose root activity belongs to this package. Once
                    // found, the state is decided and the loop breaks, so any later task of the
                    // app is ignored.
                    for (ActivityManager.RunningTaskInfo task : taskInfo) {
                        // A class-name prefix match on the package name, so every activity under
                        // the package, sub-packages included, counts as the app's own.
                        if(task.baseActivity.getClassName().startsWith(context.getPackageName()) == true) {
                            bHandle = true;
                            // foreground or background check
                            if(!Foreground.get().isBackground()) {
                                // The top activity of the app's task decides between refreshing
                                // the list in place (43) and posting a notification (45); the
                                // prefix match also accepts any class whose name merely begins
                                // with MainListTab.
                                if(task.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(43, ct, aid); // DO REFRESH TOP
                                }
                                else {
                                    handleMessage(45, ct, aid);  // POSTING at MAIN
                                }
                            } else {
                                handleMessage(42, ct, aid);  // BACKGROUND REFRESH QNA
                            }
                            break;
                        }
                    }
                    // No task rooted in this package was found, so the app is treated as not
                    // running and the notification opens it through Intro with the Q&A extra.
                    if(!bHandle) {
                        handleMessage(41, ct, aid);  // RUN APP
                    }
                }
                break;
            case 1:
                // Same flow as type 4, but counted under NEW_TYPE_1 and routed to codes 11 to 15,
                // whose intents carry bTabBulletin.
                if((iLevel == 2) || (iLevel == 5)) {
                    editor = sharedPref.edit();

                    editor.putInt("NEW_TYPE_1", sharedPref.getInt("NEW_TYPE_1", 0) + 1);

                    editor.commit();
                    setParBadge(context, sharedPref);

                    boolean bHandle = false;
                    for (ActivityManager.RunningTaskInfo task : taskInfo) {
                        if(task.baseActivity.getClassName().startsWith(context.getPackageName()) == true) {
                            bHandle = true;
                            if(!Foreground.get().isBackground()) {
                                if(task.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(13, ct, aid); // DO REFRESH TOP
                                }
                                else {
                                    handleMessage(15, ct, aid);  // POSTING at MAIN
                                }
                            } else {
                                handleMessage(12, ct, aid);  // BACKGROUND REFRESH BUL
                            }
                            break;
                        }
                    }
                    if(!bHandle) {
                        handleMessage(11, ct, aid);  // RUN APP
                    }
                }
                break;
            case 0:
                // Same flow, counted under NEW_TYPE_0 and routed to codes 1 to 5, whose intents
                // carry no tab extra.
                if((iLevel == 2) || (iLevel == 5)) {
                    editor = sharedPref.edit();

                    editor.putInt("NEW_TYPE_0", sharedPref.getInt("NEW_TYPE_0", 0) + 1);

                    editor.commit();
                    setParBadge(context, sharedPref);

                    boolean bHandle = false;
                    for (ActivityManager.RunningTaskInfo task : taskInfo) {
                        if(task.baseActivity.getClassName().startsWith(context.getPackageName()) == true) {
                            bHandle = true;
                            if(!Foreground.get().isBackground()) {
                                if(task.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(3, ct, aid);  // DO REFRESH TOP
                                }
                                else {
                                    handleMessage(5, ct, aid);  // POSTING at MAIN
                                }
                            } else {
                                handleMessage(2, ct, aid);  // BACKGROUND REFRESH
                            }
                            break;
                        }
                    }

                    if(!bHandle) {
                        handleMessage(1, ct, aid);  // RUN APP
                    }
                }
                break;

            case 2:
                // Same flow, counted under NEW_TYPE_2 and routed to codes 21 to 25, whose intents
                // carry both bTabBulletin and ToALL.
                if((iLevel == 2) || (iLevel == 5)) {
                    editor = sharedPref.edit();

                    editor.putInt("NEW_TYPE_2", sharedPref.getInt("NEW_TYPE_2", 0) + 1);

                    editor.commit();
                    setParBadge(context, sharedPref);

                    boolean bHandle = false;
                    for (ActivityManager.RunningTaskInfo task : taskInfo) {
                        if(task.baseActivity.getClassName().startsWith(context.getPackageName()) == true) {
                            bHandle = true;
                            if(!Foreground.get().isBackground()) {
                                if(task.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(23, ct, aid);  // DO REFRESH TOP ALL
                                }
                                else {
                                    handleMessage(25, ct, aid);  // POSTING at MAIN
                                }
                            } else {
                                handleMessage(22, ct, aid);  // BACKGROUND REFRESH BUL ALL
                            }
                            break;
                        }
                    }
                    if(!bHandle) {
                        handleMessage(21, ct, aid);  // RUN APP
                    }
                }
                break;

            case 6:
                // Set before the level gate, so even a type 6 push that the gate then drops marks
                // this instance for ShowPopup.
                bFeedbackRe = true;
                if((iLevel == 2) || (iLevel == 5)) {

                    editor = sharedPref.edit();

                    // Type 6 shares the NEW_TYPE_0 counter and codes 1 to 5 with type 0, so it
                    // raises the same badge and opens the same screen; it differs only through
                    // bFeedbackRe.
                    editor.putInt("NEW_TYPE_0", sharedPref.getInt("NEW_TYPE_0", 0) + 1);

                    editor.commit();
                    setParBadge(context, sharedPref);

                    boolean bHandle = false;
                    for (ActivityManager.RunningTaskInfo task : taskInfo) {
                        if(task.baseActivity.getClassName().startsWith(context.getPackageName()) == true) {
                            bHandle = true;
                            if(!Foreground.get().isBackground()) {
                                if(task.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainListTab")) {
                                    handleMessage(3, ct, aid);  // DO REFRESH TOP
                                }
                                else {
                                    handleMessage(5, ct, aid);  // POSTING at MAIN
                                }
                            } else {
                                handleMessage(2, ct, aid);  // BACKGROUND REFRESH
                            }
                            break;
                        }
                    }

                    if(!bHandle) {
                        handleMessage(1, ct, aid);  // RUN APP
                    }
                }
                break;

            // Handled for every user level, with its own counters and badge kept apart from the
            // content types.
            case 60:
                int nCt = 0;
                try {
                    // ct acts as a subcategory here: 0 or 1 count toward NEW_QNA, 2 or 3 toward
                    // NEW_REPLY, and any other value counts nowhere but still alerts. A missing or
                    // non-numeric ct leaves nCt at 0, so it counts as NEW_QNA.
                    nCt = Integer.parseInt(message.getData().get("ct"));
                } catch (Exception e) {
                }

                editor = sharedPref.edit();
                if((nCt == 0) || (nCt == 1)) {
                    editor.putInt("NEW_QNA", sharedPref.getInt("NEW_QNA", 0) + 1);
                } else if((nCt == 2) || (nCt == 3)) {
                    editor.putInt("NEW_REPLY", sharedPref.getInt("NEW_REPLY", 0) + 1);
                }
                // Committed before setInstBadge, so the badge sum NEW_QNA plus NEW_REPLY includes
                // this push; for example, stored values 3 and 1 give a badge of 4.
                editor.commit();

                // Text used by the toast, the popup and the notification alike; it is null when
                // the payload lacks "message".
                String strMsg = message.getData().get("message");
                setInstBadge(context, sharedPref);

                // when the app's task is the topmost one, show a toast instead of a notification
                int nOtherTasks = 0;
                // nOtherTasks counts the foreign tasks listed ahead of the first task of this
                // package. Because the list runs from the most recent, zero means the app's task
                // is the newest one.
                for (ActivityManager.RunningTaskInfo task : taskInfo) {
                    if(!task.baseActivity.getClassName().startsWith(context.getPackageName())) {
                        nOtherTasks++;
                        continue;
                    }
                    // With the app on top, the text is toasted and the method returns, skipping
                    // vibration, sound, popup and the status-bar notification.
                    if(nOtherTasks == 0) {
                        // On MainTab the activity is also relaunched. CLEAR_TOP with SINGLE_TOP
                        // makes an existing MainTab receive the intent instead of a new copy being
                        // stacked, and NEW_TASK is required because a service is not an activity
                        // context.
                        if(task.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
                            showMessage(context, strMsg);

                            Intent intentMain = new Intent(this, MainTab.class);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intentMain);
                            return;
                        }
                        showMessage(context, strMsg);
                        return;
                    }
                    // The app's first task sits behind another task, so the loop stops and falls
                    // through to the full alert below. Control also reaches the alert when no task
                    // of the app is listed at all.
                    break;
                }

                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{200, 200, 600, 600}, -1);

                // The vibration pattern above alternates off and on durations in milliseconds (200
                // off, 200 on, 600 off, 600 on), and -1 means it does not repeat. The default
                // notification sound is then played directly; a null ringtone is skipped.
                Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification_sound);
                if(ringtone != null) {
                    ringtone.play();
                }

                // The popup is on by default and receives what=60 and the message, but neither ct
                // nor aid.
                boolean bPopupAlarm = sharedPref.getBoolean("bPopupAlarm", true);
                if(bPopupAlarm) {
                    // NEW_TASK is needed because the popup is started from the application context
                    // rather than from an activity.
                    Intent intentPopup = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentPopup.putExtra("what", 60);
                    intentPopup.putExtra("message", strMsg);

                    getApplicationContext().startActivity(intentPopup);
                }

                // Tapping this notification opens Intro with no extras, unlike the notifications
                // for content types.
                Intent intentReply = new Intent(getApplicationContext(), Intro.class);
                intentReply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent
                // matching this intent, so only the newest stays usable. FLAG_IMMUTABLE keeps
                // whoever holds it from filling in the intent.
                PendingIntent nReply = PendingIntent.getActivity(getApplicationContext(), 0, intentReply, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationManager nmReply = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Before Android O notifications take no channel, so the builder is created
                // without one; from O on a channel id is required.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderReply = new NotificationCompat.Builder(getApplicationContext());
                    builderReply.setContentTitle(getResources().getString(R.string.app_name));
                    builderReply.setContentText(strMsg);
                    builderReply.setSmallIcon(R.drawable.icon);
                    builderReply.setContentIntent(nReply);

                    Notification n2 = builderReply.build();
                    // Flags are OR-ed onto the built notification: auto-cancel removes it when
                    // tapped, DEFAULT_SOUND adds the default sound, and the vibrate array reuses
                    // the pattern from above.
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nmReply.notify(NEW_MESSAGE, n2);
                } else {
                    // Creating a channel whose id already exists keeps the importance and settings
                    // the user chose, so doing it on every push is harmless. Every notification in
                    // this class uses this same channel id.
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    nmReply.createNotificationChannel(mChannel);

                    // Once tied to a channel on O and later, sound and vibration come from the
                    // channel's settings rather than from the Notification fields set below.
                    NotificationCompat.Builder builderReply = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderReply.setContentTitle(getResources().getString(R.string.app_name));
                    builderReply.setContentText(strMsg);
                    builderReply.setSmallIcon(R.drawable.icon);
                    builderReply.setContentIntent(nReply);
                    builderReply.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderReply.setAutoCancel(true);

                    Notification n = builderReply.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    // Posted under NEW_MESSAGE, so it replaces any notification left from an
                    // earlier push.
                    nmReply.notify(NEW_MESSAGE, n);
                }
                break;

            case 99:
                // Gated by level like the content types. Code 99 wipes the preference file and
                // then unregisters.
                if((iLevel == 2) || (iLevel == 5)) {
                    handleMessage(99, ct, aid);
                }
                break;

            case 50:
                // Notice push: no level gate, no counter, no badge and no foreground check. Once
                // past the preference gates, it posts a notification showing the payload's
                // message.
                String strNotice = message.getData().get("message");
                sharedPref.getBoolean("bPopupAlarm", true);

                Intent intentNotice = new Intent(getApplicationContext(), Intro.class);
                intentNotice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Intro opens with no extras. As elsewhere, FLAG_CANCEL_CURRENT and the shared
                // notification id leave only the latest notification tappable.
                PendingIntent nNotice = PendingIntent.getActivity(getApplicationContext(), 0, intentNotice, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationManager nmNotice = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Same two builder paths as type 60, split on whether the device runs Android O or
                // later.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderNotice = new NotificationCompat.Builder(getApplicationContext());
                    builderNotice.setContentTitle(getResources().getString(R.string.app_name));
                    builderNotice.setContentText(strNotice);
                    builderNotice.setSmallIcon(R.drawable.icon);
                    builderNotice.setContentIntent(nNotice);

                    Notification n2 = builderNotice.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nmNotice.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    nmNotice.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderNotice = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderNotice.setContentTitle(getResources().getString(R.string.app_name));
                    builderNotice.setContentText(strNotice);
                    builderNotice.setSmallIcon(R.drawable.icon);
                    builderNotice.setContentIntent(nNotice);
                    builderNotice.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderNotice.setAutoCancel(true);

                    Notification n = builderNotice.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    nmNotice.notify(NEW_MESSAGE, n);
                }
                break;

            case 10000:
                // Unregisters without the level gate and without clearing preferences, unlike type
                // 99. The server request runs asynchronously after this method returns.
                Unregister();
                break;
        }
    }

    /**
     * Shows message as a long toast by way of the static handler. The Runnable is invoked with
     * run() directly, so the map is built and sent on the calling thread, while the toast appears
     * on the handler's thread. Hashtable rejects null keys and values, so message and context must
     * both be non-null.
     */
    public void showMessage(Context context, final String message) {
        new Runnable() {
            public void run() {
                Map<String, Object> map = new Hashtable<String, Object>();
                Message msg = new Message();
                // The handler does not read what; the payload travels in obj as the map.
                msg.what = 0;
                map.put("message", message);
                map.put("context", context);
                msg.obj = map;
                handler.sendMessage(msg);
            }
        }.run();
    }

    /**
     * Static handler built with the no-argument constructor, which binds it to the looper of the
     * thread that first initializes this class. It receives the map that showMessage sends.
     */
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The casts assume obj is the map from showMessage, holding the keys "message" and
            // "context".
            Map<String, Object> map = (Hashtable<String, Object>) msg.obj;
            String message = (String) map.get("message");
            Context context = (Context) map.get("context");

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    };



    /**
     * Returns the fully qualified class name of this package's launcher activity, or null when
     * none is found. It asks PackageManager for every activity that answers MAIN with category
     * LAUNCHER across installed packages and returns the first whose package name equals ours,
     * ignoring case. With several launcher activities, the first one listed wins.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        //create the intent with default start activity for your application
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        //Get all activities with above intent
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : list)
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return info.activityInfo.name;
            }
        return null;
    }

    public void setParBadge(Context context, final SharedPreferences sp) {
        String launcherClassName = getLauncherClassName(context);
        // Without a launcher activity there is nothing to badge, so the broadcast is skipped.
        if (launcherClassName == null) {
            return;
        }

        // The sum of the four content counters; for example, 2, 0, 1 and 3 give 6. Types 0 and 6
        // both feed NEW_TYPE_0.
        int iBadgeCount = sp.getInt("NEW_TYPE_0", 0) + sp.getInt("NEW_TYPE_1", 0) + sp.getInt("NEW_TYPE_2", 0) + sp.getInt("NEW_TYPE_4", 0);

        // The badge travels as a BADGE_COUNT_UPDATE broadcast naming the package and launcher
        // class; when no receiver listens for it, nothing happens.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);

        intent.putExtra("badge_count", iBadgeCount);

        // Any exception from the broadcast is swallowed, so a badge failure does not stop the
        // routing that follows in onMessageReceived.
        try {
            sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Same broadcast as setParBadge, but the count is NEW_QNA plus NEW_REPLY, the counters that
     * type 60 raises. Both helpers target the same package and launcher class, so whichever ran
     * last sets the number shown.
     */
    public void setInstBadge(Context context, final SharedPreferences sp) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }

        int iBadgeCount = sp.getInt("NEW_QNA", 0) + sp.getInt("NEW_REPLY", 0);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);

        intent.putExtra("badge_count", iBadgeCount);

        try {
            sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Opens PopupNoti as a new task carrying what, ct, aid and the current bFeedbackRe, unless the
     * user turned popups off (they are on by default). It reads the same preference file as
     * onMessageReceived.
     */
    public void ShowPopup(int what, String _ct, String _aid) {
        SharedPreferences sharedPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
        boolean bPopupAlarm = sharedPref.getBoolean("bPopupAlarm", true);
        if(bPopupAlarm) {
            Intent intent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("what", what);
            intent.putExtra("ct", _ct);
            intent.putExtra("aid", _aid);
            intent.putExtra("bFeedbackRe", bFeedbackRe);

            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Acts on the code chosen by onMessageReceived. Codes ending in 3 start MainListTab at once
     * with Refresh. Codes ending in 1 post a notification opening Intro. Codes ending in 2 set an
     * AndromedaApplication refresh flag and post a notification opening MainListTab. Codes ending
     * in 5 post a notification opening Intro and set the flag; code 5 posts one with no content
     * intent. Code 99 clears the preferences, and codes with no case do nothing.
     */
    private void handleMessage(int _what, String _ct, String _aid) {
        // Assigned only in the pre-O branches; the O branches use their own local manager.
        NotificationManager nm = null;

        switch(_what) {
            // Code 0 is accepted and does nothing.
            case 0:
                break;
            // Foreground elsewhere for types 0 and 6. This notification has no content intent, so
            // tapping it opens nothing, and the bRefresh flag on the application object is set
            // after posting.
            case 5:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderqna = new NotificationCompat.Builder(getApplicationContext());
                    builderqna.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna.setContentText(getResources().getString(R.string.newcontent));
                    builderqna.setSmallIcon(R.drawable.icon);
                    builderqna.setContentIntent(null);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderqna.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderqna = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderqna.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna.setContentText(getResources().getString(R.string.newcontent));
                    builderqna.setSmallIcon(R.drawable.icon);
                    builderqna.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderqna.setAutoCancel(true);

                    Notification n = builderqna.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }

                ((AndromedaApplication)getApplication()).bRefresh = true;
                break;
            case 1:
                // App not running: the notification opens Intro with bFromPush plus ct and aid, so
                // the start screen receives the push's context.
                Intent intent = new Intent(getApplicationContext(), Intro.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("bFromPush", true);
                intent.putExtra("ct", _ct);
                intent.putExtra("aid", _aid);

                // PendingIntent matching ignores extras, so FLAG_CANCEL_CURRENT with request code
                // 0 cancels the previous Intro pending intent even when its ct and aid differ.
                // Together with the shared notification id, only the latest push stays tappable.
                PendingIntent nReturn = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderqna = new NotificationCompat.Builder(getApplicationContext());
                    builderqna.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna.setContentText(getResources().getString(R.string.newcontent));
                    builderqna.setSmallIcon(R.drawable.icon);
                    builderqna.setContentIntent(nReturn);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderqna.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderqna = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderqna.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna.setContentText(getResources().getString(R.string.newcontent));
                    builderqna.setSmallIcon(R.drawable.icon);
                    builderqna.setContentIntent(nReturn);
                    builderqna.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderqna.setAutoCancel(true);

                    Notification n = builderqna.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;
            case 2:
                ((AndromedaApplication)getApplication()).bRefresh = true;

                // Background: the bRefresh flag is raised just above, then a notification opens
                // MainListTab with Refresh. CLEAR_TOP with SINGLE_TOP make an existing MainListTab
                // on the stack take the intent instead of a new copy being stacked.
                Intent intent1 = new Intent(getApplicationContext(), MainListTab.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent1.putExtra("Refresh", true);

                intent1.putExtra("bFromPush", true);
                intent1.putExtra("ct", _ct);
                intent1.putExtra("aid", _aid);

                PendingIntent nRefresh = PendingIntent.getActivity(getApplicationContext(), 0, intent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nRefresh);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification nhandler2 = builderlist.build();
                    nhandler2.flags |= Notification.FLAG_AUTO_CANCEL;
                    nhandler2.defaults |= Notification.DEFAULT_SOUND;
                    nhandler2.vibrate = new long[] {200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, nhandler2);
                }
                else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nRefresh);
                    builderlist.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderlist.setAutoCancel(true);

                    Notification n = builderlist.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;

            case 3:
                // Foreground on MainListTab: no notification is posted, and the list activity is
                // restarted in place with Refresh and the push extras. NEW_TASK is required
                // because startActivity is called from a service.
                Intent intentlist = new Intent(this, MainListTab.class);
                intentlist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentlist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentlist.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentlist.putExtra("Refresh", true);
                intentlist.putExtra("bFromPush", true);
                intentlist.putExtra("ct", _ct);
                intentlist.putExtra("aid", _aid);
                startActivity(intentlist);
                break;

            case 11:
                // Bulletin counterpart of code 1: the notification opens Intro with bTabBulletin.
                Intent intentBulletin = new Intent(getApplicationContext(), Intro.class);
                intentBulletin.putExtra("bTabBulletin", true);
                intentBulletin.putExtra("bFromPush", true);
                intentBulletin.putExtra("ct", _ct);
                intentBulletin.putExtra("aid", _aid);
                intentBulletin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent nBulletin = PendingIntent.getActivity(getApplicationContext(), 0, intentBulletin, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderbul = new NotificationCompat.Builder(getApplicationContext());
                    builderbul.setContentTitle(getResources().getString(R.string.app_name));
                    builderbul.setContentText(getResources().getString(R.string.newcontent));
                    builderbul.setSmallIcon(R.drawable.icon);
                    builderbul.setContentIntent(nBulletin);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderbul.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderbul = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderbul.setContentTitle(getResources().getString(R.string.app_name));
                    builderbul.setContentText(getResources().getString(R.string.newcontent));
                    builderbul.setSmallIcon(R.drawable.icon);
                    builderbul.setContentIntent(nBulletin);
                    builderbul.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderbul.setAutoCancel(true);

                    Notification n = builderbul.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;

            case 12:
                ((AndromedaApplication)getApplication()).bRefreshBulletin = true;

                // Bulletin counterpart of code 2: it raises bRefreshBulletin instead of bRefresh
                // and adds bTabBulletin to the intent.
                Intent bulletinlist = new Intent(getApplicationContext(), MainListTab.class);
                bulletinlist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bulletinlist.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                bulletinlist.putExtra("bTabBulletin", true);
                bulletinlist.putExtra("Refresh", true);

                bulletinlist.putExtra("bFromPush", true);
                bulletinlist.putExtra("ct", _ct);
                bulletinlist.putExtra("aid", _aid);

                PendingIntent nBulletinRefresh = PendingIntent.getActivity(getApplicationContext(), 0, bulletinlist, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nBulletinRefresh);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification nhandler2 = builderlist.build();
                    nhandler2.flags |= Notification.FLAG_AUTO_CANCEL;
                    nhandler2.defaults |= Notification.DEFAULT_SOUND;
                    nhandler2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, nhandler2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nBulletinRefresh);
                    builderlist.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderlist.setAutoCancel(true);

                    Notification n = builderlist.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;

            case 13:
                // Bulletin counterpart of code 3: MainListTab restarts directly on the bulletin
                // tab.
                Intent bulletinlistrefresh = new Intent(this, MainListTab.class);
                bulletinlistrefresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bulletinlistrefresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bulletinlistrefresh.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                bulletinlistrefresh.putExtra("Refresh", true);
                bulletinlistrefresh.putExtra("bTabBulletin", true);

                bulletinlistrefresh.putExtra("bFromPush", true);
                bulletinlistrefresh.putExtra("ct", _ct);
                bulletinlistrefresh.putExtra("aid", _aid);
                startActivity(bulletinlistrefresh);
                break;

            case 15:
                // Foreground elsewhere for type 1. Unlike code 5, this notification does open
                // Intro on the bulletin tab, and bRefreshBulletin is set after posting.
                Intent intentBulletinMain = new Intent(getApplicationContext(), Intro.class);
                intentBulletinMain.putExtra("bTabBulletin", true);
                intentBulletinMain.putExtra("bFromPush", true);
                intentBulletinMain.putExtra("ct", _ct);
                intentBulletinMain.putExtra("aid", _aid);
                intentBulletinMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent nBulletinMain = PendingIntent.getActivity(getApplicationContext(), 0, intentBulletinMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderbul = new NotificationCompat.Builder(getApplicationContext());
                    builderbul.setContentTitle(getResources().getString(R.string.app_name));
                    builderbul.setContentText(getResources().getString(R.string.newcontent));
                    builderbul.setSmallIcon(R.drawable.icon);
                    builderbul.setContentIntent(nBulletinMain);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderbul.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderbul = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderbul.setContentTitle(getResources().getString(R.string.app_name));
                    builderbul.setContentText(getResources().getString(R.string.newcontent));
                    builderbul.setSmallIcon(R.drawable.icon);
                    builderbul.setContentIntent(nBulletinMain);
                    builderbul.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderbul.setAutoCancel(true);

                    Notification n = builderbul.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }

                ((AndromedaApplication)getApplication()).bRefreshBulletin = true;
                break;

            case 21:
                // Not-running case for type 2: the notification opens Intro on the bulletin tab
                // with ToALL.
                Intent intentqna = new Intent(getApplicationContext(), Intro.class);
                intentqna.putExtra("bTabBulletin", true);
                intentqna.putExtra("ToALL", true);
                intentqna.putExtra("bFromPush", true);
                intentqna.putExtra("ct", _ct);
                intentqna.putExtra("aid", _aid);
                intentqna.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent nInst = PendingIntent.getActivity(getApplicationContext(), 0, intentqna, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderqna = new NotificationCompat.Builder(getApplicationContext());
                    builderqna.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna.setContentText(getResources().getString(R.string.newcontent));
                    builderqna.setSmallIcon(R.drawable.icon);
                    builderqna.setContentIntent(nInst);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderqna.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderqna = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderqna.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna.setContentText(getResources().getString(R.string.newcontent));
                    builderqna.setSmallIcon(R.drawable.icon);
                    builderqna.setContentIntent(nInst);
                    builderqna.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderqna.setAutoCancel(true);

                    Notification n = builderqna.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;
            case 22:
                ((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;

                // Background case for type 2: it raises bRefreshBulletinToAll and points the
                // notification at MainListTab with bTabBulletin, ToALL and Refresh.
                Intent instlist = new Intent(getApplicationContext(), MainListTab.class);
                instlist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                instlist.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                instlist.putExtra("bTabBulletin", true);
                instlist.putExtra("ToALL", true);
                instlist.putExtra("Refresh", true);

                instlist.putExtra("bFromPush", true);
                instlist.putExtra("ct", _ct);
                instlist.putExtra("aid", _aid);

                PendingIntent nInstRefresh = PendingIntent.getActivity(getApplicationContext(), 0, instlist, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nInstRefresh);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    Notification nhandler2 = builderlist.build();
                    nhandler2.flags |= Notification.FLAG_AUTO_CANCEL;
                    nhandler2.defaults |= Notification.DEFAULT_SOUND;
                    nhandler2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, nhandler2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nInstRefresh);
                    builderlist.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderlist.setAutoCancel(true);

                    Notification n = builderlist.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;
            case 23:
                // Foreground on MainListTab for type 2: the list restarts directly on the ToALL
                // bulletin view.
                Intent instlistrefresh = new Intent(this, MainListTab.class);
                instlistrefresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                instlistrefresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                instlistrefresh.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                instlistrefresh.putExtra("Refresh", true);
                instlistrefresh.putExtra("bTabBulletin", true);
                instlistrefresh.putExtra("ToALL", true);

                instlistrefresh.putExtra("bFromPush", true);
                instlistrefresh.putExtra("ct", _ct);
                instlistrefresh.putExtra("aid", _aid);
                startActivity(instlistrefresh);
                break;

            case 25:
                // Foreground elsewhere for type 2: the notification goes to Intro with the ToALL
                // bulletin extras, and bRefreshBulletinToAll is raised after posting.
                Intent intentAllMain = new Intent(getApplicationContext(), Intro.class);
                intentAllMain.putExtra("bTabBulletin", true);
                intentAllMain.putExtra("ToALL", true);
                intentAllMain.putExtra("bFromPush", true);
                intentAllMain.putExtra("ct", _ct);
                intentAllMain.putExtra("aid", _aid);
                intentAllMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent nAllMain = PendingIntent.getActivity(getApplicationContext(), 0, intentAllMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderall = new NotificationCompat.Builder(getApplicationContext());
                    builderall.setContentTitle(getResources().getString(R.string.app_name));
                    builderall.setContentText(getResources().getString(R.string.newcontent));
                    builderall.setSmallIcon(R.drawable.icon);
                    builderall.setContentIntent(nAllMain);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderall.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderall = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderall.setContentTitle(getResources().getString(R.string.app_name));
                    builderall.setContentText(getResources().getString(R.string.newcontent));
                    builderall.setSmallIcon(R.drawable.icon);
                    builderall.setContentIntent(nAllMain);
                    builderall.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderall.setAutoCancel(true);

                    Notification n = builderall.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }

                ((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
                break;

           case 41:
                // Not-running case for type 4: the notification opens Intro with bQna. This pre-O
                // builder also sets priority and auto-cancel, while the O branch sets neither and
                // relies on the channel importance and the FLAG_AUTO_CANCEL flag.
                Intent intentQna = new Intent(getApplicationContext(), Intro.class);
                intentQna.putExtra("bQna", true);
                intentQna.putExtra("bFromPush", true);
                intentQna.putExtra("ct", _ct);
                intentQna.putExtra("aid", _aid);
                intentQna.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent nQna = PendingIntent.getActivity(getApplicationContext(), 0, intentQna, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

               if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                   NotificationCompat.Builder builderqna2 = new NotificationCompat.Builder(getApplicationContext());
                   builderqna2.setContentTitle(getResources().getString(R.string.app_name));
                   builderqna2.setContentText(getResources().getString(R.string.newcontent));
                   builderqna2.setSmallIcon(R.drawable.icon);
                   builderqna2.setContentIntent(nQna);
                   builderqna2.setPriority(NotificationCompat.PRIORITY_HIGH);
                   builderqna2.setAutoCancel(true);

                   Notification n3 = builderqna2.build();
                   n3.flags |= Notification.FLAG_AUTO_CANCEL;
                   n3.defaults |= Notification.DEFAULT_SOUND;
                   n3.vibrate = new long[]{200, 200, 600, 600};

                   nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                   nm.notify(NEW_MESSAGE, n3);
               } else {
                   NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                   NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                   notificationManager.createNotificationChannel(mChannel);

                   NotificationCompat.Builder builderqna2 = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                   builderqna2.setContentTitle(getResources().getString(R.string.app_name));
                   builderqna2.setContentText(getResources().getString(R.string.newcontent));
                   builderqna2.setSmallIcon(R.drawable.icon);
                   builderqna2.setContentIntent(nQna);

                   Notification n = builderqna2.build();
                   n.flags |= Notification.FLAG_AUTO_CANCEL;
                   n.defaults |= Notification.DEFAULT_SOUND;
                   n.vibrate = new long[] {200, 200, 600, 600};
                   notificationManager.notify(NEW_MESSAGE, n);
               }
               break;
            case 42:
                ((AndromedaApplication)getApplication()).bRefreshQna = true;

                // Background case for type 4: bRefreshQna is raised just above, and the
                // notification opens MainListTab on the bQna list with Refresh.
                Intent qnalist = new Intent(getApplicationContext(), MainListTab.class);
                qnalist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                qnalist.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                qnalist.putExtra("bQna", true);
                qnalist.putExtra("Refresh", true);

                qnalist.putExtra("bFromPush", true);
                qnalist.putExtra("ct", _ct);
                qnalist.putExtra("aid", _aid);

                PendingIntent nListRefresh = PendingIntent.getActivity(getApplicationContext(), 0, qnalist, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nListRefresh);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification nhandler2 = builderlist.build();
                    nhandler2.flags |= Notification.FLAG_AUTO_CANCEL;
                    nhandler2.defaults |= Notification.DEFAULT_SOUND;
                    nhandler2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, nhandler2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderlist = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderlist.setContentTitle(getResources().getString(R.string.app_name));
                    builderlist.setContentText(getResources().getString(R.string.newcontent));
                    builderlist.setSmallIcon(R.drawable.icon);
                    builderlist.setContentIntent(nListRefresh);
                    builderlist.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderlist.setAutoCancel(true);

                    Notification n = builderlist.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }
                break;

            case 43:
               // Foreground on MainListTab for type 4: the list restarts in place on the bQna
               // view, with NEW_TASK because the start comes from a service.
               Intent qnalistrefresh = new Intent(this, MainListTab.class);
               qnalistrefresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               qnalistrefresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               qnalistrefresh.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

               qnalistrefresh.putExtra("Refresh", true);
               qnalistrefresh.putExtra("bQna", true);

               qnalistrefresh.putExtra("bFromPush", true);
               qnalistrefresh.putExtra("ct", _ct);
               qnalistrefresh.putExtra("aid", _aid);
               startActivity(qnalistrefresh);
               break;

            case 45:
                // Foreground elsewhere for type 4: the notification goes to Intro with bQna, and
                // bRefreshQna is raised after posting.
                Intent intentQnaMain = new Intent(getApplicationContext(), Intro.class);
                intentQnaMain.putExtra("bQna", true);
                intentQnaMain.putExtra("bFromPush", true);
                intentQnaMain.putExtra("ct", _ct);
                intentQnaMain.putExtra("aid", _aid);
                intentQnaMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent nQnaMain = PendingIntent.getActivity(getApplicationContext(), 0, intentQnaMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builderqna3 = new NotificationCompat.Builder(getApplicationContext());
                    builderqna3.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna3.setContentText(getResources().getString(R.string.newcontent));
                    builderqna3.setSmallIcon(R.drawable.icon);
                    builderqna3.setContentIntent(nQnaMain);

                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification n2 = builderqna3.build();
                    n2.flags |= Notification.FLAG_AUTO_CANCEL;
                    n2.defaults |= Notification.DEFAULT_SOUND;
                    n2.vibrate = new long[]{200, 200, 600, 600};
                    nm.notify(NEW_MESSAGE, n2);
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel = new NotificationChannel("STUDYII1073", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    NotificationCompat.Builder builderqna3 = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                    builderqna3.setContentTitle(getResources().getString(R.string.app_name));
                    builderqna3.setContentText(getResources().getString(R.string.newcontent));
                    builderqna3.setSmallIcon(R.drawable.icon);
                    builderqna3.setContentIntent(nQnaMain);
                    builderqna3.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builderqna3.setAutoCancel(true);

                    Notification n = builderqna3.build();
                    n.flags |= Notification.FLAG_AUTO_CANCEL;
                    n.defaults |= Notification.DEFAULT_SOUND;
                    n.vibrate = new long[] {200, 200, 600, 600};
                    notificationManager.notify(NEW_MESSAGE, n);
                }

                ((AndromedaApplication)getApplication()).bRefreshQna = true;
                break;

            case 99:
                // Erases every key in the preference file, including the counters, iLevel and the
                // push settings. Later pushes then see the defaults (bGetPush true, iLevel 0), so
                // the level-gated types stop acting until the level is stored again.
                SharedPreferences sharedPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.clear();
                // commit is synchronous, so the wipe reaches storage before Unregister starts its
                // asynchronous work.
                editor.commit();

                Unregister();
                break;

        }
    }

    /**
     * Static, so callers need no service instance. It requests the current instance ID
     * asynchronously and, on success, sends that token to the server for deletion; if the request
     * fails, no listener runs and nothing is sent.
     */
    public static void Unregister() {
        // get token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // The registration token that identifies this install to FCM, as stored on the
                // server.
                final String regId = instanceIdResult.getToken();

                // Nothing is sent for an empty token; any other value goes to the server.
                if(!"".equals(regId)) {
                    // Success listeners added without an executor run on the main thread, so the
                    // network request is moved onto a new thread.
                    new Thread(new Runnable() {
                        public void run() {
                            String param = regId;
                            try {
                                // URL-encoded as UTF-8 so that reserved characters in the token
                                // survive as a request parameter. UTF-8 is a charset every Java
                                // platform must support, and if the catch ran, param would keep
                                // the raw token.
                                param = URLEncoder.encode(regId, "UTF-8");
                            } catch (UnsupportedEncodingException e) {}

                            // Passes the encoded token to DBHandler for the deletion request,
                            // still on the background thread.
                            DBHandler.DeletePushItem("http://server.example", param);
                        }
                    }).start();
                }
            }
        });
    }
}
