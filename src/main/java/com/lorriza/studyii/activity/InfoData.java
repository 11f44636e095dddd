/*
 * Plain holder for one list entry: id, title, date text, URL, a type code, a bitmap that starts
 * null, and a flag for extra pictures. The two constructors differ only in whether that flag is
 * passed in or set to false.
 */
package com.lorriza.studyii.activity;

import android.graphics.Bitmap;

class InfoData
{
    public int infoID;
    public String title;
    public String datetime;
    public String url;
    public int infoType;
    public Bitmap bitmap;
    public boolean bMore;
    
    public InfoData(int infoID, String title, String datetime, String url, int infoType)
    {
        this.infoID = infoID;
        this.title = title;
        this.datetime = datetime;
        this.url = url;
        this.infoType = infoType;
        this.bMore = false;
        this.bitmap = null;
    }
    
    public InfoData(int infoID, String title, String datetime, String url, int infoType, boolean morePic)
    {
        this.infoID = infoID;
        this.title = title;
        this.datetime = datetime;
        this.url = url;
        this.infoType = infoType;
        this.bMore = morePic;
        this.bitmap = null;
    }
}
