/*
 * Covers the settings screen: push and quiet-hour options saved to shared preferences, the "save
 * all pictures" download for parents, and institute info and logout. Each test logs in through the
 * shared driver and opens btnSetting. It then checks the preferences read through
 * MainListTabTest.prefs(), files written to the device's Pictures folder, or rows left in
 * DBHandler. Each getBoolean default is the opposite of the expected value, so a key that was
 * never written fails the assertion.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.CheckBox;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.StandInTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Settings (SettingViewActivity) from MainListTab and MainTab. */
public class SettingViewActivityTest extends StandInTest {

    /**
     * Opens the time dialog behind the button, sets hour and minute, and confirms with the
     * dialog's yes button.
     */
    private void pickTime(String button, int hour, int minute) {
        phone.click(button);
        phone.time(hour, minute);
        phone.click("popup_yes");
    }

    @Test
    public void pushOffThenQuietHoursAndNoPopupAreSavedForThePushService() {
        student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        phone.click("btnSetting");
        phone.click("alarmBox");                               // no push at all
        // While push is off the quiet-hour start button is disabled.
        assertFalse(phone.find("btnAlarmstart").isEnabled());
        phone.click("btnAlarmsetting");
        assertEquals(MainListTab.class, phone.top().getClass());
        assertFalse(MainListTabTest.prefs().getBoolean("bGetPush", true));

        phone.click("btnSetting");
        // The screen reopens showing the saved off state; the next click turns push back on.
        assertTrue(((CheckBox) phone.find("alarmBox")).isChecked());
        phone.click("alarmBox");
        pickTime("btnAlarmstart", 7, 5);
        pickTime("btnAlarmend", 20, 30);
        // Picking both times turns on the quiet-hours box by itself.
        assertTrue(((CheckBox) phone.find("alarmBox2")).isChecked());
        phone.click("alarmBox3");                              // no popup
        phone.click("btnAlarmsetting");
        assertEquals(string(R.string.saved), phone.toast());
        assertTrue(MainListTabTest.prefs().getBoolean("bGetPush", false));
        assertTrue(MainListTabTest.prefs().getBoolean("bTimePush", false));
        assertFalse(MainListTabTest.prefs().getBoolean("bPopupAlarm", true));
        // Times are saved as zero-padded "HH:mm", so 7:05 becomes "07:05".
        assertEquals("07:05", MainListTabTest.prefs().getString("alarmstart", ""));
        assertEquals("20:30", MainListTabTest.prefs().getString("alarmend", ""));
    }

    @Test
    public void saveAllDownloadsTheChildsPicturesAndOnlyParentsHaveIt() throws Exception {
        int alice = student("STUKEY1", "Alice", division("Math"));
        File jpg = File.createTempFile("pic", ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        String folder = "images/" + INSTITUTE + "/" + alice + "/large/";
        // Both files go into the child's "large" folder, which the download reads from.
        Helper.uploadFile(jpg.getPath(), folder, "2026_12_01_10_00_00.jpg", false, false);
        Helper.uploadFile(jpg.getPath(), folder, "2026_12_02_10_00_00.jpg", false, false);
        // The listing is split on "<br>", and one fewer than the number of pieces must equal the
        // two uploaded files.
        assertEquals(2, DBHandler.ReadFileList("http://server.example", INSTITUTE, alice).split("<br>").length - 1);

        // Registers a test provider under the media authority, so pictures the app adds to the
        // device gallery have somewhere to go.
        org.robolectric.Robolectric.setupContentProvider(com.lorriza.studyii.host.DevicePictures.class, "media");
        login("STUKEY1");
        phone.click("btnSetting");
        phone.click("btnPicAlldown");
        phone.click("popup_no");                               // changed their mind: nothing saved
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // After a cancel the Pictures folder is either missing or empty.
        assertFalse(pictures.exists() && pictures.list().length > 0);
        phone.click("btnPicAlldown");
        phone.click("popup_yes");
        File[] days = pictures.listFiles();
        // One save makes one folder, named from the app name, holding both pictures. The size
        // check rules out empty or stub files.
        assertEquals(1, days.length);
        assertTrue(days[0].getName().startsWith(string(R.string.app_name)));
        assertEquals(2, days[0].list().length);
        assertTrue(Arrays.stream(days[0].listFiles()).allMatch(f -> f.length() > 100));
        phone.back();
        phone.top().finish();
        phone.settle();

        // Clearing the preferences drops the parent's saved key before the admin logs in.
        MainListTabTest.prefs().edit().clear().commit();
        login(ADMIN_KEY);
        phone.click("btnSetting");
        assertEquals(SettingViewActivity.class, phone.top().getClass());
        // The screen text lists view ids here, so presence checks the buttons shown.
        assertTrue(phone.screen().contains("btnInstituteInfo"));   // Customization 0x08
        assertFalse(phone.screen().contains("btnPicAlldown"));
    }

    @Test
    public void instituteInfoThenLogoutForgetsTheKeyAndThePushRegistration() {
        int alice = student("STUKEY1", "Alice", division("Math"));
        login("STUKEY1");
        phone.click("btnSetting");
        phone.click("btnInstituteInfo");
        assertTrue(phone.screen().contains("Studyii Academy\\nOpen 9:00-22:00"));
        phone.click("popup_yes");
        phone.click("btnLogout");
        phone.click("popup_no");                               // cancelled: still logged in
        assertEquals("STUKEY1", MainListTabTest.prefs().getString("myAccessKey", ""));
        phone.click("btnLogout");
        phone.click("popup_yes");
        // A confirmed logout closes every screen, the home one included.
        assertNull(phone.top());                               // the home closed too
        assertEquals("", MainListTabTest.prefs().getString("myAccessKey", ""));
        // Logout also removes the student's push registration rows from the store.
        assertEquals(0, rows(DBHandler.SelectPushItemsByStudentID(HOST, alice)).length);
        // With the key gone, a fresh start must show the key input field again.
        phone.open(Intro.class, null);
        phone.find("keyinput");
    }
}
