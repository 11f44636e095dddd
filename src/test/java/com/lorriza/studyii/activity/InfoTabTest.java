package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import org.junit.Test;

/** Info pages: InfoTab from MainTab btnInfo, InfoListView's two lists, InfoView's pages. */
public class InfoTabTest extends StandInTest {

    @Test
    public void infoTabListsEducationInfoAndNewsAndOpensTheirPages() {
        login(ADMIN_KEY);
        phone.click("btnmor_icon");
        phone.click("btnInfo");
        assertEquals(InfoTab.class, phone.top().getClass());
        assertEquals(InfoListView.class, phone.front().getClass());
        String edu = phone.screen();
        assertTrue(edu.indexOf("Sleep and study") < edu.indexOf("Reading at home"));   // newest first
        assertTrue(edu.contains("Ten minutes a day"));
        assertFalse(edu.contains("Studyii news"));
        phone.tab(1);
        assertTrue(phone.screen().contains("New attendance photos"));
        assertFalse(phone.screen().contains("Reading at home"));

        MainListTabTest.touchRow(phone, "iv_member", 0);
        assertEquals(InfoView.class, phone.top().getClass());
        assertEquals("http://dbserver2.studyhub.example/info/news/photos",
                shadowOf((WebView) phone.top().findViewById(R.id.webView)).getLastLoadedUrl());
        phone.back();
        assertEquals(InfoTab.class, phone.top().getClass());
    }
}
