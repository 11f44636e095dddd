/*
 * Checks the multi-select tab, where students are checked one at a time or a whole division at
 * once. The checked set becomes one underscore-joined id list for a schedule, and one post per
 * student when writing. A student who is in a checked division and also checked by other means is
 * sent only one post. A last test opens the tab directly, then turns the network off and rotates,
 * to show the list stays filled.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MultiSelectActivityTest extends StandInTest {


    /**
     * Counts the posts stored for one student, so the test can check that each student got exactly
     * one.
     */
    private int posts(int sid) {
        return rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0)).length;
    }

    @Test
    public void checkedStudentsAndDivisionsGetOnePostEachOrASchedule() {
        int math = division("Math");
        int art = division("Art");
        int alice = student("STU1", "Alice", math);
        int bob = student("STU2", "Bob", math);
        int carol = student("STU3", "Carol", art);
        int dave = student("STU4", "Dave", art);
        // Alice is in both divisions, so checking Art must not give her a second entry.
        DBHandler.AddStudentNewDivision(HOST, art, alice);  // Alice is in both
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        // Tab 3 is the multi-select tab, which sits in front of MainTab.
        phone.tab(3);
        assertEquals(MultiSelectActivity.class, phone.front().getClass());
        phone.click("btnAdd");                               // nobody checked yet
        assertTrue(phone.screen().contains(string(R.string.choosemorethanone)));
        phone.click("popup_yes");

        phone.group("multiList", 0);
        phone.click("checkBox", 1);                          // Bob
        phone.click("checkBoxGroup", 1);                     // all of Art: Alice, Carol, Dave
        phone.click("btnScheduleadd");
        assertEquals(AddScheduleActivity.class, phone.top().getClass());
        String ids = phone.top().getIntent().getStringExtra("MultiStudentID");
        // Bob plus Art's three students give four ids joined by "_".
        assertEquals(4, ids.split("_").length);
        // Wrapping the list in underscores matches whole ids only, so Alice's id 1 would not match
        // inside an id 11.
        assertTrue(ids, ("_" + ids + "_").contains("_" + alice + "_") && ids.contains(String.valueOf(dave)));
        phone.type("scheduletitle", "Field trip");
        phone.click("btnSchedulsetting");
        // The schedule is saved, its toast is shown, and MainTab returns to the top.
        assertEquals(string(R.string.savesuccess), phone.toast());
        assertEquals(MainTab.class, phone.top().getClass());

        // The checks made before are still set, so add opens Writing in multi mode for the same
        // students.
        phone.click("btnAdd");
        assertEquals(Writing.class, phone.top().getClass());
        assertTrue(phone.top().getIntent().getBooleanExtra("Multi", false));
        phone.type("title", "Field trip on Friday");
        phone.click("send");
        assertEquals(MainTab.class, phone.top().getClass());
        // Each of the four students gets one post, Alice included, although she is in both
        // divisions.
        assertEquals("1 1 1 1", posts(alice) + " " + posts(bob) + " " + posts(carol) + " " + posts(dave));
        // Column 1 of the stored post begins with the typed title.
        assertTrue(rows(DBHandler.SelectContentsWithSave(HOST, 16, carol, true, 0))[0][1].startsWith("Field trip on Friday"));
    }

    @Test
    public void studentsStayListedWhenThePhoneIsTurnedOffline() {
        student("STU1", "Alice", division("Math"));
        login(ADMIN_KEY);
        // The tab is opened on its own with only the institute id in the intent, as MainTab opens
        // it.
        phone.open(MultiSelectActivity.class, new Intent(RuntimeEnvironment.getApplication(), MultiSelectActivity.class)
                .putExtra("InstituteID", INSTITUTE));       // as MainTab opens its tab
        // With the network off, rotating recreates the activity, and the list must still show
        // Alice.
        phone.network(false);
        phone.rotate();
        phone.group("multiList", 0);
        assertTrue(phone.screen().contains("Alice"));
    }
}
