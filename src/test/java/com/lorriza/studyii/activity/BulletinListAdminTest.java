/*
 * One scenario runs through three boards. An admin posts a picture bulletin to a division board, a
 * picture bulletin to the institute board and a text item to the menu board. A parent of a student
 * in that division then reads all three. Along the way it checks the stored file name and served
 * thumbnails, and the push type of each board: 1 for the division, 2 for the institute, none for
 * the menu. It also checks the read count after the parent opens the post. The middle part runs
 * the main looper one task at a time to interleave two board refreshes with thumbnail loading.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorriza.studyii.DBHandler;

import java.awt.Color;

import org.junit.Test;

public class BulletinListAdminTest extends PostSteps {

    @Test
    public void adminWritesDivisionInstituteAndMenuBulletinsThatAParentReads() throws Exception {
        int math = division("Math");
        // Art is never posted to; it only shows that the board list holds other divisions too.
        int art = division("Art");
        int sid = student("STUKEY1", "Alice", math);
        DBHandler.InsertPushItem(HOST, "TOKEN1", sid, math, INSTITUTE);
        // A 640x480 picture is prepared for the gallery picks below.
        picture("a.jpg", 640, 480, Color.RED);
        login(ADMIN_KEY);
        phone.tab(1);                                        // GroupListViewActivity: the boards
        assertTrue(phone.screen().contains("Art"));
        phone.item("root", 1);
        assertEquals(BulletinListAdmin.class, phone.top().getClass());
        phone.click("btnWriting");
        phone.type("title", "Math test on Friday");
        phone.click("album2_btn");
        pickFromGallery(0);
        phone.click("send");
        assertTrue(phone.screen().contains("Math test on Friday"));
        String[] row = rows(DBHandler.SelectBulletinListContentsByDivisionWithSave(HOST, 16, math, true, 0))[0];
        // The stored name ends with "_" plus the division ID and "d.jpg", e.g. "_3d.jpg" for
        // division 3.
        assertTrue(row[3], row[3].endsWith("_" + math + "d.jpg"));
        // Division bulletins keep their thumbnail under the division's number in a "small" folder.
        assertNotNull(served("images/" + INSTITUTE + "/Bulletin/" + math + "/small/" + row[3]));
        assertEquals("1", backend.sentPushes().get(0).get("type"));
        phone.back();

        phone.tab(2);                                        // the institute's board
        phone.click("btnWriting2");
        phone.type("title", "Closed on Monday");
        phone.click("album2_btn");
        pickFromGallery(0);
        phone.click("send");
        assertTrue(phone.screen().contains("Closed on Monday"));
        row = rows(DBHandler.SelectBulletinListContentsByInstituteWithSave(HOST, 16, INSTITUTE, true, 0))[0];
        // Institute bulletins use an "All" folder in place of a division number.
        assertNotNull(served("images/" + INSTITUTE + "/Bulletin/All/small/" + row[3]));
        assertEquals("2", backend.sentPushes().get(1).get("type"));
        tap("iv_member", "Closed on Monday");
        phone.click("btnModify");                            // the picture shows while editing
        assertTrue(((android.widget.ImageView) phone.find("photo")).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        phone.back();
        phone.back();

        phone.tab(0);
        phone.click("btnmor_icon");
        phone.click("btnMenu");                              // Customization 0x20: the menu board
        phone.click("btnWriting");
        phone.type("title", "Lunch: noodles");
        phone.click("send");
        assertEquals("Lunch: noodles", rows(DBHandler.SelectMenuListContentsByInstituteWithSave(HOST, 16, INSTITUTE, true, 0))[0][1]);
        // The count stays at the two bulletin pushes after the menu item is written.
        assertEquals(2, backend.sentPushes().size());        // no push for the menu

        logout();
        login("STUKEY1");
        phone.tab(1);
        assertTrue(phone.screen().contains("Math test on Friday"));
        BulletinList board = (BulletinList) phone.front();
        board.startThreadUpdateItem();                       // a push refreshes the board
        posted();
        shadowOf(Looper.getMainLooper()).runOneTask();       // its bulletins are back (that task alone), their thumbnails queued
        posted();                                            // the thumbnails are in, not yet shown
        board.startThreadUpdateItem();                       // another push empties the board again
        phone.settle();
        // After the second refresh, the first list item still holds its thumbnail bitmap, so a
        // refresh must keep images loaded in between.
        assertNotNull(board.list.get(0).bitmap);
        tap("iv_member", "Math test on Friday");
        assertEquals(Contents.class, phone.top().getClass());
        // Column 4 reads "1" once the parent has opened the post.
        assertEquals("1", rows(DBHandler.SelectBulletinListContentsByDivision(HOST, 16, sid, true, 0))[0][4]);
        phone.back();
        phone.tab(2);
        assertTrue(phone.screen().contains("Closed on Monday"));
        // The parent reaches the menu board from the institute tab.
        phone.click("btnMenu");
        assertTrue(phone.screen().contains("Lunch: noodles"));
    }
}
