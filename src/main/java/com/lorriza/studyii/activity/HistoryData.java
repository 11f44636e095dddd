/*
 * Holds one history string in a single public field.
 */
package com.lorriza.studyii.activity;

class HistoryData
{
	public String history;

	public HistoryData(String history)
	{
		this.history = history;
	}
}
