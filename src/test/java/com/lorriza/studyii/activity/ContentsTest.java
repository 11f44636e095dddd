/*
 * Covers a post's detail screen from both sides. A parent opening a post raises its view count and
 * must write more than one character of feedback. The parent sees the feedback stored and shown
 * exactly as typed, backslash included, then reports the post and hides and unhides it. Staff see
 * the parent's feedback, answer it in the second field, and delete the post. The delete removes
 * the row and the served small and large pictures. Query row 1 is "Reading test" throughout, and
 * row 0 is "Math homework".
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;

import org.junit.Test;

public class ContentsTest extends PostSteps {

    @Test
    public void parentReadsPostAnswersItHidesAndShowsItAgain() throws Exception {
        int d = division("Math");
        int sid = student("STUKEY1", "Alice", d);
        seedPost(sid, "Reading test", 1);
        seedPost(sid, "Math homework", 0);
        login("STUKEY1");
        assertEquals(MainListTab.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Reading test"));
        tap("iv_member", "Reading test");
        assertEquals(Contents.class, phone.front().getClass());
        assertEquals("1", rows(DBHandler.SelectContents(HOST, 16, sid, true, 0))[1][4]);   // view count

        // A single character is refused with the morethanone popup.
        phone.type("feedbackField", "x");
        phone.click("btnFeedbackWrite");
        assertTrue(phone.screen().contains(string(R.string.morethanone)));
        phone.click("popup_yes");
        phone.type("feedbackField", "Thank you, teacher. It's \\ clear");
        phone.click("btnFeedbackWrite");
        assertEquals("Thank you, teacher. It's \\ clear", rows(DBHandler.SelectContents(HOST, 16, sid, true, 0))[1][5]);
        // The screen is compared with the text as typed, backslash and apostrophe included.
        assertTrue(phone.screen().contains("#feedbackText \"Thank you, teacher. It's \\ clear\""));   // as typed, not as sent
        phone.click("btnFeedbackModify");
        assertTrue(phone.screen().contains("#feedbackField \"Thank you, teacher. It's \\ clear\""));
        // A parent's feedback pushes type "60"; a staff reply pushes "6" in the next test.
        assertEquals("60", backend.sentPushes().get(0).get("type"));

        phone.click("report");
        phone.menuItem("action_report1");
        assertEquals("\uc2e0\uace0\ud558\uc600\uc2b5\ub2c8\ub2e4.", phone.toast());   // "reported"
        phone.click("report");
        phone.menuItem("action_delete1");                    // hide it from my list
        // Column 12 is "1" once hidden and "0" again once shown.
        assertEquals("1", rows(DBHandler.SelectContents(HOST, 16, sid, true, 0))[1][12]);
        // In the list, the hidden post's title gives way to the hidden message, which is tapped to
        // reopen it.
        assertTrue(!phone.screen().contains("Reading test"));
        tap("iv_member", "\uc228\uae30\uae30 \ucc98\ub9ac\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");   // "hidden"
        phone.click("report");
        phone.menuItem("action_delete1");                    // and show it again
        assertEquals("0", rows(DBHandler.SelectContents(HOST, 16, sid, true, 0))[1][12]);
    }

    @Test
    public void staffAnswersTheFeedbackAndDeletesThePost() throws Exception {
        int d = division("Math");
        int sid = student("STUKEY1", "Alice", d);
        // A token is registered here so that the staff reply's push has a recipient.
        DBHandler.InsertPushItem(HOST, "TOKEN1", sid, d, INSTITUTE);
        String fname = seedPost(sid, "Reading test", 2);
        seedPost(sid, "Math homework", 0);
        // The content ID comes from row 1, so the feedback lands on "Reading test".
        int cid = number(rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[1][0]);
        DBHandler.UpdateFeedback(HOST, "Thanks", cid);
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        tap("iv_member", "Reading test");
        assertTrue(phone.screen().contains("Thanks"));
        phone.type("feedbackField2", "You're welcome \\ Alice");
        phone.click("btnFeedbackWrite2");
        // Column 9 holds the staff reply, kept as typed.
        assertEquals("You're welcome \\ Alice", rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[1][9]);
        assertTrue(phone.screen().contains("#feedbackText2 \"You're welcome \\ Alice\""));
        phone.click("btnFeedbackModify2");
        assertTrue(phone.screen().contains("#feedbackField2 \"You're welcome \\ Alice\""));
        assertEquals("6", backend.sentPushes().get(0).get("type"));

        String dir = "images/" + INSTITUTE + "/" + sid + "/";
        assertNotNull(served(dir + "small/" + fname));
        phone.click("btnDelete");
        phone.click("popup_yes");
        assertEquals(MainList.class, phone.top().getClass());
        assertTrue(!phone.screen().contains("Reading test"));
        assertEquals(1, rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0)).length);
        // Both the small picture and the second large picture, named with "_1", must be gone from
        // the server.
        assertNull(served(dir + "small/" + fname));
        assertNull(served(dir + "large/" + fname.replace(".jpg", "_1.jpg")));
    }
}
