/*
 * Checks how posts about students are written and sent: pictures from the gallery, camera or other
 * apps, drafts, edits, posts to many students, macros and earlier titles, YouTube links, and file
 * attachments sent to S3. Most tests start from openStudent(), which leaves the admin on Alice's
 * post list with a push token registered. They then drive the Writing screen through the phone
 * driver. The outcome is checked in three places: content rows from DBHandler, image files the
 * server serves at size-specific paths, and pushes the backend recorded. Across these tests the
 * content rows use column 1 for the title, 3 for the main picture's file name, 7 for the
 * extra-picture count and 8 for the sent flag.
 */
package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;
import com.lorriza.studyii.host.DevicePictures;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

public class WritingTest extends PostSteps {

    /** The admin opens a student's posts (MainList) from the student list. */
    int[] openStudent() throws Exception {
        // Returns {division id, student id}. The token registered here is where pushes for Alice's
        // posts are expected to go.
        int d = division("Math");
        int sid = student("STUKEY1", "Alice", d);
        DBHandler.InsertPushItem(HOST, "TOKEN1", sid, d, INSTITUTE);
        login(ADMIN_KEY);
        tap("iv_member", "Alice");
        assertEquals(MainList.class, phone.top().getClass());
        return new int[]{d, sid};
    }

    @Test
    public void postWithGalleryPicturesIsStoredRemadeListedAndPushed() throws Exception {
        picture("a.jpg", 640, 480, Color.RED);
        picture("b.jpg", 1000, 1500, Color.BLUE);
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Alice read well today");
        phone.click("album2_btn");
        // Confirming with no picture chosen brings up a dialog instead of adding anything.
        pickFromGallery();                                   // nothing chosen: the app says so
        assertTrue(phone.screen().contains(string(R.string.choosemorethanoneimage)));
        phone.click("popup_yes");
        phone.click("album2_btn");
        pickFromGallery(1, 0);                               // a.jpg first, then b.jpg
        phone.click("send");

        assertEquals(MainList.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Alice read well today"));
        assertEquals(string(R.string.sendsuccess), phone.toast());
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        assertEquals("Alice read well today", row[1]);
        String fname = row[3];
        // The main picture is named after the student id, as "<something>_<sid>.jpg".
        assertTrue(fname, fname.endsWith("_" + sid + ".jpg"));
        assertEquals("1", row[7]);                           // one more picture
        String dir = "images/" + INSTITUTE + "/" + sid + "/";
        // The large copy keeps the original size: a.jpg is 640 wide, and b.jpg, the extra picture
        // named with "_1", keeps its 1500 height.
        assertEquals(640, served(dir + "large/" + fname).getWidth());
        assertEquals(1500, served(dir + "large/" + fname.replace(".jpg", "_1.jpg")).getHeight());
        BufferedImage small = served(dir + "small/" + fname);
        // The small copy is at most 200 wide and narrower than the copy directly under the
        // student's folder; for a.jpg that is at most 200 against 640.
        assertTrue(small.getWidth() <= 200 && small.getWidth() < served(dir + fname).getWidth());
        assertNotNull(served(dir + "small/" + fname.replace(".jpg", "_1.jpg")));
        // One push to Alice's token, with type "0" for a single-student post.
        Map<String, String> push = backend.sentPushes().get(0);
        assertEquals("TOKEN1", push.get("token"));
        assertEquals("0", push.get("type"));
    }

    @Test
    public void draftIsSavedWithoutPushAndSentLaterFromContents() throws Exception {
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Draft for Monday");
        // Saving keeps the post as a draft: column 8 is "0", SelectContents lists no row for it,
        // and no push is sent.
        phone.click("contents_save");
        assertEquals(string(R.string.savesuccess), phone.toast());
        assertEquals("0", rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0][8]);
        assertEquals(0, rows(DBHandler.SelectContents(HOST, 16, sid, true, 0)).length);
        assertTrue(backend.sentPushes().isEmpty());
        // The draft indicator must be on the list.
        phone.find("save_indicator");

        tap("iv_member", "Draft for Monday");
        // Sending the opened draft sets column 8 to "1", makes the post visible to SelectContents
        // and sends the push.
        phone.click("btnTrans");
        assertEquals("1", rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0][8]);
        assertEquals("Draft for Monday", rows(DBHandler.SelectContents(HOST, 16, sid, true, 0))[0][1]);
        assertEquals("TOKEN1", backend.sentPushes().get(0).get("token"));
    }

    @Test
    public void sentPostIsEditedAndGetsMorePictures() throws Exception {
        picture("a.jpg", 320, 240, Color.GREEN);
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Trip");
        phone.click("album2_btn");
        pickFromGallery(0);
        // The rotate button appears for a single picture; a quarter turn makes the 320×240 picture
        // 240 wide.
        phone.click("btnRotate");                            // a single picture can be turned
        phone.click("send");
        String fname = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0][3];
        String dir = "images/" + INSTITUTE + "/" + sid + "/";
        assertEquals(240, served(dir + "large/" + fname).getWidth());

        tap("iv_member", "Trip");
        phone.click("btnModify");
        phone.type("title", "Trip to the zoo");
        // Editing changes the title in the same row and keeps the picture's file name.
        phone.click("send");
        assertTrue(phone.screen().contains("Trip to the zoo"));
        phone.click("btnModify");
        picture("b.jpg", 300, 300, Color.BLACK);
        picture("c.jpg", 300, 300, Color.WHITE);
        phone.click("photoadd_btn");
        pickFromGallery(0, 1);
        // Two pictures added to a post with none extra become "_1" and "_2", so column 7 reads "2"
        // and no "_3" file exists.
        phone.click("popup_yes");                           // "add these pictures?"
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        assertEquals("Trip to the zoo", row[1]);
        assertEquals(fname, row[3]);
        assertEquals("2", row[7]);
        assertNotNull(served(dir + "large/" + fname.replace(".jpg", "_2.jpg")));
        assertNotNull(served(dir + "small/" + fname.replace(".jpg", "_2.jpg")));
        assertNull(served(dir + "large/" + fname.replace(".jpg", "_3.jpg")));
        // An edit updates the row in place; no second post is created.
        assertEquals(1, rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0)).length);
    }

    @Test
    public void multiPostGoesToEveryCheckedStudentWithSharedPictures() throws Exception {
        int d = division("Math");
        int alice = student("STUKEY1", "Alice", d);
        int bob = student("STUKEY2", "Bob", division("Art"));
        // Only Bob has a token, so the one push of the multi post must go to him.
        DBHandler.InsertPushItem(HOST, "TOKEN2", bob, -1, INSTITUTE);
        picture("a.jpg", 640, 480, Color.RED);
        picture("b.jpg", 640, 480, Color.BLUE);
        login(ADMIN_KEY);
        phone.tab(3);                                        // MultiSelectActivity
        // Selects every student across both divisions before writing.
        phone.click("checkAll");
        phone.click("btnAdd");
        phone.type("title", "Holiday next week");
        phone.click("album2_btn");
        pickFromGallery(0, 1);
        phone.click("send");
        assertEquals(MainTab.class, phone.top().getClass());
        for (int sid : new int[]{alice, bob}) {
            String[] row = rows(DBHandler.SelectContents(HOST, 16, sid, true, 0))[0];
            assertEquals("Holiday next week", row[1]);
            assertEquals("3", row[6]);                       // a multi-student post
            assertEquals("1", row[7]);
            // Shared pictures are named after the institute with an "i" suffix and are served from
            // the Bulletin/All folder, not from either student's folder.
            assertTrue(row[3], row[3].endsWith("_" + INSTITUTE + "i.jpg"));
            assertNotNull(served("images/" + INSTITUTE + "/Bulletin/All/small/" + row[3]));
        }
        Map<String, String> push = backend.sentPushes().get(0);
        assertEquals("TOKEN2", push.get("token"));
        // The aid value joins both student ids with "_" in either order; the replace turns
        // "bob_alice" into "alice_bob". With alice 1 and bob 2, "2_1" becomes "1_2".
        assertEquals(alice + "_" + bob, push.get("aid").replace(bob + "_" + alice, alice + "_" + bob));
    }

    @Test
    public void pictureFromTheCameraIsSent() throws Exception {
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Lab class");
        phone.click("camera_btn");
        assertEquals(CameraViewActivity.class, phone.top().getClass());
        phone.home();                                        // away a moment: the camera is released, then taken again
        phone.reopen();
        phone.click("button_capture");
        phone.click("button_save");
        assertEquals(Writing.class, phone.top().getClass());
        phone.click("send");
        String fname = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0][3];
        BufferedImage large = served("images/" + INSTITUTE + "/" + sid + "/large/" + fname);
        // Only the area is checked, so a 640×480 frame passes whether it is stored landscape or
        // portrait.
        assertEquals(640 * 480, large.getWidth() * large.getHeight());
        assertNotNull(served("images/" + INSTITUTE + "/" + sid + "/small/" + fname));
    }

    @Test
    public void cameraThatIsMissingOrCannotSaveIsReported() throws Exception {
        openStudent();
        phone.click("btnWriting");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Leaves only a front-facing camera, which the app reports as unavailable.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);                // a tablet with a front camera only
        phone.click("camera_btn");
        assertTrue(phone.screen().contains(string(R.string.cameraunavailable)));
        phone.click("popup_yes");
        assertEquals(Writing.class, phone.top().getClass());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);                 // and one with a back camera
        phone.click("camera_btn");
        phone.click("button_capture");
        // The capture is written to the "path" extra of the camera screen's intent. Files.delete
        // removes only an empty folder, so nothing may have been written there yet.
        File folder = new File(phone.top().getIntent().getStringExtra("path")).getParentFile();
        Files.delete(folder.toPath());                       // the cache folder is gone: the photo cannot be written
        phone.click("button_save");
        assertEquals(Writing.class, phone.top().getClass());
        assertEquals(string(R.string.savefail), phone.toast());
        // The failure shows as a toast only, with no warning dialog on Writing.
        assertTrue(!phone.screen().contains("Warning"));
    }

    @Test
    public void postWaitsWhenTheServerTimeCannotBeHad() throws Exception {
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Sports day");
        // With the network off, sending fails and stays on Writing behind a dialog, and nothing is
        // stored.
        phone.network(false);
        phone.click("send");
        assertEquals(Writing.class, phone.top().getClass());
        assertTrue(phone.screen().contains(string(R.string.networkfail)));
        phone.click("popup_yes");
        phone.network(true);
        phone.click("send");                                 // sent once the network is back
        assertEquals("Sports day", rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0][1]);
    }

    @Test
    public void picturesPickedAfterAFolderFilterOrAfterDeselectingAreAllSent() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty small pictures, each a different colour so that no two have the same content.
            picture(String.format("p%02d.jpg", i), 16, 12, new Color(10 * i, 100, 100));
        }
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Art class");
        phone.click("album2_btn");
        // The first pick is dropped when the folder filter redraws the grid, so only the later
        // single pick counts.
        phone.item("gridGallery", 0);
        phone.click("btnGalleryFilter");
        phone.item("txtPop4", 0);                            // the camera folder: the grid is shown anew, nothing picked
        pickFromGallery(1);
        // The rotate button is shown, which happens for a single picture.
        phone.find("btnRotate");                             // one picture

        phone.click("album2_btn");                           // all twenty, the most, then two of them dropped again
        // Indices 0 to 19 pick all twenty; slot 20 is left at 0 and slot 21 is 1, so pictures 0
        // and 1 are tapped again and dropped. That leaves 18: one main picture plus 17 extras, the
        // last named "_17".
        int[] positions = new int[22];
        for (int i = 0; i < 20; i++) {
            positions[i] = i;
        }
        positions[21] = 1;
        pickFromGallery(positions);
        phone.click("send");
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        assertEquals("17", row[7]);
        assertNotNull(served("images/" + INSTITUTE + "/" + sid + "/large/" + row[3].replace(".jpg", "_17.jpg")));
    }

    @Test
    public void pictureThatCannotBeReadIsRefusedFirstAndSkippedInTheTiles() throws Exception {
        picture("a.jpg", 320, 240, Color.RED);
        // Three bytes that no image decoder can read.
        Files.write(new File(DevicePictures.folder(), "broken.jpg").toPath(), new byte[] {1, 2, 3});   // half copied
        int sid = openStudent()[1];
        phone.click("btnWriting");
        phone.type("title", "Museum");
        phone.click("album2_btn");
        pickFromGallery(0, 1);                               // broken.jpg first
        // An unreadable first picture is refused with a warning dialog.
        assertTrue(phone.screen().contains("Warning"));
        phone.click("popup_yes");
        phone.click("album2_btn");
        pickFromGallery(1, 0);                               // a.jpg first, then broken.jpg
        phone.click("send");
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        assertEquals("Museum", row[1]);
        assertEquals("1", row[7]);
        // With a.jpg first the post is sent: a.jpg is the 320-wide main picture, and column 7
        // still counts the second pick as 1.
        assertEquals(320, served("images/" + INSTITUTE + "/" + sid + "/large/" + row[3]).getWidth());
    }

    @Test
    public void macrosAndEarlierTitlesFillTheText() throws Exception {
        int sid = openStudent()[1];
        seedPost(sid, "Earlier title", 0);
        phone.click("btnWriting");
        phone.click("macro");
        phone.type("macroInput", "Well done!");
        phone.click("btnAdd");
        // The new macro is stored for the institute, with its text in column 1.
        assertEquals("Well done!", rows(DBHandler.SelectMacroByInstituteID(HOST, INSTITUTE))[0][1]);
        tap("macroList", "Well done!");
        phone.click("history");
        tap("historyList", "Earlier title");
        // Both choices are appended to the title with no separator, macro first.
        assertEquals("Well done!Earlier title", ((EditText) phone.find("title")).getText().toString());
    }

    @Test
    public void sharedYouTubeLinkIsPostedInsteadOfPictures() throws Exception {
        int sid = openStudent()[1];
        // MainList is closed so the share starts Intro afresh.
        phone.top().finish();
        phone.settle();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(RuntimeEnvironment.getApplication(), Intro.class)
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=abc123XYZ&t=5");
        phone.open(Intro.class, share);                      // shared from the YouTube app; the saved key logs in
        phone.child("iv_member", 0, 0);                      // Alice, in Math
        assertEquals(Writing.class, phone.top().getClass());
        phone.find("youtube_view");
        phone.type("title", "Our concert");
        phone.click("send");
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        // The title column carries the video id marker and ends with the typed title.
        assertTrue(row[1], row[1].contains("ytid=abc123XYZ") && row[1].endsWith("Our concert"));
        // A link post uses this fixed relative picture name instead of an uploaded one.
        assertEquals("../../../movie.jpg", row[3]);
        assertEquals(MainList.class, phone.top().getClass());
        ViewGroup list = (ViewGroup) phone.find("iv_member");
        assertEquals(0, list.indexOfChild(withText(list, "Our concert")));   // on top of Alice's list
        tap("iv_member", "Our concert");
        phone.find("youtube_view");
        phone.back();
        phone.back();
        // After the post and list are left, Alice's row shows the post count, with two spaces
        // before the number.
        assertTrue(contains(withText((ViewGroup) phone.find("iv_member"), "Alice"), string(R.string.numcontents) + "  1"));
    }

    /** The attachment's name as Writing shows it once uploaded ("Attachment: <name>"). */
    String uploadedAttachment() {
        // Checks the upload toast first, then strips the "<attach>: " label from the shown name.
        assertEquals(string(R.string.attachsuccess), phone.toast());
        return ((TextView) phone.find("filetext_upload")).getText().toString().replace(string(R.string.attach) + ": ", "");
    }

    /** Where Contents reads an attachment from. */
    static final String ATTACHMENTS = "http://s3-ap-northeast-2.amazonaws.com/campus-attachments/";

    /**
     * Reads the whole object at the attachment base URL plus the name; try-with-resources closes
     * the stream, and a failed read fails the test.
     */
    static byte[] onS3(String name) throws Exception {
        try (InputStream in = new URL(ATTACHMENTS + name).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A text file on the phone (report.txt), and the admin writing a new post about Alice. */
    File writingWithAFile(String text) throws Exception {
        // The file is written to the app's cache folder before the admin reaches the Writing
        // screen.
        File report = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.txt");
        Files.writeString(report.toPath(), text);
        openStudent();
        phone.click("btnWriting");
        return report;
    }

    @Test
    public void attachedFileGoesToS3AndIsOpenedAndSavedFromThePost() throws Exception {
        File report = writingWithAFile("Weekly report for Alice\n");
        phone.type("title", "Report attached");
        // Attaching starts a chooser outside the app rather than a screen inside it.
        phone.click("fileattch");
        assertEquals(Intent.ACTION_CHOOSER, phone.lastOutsideRequest().getAction());
        phone.pick(report);
        String atc = uploadedAttachment();
        // Uploaded names begin "2_<institute>_" and keep the ".txt" extension, and S3 holds the
        // exact bytes.
        assertTrue(atc, atc.startsWith("2_" + INSTITUTE + "_") && atc.endsWith(".txt"));
        assertEquals("Weekly report for Alice\n", new String(onS3(atc)));
        phone.click("send");

        // Leaves and reopens the post, so the view shows what the backend stored rather than the
        // writing screen's state.
        phone.back();                                        // the post as the backend keeps it
        tap("iv_member", "Alice");
        tap("iv_member", "Report attached");
        String shown = ((TextView) phone.find("filetext")).getText().toString();
        // The label names the expiry before the file name and ends with ": <name>".
        assertTrue(shown, shown.startsWith(string(R.string.attach) + " (" + string(R.string.attachexpire) + " 20") && shown.endsWith(": " + atc));
        // Opening hands the full S3 URL to a viewer outside the app.
        phone.click("filedown");
        assertEquals(Intent.ACTION_VIEW, phone.lastOutsideRequest().getAction());
        assertEquals(ATTACHMENTS + atc, phone.lastOutsideRequest().getDataString());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), atc);
        saved.mkdir();                                       // a folder of that name is in the way: the file cannot be written
        phone.click("btnSave");
        assertEquals(string(R.string.registerfail), phone.toast());
        // With the folder removed, the save writes the file and its toast ends with the "saved"
        // text.
        saved.delete();
        phone.click("btnSave");
        assertEquals("Weekly report for Alice\n", Files.readString(saved.toPath()));
        assertTrue(phone.toast(), phone.toast().endsWith(string(R.string.saved)));
    }

    @Test
    public void attachmentsNamedWithASlashOrWithoutAnExtensionAreUploaded() throws Exception {
        File report = writingWithAFile("Term report\n");
        phone.click("fileattch");
        // The document's display name contains a slash; the upload still succeeds and ends with
        // ".txt".
        phone.answer(Activity.RESULT_OK, new Intent().setData(phone.document(report, "Term 1/2 report.txt")));
        String atc = uploadedAttachment();
        assertTrue(atc, atc.endsWith(".txt"));
        assertEquals("Term report\n", new String(onS3(atc)));

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes");
        Files.writeString(notes.toPath(), "Bring a pencil\n");
        phone.click("fileattch");
        // A file without an extension is uploaded too, with its content intact.
        phone.pick(notes);
        atc = uploadedAttachment();
        assertEquals("Bring a pencil\n", new String(onS3(atc)));
    }

    @Test
    public void attachmentThatCannotReachS3IsReported() throws Exception {
        File report = writingWithAFile("Weekly report\n");
        phone.click("fileattch");
        System.setProperty("https.proxyPort", "1");         // nothing answers there: no network to S3
        phone.pick(report);
        String screen = phone.screen();
        // The failure message is shown and no attachment label appears.
        assertTrue(screen, screen.contains(string(R.string.attachfail)) && !screen.contains(string(R.string.attach) + ":"));
    }

    @Test
    public void sharedFileIsUploadedAndSharedPicturesArePosted() throws Exception {
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        // A small file beginning with the PDF header bytes.
        Files.write(plan.toPath(), new byte[] {'%', 'P', 'D', 'F', 0, 1, 2});
        int sid = openStudent()[1];
        phone.top().finish();
        phone.settle();
        phone.open(Intro.class, new Intent(Intent.ACTION_SEND).setType("application/pdf").setClass(RuntimeEnvironment.getApplication(), Intro.class)
                .putExtra(Intent.EXTRA_STREAM, phone.document(plan)));   // from a files app; the saved key logs in
        tap("iv_member", "Alice");
        assertEquals(Writing.class, phone.top().getClass());
        // A shared file is uploaded as soon as the student is chosen; S3 must hold identical
        // bytes.
        assertTrue(Arrays.equals(Files.readAllBytes(plan.toPath()), onS3(uploadedAttachment())));
        // Closes the two screens left open by this share, so the next share starts from Intro.
        phone.top().finish();
        phone.settle();
        phone.top().finish();
        phone.settle();

        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes");
        Files.writeString(notes.toPath(), "Bring a pencil\n");
        phone.open(Intro.class, new Intent(Intent.ACTION_SEND).setType("application/octet-stream").setClass(RuntimeEnvironment.getApplication(), Intro.class)
                .putExtra(Intent.EXTRA_STREAM, phone.document(notes)));  // a file without an extension
        tap("iv_member", "Alice");
        String atc = uploadedAttachment();
        // Even without an extension the name keeps the "2_<institute>_" prefix and has no slash.
        assertTrue(atc, atc.startsWith("2_" + INSTITUTE + "_") && !atc.contains("/"));
        assertEquals("Bring a pencil\n", new String(onS3(atc)));
        phone.top().finish();
        phone.settle();
        phone.top().finish();
        phone.settle();

        ArrayList<android.net.Uri> pictures = new ArrayList<>(Arrays.asList(phone.document(picture("a.jpg", 300, 200, Color.RED)),
                phone.document(picture("b.jpg", 200, 300, Color.BLUE))));
        // Several pictures shared at once become the new post's pictures.
        phone.open(Intro.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setClass(RuntimeEnvironment.getApplication(), Intro.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));   // from the gallery
        tap("iv_member", "Alice");
        phone.type("title", "Two pictures");
        phone.click("send");
        String[] row = rows(DBHandler.SelectContentsWithSave(HOST, 16, sid, true, 0))[0];
        assertEquals("Two pictures", row[1]);
        assertEquals("1", row[7]);
        // a.jpg, 300 wide, becomes the main picture and b.jpg the one extra, so column 7 is 1.
        assertEquals(300, served("images/" + INSTITUTE + "/" + sid + "/large/" + row[3]).getWidth());
    }
}
