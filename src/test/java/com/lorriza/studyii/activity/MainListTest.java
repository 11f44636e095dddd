/*
 * Tests MainList, one student's post list opened from MainTab. The first test seeds 17 posts and
 * checks paging: 15 posts plus a more row, then the rest once the more row comes into view. The
 * second drives a reload, thumbnail loading and a deletion one main-looper task at a time. It
 * checks that thumbnails fetched before the deletion end up on their own posts, and that back
 * reloads the students before MainTab shows.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lorriza.studyii.DBHandler;

import org.junit.Test;

public class MainListTest extends PostSteps {

    @Test
    public void postsComeFifteenAPageAndTheSixteenthRowBringsTheNext() throws Exception {
        int sid = student("STUKEY1", "Alice", division("Math"));
        // Each post's seconds are 10 + k, so Post 17, at 10:00:27, is the newest and shows first.
        for (int k = 1; k <= 17; k++) {
            DBHandler.InsertContent("http://appsrvr02.example", sid, INSTITUTE, -1, "Post " + k, "2024-01-01 10:00:" + (10 + k),
                    "../../../nophoto.jpg", 0, 0, 0, "", -1);
        }
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        ListView list = (ListView) phone.find("iv_member");
        assertEquals(16, list.getAdapter().getCount());      // 15 posts and the "more" row
        assertTrue(phone.screen().contains("Post 17"));
        // With 17 posts in all, the next page holds the last 2, so the 16 rows become 17 posts
        // with no more row left.
        list.setSelection(15);                               // the "more" row comes into view
        phone.settle();
        assertEquals(17, list.getAdapter().getCount());
        list.setSelection(16);
        phone.settle();
        // The quotes keep the titles Post 10 to Post 17 from matching Post 1.
        assertTrue(phone.screen().contains("\"Post 1\""));
    }

    @Test
    public void thumbnailsStillLoadingGoToTheirOwnPostsWhenOneIsDeletedAndBackReloadsTheStudentsInTheBackground() throws Exception {
        int sid = student("STUKEY1", "Alice", division("Math"));
        seedPost(sid, "Older", 1);
        seedPost(sid, "Newer", 1);
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        MainList posts = (MainList) phone.top();
        posts.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("bHideStatusChanged", true));   // Contents hid a post: the list loads again
        posted();
        shadowOf(Looper.getMainLooper()).runOneTask();       // the posts are back (that task alone), their thumbnails queued
        posted();                                            // the thumbnails are in, not yet shown
        posts.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("bDeleted", true).putExtra("Index", 0));   // Contents deleted "Newer"
        phone.settle();
        // Thumbnails were fetched while Newer sat at index 0. After Newer is deleted, Older moves
        // to index 0 and must still carry its own bitmap.
        assertEquals("Older", posts.list.get(0).title);
        assertNotNull(posts.list.get(0).bitmap);
        posts.onBackPressed();                               // Main's students are loaded again, off the UI thread
        // Back does not finish at once while the students are reloading; MainTab only comes to the
        // top after settling.
        assertFalse(posts.isFinishing());
        phone.settle();
        assertEquals(MainTab.class, phone.top().getClass());
    }
}
