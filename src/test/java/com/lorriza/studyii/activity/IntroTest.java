package com.lorriza.studyii.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lorriza.studyii.host.Phone;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studyii.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private Backend backend;
    private Phone phone;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(Paths.get("stubs/server/seed.properties"), Files.createTempDirectory("backend"));
        phone = new Phone(backend.start(0));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void newUserSeesTheKeyScreen() {
        phone.open(Intro.class, null);
        assertTrue(phone.find("keyinput") instanceof EditText);
        assertEquals(Intro.class, phone.front().getClass());
        phone.find("btn_ok");
    }
}
