/*
 * Holds one student's fields for display, with defaults for the time strings and counters.
 */
package com.lorriza.studyii.activity;

public class StudentData implements Cloneable{
	public String studentName;
	public int studentID;
	public int divisionID;
	public String divisionName;
	public String accessKey;
	public int bRead;
	public boolean bSelected;
	public String LastDateTime;
	public String in_time="";
	public String out_time="";
	public int tuition = 0;
	public int day_diff = 0;
	public int contentsCount;
	public String studentYear;
	public String LastFeedbackDateTime;
	public int feedback_day_diff = 0;
	public int saveCount = 0;
	
	public StudentData(String Name)
	{
		this.studentName = Name;
	}
	
	public StudentData()
	{
		this.studentName = "";
	}
	
	/**
	 * Shallow copy through Object.clone: strings are shared and primitives copied, and any failure
	 * returns null instead of throwing.
	 */
	public Object clone()
    {
       try
       {
        return super.clone();
       }
       catch(Exception e)
       {
        return null;
       }
    }
}
