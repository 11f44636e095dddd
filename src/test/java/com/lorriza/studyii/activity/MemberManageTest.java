/*
 * Checks the member management screen, which opens as the third item of a student row's
 * QuickAction in the main list. The manage helper opens it and confirms it is on top, and most
 * actions close it, so the tests reopen it before each further step. The first test covers copying
 * and sharing the key, sending a push, and adding phone numbers typed by hand or taken from a
 * contact card. The others cover moving, renaming and deleting a student, and a student who
 * belongs to two divisions.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.Phone;
import com.lorriza.studyii.host.StandInTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import studyii.backend.Backend;

public class MemberManageTest extends StandInTest {


    /** The student list's row, opened at "Manage member" of its QuickAction. */
    private void manage(int row) {
        // Taps the memo button of that list row and then the QuickAction's third title (index 2);
        // the class check makes a wrong row or menu fail here rather than later.
        phone.click("btnMemo", row);
        phone.click("tv_title", 2);
        assertEquals(MemberManage.class, phone.top().getClass());
    }

    /**
     * All students as the administrator sees them: column 0 is the name, 1 the student id and 4
     * the division id.
     */
    private String[][] students() {
        return rows(DBHandler.SelectInstitutesInfoData(HOST, INSTITUTE, true, ADMIN_KEY, 1));
    }

    /**
     * Popup entry 0 is the typed entry (entry 1 goes to the contacts, as the first test shows);
     * the name and number are filled in and confirmed.
     */
    private void addPhone(String name, String number) {
        phone.click("btnPhone_add");
        phone.item("txtPop4", 0);
        phone.type("et_content", name);
        phone.type("et_content2", number);
        phone.click("popup_yes");
    }

    @Test
    public void phonesByHandAndFromTheContactsKeyAndPush() throws Exception {
        int math = division("Math");
        student("STU1", "Alice", math);
        int bob = student("STU2", "Bob", math);
        // A push token for Bob in Math gives the push button a recipient.
        DBHandler.InsertPushItem(HOST, "token-1", bob, math, INSTITUTE);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        // Row 1 is Bob, as the key field then shows.
        manage(1);
        assertEquals("STU2", ((TextView) phone.find("memberKey")).getText().toString());
        assertTrue(phone.screen().contains("1 people"));

        phone.click("btnKeycopy");
        // Copying shows the toast and puts the bare key on the system clipboard.
        assertEquals(string(R.string.copytoclipboard), phone.toast());
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("STU2", clip.getPrimaryClip().getItemAt(0).getText().toString());
        phone.click("btnCopy");
        // Sharing goes out as a chooser, so the shared text sits in the EXTRA_INTENT of the last
        // outside request; it must name the student and the key.
        Intent shared = phone.lastOutsideRequest().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Bob 인증키 : STU2"));
        phone.click("btnPush");
        phone.click("popup_yes");
        // The backend records each push it sends; the first one carries Bob's token and type "0".
        assertEquals("token-1", backend.sentPushes().get(0).get("token"));
        assertEquals("0", backend.sentPushes().get(0).get("type"));

        addPhone("Mother", "");                             // no number: nothing is added
        // The empty-number warning appears and is dismissed, and no row is stored.
        assertTrue(phone.screen().contains(string(R.string.fillhoneinfo)));
        phone.click("popup_yes");
        addPhone("Mother", "010-1111-2222");
        assertEquals(string(R.string.addsuccess), phone.toast());
        // A successful add leaves the screen, so it is opened again before the contact entry.
        manage(1);
        phone.click("btnPhone_add");
        phone.item("txtPop4", 1);
        phone.button(-1);                                    // allow reading the contacts
        // A one-entry vCard stands in for the picked contact; its TEL value fills the number
        // field.
        File card = File.createTempFile("father", ".vcf");
        Files.writeString(card.toPath(), "BEGIN:VCARD\nVERSION:3.0\nFN:Father\nTEL;TYPE=CELL:010-3333-4444\nEND:VCARD\n");
        phone.pick(card);
        assertEquals("010-3333-4444", ((TextView) phone.find("et_content2")).getText().toString());
        phone.click("popup_yes");
        String[][] phones = rows(DBHandler.SelectPNumber(HOST, INSTITUTE, bob));
        assertEquals(2, phones.length);
        // Numbers come back in insertion order, with the name in column 1 and the number in column
        // 0.
        assertEquals("Mother 010-1111-2222 Father 010-3333-4444", phones[0][1] + " " + phones[0][0] + " " + phones[1][1] + " " + phones[1][0]);

        manage(1);
        assertTrue(phone.screen().contains("010-3333-4444"));
        phone.click("multiphone/0/2");                       // Mother's delete button
        // After the delete only Father's row is left, both on the server and on the screen.
        phones = rows(DBHandler.SelectPNumber(HOST, INSTITUTE, bob));
        assertEquals(1, phones.length);
        assertEquals("Father", phones[0][1]);
        assertTrue(!phone.screen().contains("010-1111-2222"));
    }

    @Test
    public void renameMoveAndDelete() {
        int math = division("Math");
        int art = division("Art");
        int alice = student("STU1", "Alice", math);
        student("STU2", "Bob", math);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        // Expanding Math lists Alice at row 0 and Bob at row 1.
        phone.group("iv_member", 0);
        manage(1);
        // The activity is kept so its result intent can be read after the move or rename finishes
        // it.
        Activity bob = phone.top();
        phone.click("multidivision/0/1");                    // move from Math ...
        phone.item("txtPop4", 0);                            // ... to Art, the one other division
        // The move is stored on the server at once, with no further confirmation.
        assertEquals(String.valueOf(art), students()[1][4]);
        assertEquals("Art", shadowOf(bob).getResultIntent().getStringExtra("divisionName"));   // the one he is in now

        phone.group("iv_member", 1);
        manage(1);
        bob = phone.top();
        phone.type("memberName", "Robert");
        phone.click("btnModify");
        // The new name is saved and the list shows it; the result still names Art, where Bob now
        // is.
        assertEquals("Robert", students()[1][0]);
        assertTrue(phone.screen().contains("Robert"));
        assertEquals("Art", shadowOf(bob).getResultIntent().getStringExtra("divisionName"));

        // Row 0 is Alice, who is deleted after the two confirmations.
        manage(0);
        phone.click("btnDelete");
        phone.click("popup_yes");
        phone.click("popup_no");                             // the second question's "confirm"
        assertEquals(1, students().length);
        assertEquals("Robert", students()[0][0]);
        // The delete also removes her additional info rows, not only the student row.
        assertEquals(0, rows(DBHandler.SelectAdditionalStudentInfo(HOST, alice, "STU1")).length);
        assertTrue(!phone.screen().contains("Alice"));
    }

    @Test
    public void aStudentInTwoDivisionsIsListedInBothAndLeavesOne() throws Exception {
        backend.stop();                                      // an institute with Customization 0x10
        Path seed = Files.createTempFile("seed", ".properties");
        // This seed raises the limit to 10 for the two-division test.
        Files.writeString(seed, "institute.name=Multi\ninstitute.adminKey=ADMIN1234\ninstitute.customization=58\ninstitute.limit=10\n");
        backend = new Backend(seed, Files.createTempDirectory("backend"));
        phone = new Phone(backend.start(0), backend.httpsProxyPort());
        int math = division("Math");
        int art = division("Art");
        int alice = student("STU1", "Alice", math);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        phone.group("iv_member", 0);
        manage(0);
        // The add-division popup offers only the divisions she is not in yet.
        phone.click("btnMember_add");
        phone.item("txtPop4", 0);                            // Art
        String[][] rows = students();
        assertEquals(2, rows.length);
        // Both rows share one student id and differ only in division (Math, then Art).
        assertEquals(rows[0][1], rows[1][1]);
        assertEquals(math + " " + art, rows[0][4] + " " + rows[1][4]);
        assertEquals(2, number(DBHandler.MinStudentsDivision(HOST, math)));

        manage(0);
        assertTrue(phone.screen().contains("Art"));
        phone.click("multidivision/0/2");                    // leave Math
        phone.click("popup_yes");
        rows = students();
        assertEquals(1, rows.length);
        assertEquals(String.valueOf(art), rows[0][4]);
        // Leaving one division keeps her additional info, because she is still in Art.
        assertEquals(1, rows(DBHandler.SelectAdditionalStudentInfo(HOST, alice, "STU1")).length);

        DBHandler.DeleteStudentWithKey(HOST, alice, "STU1");  // another phone removes her meanwhile
        phone.group("iv_member", 1);
        manage(0);
        phone.click("btnMember_add");                        // none of her divisions is left: both are offered
        assertTrue(phone.screen().contains("Math"));
        phone.click("popup_no");
        phone.back();                                        // the screen is not held by its progress
        assertEquals(MainTab.class, phone.top().getClass());
    }
}
