/*
 * Exercises one student's attendance month. Records are seeded with unpadded dates, the view is
 * opened for Alice, and each cell's state is read from the adapter: 0 none, 1 present, 2 absent.
 * Taps mark days. Switching month and pressing back store the marks with padded ISO dates, while
 * other students' records and timed records stay as they were. Reopening checks that the stored
 * dates map back into their cells.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.host.StandInTest;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A student's attendance month, opened directly with the extras it reads (no screen of the app opens it). */
public class CustomCalendarViewTest extends StandInTest {

    private CustomCalendarView open(int sid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomCalendarView.class)
                .putExtra("InstituteID", INSTITUTE).putExtra("StudentID", sid).putExtra("StudentName", "Alice");
        return (CustomCalendarView) phone.open(CustomCalendarView.class, i);
    }

    /** Taps the cell of that day of the month shown, n times (the first tap selects, each further one cycles 0/1/2). */
    private void tap(LocalDate day, int n) {
        // dayString is a static list of the shown cells' ISO dates, so indexOf gives a day's grid
        // position.
        int position = CalendarAdapter.dayString.indexOf(day.toString());
        for (int k = 0; k < n; k++) phone.item("gridview", position);
    }

    private static int status(CustomCalendarView v, LocalDate day) {
        // positionStatus is indexed like dayString, so the same lookup reads the day's state.
        return v.adapter.positionStatus[CalendarAdapter.dayString.indexOf(day.toString())];
    }

    /** date|type|memo of the stored rows of that month. */
    private static List<String> stored(int sid, LocalDate month) {
        List<String> l = new ArrayList<>();
        for (String[] r : rows(DBHandler.SelectAttendanceByStudentIDandYearMonth(HOST, sid, INSTITUTE, month.getYear(), month.getMonthValue())))
            l.add(r[1] + "|" + r[2] + "|" + r[3]);
        return l;
    }

    @Test
    public void monthShowsTheRecordsAndMarkedDaysAreSavedOnMonthSwitchAndOnBackWithPaddedDates() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        int bob = student("K2222", "Bob", d);
        LocalDate first = LocalDate.now().withDayOfMonth(1), next = first.plusMonths(1);
        // sent unpadded (Y-M-D), as MainTab and the calendar send them
        DBHandler.InsertAttendanceWithDate(HOST, "" + alice, INSTITUTE, first.getYear() + "-" + first.getMonthValue() + "-3", 1, "09:30:12");
        DBHandler.InsertAttendanceWithDate(HOST, "" + alice, INSTITUTE, first.getYear() + "-" + first.getMonthValue() + "-4", 2, "");
        DBHandler.InsertAttendanceWithDate(HOST, "" + bob, INSTITUTE, first.getYear() + "-" + first.getMonthValue() + "-7", 2, "");

        CustomCalendarView v = open(alice);
        String screen = phone.screen();
        assertTrue(screen.contains("#name_title \"Alice\""));
        assertTrue(screen.contains("#date \"" + first.lengthOfMonth() + "\""));
        assertEquals(1, status(v, first.withDayOfMonth(3)));
        assertEquals(2, status(v, first.withDayOfMonth(4)));
        // The absence on the 7th is Bob's, so Alice's cell stays 0.
        assertEquals(0, status(v, first.withDayOfMonth(7)));       // Bob's day
        String title = ((android.widget.TextView) phone.find("title")).getText().toString();

        phone.item("gridview", 0);                                  // a cell of the month before: ignored
        tap(first.withDayOfMonth(5), 2);                            // present
        tap(first.withDayOfMonth(6), 3);                            // absent
        // Day 4 starts at 2 from its record. Two taps make one step that wraps 2 to 0, so its
        // absence row is removed.
        tap(first.withDayOfMonth(4), 2);                            // absent -> nothing
        phone.click("next");
        assertNotEquals(title, ((android.widget.TextView) phone.find("title")).getText().toString());
        List<String> saved = stored(alice, first);
        // Three rows: the seeded check-in keeps its time, the 5th and 6th are new with empty
        // memos, and the 4th is gone.
        assertEquals(3, saved.size());
        assertTrue(saved.contains(first.withDayOfMonth(3) + "|1|09:30:12"));
        assertTrue(saved.contains(first.withDayOfMonth(5) + "|1|"));
        assertTrue(saved.contains(first.withDayOfMonth(6) + "|2|"));

        tap(next.withDayOfMonth(2), 2);
        phone.back();                                               // saves, then closes
        assertTrue(v.isFinishing());
        // The next month's mark is stored by back alone, without a month switch.
        assertEquals(List.of(next.withDayOfMonth(2) + "|1|"), stored(alice, next));

        v = open(alice);                                            // the dates come back padded, into their cells
        assertEquals(1, status(v, first.withDayOfMonth(5)));
        assertEquals(2, status(v, first.withDayOfMonth(6)));
        assertEquals(0, status(v, first.withDayOfMonth(4)));
        tap(first.withDayOfMonth(6), 3);                            // absent -> present: the absent record goes
        phone.click("next");
        // List equality also fixes date order, and the 6th now holds a single present row, not
        // both.
        assertEquals(List.of(first.withDayOfMonth(3) + "|1|09:30:12", first.withDayOfMonth(5) + "|1|", first.withDayOfMonth(6) + "|1|"), stored(alice, first));
        // After "next", the view shows the following month with day 2's stored record in its cell.
        assertEquals(1, status(v, next.withDayOfMonth(2)));
        // Bob's seeded absence is untouched throughout.
        assertEquals(1, stored(bob, first).size());
    }
}
