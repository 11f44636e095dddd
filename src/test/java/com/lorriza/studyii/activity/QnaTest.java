/*
 * Checks the question-and-answer flow between a parent and the institute. Each test seeds
 * divisions, students and messages through DBHandler, then drives the app through the shared phone
 * driver. It compares what QnaListActivity holds with what the store returns. The helpers render
 * both sides in the same "id text" form, so one string comparison checks order, ids and texts
 * together.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Q&A between a parent (MainListTab's Q&A tab) and the institute (MainTab btnChat, QnaListActivity). */
public class QnaTest extends StandInTest {



    /**
     * Opens the compose box with the given button, types into the one input field, then sends.
     * Both the parent's question and the institute's answer are sent with btnChatReply, whichever
     * button opened the box.
     */
    private void send(String button, String text) {
        phone.click(button);
        phone.type("feedbackField2", text);
        phone.click("btnChatReply");
    }

    /** The messages shown by QnaListActivity, top first: "id text". */
    private String shown() {
        StringBuilder b = new StringBuilder();
        // Reads the activity's own list rather than the screen text, so the ids it holds can be
        // compared with the stored ones.
        for (QnaData q : ((QnaListActivity) phone.front()).list) b.append(q.messageID).append(' ').append(q.message).append('\n');
        return b.toString();
    }

    /** The student's messages as stored, newest first: "id text". */
    private static String stored(int sid) {
        StringBuilder b = new StringBuilder();
        // Column 0 is taken as the id and column 1 as the text, matching the layout of shown().
        for (String[] r : rows(DBHandler.SelectQnaByStudent(HOST, sid, INSTITUTE, true, 0, 20, -2, 1))) b.append(r[0]).append(' ').append(r[1]).append('\n');
        return b.toString();
    }

    private View row(int i) {
        // Index i is counted among the ListView's child views, which are the rows currently laid
        // out, not the adapter's items.
        return ((ListView) phone.find("ChattingMainList")).getChildAt(i);
    }

    @Test
    public void parentAsksTheAdministratorAnswersAndDeletesAndTheParentSeesTheAnswer() {
        int d = division("Math");
        int alice = student("STUKEY1", "Alice", d);
        student("STUKEY2", "Bob", d);
        login(ADMIN_KEY);
        phone.click("btnChat");                                   // nothing asked yet
        assertTrue(phone.screen().contains(string(R.string.nocontents)));
        logout();

        login("STUKEY1");
        phone.tab(3);
        send("btnChatReply2", "When is the exam?");
        send("btnChatReply2", "Is there homework?");
        // The store assigns the ids, so they are stripped and only the texts and their
        // newest-first order are compared.
        assertEquals("Is there homework?\nWhen is the exam?\n", stored(alice).replaceAll("\\d+ ", ""));
        // An exact match needs the same ids in the same order, so rows added after sending must
        // not keep placeholder ids.
        assertEquals(stored(alice), shown());                      // the new rows carry their stored ids
        logout();

        login(ADMIN_KEY);
        phone.click("btnChat");
        String list = phone.screen();
        // Newest first: the later question must appear above the earlier one on the screen.
        assertTrue(list.contains("Alice") && list.indexOf("Is there homework?") < list.indexOf("When is the exam?"));
        phone.touch("ChattingList", 1);                           // the older question
        assertEquals(QnaListActivity.class, phone.top().getClass());
        // In this list row 1 is "When is the exam?", which gets "On Friday"; row 0, the newer
        // question, gets "No".
        row(1).findViewById(R.id.btnChatSave1).performClick();
        phone.settle();
        phone.type("feedbackField2", "On Friday");
        phone.click("btnChatReply");
        row(0).findViewById(R.id.btnChatSave1).performClick();
        phone.settle();
        phone.type("feedbackField2", "No");
        phone.click("btnChatReply");
        row(0).findViewById(R.id.btnChatDelete2).performClick();  // only the answer "No"
        phone.settle();
        phone.click("popup_yes");
        // Column 5 holds the answer: the newest question's answer is empty after the delete, and
        // the older one's answer is kept.
        String[][] q = rows(DBHandler.SelectQnaByStudent(HOST, alice, INSTITUTE, true, 0, 16, -2, 1));
        assertEquals("", q[0][5]);
        assertEquals("On Friday", q[1][5]);
        logout();

        login("STUKEY1");
        phone.tab(3);
        String screen = phone.screen();
        assertTrue(screen.contains(string(R.string.answerfrominst)) && screen.contains("On Friday"));
        // After its answer was deleted, "Is there homework?" is unanswered again, so the parent
        // may delete it.
        row(0).findViewById(R.id.btnChatDelete).performClick();   // the parent deletes the unanswered question
        phone.settle();
        phone.click("popup_yes");
        assertEquals("When is the exam?\n", stored(alice).replaceAll("\\d+ ", ""));
        assertFalse(phone.screen().contains("Is there homework?"));
    }

    @Test
    public void theInstitutesMessagesKeepTheirIdsSoARefreshAddsNoDuplicate() {
        int d = division("Math");
        int alice = student("STUKEY1", "Alice", d);
        DBHandler.InsertQna(HOST, "Hello", alice, INSTITUTE, 1, -2);
        login(ADMIN_KEY);
        phone.click("btnMemo");                                    // the student's QuickAction, its Q&A item
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((android.view.ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(3).performClick();
        phone.settle();
        send("btnChatReply2", "Class starts at 5");
        send("btnChatReply2", "Bring a pen");
        QnaListActivity qna = (QnaListActivity) phone.front();
        // The Refresh extra makes the open list reload. Ids kept from sending keep "Hello" plus
        // the two new messages at 3 rather than 5.
        qna.onNewIntent(new Intent().putExtra("Refresh", true));   // a push's notification tapped
        phone.settle();
        assertEquals(stored(alice), shown());
        assertEquals(3, qna.list.size());
    }

    @Test
    public void theListsShowFifteenMessagesAndLoadTheOlderOnesOnRequest() {
        int d = division("Math");
        int alice = student("STUKEY1", "Alice", d);
        // The test expects each "+" in these texts to appear as a space by the time it is shown,
        // as in "Question 17".
        for (int i = 1; i <= 17; i++) DBHandler.InsertQna(HOST, "Question+" + i, alice, INSTITUTE, 1, -2);
        login(ADMIN_KEY);
        phone.click("btnChat");
        ListView list = (ListView) phone.find("ChattingList");
        // The list holds the newest 15 of the 17, and btnMore adds the 2 older ones at the end.
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("Question 17", ((QnaData) list.getAdapter().getItem(0)).message);
        phone.click("btnMore");
        assertEquals(17, list.getAdapter().getCount());
        assertEquals("Question 1", ((QnaData) list.getAdapter().getItem(16)).message);
        phone.touch("ChattingList", 0);                           // the student's own list: 15 and a "more" row
        // 15 messages plus one extra row whose messageID is -1 marks that more can be loaded.
        assertEquals(16, ((QnaListActivity) phone.front()).list.size());
        assertEquals(-1, ((QnaListActivity) phone.front()).list.get(15).messageID);
        ((ListView) phone.find("ChattingMainList")).setSelection(15);   // scrolled to its end
        phone.settle();
        // Scrolling to that row loads the rest, so the list then matches all 17 stored messages.
        assertEquals(stored(alice), shown());
    }

    @Test
    public void managerSeesItsDivisionsQuestionsAndAnswersUnderItsName() {
        int math = division("Math");
        int art = division("Art");
        int alice = student("STUKEY1", "Alice", math);
        int bob = student("STUKEY2", "Bob", art);
        DBHandler.InsertQna(HOST, "Math+question", alice, INSTITUTE, 1, -2);
        DBHandler.InsertQna(HOST, "Art+question", bob, INSTITUTE, 1, -2);
        DBHandler.InsertManager(HOST, "Kim", "MGRKEY1", INSTITUTE);
        // Only one manager exists, so the first row's column 0 is its id.
        int manager = number(rows(DBHandler.SelectManagerList(HOST, INSTITUTE, ADMIN_KEY))[0][0]);
        DBHandler.InsertMapping(HOST, manager, math, "Math");
        login("MGRKEY1");
        phone.click("btnChat");
        // The manager is mapped only to Math, so Bob's Art question is left out.
        assertEquals(1, ((ListView) phone.find("ChattingList")).getAdapter().getCount());
        assertTrue(phone.screen().contains("Math question"));
        phone.touch("ChattingList", 0);
        send("btnChatSave1", "Here is the answer");
        String[] q = rows(DBHandler.SelectQnaByStudent(HOST, alice, INSTITUTE, true, 0, 16, -2, 1))[0];
        // Column 9 records who answered: the manager's name rather than the institute's.
        assertEquals("Here is the answer|Kim", q[5] + "|" + q[9]);
    }
}
