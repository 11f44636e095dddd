/*
 * Covers an administrator managing sub-accounts in ManagerManageActivity and ManagerInfo. It adds
 * two managers through a dialog, renames one, issues it a new key, maps divisions to it and takes
 * one back, then renames and deletes the other. Each step is checked both on screen and against
 * DBHandler's manager and mapping lists. It ends by logging in with the renamed manager's new key
 * to confirm only the mapped division shows. A second test adds a manager after the list failed to
 * load without network.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ManagerManageActivityTest extends StandInTest {

    /**
     * As used in these tests, column 0 of a manager row is the id, column 1 the name and column 2
     * the access key.
     */
    private String[][] managers() {
        return rows(DBHandler.SelectManagerList(HOST, INSTITUTE, ADMIN_KEY));
    }

    /**
     * Takes the manager id as the string from column 0 of managers(); column 2 of each mapping row
     * is the division name.
     */
    private String[][] mappings(String mid) {
        return rows(DBHandler.SelectManagerInfoList(HOST, INSTITUTE, ADMIN_KEY, Integer.parseInt(mid)));
    }

    private void addManager(String name) {
        phone.click("btnManagerAdd");
        phone.type("et_content", name);
        phone.click("popup_yes");
    }

    @Test
    public void managersAreAddedRenamedRekeyedGivenDivisionsAndDeleted() {
        int math = division("Math");
        int art = division("Art");
        student("STU1", "Alice", math);
        student("STU2", "Bob", art);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.click("btnmor_icon");
        phone.click("btnSub");
        assertEquals(ManagerManageActivity.class, phone.top().getClass());
        addManager("Kim");
        addManager("Lee");
        String[][] m = managers();
        // Rows come back in insertion order, Kim then Lee.
        assertEquals("Kim Lee", m[0][1] + " " + m[1][1]);
        // The generated key must match the pattern the app produces.
        assertTrue(m[0][2], m[0][2].matches("1[A-Z]1[A-Z]{3}[1-46-9ZW]{1,2}"));
        assertTrue(phone.screen().contains("Lee"));

        phone.item("iv_manager", 0);                         // Kim's page
        assertEquals(ManagerInfo.class, phone.top().getClass());
        phone.type("memberName", "Kim Sun");
        phone.click("btnModify");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.successtomodify), phone.toast());
        String oldKey = m[0][2];
        phone.click("btnKeyChange");
        m = managers();
        assertEquals("Kim Sun", m[0][1]);
        assertFalse(oldKey.equals(m[0][2]));
        assertEquals(m[0][2], ((TextView) phone.find("memberKey")).getText().toString());

        phone.click("btnMember_add");
        // Each pick offers only divisions not yet mapped, so row 0 is Math the first time and Art
        // the second.
        phone.item("txtPop4", 0);                            // Math
        phone.click("btnMember_add");
        phone.item("txtPop4", 0);                            // Art, the one left
        assertEquals(2, mappings(m[0][0]).length);
        // The view for the second mapping, Art, is named multidivision/1/1, and clicking it asks
        // for confirmation.
        phone.click("multidivision/1/1");                    // take Art back
        phone.click("popup_yes");
        String[][] mine = mappings(m[0][0]);
        assertEquals(1, mine.length);
        assertEquals("Math", mine[0][2]);
        assertTrue(phone.screen().contains("Math"));
        phone.back();
        assertTrue(phone.screen().contains("Kim Sun"));

        // Row 1 is still Lee after Kim's rename.
        phone.item("iv_manager", 1);                         // Lee is renamed, then goes
        phone.type("memberName", "Lee Min");
        phone.click("btnModify");
        phone.click("btnDelete");
        phone.click("popup_yes");
        assertEquals(ManagerManageActivity.class, phone.top().getClass());
        assertEquals(1, managers().length);
        assertFalse(phone.screen().contains("Lee"));

        logout();
        // The key comes from the rows read after btnKeyChange, so it is Kim's new key.
        assertEquals(MainTab.class, login(m[0][2]).getClass());   // Kim sees Math only
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Alice") && !screen.contains("Bob") && !screen.contains("Art"));
    }

    @Test
    public void aManagerIsAddedAfterTheListFailedToLoad() {
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.click("btnmor_icon");
        // The network is off only while btnSub opens, so the first list load fails; a manager
        // added once it is back must still be saved and shown.
        phone.network(false);                                 // no network while the list loads
        phone.click("btnSub");
        phone.network(true);
        addManager("Kim");
        assertEquals("Kim", managers()[0][1]);
        assertTrue(phone.screen().contains("Kim"));
    }
}
