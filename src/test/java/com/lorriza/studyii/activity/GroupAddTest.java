/*
 * Drives the division editor reached from MainTab's more menu. divisionNames reads the stored
 * divisions in order, so each edit is checked against the store. The edits are adding through a
 * popup, renaming, moving up and down, deleting an empty division, and refusing to delete one that
 * still holds a student. Backing out to MainTab must show the current list of divisions, also
 * after the editor has been rotated.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GroupAddTest extends StandInTest {

    private String[] divisionNames() {
        // Column 1 of each row is the division's name, kept in the stored order.
        return Arrays.stream(rows(DBHandler.SelectDivisionInfoByInstitute(HOST, INSTITUTE, 1))).map(r -> r[1]).toArray(String[]::new);
    }

    private void add(String name) {
        phone.click("btnAdd");
        phone.type("et_content", name);
        phone.click("popup_yes");
    }

    @Test
    public void divisionsAreAddedRenamedMovedAndDeletedAndTheStudentListFollows() {
        // Alice in Math gives the "(1 people)" label and later makes Math undeletable.
        student("STU1", "Alice", division("Math"));
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.click("btnmor_icon");
        phone.click("btnAdd");
        assertEquals(GroupAdd.class, phone.top().getClass());
        phone.click("btnAdd");
        // popup_no cancels this add, so the list below holds three names, not four.
        phone.click("popup_no");
        add("Art");
        add("Music");
        assertArrayEquals(new String[]{"Math", "Art", "Music"}, divisionNames());
        assertTrue(phone.screen().contains("Math (1 people)"));

        phone.click("btn_group_name_modify", 1);             // Art -> Drawing
        phone.type("et_content", "Drawing");
        phone.click("popup_yes");
        // Down on row 0 swaps Math with the row below it: Math, Drawing, Music becomes Drawing,
        // Math, Music.
        phone.click("btn_group_down", 0);                    // Math below Drawing
        assertArrayEquals(new String[]{"Drawing", "Math", "Music"}, divisionNames());
        phone.click("btn_group_up", 1);                      // Music above Math (row 0 has no up button)
        assertArrayEquals(new String[]{"Drawing", "Music", "Math"}, divisionNames());

        // After the two moves, index 2 is Math.
        phone.click("btn_group_name_delete", 2);             // Math: Alice is only there, so it stays
        phone.click("popup_yes");
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.groupcannotbedeleted)));
        phone.click("popup_yes");
        phone.click("btn_group_name_delete", 0);             // Drawing: empty, so it goes
        phone.click("popup_yes");
        assertArrayEquals(new String[]{"Music", "Math"}, divisionNames());
        phone.back();                                        // the student list follows
        assertEquals(MainTab.class, phone.top().getClass());
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Music") && screen.contains("Math") && !screen.contains("Drawing"));
    }

    @Test
    public void theLastDivisionGoesAndAChangeOutlivesARotation() {
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.click("btnmor_icon");
        phone.click("btnAdd");
        add("Art");
        phone.click("btn_group_name_delete", 0);             // the only division
        phone.click("popup_yes");
        // The editor allows zero divisions: deleting the only one leaves the stored list empty.
        assertEquals(0, divisionNames().length);
        assertFalse(phone.screen().contains("Art"));
        add("Music");
        // The added division must survive the rotation and still reach MainTab on back.
        phone.rotate();
        phone.back();                                        // the student list still follows
        assertEquals(MainTab.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Music"));
    }
}
