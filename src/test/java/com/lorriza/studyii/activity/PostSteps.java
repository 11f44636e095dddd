package com.lorriza.studyii.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.host.DevicePictures;
import com.lorriza.studyii.host.StandInTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.robolectric.annotation.GraphicsMode;

/** Steps shared by the post, picture and bulletin tests: pictures on the device, touching rows, what the stand-in serves. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PostSteps extends StandInTest {

    /** A small JPEG (w x h, one colour) in the device's camera folder, where the gallery finds it. */
    static File picture(String name, int w, int h, Color color) throws Exception {
        // RGB without alpha, so one plain colour is written as a JPEG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        File f = new File(DevicePictures.folder(), name);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** The picture the stand-in serves at path (null when it serves none). */
    static BufferedImage served(String path) {
        // Any failure, including ImageIO.read finding no image, is reported as null.
        try (InputStream in = new URL("http://dbserver.example/" + path).openStream()) {
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Touches (down, up) the row of a list that shows text, as the start's touch command does; the app's rows open on touch. */
    void tap(String listId, String text) {
        AdapterView<?> list = (AdapterView<?>) phone.find(listId);
        // indexOfChild counts only the rows on screen, so the first visible position is added to
        // get the list position.
        phone.touch(listId, list.getFirstVisiblePosition() + list.indexOfChild(withText(list, text)));
    }

    void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and then up 50 ms later at (1,1), which the app's rows take as a touch.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The touch's handlers run on the main looper, so it is settled before returning.
        phone.settle();
    }

    static View withText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new IllegalStateException("no row " + text);
    }

    static boolean contains(View v, String text) {
        // Only a visible TextView whose whole text matches counts.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Waits until the app's workers (a list's load, its thumbnails' downloads) have posted their answers, which the main looper has not run yet. */
    static void posted() throws InterruptedException {
        // It always sleeps at least once, then polls every 15 ms.
        do Thread.sleep(15); while (com.lorriza.studyii.host.Phone.workersBusy());
    }

    /** Picks pictures of the gallery by position, then its OK button. */
    void pickFromGallery(int... positions) {
        for (int p : positions) phone.item("gridGallery", p);
        phone.click("btnGalleryOk");
    }


    /** A sent post about a student with n pictures, made through the app's own calls as Writing makes it; returns its file name. */
    static String seedPost(int sid, String title, int n) throws Exception {
        // The day digit is title.length() % 9 + 1, for example "Trip" (4) gives 5; the same digit
        // goes into the timestamp.
        String fname = n == 0 ? "../../../nophoto.jpg" : "2024_01_0" + (title.length() % 9 + 1) + "_10_00_00_" + sid + ".jpg";
        String dir = "images/" + INSTITUTE + "/" + sid + "/";
        for (int k = 0; k < n; k++) {
            // Widths 400, 500, 600 and growing red let the pictures be told apart.
            File f = picture("seed" + k + ".jpg", 400 + 100 * k, 300, new Color(40 * k, 100, 200));
            // The first picture takes fname; picture k takes fname with "_k" before ".jpg".
            Helper.uploadFile(f.getPath(), dir + "large/", k == 0 ? fname : fname.replace(".jpg", "_" + k + ".jpg"), true, false);
            f.delete();
        }
        DBHandler.InsertContent("http://appsrvr02.example", sid, INSTITUTE, -1, title, "2024-01-0" + (title.length() % 9 + 1) + " 10:00:00",
                fname, 0, Math.max(n - 1, 0), 0, "", -1);
        // At most four pictures are remade; with none, nothing is remade.
        if (n > 0) DBHandler.Remake("http://appsrvr02.example", dir, Math.min(n, 4), fname);
        return fname;
    }

}
