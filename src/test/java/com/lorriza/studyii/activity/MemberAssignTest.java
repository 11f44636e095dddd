package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.Phone;
import com.lorriza.studyii.host.StandInTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import studyii.backend.Backend;

public class MemberAssignTest extends StandInTest {

    /**
     * Reads the shown text of the view with this id; the cast throws ClassCastException if the id
     * names a view that is not a TextView.
     */
    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /**
     * Fills in the name, opens the division popup, picks the entry at that popup position (a
     * position, not a division id) and submits; the assignment screen must already be open.
     */
    private void assign(String name, int division) {
        phone.type("memberName", name);
        phone.click("btnGroup");
        phone.item("txtPop4", division);
        phone.click("btnSubmit");
    }

    @Test
    public void aNewStudentGetsAKeyInTheChosenDivisionAndTheListShowsIt() {
        int math = division("Math");
        int art = division("Art");
        student("STU1", "Alice", math);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.rotate();                                    // rotated: the students are still counted
        phone.click("btnmor_icon");
        phone.click("btnMember");
        assertEquals(MemberAssign.class, phone.top().getClass());
        // The count and limit are shown as text; with only Alice seeded, the count reads "1".
        assertEquals("1", text("count"));
        assertEquals("100", text("limit"));
        phone.type("memberName", "Dave");
        phone.click("btnGroup");
        phone.item("txtPop4", 1);                            // Art
        phone.click("btnGroup");                             // looked again, kept it
        // Closing the reopened popup with its no button leaves the earlier choice in place, so the
        // button still reads Art.
        phone.click("popup_no");
        assertEquals("Art", text("btnGroup"));
        phone.click("btnSubmit");
        assertEquals(MainTab.class, phone.top().getClass());

        // Row 0 is Alice and row 1 the newly added Dave; column 0 holds the name, 1 the student
        // id, 2 the key and 4 the division id.
        String[][] students = rows(DBHandler.SelectInstitutesInfoData(HOST, INSTITUTE, true, ADMIN_KEY, 1));
        assertEquals(2, students.length);
        assertEquals("Dave", students[1][0]);
        assertEquals(String.valueOf(art), students[1][4]);
        // The key must be two capitals, a digit, two capitals and one or two digits from 3 to 8,
        // for example "AB1CD45"; the key is the failure message, so a mismatch shows it.
        assertTrue(students[1][2], students[1][2].matches("[A-Z]{2}[0-9][A-Z]{2}[3-8]{1,2}"));
        // Looking the key up again must give the same student id; the returned id is trimmed
        // before comparing.
        assertEquals(students[1][1], DBHandler.GetStudentIDByKey(HOST, students[1][2]).trim());
        // Expanding group 1 (Art) puts Dave's row into the list.
        phone.group("iv_member", 1);
        assertTrue(phone.screen().contains("Dave"));
    }

    @Test
    public void theLimitCountsEachStudentOnceWhateverItsDivisions() throws Exception {
        // The default institute is replaced, so the backend is rebuilt from a fresh seed file and
        // an empty document root.
        backend.stop();                                      // an institute that may have 3 students
        Path seed = Files.createTempFile("seed", ".properties");
        Files.writeString(seed, "institute.name=Small\ninstitute.adminKey=ADMIN1234\ninstitute.customization=58\ninstitute.limit=3\n");
        Path docroot = Files.createTempDirectory("backend");
        backend = new Backend(seed, docroot);
        // The phone is rebuilt against the new backend's port and proxy port, since the old one
        // pointed at the stopped server.
        phone = new Phone(backend.start(0), backend.httpsProxyPort());
        int math = division("Math");
        int art = division("Art");
        int alice = student("STU1", "Alice", math);
        // Alice is also put in Art, giving three membership rows for two students, which the count
        // must not double.
        DBHandler.AddStudentNewDivision(HOST, art, alice);
        student("STU2", "Bob", art);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.click("btnmor_icon");
        phone.click("btnMember");                            // 2 students, though 3 rows
        assertEquals("2", text("count"));
        assign("Carol", 0);
        // Carol's student id (column 1) is found by her name, so the check does not depend on row
        // order.
        String carol = Arrays.stream(rows(DBHandler.SelectInstitutesInfoData(HOST, INSTITUTE, true, ADMIN_KEY, 1)))
                .filter(r -> r[0].equals("Carol")).findFirst().get()[1];
        assertTrue(Files.isDirectory(docroot.resolve("images/" + INSTITUTE + "/" + carol + "/small")));   // her pictures' folder
        // With 3 students against a limit of 3, the screen is refused: MainTab stays on top and
        // shows the over-limit text.
        phone.click("btnMember");                            // 3 of 3
        assertEquals(MainTab.class, phone.top().getClass());
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.exceedlimit)));
        // Four rows remain (Alice twice, Bob and Carol), so the refusal added nothing.
        assertEquals(4, rows(DBHandler.SelectInstitutesInfoData(HOST, INSTITUTE, true, ADMIN_KEY, 1)).length);
    }

    @Test
    public void aManagerAddsAStudentToItsOwnDivisionButNoDivisions() {
        int math = division("Math");
        division("Art");
        student("STU1", "Alice", math);
        // The manager's id is read from row 0 of the manager list and mapped to Math only.
        DBHandler.InsertManager(HOST, "Kim", "MGRKEY1", INSTITUTE);
        DBHandler.InsertMapping(HOST, number(rows(DBHandler.SelectManagerList(HOST, INSTITUTE, ADMIN_KEY))[0][0]), math, "Math");
        assertEquals(MainTab.class, login("MGRKEY1").getClass());
        phone.click("btnmor_icon");
        phone.click("btnMember");
        // For a manager, the division button starts on its own division.
        assertEquals("Math", text("btnGroup"));
        phone.click("btnGroup");
        assertTrue(!phone.screen().contains("Art"));
        phone.click("popup_no");
        // Position 0 is Math, the only division the popup offers.
        assign("Eve", 0);
        String[][] students = rows(DBHandler.SelectInstitutesInfoData(HOST, INSTITUTE, true, ADMIN_KEY, 1));
        // Name and division are joined so one assertion shows both on failure.
        assertEquals("Eve " + math, students[1][0] + " " + students[1][4]);
        // A manager pressing add gets the no-privilege message, which popup_yes dismisses.
        phone.click("btnAdd");
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.nopriv)));
        phone.click("popup_yes");
        phone.click("btnmor_icon");                          // the extra buttons go, the list has room
        assertTrue(phone.screen(), phone.screen().contains("Eve"));
    }
}
