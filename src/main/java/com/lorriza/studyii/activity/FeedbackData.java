/*
 * Holds one feedback entry as public fields: content, student and division IDs and names, title,
 * file name, counts, timestamp text, attachment text and two feedback strings; nothing is
 * computed.
 */
package com.lorriza.studyii.activity;

class FeedbackData {
	public String feedback;
	public int contentID;
	public String datetime;
	public int contenttype;
	public int studentID;
	public int divisionID;
	public String title;
	public String filename;
	public int viewcount;
	public int contentscount;
	public String studentname;
	public String divisionname;
	public String feedback2;
	public String atc;//첨부
	
	

	/**
	 * Each argument is stored unchanged in the field of the same name. With fourteen positional
	 * parameters, including runs of Strings and ints, swapped arguments still compile, so callers
	 * must keep the declared order.
	 */
	public FeedbackData(String feedback, int contentID, String datetime,
			int contenttype, int studentID, int divisionID, String title,
			String filename, int viewcount, int contentscount,
			String studentname, String divisionname, String feedback2, String atc) {
		this.feedback = feedback;
		this.contentID = contentID;
		this.datetime = datetime;
		this.contenttype = contenttype;
		this.studentID = studentID;
		this.divisionID = divisionID;
		this.title = title;
		this.filename = filename;
		this.viewcount = viewcount;
		this.contentscount = contentscount;
		this.studentname = studentname;
		this.divisionname = divisionname;
		this.feedback2 = feedback2;
		this.atc = atc;
	}
}
