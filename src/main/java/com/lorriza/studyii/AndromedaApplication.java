package com.lorriza.studyii;

import android.app.Application;

public class AndromedaApplication extends Application {

    // login (set by Intro)
    public int iLevel = 0;                       // 1 admin, 2 parent, 3 manager, 5 parent of several children
    public String myInstituteAccessKey = "";     // the key the admin or manager logged in with
    public String myInstituteName = "";
    public int Customization = 0;
    public String ManagerName = "";
    public String custId = "";
    public String custKey = "";

    // lists shared by the admin screens
    public String t_student_data_xml = "";
    public String t_divisionInfo = "";
    public boolean bNameSort = true;

    // a pending share (set by Intro, read by Writing)
    public String shareUri = null;
    public boolean fromShare = false;
    public boolean shareAttach = false;

    // refresh flags
    public boolean bRefresh = false;
    public boolean bRefreshBulletin = false;
    public boolean bRefreshBulletinToAll = false;
    public boolean bRefreshQna = false;
    public boolean b0d_refresh = false;
    public boolean b0s_refresh = false;
    public boolean b1d_refresh = false;
    public boolean b3d_refresh = false;
    public boolean b3s_refresh = false;
    public boolean btd_refresh = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.init(this);
    }
}
