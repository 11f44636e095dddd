/*
 * Drives the info screens through the simulated phone. In the first test an administrator opens
 * InfoTab from MainTab's more menu, reads the education list newest first, switches to the news
 * list, and opens a news row in InfoView's web page, which back returns from. In the second test a
 * parent under the seeded customization sees no pay button. The backend and phone are then rebuilt
 * from a copy of the seed file with only the customization value changed. After that, the pay
 * button opens InfoView on a pay page for the newly created student's id.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorriza.studyii.R;
import com.lorriza.studyii.host.Phone;
import com.lorriza.studyii.host.StandInTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import studyii.backend.Backend;

/** Info pages: InfoTab from MainTab btnInfo, InfoListView's two lists, InfoView's pages. */
public class InfoTabTest extends StandInTest {

    @Test
    public void infoTabListsEducationInfoAndNewsAndOpensTheirPages() {
        login(ADMIN_KEY);
        // Failing with the screen dump as the message shows what was actually on screen when the
        // landing activity is wrong.
        if (phone.top().getClass() != MainTab.class) org.junit.Assert.fail(phone.screen());
        phone.click("btnmor_icon");
        phone.click("btnInfo");
        assertEquals(InfoTab.class, phone.top().getClass());
        assertEquals(InfoListView.class, phone.front().getClass());
        // The dumped screen text lists rows in display order, so comparing indexOf positions
        // checks the list order.
        String edu = phone.screen();
        assertTrue(edu.indexOf("Sleep and study") < edu.indexOf("Reading at home"));   // newest first
        assertTrue(edu.contains("Ten minutes a day"));
        assertFalse(edu.contains("Studyii news"));
        phone.tab(1);
        assertTrue(phone.screen().contains("New attendance photos"));
        assertFalse(phone.screen().contains("Reading at home"));

        // Row 0 of the news list is the news item whose page URL is expected below.
        phone.touch("iv_member", 0);
        assertEquals(InfoView.class, phone.top().getClass());
        assertEquals("http://dbserver2.studyhub.example/info/news/photos",
                shadowOf((WebView) phone.top().findViewById(R.id.webView)).getLastLoadedUrl());
        phone.back();
        assertEquals(InfoTab.class, phone.top().getClass());
    }

    @Test
    public void thePayButtonOfAPrepaidInstituteOpensItsPayPageInInfoView() throws Exception {
        student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        assertFalse(phone.screen().contains("btnPay"));       // Customization 42: no new pay system
        // The first session must be torn down before a new backend and phone replace it. Finishing
        // and settling ends the activity, and clearing the saved preferences stops the old key
        // from logging in at once on the new phone.
        phone.top().finish();
        phone.settle();
        MainListTabTest.prefs().edit().clear().commit();
        backend.stop();
        // Only the customization line is changed, in a temporary copy, so the checked-in seed file
        // stays as other tests expect it.
        Path seed = Files.createTempFile("seed", ".properties");
        Files.writeString(seed, Files.readString(Paths.get("stubs/server/seed.properties"))
                .replace("institute.customization=42", "institute.customization=170"));   // 42 | 0x80
        backend = new Backend(seed, Files.createTempDirectory("backend"));
        phone = new Phone(backend.start(0), backend.httpsProxyPort());
        // The new backend starts on a fresh temporary data directory, so the student is created
        // again and its new id is kept for the URL check.
        int alice = student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        phone.click("btnPay");
        assertEquals(InfoView.class, phone.top().getClass());
        String url = shadowOf((WebView) phone.top().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://dbserver2.studyhub.example/paysystem/parent/paysystem.php?student_id=" + alice));
    }
}
