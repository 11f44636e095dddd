/*
 * Covers the full-screen picture pager opened from a post. The first test rotates, swipes to the
 * second of three pictures and saves it to the public Pictures folder under the app's name. It
 * then shares the picture through a file provider URI and deletes it. After the delete, the
 * remaining pictures are renamed on the server and the post row is updated. The second test
 * pinches a picture to twice its fitted scale and checks that the scale survives the buttons being
 * hidden. scale reads the image matrix, and fingers builds multi-touch events.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
        phone.rotate();                                      // the page is made again from what it saved
        ((CustomViewPager) phone.find("pager")).setCurrentItem(1);
        phone.settle();
        phone.click("btnSave");
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), string(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        // The seeded pictures differ in width, 400, 500 and 600 as the later checks show, so 500
        // identifies the second.
        assertEquals(500, javax.imageio.ImageIO.read(saved[0]).getWidth());   // the picture shown
        phone.click("btnShare");
        // The outgoing request carries the send intent inside EXTRA_INTENT.
        Intent share = phone.lastOutsideRequest().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.lorriza.studyii.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        phone.click("btnDelete");
        phone.click("popup_yes");
        assertEquals(Contents.class, phone.top().getClass());
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        // The remaining pictures get "1" before ".jpg", e.g. "x.jpg" becomes "x1.jpg" and the next
        // one "x1_1.jpg".
        String base = fname.replace(".jpg", "1");
        assertEquals(base + ".jpg", row[3]);
        // Column 7 of the row reads "1" after the delete.
        assertEquals("1", row[7]);
        String dir = "images/" + INSTITUTE + "/" + sid + "/";
        assertEquals(400, served(dir + "large/" + base + ".jpg").getWidth());      // the first stays first
        assertEquals(600, served(dir + "large/" + base + "_1.jpg").getWidth());    // the third moves up
        assertNotNull(served(dir + "small/" + base + ".jpg"));
        // No large picture stays under the old name.
        assertNull(served(dir + "large/" + fname));
    }

    @Test
    public void zoomedPictureStaysZoomedWhenTheButtonsMakeWay() throws Exception {
        int sid = student("STUKEY1", "Alice", division("Math"));
        seedPost(sid, "Zoo", 1);
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        tap("iv_member", "Zoo");
        touch(phone.find("imgView"));
        ImageView picture = (ImageView) ((ViewGroup) phone.find("iv_detail_img")).getChildAt(0);
        float fitted = scale(picture);
        picture.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 110, 150));
        // The second finger lands 100 px to the right of the first, with pointer index 1 encoded
        // in the action bits. The move spreads them to 200 px apart, doubling the distance and
        // hence the scale.
        picture.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 150, 210, 150));
        picture.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60, 150, 260, 150));      // two fingers spread: twice as big
        picture.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 150, 260, 150));
        picture.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 60, 150));
        phone.settle();                                      // the buttons are hidden and the page laid out anew
        assertEquals(View.GONE, phone.top().findViewById(R.id.layoutSaveBtn).getVisibility());
        // The scale must stay within 0.01 of twice the fitted scale.
        assertEquals(2 * fitted, scale(picture), 0.01f);
    }

    static float scale(ImageView v) {
        // getValues fills the 3x3 matrix row by row; MSCALE_X is the horizontal scale, equal to
        // the vertical one under a uniform zoom.
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** A touch event with a finger at each x, y given. */
    static MotionEvent fingers(int action, float... xy) {
        // xy holds x, y pairs, so there is one pointer per pair; an odd trailing value is ignored.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer IDs are 0, 1, … in argument order, matching the index encoded in the
            // POINTER_DOWN and POINTER_UP actions above.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now. The remaining fields are meta state 0, buttons 0,
        // precision 1 and 1, device 0, edge flags 0, a touchscreen source and flags 0.
        return MotionEvent.obtain(t, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
