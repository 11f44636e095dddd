/*
 * Robolectric tests of FCMMessagingService. Each message is built as intent extras and delivered
 * by creating and starting the service. Each test then checks what the phone shows: posted
 * notifications, the screen in front, the selected home tab, preference counters and the push rows
 * kept on the server. The cases cover the app closed, in the background, and in front on the home
 * or on another screen. They also cover popups and toasts for notices, wipe and withdraw messages,
 * and the push switches with the quiet-hours window.
 */
package com.lorriza.studyii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorriza.studyii.activity.BulletinList;
import com.lorriza.studyii.activity.Intro;
import com.lorriza.studyii.activity.MainList;
import com.lorriza.studyii.activity.MainListTab;
import com.lorriza.studyii.activity.QnaListActivity;
import com.lorriza.studyii.activity.SettingViewActivity;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages through the push stand-in: app closed, in the background, in front; the tab they open. */
public class FCMMessagingServiceTest extends StandInTest {

    /**
     * The preferences file the app itself uses, so tests can set its switches and read its
     * counters.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("STUDYII1073", Context.MODE_PRIVATE);
    }

    /**
     * Counts the notifications currently shown; 0 after a tap means the tap removed the
     * notification.
     */
    static int posted() {
        return ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications().length;
    }

    /** The data message as the push stand-in gets it: key, value, key, value ... */
    void push(String... kv) {
        // Extras come in pairs, e.g. push("type", "4", "ct", "0") sets type to "4" and ct to "0";
        // an odd count throws on kv[i + 1].
        Intent message = new Intent();
        for (int i = 0; i < kv.length; i += 2) {
            message.putExtra(kv[i], kv[i + 1]);
        }
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
        phone.settle();
    }

    /**
     * Logs a parent in, then finishes the top screen so no activity is shown and the app counts as
     * closed.
     */
    private void parentLoggedInThenClosed() {
        student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        phone.top().finish();
        phone.settle();
        assertNull(phone.top());
    }

    @Test
    public void withTheAppClosedEachParentMessageNotifiesAndOpensItsTabThroughIntro() {
        parentLoggedInThenClosed();
        // Each pair is a message type and the tab it should open, e.g. type "6" expects tab 0 and
        // type "4" expects tab 3.
        String[][] cases = {{"1", "1"}, {"0", "0"}, {"2", "2"}, {"6", "0"}, {"4", "3"}};
        for (String[] c : cases) {
            push("type", c[0], "ct", "0", "aid", "1");
            assertTrue(phone.screen().contains("notification: StudyII | "));
            assertNull(phone.top());
            // The tap must remove the notification and bring up the home on the tab chosen by the
            // type.
            phone.notification(0);
            assertEquals(0, posted());
            assertEquals(MainListTab.class, phone.top().getClass());
            assertEquals("type " + c[0], Integer.parseInt(c[1]), ((MainListTab) phone.top()).getTabHost().getCurrentTab());
            // Closed again so the next message also arrives with no screen open.
            phone.top().finish();
            phone.settle();
        }
        // After the taps, the counters for types 0 and 4 read 0 rather than the -1 default, so
        // both keys exist.
        assertEquals(0, prefs().getInt("NEW_TYPE_0", -1));
        assertEquals(0, prefs().getInt("NEW_TYPE_4", -1));
    }

    @Test
    public void inFrontOnTheHomeAMessageSwitchesToItsTabWithoutANotification() {
        student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        // With the home in front, the message switches tabs itself: nothing is posted,
        // QnaListActivity comes to the front, and a toast ends in the new-content text.
        push("type", "4");
        assertEquals(0, posted());
        assertEquals(QnaListActivity.class, phone.front().getClass());
        assertTrue(phone.toast().endsWith(RuntimeEnvironment.getApplication().getString(R.string.newcontent)));
        push("type", "1");
        assertEquals(BulletinList.class, phone.front().getClass());
        // Tab 1 is expected to show BulletinList.
        assertEquals(1, ((MainListTab) phone.top()).getTabHost().getCurrentTab());
    }

    @Test
    public void inFrontElsewhereTheNotificationOpensIntroWhichReturnsToTheHomeTab() {
        student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        // Leaves the home for the settings screen, so a message here must be posted as a
        // notification.
        phone.click("btnSetting");
        push("type", "2");
        assertEquals(SettingViewActivity.class, phone.top().getClass());
        assertEquals(1, posted());
        phone.notification(0);
        assertEquals(MainListTab.class, phone.top().getClass());
        assertEquals(2, ((MainListTab) phone.top()).getTabHost().getCurrentTab());
        // The student name from the earlier login reaches the home's intent.
        assertEquals("Alice", phone.top().getIntent().getStringExtra("StudentName"));
        push("type", "0");                                     // on the home now: no notification
        assertEquals(MainList.class, phone.front().getClass());
    }

    @Test
    public void inTheBackgroundTheNotificationBringsTheHomeBackOnItsTab() {
        student("STUKEY1", "Alice", division("Math"));
        MainListTab home = (MainListTab) login("STUKEY1");
        // Sends the app to the background, which Foreground must report.
        phone.home();
        assertTrue(Foreground.get().isBackground());
        push("type", "4");
        // In the background the message sets bRefreshQna on the application.
        assertTrue(((AndromedaApplication) RuntimeEnvironment.getApplication()).bRefreshQna);
        phone.notification(0);
        // The same object, so the existing home was reused and moved to tab 3.
        assertEquals(home, phone.top());                      // the same home, not a new one
        assertEquals(3, home.getTabHost().getCurrentTab());
        assertFalse(Foreground.get().isBackground());
    }

    @Test
    public void noticesAndTheAdministratorsMessageNotifyAnyoneAndShowThePopup() {
        parentLoggedInThenClosed();
        // The replace turns plus signs into spaces, so the text is "School trip tomorrow".
        push("type", "50", "message", "School+trip+tomorrow".replace('+', ' '));
        assertTrue(phone.screen().contains("notification: StudyII | School trip tomorrow"));
        phone.notification(0);
        assertEquals(MainListTab.class, phone.top().getClass());
        // With the app's task open, a type 60 message shows its text as a toast.
        push("type", "60", "ct", "0", "message", "Please call us");   // the app's task is there: a toast
        assertEquals("Please call us", phone.toast());
        phone.top().finish();
        phone.settle();
        // Popup off: a type 60 message with no screen open only posts a notification.
        prefs().edit().putBoolean("bPopupAlarm", false).commit();          // popup off: the notification only
        push("type", "60", "ct", "3", "message", "New post by a parent");
        assertNull(phone.top());
        assertTrue(phone.screen().contains("notification: StudyII | New post by a parent"));
        prefs().edit().putBoolean("bPopupAlarm", true).commit();
        // Popup on and the app closed: PopupNoti opens, and a notification is posted as well.
        push("type", "60", "ct", "0", "message", "Your reply was read");  // closed: the popup and a notification
        assertEquals(PopupNoti.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Your reply was read"));
        assertTrue(phone.screen().contains("notification: StudyII | Your reply was read"));
        // After these three type 60 messages, NEW_QNA is expected at 2 and NEW_REPLY at 1.
        assertEquals(2, prefs().getInt("NEW_QNA", 0));
        assertEquals(1, prefs().getInt("NEW_REPLY", 0));
        // Confirming the popup opens the home.
        phone.click("popup_ok");
        assertEquals(MainListTab.class, phone.top().getClass());
        int sid = phone.top().getIntent().getIntExtra("StudentID", -1);
        // Exactly one push row exists for this student before type 10000 arrives, and none after.
        assertEquals(1, rows(com.lorriza.studyii.DBHandler.SelectPushItemsByStudentID(HOST, sid)).length);
        push("type", "10000");                                 // the server withdraws this device
        assertEquals(0, rows(com.lorriza.studyii.DBHandler.SelectPushItemsByStudentID(HOST, sid)).length);
    }

    @Test
    public void aWipeMessageForgetsTheParentsSettingsAndWithdrawsTheDevice() {
        int sid = student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        assertEquals(1, rows(com.lorriza.studyii.DBHandler.SelectPushItemsByStudentID(HOST, sid)).length);
        // Type 99 must clear the saved level, which then reads back as the 0 default, and remove
        // the push row.
        push("type", "99");
        assertEquals(0, prefs().getInt("iLevel", 0));
        assertEquals(0, rows(com.lorriza.studyii.DBHandler.SelectPushItemsByStudentID(HOST, sid)).length);
    }

    @Test
    public void pushOffOrOutsideTheQuietHoursRangeDropsTheMessage() {
        parentLoggedInThenClosed();
        // With bGetPush off the message is dropped and nothing is posted.
        prefs().edit().putBoolean("bGetPush", false).commit();
        push("type", "0");
        assertEquals(0, posted());
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // The window starts an hour ahead of now (at hour 23 it runs from 0:00 to 0:30), so the
        // current time falls outside it and the message is dropped.
        prefs().edit().putBoolean("bGetPush", true).putBoolean("bTimePush", true)
                .putString("alarmstart", (h + 1) % 24 + ":00").putString("alarmend", (h + 1) % 24 + ":30").commit();
        push("type", "0");
        assertEquals(0, posted());
        // 0:00 to 23:59 covers the time of day, so this message is posted.
        prefs().edit().putString("alarmstart", "0:00").putString("alarmend", "23:59").commit();
        push("type", "0");
        assertEquals(1, posted());
        // The notification's content intent must target Intro.
        assertEquals(Intro.class.getName(), org.robolectric.Shadows.shadowOf(
                ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                        .getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
