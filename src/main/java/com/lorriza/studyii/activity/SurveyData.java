/*
 * Holds one survey's ID, institute ID, title and date, as given to its constructor.
 */
package com.lorriza.studyii.activity;

class SurveyData {		
	int surveyID;
	int instituteID;	
	String title;
	String surveyDate;
	
	public SurveyData(int id, int institute, String title, String sd) {
		surveyID = id;
		instituteID = institute;
		this.title = title;
		surveyDate = sd;
	}
}
