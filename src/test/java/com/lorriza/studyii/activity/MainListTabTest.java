/*
 * Covers a parent's home, MainListTab, and a parent with more than one child. One test seeds each
 * post type for two students in two divisions, then walks the tabs. It checks that only the
 * child's own posts and division bulletins show, with notices, the child's Q&A, a calendar page
 * and a separate menu board. Another sets unread counts in shared preferences and follows how tab
 * backgrounds change as tabs open. The last two add a second child by key, switch between
 * children, and check the joined values saved in preferences and the login after a restart.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The parent's home (MainListTab) and more children (MainList btnAdd / btnSwitch). */
public class MainListTabTest extends StandInTest {

    /**
     * The app's preferences file; InfoTabTest also clears it through this helper.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("STUDYII1073", Context.MODE_PRIVATE);
    }


    /**
     * Inserts a post of the given content type, with the date's day digit set to type % 9 + 1. So
     * type 0 gets day 1, type 1 day 2, and types 2 and 20 both get day 3 (20 % 9 + 1 = 3). A sid
     * or did of -1 stands for a post not tied to one student or division.
     */
    static void post(int sid, int did, int type, String title) {
        DBHandler.InsertContent(HOST, sid, INSTITUTE, did, title, "2026-12-0" + (type % 9 + 1) + " 10:00:00", "", type, 1, 0, "", -1);
    }

    /** A finger on a list row that takes its own touches (the app's own list dialogs, the info list). */
    @Test
    public void parentHomeShowsTheChildsPostsBulletinsQnaCalendarAndMenuBoard() {
        int math = division("Math");
        int art = division("Art");
        int alice = student("STUKEY1", "Alice", math);
        int bob = student("STUKEY2", "Bob", art);
        // As the checks below show, type 0 goes to one student's posts, type 1 to a division's
        // bulletins, type 2 to the notice tab and type 20 only to the menu board.
        post(alice, math, 0, "Alice reads well");
        post(bob, art, 0, "Bob paints");
        post(-1, math, 1, "Math test on Friday");
        post(-1, art, 1, "Art trip");
        post(-1, -1, 2, "Closed on Monday");
        post(-1, -1, 20, "Lunch: noodles");
        login("STUKEY1");

        String home = phone.screen();
        assertEquals(MainList.class, phone.front().getClass());
        assertTrue(home.contains("Alice reads well"));
        assertFalse(home.contains("Bob paints"));
        phone.tab(1);
        assertEquals(BulletinList.class, phone.front().getClass());
        assertTrue(phone.screen().contains("Math test on Friday"));
        assertFalse(phone.screen().contains("Art trip"));
        phone.tab(2);
        assertTrue(phone.screen().contains("Closed on Monday"));
        phone.tab(3);
        assertTrue(phone.screen().contains("Q&A (Alice)"));
        phone.tab(4);
        // The calendar tab is a WebView; its last loaded URL must carry the child's id and the
        // institute id.
        String calendar = shadowOf((android.webkit.WebView) phone.front().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(calendar, calendar.contains("calendarview.php") && calendar.contains("sid=" + alice + "&iid=" + INSTITUTE));

        phone.click("btnMenu");                                // Customization 0x20
        assertEquals(BulletinList.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Lunch: noodles"));
        assertFalse(phone.screen().contains("Closed on Monday"));
    }

    @Test
    public void unreadBadgesShowOnTheirTabsUntilTheTabIsOpened() {
        student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        // Unread counts are written straight into preferences after login, and opening a tab must
        // reset its own count to 0.
        prefs().edit().putInt("NEW_TYPE_1", 2).putInt("NEW_TYPE_4", 1).commit();
        phone.tab(1);
        assertEquals(0, prefs().getInt("NEW_TYPE_1", -1));
        // Tab 3 keeps chat_m_d_n while it still has an unread count. Once opened it shows chat_m_n
        // while selected and chat_m_d after another tab is chosen, as tab 1 does with bbs2_n and
        // bbs2_d.
        assertEquals(R.drawable.bbs2_n, badge(1));
        assertEquals(R.drawable.chat_m_d_n, badge(3));
        phone.tab(0);
        assertEquals(R.drawable.bbs2_d, badge(1));
        assertEquals(R.drawable.chat_m_d_n, badge(3));
        phone.tab(3);
        assertEquals(0, prefs().getInt("NEW_TYPE_4", -1));
        assertEquals(R.drawable.chat_m_n, badge(3));
        phone.tab(0);
        assertEquals(R.drawable.chat_m_d, badge(3));
    }

    /**
     * Reads back the drawable resource a tab's background was created from, so badges are checked
     * by resource id.
     */
    private int badge(int tab) {
        View b = ((MainListTab) phone.top()).getTabHost().getTabWidget().getChildAt(tab);
        return shadowOf(b.getBackground()).getCreatedFromResId();
    }

    @Test
    public void aSecondChildIsAddedByItsKeyAndTheParentSwitchesBetweenThem() {
        int math = division("Math");
        int alice = student("STUKEY1", "Alice", math);
        int bob = student("STUKEY2", "Bob", division("Art"));
        post(bob, -1, 0, "Bob paints");
        login("STUKEY1");
        phone.click("btnAdd");
        phone.type("et_content", "NOSUCHKEY");
        phone.click("popup_yes");
        // Each error message is a dialog that must be dismissed with popup_yes before btnAdd is
        // pressed again.
        assertTrue(phone.screen().contains(string(R.string.wrongkey)));
        phone.click("popup_yes");
        phone.click("btnAdd");
        // The key of the child already logged in is refused with its own message.
        phone.type("et_content", "STUKEY1");
        phone.click("popup_yes");
        assertTrue(phone.screen().contains(string(R.string.alreadyregisered)));
        phone.click("popup_yes");
        phone.click("btnAdd");
        phone.type("et_content", "STUKEY2");
        phone.click("popup_yes");
        assertEquals(string(R.string.addsuccess), phone.toast());
        // A successful add also registers push for the added child.
        assertEquals(1, rows(DBHandler.SelectPushItemsByStudentID(HOST, bob)).length);

        phone.click("btnSwitch");
        // Row 1 of the switch list is Bob, the child added second; row 0 goes back to Alice.
        phone.touch("txtPop4", 1);
        assertEquals(MainListTab.class, phone.top().getClass());
        assertEquals(bob, phone.top().getIntent().getIntExtra("StudentID", -1));
        assertTrue(phone.screen().contains("Bob paints"));
        phone.click("btnSwitch");
        phone.touch("txtPop4", 0);
        assertEquals(alice, phone.top().getIntent().getIntExtra("StudentID", -1));
    }

    @Test
    public void severalChildrenKeepTheirKeysNamesAndIdsJoinedAndLogInAsTheFirst() {
        int alice = student("STUKEY1", "Alice", division("Math"));
        int bob = student("STUKEY2", "Bob", division("Art"));
        login("STUKEY1");
        phone.click("btnAdd");
        phone.type("et_content", "STUKEY2");
        phone.click("popup_yes");
        // After the add, preferences hold level 5 and keep key, name and id joined in login order.
        // Keys and ids are joined with _, and names with the literal separator _And_Ro_.
        assertEquals(5, prefs().getInt("iLevel", 0));
        assertEquals("STUKEY1_STUKEY2", prefs().getString("myAccessKey", ""));
        assertEquals("Alice_And_Ro_Bob", prefs().getString("myStudentName", ""));
        assertEquals(alice + "_" + bob, prefs().getString("myStudentID", ""));

        phone.top().finish();
        phone.settle();
        // On restart Intro uses the joined values, logs in as the first child, Alice, and still
        // offers the switch button.
        phone.open(Intro.class, null);
        assertEquals(MainListTab.class, phone.top().getClass());
        assertEquals(alice, phone.top().getIntent().getIntExtra("StudentID", -1));
        phone.find("btnSwitch");
    }
}
