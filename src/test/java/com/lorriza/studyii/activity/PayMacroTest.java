/*
 * Checks the administrator's pay tools from Main's more menu. It covers the macro list (add, edit,
 * delete, pick, network failure and the 20-macro cap in Writing) and pay alarms sent to students
 * chosen by D-day or by hand. It also follows the alarm to the parent's card-pay web page, which
 * differs by the institute's seed. A last test covers the message to the service and a push sent
 * from member management. The helpers read macros back from the server and find list rows by the
 * text they show.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.Phone;
import com.lorriza.studyii.host.StandInTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import studyii.backend.Backend;

/** Macros, pay alarms and their pay button, the message to the service and the push to a student's parents. */
public class PayMacroTest extends StandInTest {



    /**
     * Logs in as administrator and opens entry 1 of the pay popup; each test calls it once, from a
     * logged-out phone.
     */
    private void openPayAlarm() {
        login(ADMIN_KEY);
        phone.click("btnmor_icon");
        phone.click("btnPay");
        phone.touch("txtPop4", 1);                                  // "Payment reminder"
    }

    /** The stored macros, newest first. */
    private static String macros() {
        // Joins column 1 of each stored macro, each followed by '|', so an empty list gives "" and
        // two macros give "B|A|".
        StringBuilder b = new StringBuilder();
        for (String[] r : rows(DBHandler.SelectMacroByInstituteID(HOST, INSTITUTE))) b.append(r[1]).append('|');
        return b.toString();
    }

    /**
     * Returns the first laid-out child of the list whose gathered text contains text, so a button
     * inside that very row can be clicked; otherwise it fails the test with the missing text.
     */
    private View row(String list, String text) {
        ViewGroup l = (ViewGroup) phone.find(list);
        for (int i = 0; i < l.getChildCount(); i++) if (textOf(l.getChildAt(i)).contains(text)) return l.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /**
     * Gathers text depth-first: a TextView (and so an EditText) gives its own text, a group joins
     * its children's text with spaces, and any other view gives "".
     */
    private static String textOf(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(textOf(((ViewGroup) v).getChildAt(i))).append(' ');
        return b.toString();
    }

    @Test
    public void payAlarmMacrosAreAddedEditedDeletedAndPickedWithQuotesAndBackslashesKept() {
        openPayAlarm();
        phone.click("btnMacro");
        phone.type("macroInput", "Pay by Friday, it's due");
        phone.click("btnAdd");
        phone.type("macroInput", "Fees: C:\\fees\\");
        phone.click("btnAdd");
        // Newest first, and the backslashes are stored as typed.
        assertEquals("Fees: C:\\fees\\|Pay by Friday, it's due|", macros());
        phone.click("btn_macro_modify");                              // the newest
        phone.type("macroModify", "Fees: 'monthly'");
        phone.click("btn_macro_save");
        // settle runs the work the save has posted before the server is read again.
        phone.settle();
        assertEquals("Fees: 'monthly'|Pay by Friday, it's due|", macros());
        // Several rows share the delete button id, so the button is found inside the row that
        // shows the macro.
        row("macroList", "Pay by Friday").findViewById(R.id.btn_macro_delete).performClick();
        phone.settle();
        phone.click("popup_yes");
        phone.settle();
        assertEquals("Fees: 'monthly'|", macros());
        // Touching a macro row copies its text into the input.
        phone.touch("macroList", 0);                                  // picked into the alarm's text
        assertEquals("Fees: 'monthly'", ((EditText) phone.find("macroInput")).getText().toString());

        phone.click("btnMacro");
        // The network is down only while the add is sent, so the failure dialog must appear and
        // the add button be usable again.
        phone.network(false);
        phone.type("macroInput", "Lost");
        phone.click("btnAdd");
        phone.network(true);
        assertTrue(phone.screen().contains(string(R.string.networkfail)));
        phone.click("popup_yes");
        assertTrue(phone.find("btnAdd").isEnabled());                 // the next one can be added
    }

    @Test
    public void writingsMacroDialogPutsAMacroIntoThePostAndRefusesTheTwentyFirst() {
        int math = division("Math");
        student("STUKEY1", "Alice", math);
        // Twenty macros are seeded with '+' between words; the post receives "Well done 20", so
        // the plus signs come back as spaces and the newest is at row 0.
        for (int i = 1; i <= 20; i++) DBHandler.InsertMacro(HOST, "Well+done+" + i, INSTITUTE);
        login(ADMIN_KEY);
        phone.touch("iv_member", 1);                                  // Alice
        phone.click("btnWriting");
        assertEquals(Writing.class, phone.top().getClass());
        phone.click("macro");
        phone.type("macroInput", "One more");
        phone.click("btnAdd");
        // The twenty-first macro is refused with the no-more-registration message.
        assertTrue(phone.screen().contains(string(R.string.nomoreregistration)));
        phone.click("popup_yes");
        phone.touch("macroList", 0);
        assertEquals("Well done 20", ((EditText) phone.find("title")).getText().toString());
    }

    @Test
    public void payAlarmGoesToTheStudentsChosenByDdayAndByHandAndTheParentGetsACardButton() {
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        int bob = student("STUKEY2", "Bob", math);
        int carol = student("STUKEY3", "Carol", math);
        // The web pay values are 3 for Alice, 5 for Bob and 7 for Carol, and the amounts differ,
        // so each stored amount shows whose alarm it is.
        backend.webPay(alice, 3, 150000);                            // pay dates and amounts are set on the web site
        backend.webPay(bob, 5, 90000);
        backend.webPay(carol, 7, 120000);
        openPayAlarm();
        phone.click("btnAlarm");                                      // nobody chosen yet
        assertTrue(phone.screen().contains(string(R.string.choosemorethanone)));
        phone.click("popup_yes");
        phone.click("btnSelect");
        phone.touch("txtPop4", 3);                                    // D-day 3: Alice
        // Carol is checked by hand, so Bob alone is left out.
        row("checkList", "Carol").findViewById(R.id.checkBox).performClick();
        phone.settle();
        phone.type("macroInput", "Tuition is due, it's time");
        phone.click("btnAlarm");
        assertTrue(phone.screen().contains(string(R.string.askpayalarm)));
        phone.click("popup_yes");
        assertEquals(string(R.string.sendsuccess), phone.toast());
        String[] a = rows(DBHandler.SelectQnaByStudent(HOST, alice, INSTITUTE, true, 0, 16, -2, 1))[0];
        // Column 1 holds the alarm's text and column 8 the amount.
        assertEquals("Tuition is due, it's time|150000|1", a[1] + "|" + a[8] + "|" + a[10]);
        assertEquals("120000", rows(DBHandler.SelectQnaByStudent(HOST, carol, INSTITUTE, true, 0, 16, -2, 1))[0][8]);
        // Bob was chosen by neither the D-day nor by hand, so he gets no alarm.
        assertEquals(0, rows(DBHandler.SelectQnaByStudent(HOST, bob, INSTITUTE, true, 0, 16, -2, 1)).length);
        logout();

        login("STUKEY1");                                             // Customization 0x08: the card pay page
        phone.tab(3);
        phone.click("btnCard");
        assertEquals(PayWebViewActivity.class, phone.top().getClass());
        String url = shadowOf((WebView) phone.find("webView")).getLastLoadedUrl();
        // The card page URL carries Alice's id, the alarm's message id (column 0 of her row) and
        // its amount.
        assertTrue(url, url.contains("paysystem/parent/paysystem.php?student_id=" + alice) && url.contains("&message_id=" + a[0] + "&amount=150000"));
    }

    @Test
    public void withTheHsPayLinkTheAlarmCarriesALinkThatTheParentsPayButtonOpens() throws Exception {
        backend.stop();                                               // an institute with Customization 0x40 (and not 0x08)
        Path seed = Files.createTempFile("seed", ".properties");
        // This seed also gives a custId and custKey, which the stored link must carry.
        Files.writeString(seed, "institute.name=Studyii Academy\ninstitute.adminKey=ADMIN1234\ninstitute.customization=66\ninstitute.custId=CUST7\ninstitute.custKey=K7\n");
        backend = new Backend(seed, Files.createTempDirectory("backend"));
        phone = new Phone(backend.start(0), backend.httpsProxyPort());
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        student("STUKEY2", "Bob", math);
        backend.webPay(alice, 0, 50000);
        openPayAlarm();
        phone.click("btnSelect");
        phone.touch("txtPop4", 0);
        phone.click("btnAlarm");
        phone.click("popup_yes");
        // Column 11 of the alarm row holds the pay link.
        String link = rows(DBHandler.SelectQnaByStudent(HOST, alice, INSTITUTE, true, 0, 16, -2, 1))[0][11];
        assertTrue(link, link.startsWith("http://") && link.contains("custId=CUST7"));
        logout();

        login("STUKEY1");
        phone.tab(3);
        phone.click("btnCard");
        assertEquals(PayHSWebViewActivity.class, phone.top().getClass());
        // The parent's pay button opens exactly the stored link in the HS web view.
        assertEquals(link, shadowOf((WebView) phone.find("webView")).getLastLoadedUrl());
    }

    @Test
    public void administratorWritesToTheServiceAndPushesAStudentsParents() {
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        student("STUKEY2", "Bob", math);
        login("STUKEY1");                                             // the parent's phone registers for pushes
        logout();
        login(ADMIN_KEY);
        phone.click("btnAskb2");
        phone.type("askb2Contact", "010-1234-5678");
        phone.type("askb2Input", "Please add a dark mode & more");
        phone.click("btnSendb2");
        // The backend records the report as three lines: a header with the platform and institute,
        // then the contact, then the message, with the & kept as typed.
        assertEquals("android 1 " + INSTITUTE + " -1\n010-1234-5678\nPlease add a dark mode & more", backend.reports().get(0));

        phone.click("btnMemo");                                       // Alice's QuickAction: member management
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(2).performClick();
        // settle lets the QuickAction click open MemberManage before the class check.
        phone.settle();
        assertEquals(MemberManage.class, phone.top().getClass());
        phone.click("btnPush");
        assertTrue(phone.screen().contains(string(R.string.askpushagain)));
        phone.click("popup_yes");
        phone.settle();
        // The last push the backend sent is the one just confirmed.
        Map<String, String> sent = backend.sentPushes().get(backend.sentPushes().size() - 1);
        // The push has type 0 and an aid equal to Alice's id.
        assertEquals("0|" + alice, sent.get("type") + "|" + sent.get("aid"));
        // The push went to the token stored for Alice when her parent's phone logged in.
        assertEquals(rows(DBHandler.SelectPushItemsByStudentID(HOST, alice))[0][0], sent.get("token"));
    }
}
