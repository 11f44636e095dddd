/*
 * Holds one division's ID, name, student count, a bListOn flag and a student list, all as public
 * fields.
 */
package com.lorriza.studyii.activity;

import java.util.ArrayList;

public class DivisionData implements Cloneable {
	public int divisionID;
	public String divisionName;
	public boolean bListOn;
	public int s_count;
	public ArrayList<StudentData> mDetail;

	public DivisionData(String divisionName) {
		this.divisionName = divisionName;
		bListOn = false;
		s_count = 0;
	}

	/**
	 * divisionID stays 0 and mDetail stays null until they are assigned.
	 */
	public DivisionData() {
		divisionName = "";
		bListOn = false;
		s_count = 0;
		
	}

	public DivisionData(String divisionName, boolean bListOn) {
		this.divisionName = divisionName;
		this.bListOn = bListOn;
		s_count = 0;
	}

	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (Exception e) {
		}
		return o;
	}
}
