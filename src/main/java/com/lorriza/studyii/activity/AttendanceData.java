/*
 * Plain holder for one attendance record: its ID, date string, type code and memo.
 */
package com.lorriza.studyii.activity;

class AttendanceData 
{
	public int attendanceID;
	public String date;
	public int type;
	public String memo;
	
	public AttendanceData(int attendanceID, String date, int type, String memo)
	{
		this.attendanceID = attendanceID;
		this.date = date;
		this.type = type;
		this.memo = memo;
		
	}
}
