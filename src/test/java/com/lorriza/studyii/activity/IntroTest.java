/*
 * Checks where Intro sends each kind of access key. The administrator key reaches MainTab with
 * iLevel 1 and the institute's divisions. A manager key reaches MainTab limited to its mapped
 * divisions with iLevel 3. A student key reaches MainListTab with iLevel 2, saves the key and
 * registers one push item. It also checks that a saved key skips the key screen on the next start,
 * that empty and unknown keys stay on Intro with their own messages, and that a stopped backend
 * gives the server-unavailable message.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IntroTest extends StandInTest {

    /**
     * Casts Robolectric's application to the app's own class so tests can read iLevel, the role
     * level set by login.
     */
    private static AndromedaApplication app() {
        return (AndromedaApplication) RuntimeEnvironment.getApplication();
    }


    @Test
    public void newUserSeesTheKeyScreen() {
        phone.open(Intro.class, null);
        assertTrue(phone.find("keyinput") instanceof EditText);
        assertEquals(Intro.class, phone.front().getClass());
        phone.find("btn_ok");
    }

    @Test
    public void administratorReachesMainTabWithTheSeededInstitute() {
        int d = division("Math");
        student("STUKEY1", "Alice", d);
        Activity home = login(ADMIN_KEY);
        assertEquals(MainTab.class, home.getClass());
        assertEquals(1, app().iLevel);
        assertEquals(INSTITUTE, home.getIntent().getIntExtra("InstituteID", -1));
        assertTrue(home.getIntent().getStringExtra("divisionInfo").contains("Math"));
        assertTrue(phone.screen().contains("Alice"));
    }

    @Test
    public void managerReachesMainTabWithOnlyItsDivisions() {
        int mine = division("Math");
        int other = division("Art");
        student("STUKEY1", "Alice", mine);
        student("STUKEY2", "Bob", other);
        DBHandler.InsertManager(HOST, "Kim", "MGRKEY1", INSTITUTE);
        // Row 0, column 0 of the manager list is Kim's id, because Kim is the only manager
        // inserted.
        int manager = number(rows(DBHandler.SelectManagerList(HOST, INSTITUTE, ADMIN_KEY))[0][0]);
        // Mapping the manager to Math alone is what keeps Bob, who is in Art, off the manager's
        // screen.
        DBHandler.InsertMapping(HOST, manager, mine, "Math");

        Activity home = login("MGRKEY1");
        assertEquals(MainTab.class, home.getClass());
        assertEquals(3, app().iLevel);
        assertEquals(manager, home.getIntent().getIntExtra("ManagerID", -1));
        String screen = phone.screen();
        assertTrue(screen.contains("Alice"));
        assertTrue(!screen.contains("Bob"));
    }

    @Test
    public void parentReachesMainListTabWithTheChildsNameAndRegistersForPush() {
        int d = division("Math");
        int sid = student("STUKEY1", "Alice", d);
        Activity home = login("STUKEY1");
        assertEquals(MainListTab.class, home.getClass());
        assertEquals(2, app().iLevel);
        assertEquals(sid, home.getIntent().getIntExtra("StudentID", -1));
        assertTrue(phone.screen().contains("Alice"));
        assertEquals("STUKEY1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("STUDYII1073", Context.MODE_PRIVATE).getString("myAccessKey", ""));
        // Exactly one push row for the student shows the login registered the device once.
        assertEquals(1, rows(DBHandler.SelectPushItemsByStudentID(HOST, sid)).length);
    }

    @Test
    public void savedKeyLogsInAtOnceOnTheNextStart() {
        login(ADMIN_KEY);
        // Finishing and settling ends the session but leaves the saved key in preferences, so
        // reopening Intro logs straight in.
        phone.top().finish();
        phone.settle();
        assertEquals(MainTab.class, phone.open(Intro.class, null).getClass());
    }

    @Test
    public void unknownAndEmptyKeysStayOnTheKeyScreenWithTheirMessages() {
        phone.open(Intro.class, null);
        // An empty key is answered with a toast, while an unknown key leaves a message on screen,
        // so the two cases are checked in different ways.
        phone.click("btn_ok");
        assertEquals(string(R.string.accesskey), phone.toast());
        phone.type("keyinput", "NOSUCHKEY");
        phone.click("btn_ok");
        assertEquals(Intro.class, phone.top().getClass());
        assertTrue(phone.screen().contains(string(R.string.wrongkeytryagain)));
        phone.find("keyinput");
    }

    @Test
    public void unreachableBackendSaysServerUnavailable() {
        // With the backend stopped the key request fails, and the user must stay on Intro.
        backend.stop();
        login(ADMIN_KEY);
        assertEquals(Intro.class, phone.top().getClass());
        assertTrue(phone.screen().contains(string(R.string.serverunavailable)));
    }
}
