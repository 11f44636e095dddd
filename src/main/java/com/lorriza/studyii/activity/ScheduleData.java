/*
 * Pairs a schedule ID with the date string it belongs to.
 */
package com.lorriza.studyii.activity;

class ScheduleData
{
	public int scheduleID;
	public String date;

	public ScheduleData(int scheduleID, String date)
	{
		this.scheduleID = scheduleID;
		this.date = date;
	}
}
