/*
 * Checks the memo screen that opens as the first item of a student row's QuickAction on Main. A
 * new student's memo opens empty with no progress dialog left showing. Saved text comes back from
 * the server exactly, including a backslash and a newline, and is shown again when the memo is
 * reopened. When the server stops answering, the screen shows the network failure toast and no
 * progress dialog stays up.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A student's memo, opened from the student row's QuickAction menu on Main. */
public class MemoActivityTest extends StandInTest {

    /** SnsProgress's dialog shows no text the screen could name. */
    private static boolean progressShown() {
        // True if any dialog Robolectric has recorded as shown is still showing; dialogs that were
        // dismissed do not count.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    @Test
    public void memoOpensEmptyForANewStudentIsSavedAndReadBack() {
        int d = division("Math");
        int alice = student("K1111", "Alice", d);
        int bob = student("K2222", "Bob", d);
        login(ADMIN_KEY);
        phone.click("btnMemo");                                    // Alice's row: the QuickAction menu
        // The QuickAction menu shows the memo label, quoted as the screen dump quotes view text.
        assertTrue(phone.screen().contains("\"" + RuntimeEnvironment.getApplication().getString(R.string.memo) + "\""));
        phone.click("tv_title");                                   // its first item: the memo
        assertEquals(MemoActivity.class, phone.top().getClass());
        String screen = phone.screen();
        assertTrue(screen.contains("Memo (Alice)"));
        assertFalse(progressShown());                              // no memo yet: not blocked by the progress
        // The screen dump quotes an EditText's text after its id, so no quoted text after the
        // title field means it opened empty.
        assertFalse(screen.contains("EditText #title \""));

        // The backslash and the newline test that the text survives saving and loading unchanged.
        phone.type("title", "Alice's notes: fractions \\ decimals\nCall on Friday");
        phone.click("btnSave");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.saved), phone.toast());
        assertEquals("Alice's notes: fractions \\ decimals\nCall on Friday", rows(DBHandler.SelectMemo(HOST, alice, INSTITUTE))[0][0]);
        // The memo is stored against Alice only.
        assertEquals(0, rows(DBHandler.SelectMemo(HOST, bob, INSTITUTE)).length);   // Bob has none yet

        phone.back();
        phone.click("btnMemo");
        phone.click("tv_title");
        // In the dump the newline is written as the two characters \n while the backslash stays
        // single, so the stored text is read back exactly.
        assertTrue(phone.screen().contains("EditText #title \"Alice's notes: fractions \\ decimals\\nCall on Friday\""));
    }

    @Test
    public void memoScreenSaysSoWhenTheServerDoesNotAnswer() {
        student("K1111", "Alice", division("Math"));
        login(ADMIN_KEY);
        backend.stop();                                            // the phone loses its connection
        phone.click("btnMemo");
        phone.click("tv_title");
        // The failed load must not leave the progress dialog blocking the screen.
        assertFalse(progressShown());
        assertEquals(string(R.string.networkfail), phone.toast());
    }
}
