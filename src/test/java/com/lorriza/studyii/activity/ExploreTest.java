package com.lorriza.studyii.activity;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.host.StandInTest;

import java.util.List;

import org.junit.Test;

public class ExploreTest extends StandInTest {

    @Test
    public void explore() {
        int d = division("Math");
        int alice = student("STUKEY1", "Alice", d);
        int bob = student("STUKEY2", "Bob", d);
        DBHandler.InsertContent(HOST, alice, INSTITUTE, d, "Good+work", "2026-01-02 10:00:00", "", 0, 0, 0, "", -1);
        DBHandler.InsertContent(HOST, bob, INSTITUTE, d, "Well+done", "2026-01-03 10:00:00", "", 0, 0, 0, "", -1);
        DBHandler.UpdateFeedback(HOST, "Thanks", 6);
        DBHandler.UpdateFeedback(HOST, "Thank+you", 5);
        backend.webSurvey(INSTITUTE, "Trip", "Where to?", List.of("Sea", "Hills"), List.of(alice, bob));
        backend.webPay(alice, 3, 150000);
        login("STUKEY1");
        System.out.println(phone.screen());
        phone.touch("iv_member", 0);
        System.out.println(phone.screen());
        phone.click("btnTrans");
        System.out.println(phone.screen());
        phone.click("popup_yes");
        phone.click("9");
        phone.click("btnTrans");
        System.out.println(phone.screen());
        phone.click("popup_yes");
        System.out.println(phone.screen());
        System.out.println(DBHandler.SelectSurveyAnswerCount(HOST, INSTITUTE, 7));
    }
}
