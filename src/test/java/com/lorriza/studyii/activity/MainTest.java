/*
 * Walks MainTab's student list as administrator. It covers students grouped by division, sorting
 * toggled by latest post, and search across groups. It also checks that each QuickAction item
 * opens its screen, a no-phone dialog or a dial request. It ends by tapping a student to open
 * MainList with that student's posts.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends StandInTest {

    private static final int MEMO = 0, MANAGE = 2, QNA = 3, PHONE = 4;   // the QuickAction's items, Customization 42

    /**
     * Opens the QuickAction of the given student row through its btnMemo and picks the item at the
     * given index from the constants above.
     */
    private void quickAction(int row, int item) {
        phone.click("btnMemo", row);
        phone.click("tv_title", item);
    }

    @Test
    public void studentListSearchSortQuickActionAndTap() {
        int math = division("Math");
        int art = division("Art");
        student("STU1", "Alice", math);
        int bob = student("STU2", "Bob", math);
        student("STU3", "Carol", art);
        DBHandler.InsertContent(HOST, bob, INSTITUTE, math, "Old news", "2020-01-02 10:00:00", "", 0, 0, 0, "", -1);
        assertEquals(MainTab.class, login(ADMIN_KEY).getClass());
        // Opening group 0, Math, shows Alice and Bob while Carol's Art group stays closed.
        phone.group("iv_member", 0);
        String screen = phone.screen();
        assertTrue(screen, screen.indexOf("Math") < screen.indexOf("Alice") && screen.indexOf("Alice") < screen.indexOf("Bob")
                && !screen.contains("Carol"));

        phone.click("btn_sorting");                          // by latest post: Bob's is the oldest
        screen = phone.screen();
        assertTrue(screen, screen.indexOf("Bob") < screen.indexOf("Alice"));
        // A second press brings back Alice before Bob.
        phone.click("btn_sorting");
        screen = phone.screen();
        assertTrue(screen, screen.indexOf("Alice") < screen.indexOf("Bob"));

        phone.type("search_text", "car");                   // group 0 stays open
        screen = phone.screen();
        // Lowercase car finds Carol, and both the non-matching students and the Math header
        // disappear.
        assertTrue(screen, screen.contains("Carol") && !screen.contains("Alice") && !screen.contains("Math"));
        // Clearing the search makes rows 0 and 1 mean Alice and Bob again for the QuickAction
        // calls below.
        phone.type("search_text", "");
        quickAction(1, MANAGE);                              // Bob's page
        assertEquals(MemberManage.class, phone.top().getClass());
        assertEquals("STU2", ((TextView) phone.find("memberKey")).getText().toString());
        phone.back();
        quickAction(0, PHONE);                               // Alice has no phone yet
        assertTrue(phone.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.nophone)));
        phone.click("popup_yes");
        // Bob's number is added after login; the phone item finds it when the QuickAction is
        // opened again.
        DBHandler.InsertPNumber(HOST, INSTITUTE, bob, "010-1234-5678", "Mother");
        quickAction(1, PHONE);
        // Choosing row 0 of the numbers sends an ACTION_DIAL request with a tel: URI, which the
        // phone records as an outside request.
        phone.item("txtPop4", 0);
        assertEquals(Intent.ACTION_DIAL, phone.lastOutsideRequest().getAction());
        assertEquals("tel:010-1234-5678", phone.lastOutsideRequest().getDataString());
        quickAction(0, MEMO);
        assertEquals(MemoActivity.class, phone.top().getClass());
        phone.back();
        quickAction(0, QNA);
        assertEquals(QnaListActivity.class, phone.top().getClass());
        phone.back();

        // Group 0, child 1 is Bob within Math.
        phone.child("iv_member", 0, 1);                      // tapping Bob opens his posts
        assertEquals(MainList.class, phone.top().getClass());
        assertEquals(bob, phone.top().getIntent().getIntExtra("StudentID", -1));
        assertTrue(phone.screen().contains("Old news"));
        assertFalse(phone.screen().contains("Carol"));
    }
}
