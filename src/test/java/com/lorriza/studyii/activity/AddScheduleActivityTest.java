/*
 * Drives the multi-select tab into the schedule screen and checks what the backend records as
 * events. The first test runs the whole flow. An empty selection is refused with a popup, then two
 * of three students are ticked. Title, text, dates and times are entered through pickers, and
 * saving returns to MainTab with one event per chosen student. The second test opens the schedule
 * screen directly with the extras the selection screen sends and rotates it before saving. The
 * chosen IDs must therefore survive recreation, and untouched dates and times fall back to their
 * defaults.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A schedule for the chosen students: MultiSelectActivity (MainTab's tab 3) btnScheduleadd, then AddScheduleActivity. */
public class AddScheduleActivityTest extends StandInTest {


    @Test
    public void scheduleWithItsDatesAndTimesIsSavedForEachChosenStudent() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        int bob = student("K2222", "Bob", d);
        // Carol is created but never ticked, so the expected count of two events shows that
        // unchosen students get nothing.
        student("K3333", "Carol", d);
        login(ADMIN_KEY);
        phone.tab(3);
        phone.click("btnScheduleadd");                             // nobody chosen yet
        assertTrue(phone.screen().contains(string(R.string.choosemorethanone)));
        phone.click("popup_yes");

        // The first two children of group 0 are ticked; the event assertions below show that these
        // are Alice and Bob.
        phone.child("multiList", 0, 0);
        phone.child("multiList", 0, 1);
        phone.click("btnScheduleadd");
        assertEquals(AddScheduleActivity.class, phone.top().getClass());
        phone.type("scheduletitle", "Field trip");
        phone.type("scheduletext", "Bring lunch & a cap");
        phone.click("btnSchedulestartday");
        phone.date(2027, 1, 5);
        phone.click("popup_yes");
        phone.click("btnScheduleendday");
        phone.date(2027, 1, 6);
        phone.click("popup_yes");
        phone.click("btnSchedulstarttime");
        phone.time(13, 30);
        phone.click("popup_yes");
        phone.click("btnScheduleendtime");
        // 09:05 is earlier in the day than 13:30 but falls on the next day, so the range is
        // accepted. The screen shows AM/PM form, while the events carry 24-hour times.
        phone.time(9, 5);
        phone.click("popup_yes");
        String screen = phone.screen();
        assertTrue(screen.contains("#Schedulestartday \"2027-01-05\""));
        assertTrue(screen.contains("#Schedulestarttime \"PM 01:30\""));
        assertTrue(screen.contains("#Scheduleendtime \"AM 09:05\""));

        phone.click("btnSchedulsetting");
        assertEquals(string(R.string.savesuccess), phone.toast());
        assertEquals(MainTab.class, phone.top().getClass());
        List<String> events = backend.events();
        assertEquals(2, events.size());
        // Each event is the student ID followed by title, text, start and end, joined with "|",
        // e.g. "<alice>|Field trip|Bring lunch & a cap|…".
        String rest = "|Field trip|Bring lunch & a cap|2027-01-05 13:30|2027-01-06 09:05";
        assertTrue(events.contains(alice + rest));
        assertTrue(events.contains(bob + rest));
    }

    @Test
    public void aScreenRecreatedAfterARotationStillSavesForTheChosenStudents() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        int bob = student("K2222", "Bob", d);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddScheduleActivity.class)
                .putExtra("InstituteID", INSTITUTE).putExtra("MultiStudentID", alice + "_" + bob);   // as MultiSelectActivity sends them
        phone.open(AddScheduleActivity.class, i);
        phone.rotate();
        phone.type("scheduletitle", "Field trip");
        phone.click("btnSchedulsetting");
        assertEquals(string(R.string.savesuccess), phone.toast());
        // Only the title is typed, so the text stays empty and the range defaults to today from
        // 09:00 to 17:00.
        String rest = "|Field trip||" + java.time.LocalDate.now() + " 09:00|" + java.time.LocalDate.now() + " 17:00";
        // List equality also checks the order: Alice's event comes before Bob's, as in the extra.
        assertEquals(List.of(alice + rest, bob + rest), backend.events());
    }
}
