package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lorriza.studyii.DBHandler;

import org.junit.Test;

public class MainListTest extends PostSteps {

    @Test
    public void postsComeFifteenAPageAndTheSixteenthRowBringsTheNext() throws Exception {
        int sid = student("STUKEY1", "Alice", division("Math"));
        for (int k = 1; k <= 17; k++) {
            DBHandler.InsertContent("http://appsrvr02.example", sid, INSTITUTE, -1, "Post " + k, "2024-01-01 10:00:" + (10 + k),
                    "../../../nophoto.jpg", 0, 0, 0, "", -1);
        }
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        ListView list = (ListView) phone.find("iv_member");
        assertEquals(16, list.getAdapter().getCount());      // 15 posts and the "more" row
        assertTrue(phone.screen().contains("Post 17"));
        list.setSelection(15);                               // the "more" row comes into view
        phone.settle();
        assertEquals(17, list.getAdapter().getCount());
        list.setSelection(16);
        phone.settle();
        assertTrue(phone.screen().contains("\"Post 1\""));
    }
}
