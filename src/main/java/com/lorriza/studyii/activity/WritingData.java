/*
 * Plain holder for one writing entry: the constructor copies its sixteen arguments into public
 * mutable fields without checks, so nulls pass through unchanged.
 */
package com.lorriza.studyii.activity;

class WritingData {
    public String atc;
    public int bPar;
    public int cnt;
    public int contentID;
    public int contenttype;
    /**
     * Kept as a String, so no date parsing or validation happens here.
     */
    public String datetime;
    public String divisionname;
    public String feedback;
    public String feedback2;
    public String filename;
    public int issent;
    public int morepiccount;
    public String sender;
    public int studentID;
    public String studentname;
    public String title;

    /**
     * Argument order differs from field order, running from title to atc; neighbouring arguments
     * share int or String types, so a swapped pair still compiles.
     */
    public WritingData(String title, int contenttype, int morepiccount, String feedback, String filename, int bPar, int studentID, int cnt, String datetime, String sender, int issent, int contentID, String feedback2, String studentname, String divisionname, String atc) {
        this.title = title;
        this.contenttype = contenttype;
        this.morepiccount = morepiccount;
        this.feedback = feedback;
        this.filename = filename;
        this.bPar = bPar;
        this.studentID = studentID;
        this.cnt = cnt;
        this.datetime = datetime;
        this.sender = sender;
        this.issent = issent;
        this.contentID = contentID;
        this.feedback2 = feedback2;
        this.studentname = studentname;
        this.divisionname = divisionname;
        this.atc = atc;
    }
}
