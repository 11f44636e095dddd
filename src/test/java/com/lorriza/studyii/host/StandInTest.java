package com.lorriza.studyii.host;

import android.app.Activity;
import android.content.Context;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.activity.Intro;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import studyii.backend.Backend;

/** Host part for tests: a fresh backend stand-in (seeded institute 1, key ADMIN1234) and a phone per test. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)      // the JDK's TLS reaches the S3 stand-in; with Conscrypt first the handshake hangs
public abstract class StandInTest {

    protected static final String HOST = "http://dbserver.example";
    protected static final String ADMIN_KEY = "ADMIN1234";
    protected static final int INSTITUTE = 1;

    protected Backend backend;
    protected Phone phone;

    @Before
    public void startBackend() throws Exception {
        // Each test gets its own backend over a new temporary directory, so rows made by one test
        // never reach another.
        backend = new Backend(Paths.get("stubs/server/seed.properties"), Files.createTempDirectory("backend"));
        // Only the one backend made above is started, and its ports are handed to the phone.
        phone = new Phone(backend.start(0), backend.httpsProxyPort());
    }

    @After
    public void stopBackend() {
        // Runs even when the test fails, so the next test's backend starts fresh.
        backend.stop();
    }

    /** Types the key on Intro's key screen, as a new user does; returns the screen reached. */
    protected Activity login(String key) {
        phone.open(Intro.class, null);
        phone.type("keyinput", key);
        phone.click("btn_ok");
        return phone.top();
    }

    /** Leaves the app (its windows go with it) and forgets the saved key, so that the next login is another user's. */
    protected void logout() {
        // Shown dialogs are dismissed first so that none outlives the activity finished below it.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Finishes the top activity one at a time; settling lets the one beneath become top, and
        // the loop ends when none is left.
        while (phone.top() != null) {
            phone.top().finish();
            phone.settle();
        }
        // commit() writes synchronously, so the cleared key is gone before the next login reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("STUDYII1073", Context.MODE_PRIVATE).edit().clear().commit();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Makes a division through the app's own backend call; returns its id. */
    protected static int division(String name) {
        DBHandler.InsertDivision(HOST, name, INSTITUTE);
        // The id is read back by name, because the insert call's answer is not used.
        return number(DBHandler.SelectDivisionIDByName(HOST, INSTITUTE, name));
    }

    /** Makes a student with the given key in a division, as MemberAssign does; returns its id. */
    protected static int student(String key, String name, int division) {
        DBHandler.InsertStudent(HOST, key, name, division, INSTITUTE);
        return number(DBHandler.GetStudentIDByKey(HOST, key));
    }

    protected static int number(String answer) {
        // parseInt rejects surrounding whitespace such as a trailing newline, hence the trim; an
        // answer that is not a number throws NumberFormatException.
        return Integer.parseInt(answer.trim());
    }

    /** The attribute values of the rows of an XML answer, as the app reads them by index. */
    protected static String[][] rows(String xml) {
        org.w3c.dom.NodeList nl = Helper.getXMLNodeList(xml);
        // A null node list gives zero rows rather than an exception.
        String[][] rows = new String[nl == null ? 0 : nl.getLength()][];
        for (int i = 0; i < rows.length; i++) {
            org.w3c.dom.NamedNodeMap a = nl.item(i).getAttributes();
            rows[i] = new String[a.getLength()];
            for (int k = 0; k < rows[i].length; k++) {
                // Values keep the NamedNodeMap's attribute order, the order the app indexes them
                // in.
                rows[i][k] = a.item(k).getNodeValue();
            }
        }
        return rows;
    }
}
