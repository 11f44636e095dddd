/*
 * Checks three lists reached from MainTab that share the ReplyList view: parents' feedback, posts
 * sent and surveys. Helpers insert posts straight through DBHandler and log in a manager mapped to
 * one division. The feedback and writing tests page past 15 rows with btnMore and open the oldest
 * row in Contents. The survey tests create surveys on the backend's web side, have a parent answer
 * one in SurveyContents, write a second answer directly, and read the administrator's percentages.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import java.util.List;

import org.junit.Test;

/** MainTab's feedback list (btnReply), writing list (btnWriting) and surveys (btnVote, SurveyContents). */
public class MainTabListsTest extends StandInTest {


    /** A post about a student, as Writing sends it; returns its id. */
    private static int post(int sid, int did, String title, String datetime) {
        // The id is read back as the student's highest content id, which is this post only if no
        // other post for that student is inserted in between.
        DBHandler.InsertContent(HOST, sid, INSTITUTE, did, title, datetime, "", 0, 0, 0, "", -1);
        return number(DBHandler.MaxContentIDByStudentID(HOST, sid));
    }

    private int shownRows() {
        // Counts the rows in the ReplyList adapter, including rows added by btnMore.
        return ((ListView) phone.find("ReplyList")).getAdapter().getCount();
    }

    private void loginManager(int did, String dname) {
        DBHandler.InsertManager(HOST, "Kim", "MGRKEY1", INSTITUTE);
        // Row 0, column 0 is the only manager inserted, Kim.
        int manager = number(rows(DBHandler.SelectManagerList(HOST, INSTITUTE, ADMIN_KEY))[0][0]);
        DBHandler.InsertMapping(HOST, manager, did, dname);
        login("MGRKEY1");
    }

    @Test
    public void administratorPagesThroughTheParentsFeedbackAndOpensAPost() {
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        for (int i = 1; i <= 17; i++) {
            // Titles and feedback use + for spaces, and the screen shows them as spaces (Day+1
            // appears as Day 1). Day i is dated on the i-th, so a higher i is newer.
            int cid = post(alice, math, "Day+" + i, String.format("2026-01-%02d 10:00:00", i));
            if (i != 5) DBHandler.UpdateFeedback(HOST, "Thanks+" + i, cid);      // 16 with feedback
        }
        login(ADMIN_KEY);
        phone.click("btnReply");
        // Sixteen posts have feedback, since Day 5 has none: the first page shows the 15 newest,
        // and btnMore adds the sixteenth, Day 1, at row 15.
        assertEquals(15, shownRows());
        assertTrue(phone.screen().contains("Thanks 17"));
        phone.click("btnMore");
        assertEquals(16, shownRows());
        phone.touch("ReplyList", 15);                               // the oldest: Day 1
        assertEquals(Contents.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Day 1") && phone.screen().contains("Thanks 1"));
    }

    @Test
    public void managerSeesOnlyTheFeedbackOfItsDivisions() {
        int math = division("Math");
        int art = division("Art");
        // Each student's post gets feedback in its own division, so a manager mapped to Math must
        // see one row.
        DBHandler.UpdateFeedback(HOST, "Math+is+fun", post(student("STUKEY1", "Alice", math), math, "Sums", "2026-01-01 10:00:00"));
        DBHandler.UpdateFeedback(HOST, "Art+is+fun", post(student("STUKEY2", "Bob", art), art, "Colours", "2026-01-02 10:00:00"));
        loginManager(math, "Math");
        phone.click("btnReply");
        String screen = phone.screen();
        assertEquals(1, shownRows());
        assertTrue(screen.contains("Math is fun") && !screen.contains("Art is fun"));
    }

    @Test
    public void administratorPagesThroughThePostsSentAndOpensOne() {
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        int bob = student("STUKEY2", "Bob", math);
        for (int i = 1; i <= 16; i++) post(alice, math, "Day+" + i, String.format("2026-01-%02d 10:00:00", i));
        // Student ids are joined with _ for one post sent to both students. It is the newest, so
        // it comes first, and with the 16 single posts that makes 17 rows after btnMore, putting
        // the oldest, Day 1, at row 16.
        DBHandler.InsertMultipleContent(HOST, alice + "_" + bob, INSTITUTE, math, "To+both", "2026-02-01 10:00:00", "", 3, 0, "", -1);
        login(ADMIN_KEY);
        phone.click("btnmor_icon");
        phone.click("btnWriting");
        assertEquals(15, shownRows());
        assertTrue(phone.screen().contains("To both"));
        phone.click("btnMore");
        assertEquals(17, shownRows());
        phone.touch("ReplyList", 16);                               // the oldest: Day 1
        assertEquals(Contents.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Day 1"));
    }

    @Test
    public void managerMayNotSeeTheWritingList() {
        int math = division("Math");
        loginManager(math, "Math");
        phone.click("btnmor_icon");
        phone.click("btnWriting");
        assertTrue(phone.screen().contains(string(R.string.nopriv)));
    }

    @Test
    public void parentsAnswerASurveyAndTheAdministratorSeesTheCounts() {
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        int bob = student("STUKEY2", "Bob", math);
        int carol = student("STUKEY3", "Carol", math);
        // surveys are made on the institute's web site, not in the app: the stand-in's web side makes them
        backend.webSurvey(INSTITUTE, "Picnic", "Which day?", List.of("Saturday"), List.of(alice));
        // Trip goes to all three students. Column 0 of each option row is the option id, which the
        // clicks below use as the view name.
        int trip = backend.webSurvey(INSTITUTE, "Trip", "Where to?", List.of("Sea", "Hills"), List.of(alice, bob, carol));
        String[][] options = rows(DBHandler.SelectSurveyOptions(HOST, INSTITUTE, trip));

        login("STUKEY1");
        phone.touch("iv_member", 0);                                // the newest post: the survey
        assertEquals(SurveyContents.class, phone.top().getClass());
        phone.click("btnTrans");                                    // nothing chosen
        assertTrue(phone.screen().contains(string(R.string.mustchoose)));
        phone.click("popup_yes");
        phone.click(options[0][0]);
        phone.click(options[1][0]);                                 // one choice only: Sea is unticked
        phone.click("btnTrans");
        phone.click("popup_yes");
        assertEquals(string(R.string.sendsuccess), phone.toast());
        // Column 1 of Alice's answer row holds the option she chose.
        assertEquals(options[1][0], rows(DBHandler.SelectSurveyAnswer(HOST, INSTITUTE, trip, alice))[0][1]);
        // Bob's answer is written directly from his answer row (its column 0 and column 3) with
        // Sea's option id. Carol never answers, so Sea and Hills each get one of three recipients:
        // 1 / 3 = 33%.
        DBHandler.UpdateAnswer(HOST, INSTITUTE, bob, number(rows(DBHandler.SelectSurveyAnswer(HOST, INSTITUTE, trip, bob))[0][0]),
                Integer.parseInt(options[0][0]), rows(DBHandler.SelectSurveyAnswer(HOST, INSTITUTE, trip, bob))[0][3]);

        phone.touch("iv_member", 0);                                // answered: read only
        phone.find("finished");
        assertTrue(!phone.screen().contains("btnTrans"));
        phone.top().finish();
        phone.settle();
        // Row 0 of the survey list is the one expected to be Trip, which was created after Picnic.
        adminOpensSurvey(0);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("\"Sea\"") && screen.contains(" 33%"));
        assertTrue(screen, screen.contains("\"Hills\"") && screen.contains(" 33%"));
    }

    private void adminOpensSurvey(int row) {
        // Moves the session from the parent to the administrator before opening the survey list.
        logout();
        login(ADMIN_KEY);
        phone.click("btnmor_icon");
        phone.click("btnVote");
        phone.touch("ReplyList", row);
        assertEquals(SurveyContents.class, phone.top().getClass());
    }

    @Test
    public void surveyListAndASurveyWithNoAnswerRowsShowWithoutFailing() {
        // A survey sent to nobody has no answer rows; each option's share must still show as 0%.
        backend.webSurvey(INSTITUTE, "Empty", "Sent to nobody", List.of("Yes", "No"), List.of());
        login(ADMIN_KEY);
        phone.click("btnmor_icon");
        phone.click("btnVote");
        assertTrue(phone.screen().contains("Empty"));
        phone.touch("ReplyList", 0);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("\"Yes\"") && screen.contains(" 0%"));
    }
}
