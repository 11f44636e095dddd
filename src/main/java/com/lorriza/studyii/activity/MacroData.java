/*
 * Holds a macro string and its ID, a detail list left unset here, and an edit flag that starts
 * false.
 */
package com.lorriza.studyii.activity;

import java.util.ArrayList;

class MacroData {
	public String macro;
	public int macroID;
    public ArrayList<StudentData> mDetail;
	public boolean bModifyOn;
	
	public MacroData(String macro, int macroid)
	{
		this.macro = macro;
		this.macroID = macroid;
		this.bModifyOn = false;
	}
}
