/*
 * Holds one phone entry: an id, a name and a number.
 */
package com.lorriza.studyii.activity;

class PhoneData
{
	public int pID;
	public String pName;
	public String pNumber;
}
