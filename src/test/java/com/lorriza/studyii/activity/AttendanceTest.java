/*
 * Checks attendance from two sides: staff mark students through MainTab's check dialog, and
 * parents read today's record in a popup. month() reads a student's rows for the current month,
 * and the tests use columns 1, 2 and 3 as date, type and time. Staff tick students in checkList,
 * press a type button and answer the confirmation. popup_yes saves and pushes, popup_no saves
 * silently, and back cancels. The type codes checked are 1 check-in, 0 check-out, 2 absence, 3
 * late and 4 early leave.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Attendance: MainTab's btnCheck dialog (staff) and MainListTab's attend_popup (parents). */
public class AttendanceTest extends StandInTest {


    /**
     * Rows are indexed in the order they were stored, so month(bob)[1] below is Bob's second
     * record.
     */
    private static String[][] month(int sid) {
        LocalDate d = LocalDate.now();
        return rows(DBHandler.SelectAttendanceByStudentIDandYearMonth(HOST, sid, INSTITUTE, d.getYear(), d.getMonthValue()));
    }

    /**
     * The more menu is opened first, because btnCheck is pressed from it.
     */
    private void openAttendance() {
        login(ADMIN_KEY);
        phone.click("btnmor_icon");
        phone.click("btnCheck");
    }

    @Test
    public void checkInWithoutPushThenAbsenceShowsEachStudentsNewState() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        int bob = student("K2222", "Bob", d);
        // Alice has a push token, so the empty sentPushes check later shows that popup_no sends
        // nothing even when a parent is registered.
        DBHandler.InsertPushItem(HOST, "tokenA", alice, d, INSTITUTE);
        openAttendance();
        phone.click("child_go");                                   // nobody chosen yet
        assertTrue(phone.screen().contains(string(R.string.choosemorethanone)));
        phone.click("popup_yes");

        phone.child("checkList", 0, 0);
        phone.child("checkList", 0, 1);
        phone.click("child_go");
        // Cancelling the confirmation must store nothing, which Alice's still empty month
        // confirms.
        phone.back();                                              // not yet: the confirmation is cancelled
        assertEquals(0, month(alice).length);
        phone.click("child_go");
        phone.click("popup_no");                                   // save without notice
        assertEquals(string(R.string.savesuccess), phone.toast());
        String[][] a = month(alice), b = month(bob);
        assertEquals(1, a.length);
        assertEquals(LocalDate.now().toString(), a[0][1]);
        assertEquals("1", a[0][2]);
        assertEquals("1", b[0][2]);
        // Each list row shows the name, two spaces, the check-in time and " ~ ".
        assertTrue(phone.screen().contains("Alice  " + a[0][3] + " ~ "));
        assertTrue(phone.screen().contains("Bob  " + b[0][3] + " ~ "));
        assertTrue(backend.sentPushes().isEmpty());

        // Bob is ticked again. Alice's month still holding a single row afterwards shows that the
        // absence went to Bob alone.
        phone.child("checkList", 0, 1);
        phone.click("child_absence");
        phone.click("popup_no");
        assertEquals("2", month(bob)[1][2]);
        assertTrue(phone.screen().contains("(" + string(R.string.absence_short) + ")"));
        assertEquals(1, month(alice).length);
    }

    @Test
    public void eachButtonStoresItsTypeAndPushesItsTextToTheParents() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        DBHandler.InsertPushItem(HOST, "tokenA", alice, d, INSTITUTE);
        openAttendance();
        String[] buttons = {"child_go", "child_end", "child_absence", "child_late", "child_earlyleave"};
        // Paired by index with buttons and texts: child_go stores 1, child_end 0, and so on.
        String[] types = {"1", "0", "2", "3", "4"};
        int[] texts = {R.string.attence, R.string.dettence, R.string.absence, R.string.late, R.string.earlyleave};
        for (int i = 0; i < buttons.length; i++) {
            // The time is read before the click and again after it, so a message whose seconds
            // tick over during the save still matches one of the two.
            String before = Helper.GetTime();
            phone.child("checkList", 0, 0);
            phone.click(buttons[i]);
            phone.click("popup_yes");                              // save and notify
            String[][] rows = month(alice);
            assertEquals(i + 1, rows.length);
            assertEquals(types[i], rows[i][2]);
            List<Map<String, String>> sent = backend.sentPushes();
            assertEquals(i + 1, sent.size());
            assertEquals("tokenA", sent.get(i).get("token"));
            // Every attendance push has type "50", whichever button sent it.
            assertEquals("50", sent.get(i).get("type"));
            String text = string(texts[i]);
            String message = sent.get(i).get("message");
            if (i == 2) {
                // Only index 2, the absence, is checked without a time.
                assertEquals(text, message);                       // an absence has no time
                assertEquals("", rows[i][3]);
            } else {
                assertTrue(message, message.equals(text + before) || message.equals(text + Helper.GetTime()));
                assertTrue(rows[i][3].matches("\\d\\d:\\d\\d:\\d\\d"));
            }
        }
        assertTrue(phone.screen().contains("(" + string(R.string.earlyleave_short) + ")"));
    }

    @Test
    public void parentsPopupShowsTodaysLatestCheckInAndCheckOutOnly() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        // Yesterday's check-in must not count as today's, so the first popup reports no record.
        String today = LocalDate.now().toString(), yesterday = LocalDate.now().minusDays(1).toString();
        DBHandler.InsertAttendanceWithDate(HOST, "" + alice, INSTITUTE, yesterday, 1, "08:00:00");
        login("K1111");
        phone.click("attend_popup");
        assertTrue(phone.screen().contains(string(R.string.norecord)));
        phone.click("popup_yes");

        DBHandler.InsertAttendanceWithDate(HOST, "" + alice, INSTITUTE, today, 1, "09:05:00");
        DBHandler.InsertAttendanceWithDate(HOST, "" + alice, INSTITUTE, today, 1, "09:30:12");
        phone.click("attend_popup");
        // Of two check-ins today, the later one, 09:30:12, is shown, not 09:05:00.
        assertTrue(phone.screen().contains(string(R.string.attend_short) + "09:30:12\""));
        phone.click("popup_yes");

        DBHandler.InsertAttendanceWithDate(HOST, "" + alice, INSTITUTE, today, 0, "18:00:00");
        phone.click("attend_popup");
        // The check-out follows on a new line; the screen text holds it as a literal "\n".
        assertTrue(phone.screen().contains(string(R.string.attend_short) + "09:30:12\\n" + string(R.string.dettend_short) + "18:00:00"));
    }
}
