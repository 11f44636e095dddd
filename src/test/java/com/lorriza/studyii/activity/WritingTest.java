package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.host.DevicePictures;
import com.lorriza.studyii.host.StandInTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritingTest extends StandInTest {

    /** A small JPEG in the device's camera folder. */
    static File picture(String name, int w, int h, Color color) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        File f = new File(DevicePictures.folder(), name);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** Taps a row of the student list (its touch listener opens MainList). */
    void tapStudent(String name) {
        View row = withText((ViewGroup) phone.find("iv_member"), name);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        phone.settle();
    }

    static View withText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new IllegalStateException("no row " + text);
    }

    static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void explore() throws Exception {
        int d = division("Math");
        int sid = student("STUKEY1", "Alice", d);
        picture("a.jpg", 640, 480, Color.RED);
        picture("b.jpg", 480, 640, Color.BLUE);
        login(ADMIN_KEY);
        tapStudent("Alice");
        System.out.println(phone.screen());
        phone.click("btnWriting");
        System.out.println(phone.screen());
        phone.type("title", "First post");
        phone.click("album2_btn");
        System.out.println(phone.screen());
        phone.item("gridGallery", 0);
        phone.item("gridGallery", 1);
        phone.click("btnGalleryOk");
        System.out.println(phone.screen());
        phone.click("send");
        System.out.println(phone.screen());
        System.out.println(Arrays.deepToString(rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))));
    }
}
