/*
 * Exercises a division's schedule month, where each day holds one memo edited in a single "memo"
 * field. Tapping a day, switching month or pressing back saves what the field holds for the day
 * open before. New text inserts, changed text updates, emptied text deletes, and a day typed then
 * cleared saves nothing. The second test changes a memo in the store while it is open. The screen
 * must then show the conflict message and the stored text instead of writing over it. Another
 * division's memo in the same month stays as it was.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A division's schedule month, opened directly with the extras it reads (no screen of the app opens it). */
public class CustomScheduleViewTest extends StandInTest {

    private CustomScheduleView v;

    private void open(int did) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomScheduleView.class)
                .putExtra("InstituteID", INSTITUTE).putExtra("DivisionID", did);
        v = (CustomScheduleView) phone.open(CustomScheduleView.class, i);
    }

    private void tap(LocalDate day) {
        // Unlike the calendar test, dayString is read through this view's adapter.
        phone.item("gridview", v.adapter.dayString.indexOf(day.toString()));
    }

    /** date|memo of the division's schedules in that month. */
    private static List<String> stored(int did, LocalDate m) {
        List<String> l = new ArrayList<>();
        for (String[] r : rows(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonth(HOST, did, INSTITUTE, m.getYear(), m.getMonthValue()))) {
            // r[1] is an ISO date, so characters 8 to 10 are the day, e.g. "YYYY-MM-09" gives 9.
            int day = Integer.parseInt(r[1].substring(8, 10));
            // Each memo is looked up by its day and taken from the first column of the first row.
            l.add(r[1] + "|" + rows(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(HOST, did, INSTITUTE, m.getYear(), m.getMonthValue(), day))[0][0]);
        }
        return l;
    }

    @Test
    public void memosAreReadWrittenMovedAcrossMonthsAndDeleted() {
        int math = division("Math");
        int art = division("Art");
        LocalDate first = LocalDate.now().withDayOfMonth(1), next = first.plusMonths(1);
        // E.g. "Y-M-" without padding, completed by the day below.
        String ym = first.getYear() + "-" + first.getMonthValue() + "-";   // sent unpadded
        DBHandler.InsertScheduleWithDate(HOST, math, INSTITUTE, ym + "3", "Exam");
        DBHandler.InsertScheduleWithDate(HOST, art, INSTITUTE, ym + "4", "Art show");

        open(math);
        assertEquals(1, v.adapter.positionStatus[v.adapter.dayString.indexOf(first.withDayOfMonth(3).toString())]);
        // Art's memo on the 4th does not show in Math's month.
        assertEquals(0, v.adapter.positionStatus[v.adapter.dayString.indexOf(first.withDayOfMonth(4).toString())]);
        tap(first.withDayOfMonth(5));
        phone.type("memo", "Trip");
        phone.type("memo", "");                                     // typed, then cleared: nothing to save
        tap(first.withDayOfMonth(3));
        assertTrue(phone.screen().contains("#memo \"Exam\""));
        phone.type("memo", "Exam in room 2");
        tap(first.withDayOfMonth(9));                               // saves day 3, opens day 9 (empty)
        // An empty field is shown with no quoted value, directly followed by a newline.
        assertTrue(phone.screen().contains("EditText #memo\n"));
        phone.type("memo", "Parents' day");
        phone.click("next");                                        // saves day 9, shows the next month
        // Day 5 is absent, because its memo was cleared before leaving it.
        assertEquals(List.of(first.withDayOfMonth(3) + "|Exam in room 2", first.withDayOfMonth(9) + "|Parents' day"), stored(math, first));
        tap(next.withDayOfMonth(1));
        phone.type("memo", "New term");
        phone.click("previous");
        assertEquals(List.of(next.withDayOfMonth(1) + "|New term"), stored(math, next));

        tap(first.withDayOfMonth(9));
        assertTrue(phone.screen().contains("#memo \"Parents' day\""));
        phone.type("memo", "");                                     // an emptied memo is deleted
        phone.back();
        assertTrue(v.isFinishing());
        assertEquals(List.of(first.withDayOfMonth(3) + "|Exam in room 2"), stored(math, first));
        assertEquals(List.of(first.withDayOfMonth(4) + "|Art show"), stored(art, first));
    }

    @Test
    public void aMemoChangedMeanwhileBySomeoneElseIsShownWithTheConflictMessage() {
        int math = division("Math");
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        DBHandler.InsertScheduleWithDate(HOST, math, INSTITUTE, first.getYear() + "-" + first.getMonthValue() + "-3", "Exam");
        open(math);
        tap(first.withDayOfMonth(3));
        int id = Integer.parseInt(rows(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonth(HOST, math, INSTITUTE, first.getYear(), first.getMonthValue()))[0][0]);
        // The assertions below show the stored memo becomes "Exam at 10", so the "+" signs arrive
        // as spaces.
        DBHandler.UpdateSchedule(HOST, id, "Exam+at+10", "Exam");  // another teacher, meanwhile
        phone.type("memo", "Exam moved");
        tap(first.withDayOfMonth(5));
        String screen = phone.screen();
        assertTrue(screen.contains(RuntimeEnvironment.getApplication().getString(R.string.scheduleconflict)));
        assertTrue(screen.contains("#memo \"Exam at 10\""));
        // The typed "Exam moved" is dropped, and the other change stays stored.
        assertEquals(List.of(first.withDayOfMonth(3) + "|Exam at 10"), stored(math, first));
    }
}
