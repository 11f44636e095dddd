package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;

import java.io.File;

import org.junit.Test;

public class ImagePageTest extends PostSteps {

    @Test
    public void picturesOfAPostAreSwipedSavedSharedAndOneIsDeleted() throws Exception {
        int d = division("Math");
        int sid = student("STUKEY1", "Alice", d);
        String fname = seedPost(sid, "Three pictures", 3);
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        tap("iv_member", "Three pictures");
        touch(phone.find("imgView"));
        assertEquals(ImagePage.class, phone.top().getClass());
        ((CustomViewPager) phone.find("pager")).setCurrentItem(1);
        phone.settle();
        phone.click("btnSave");
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), string(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertEquals(500, javax.imageio.ImageIO.read(saved[0]).getWidth());   // the picture shown
        phone.click("btnShare");
        Intent share = phone.lastOutsideRequest().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.lorriza.studyii.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        phone.click("btnDelete");
        phone.click("popup_yes");
        assertEquals(Contents.class, phone.top().getClass());
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        String base = fname.replace(".jpg", "1");
        assertEquals(base + ".jpg", row[3]);
        assertEquals("1", row[7]);
        String dir = "images/" + INSTITUTE + "/" + sid + "/";
        assertEquals(400, served(dir + "large/" + base + ".jpg").getWidth());      // the first stays first
        assertEquals(600, served(dir + "large/" + base + "_1.jpg").getWidth());    // the third moves up
        assertNotNull(served(dir + "small/" + base + ".jpg"));
        assertNull(served(dir + "large/" + fname));
    }
}
