/*
 * Holds one Q&A message with its reply, plus the tuition, bPay and paylink fields. The
 * constructors differ in argument order and count, so each call must match its target. The
 * ten-argument form puts bToInstitute and sendername before studentID. The nine-argument form
 * takes studentID and the date first and leaves sendername empty.
 */
package com.lorriza.studyii.activity;

class QnaData
{
	public int messageID;
	public String message;
	public int bToInstitute;
	public String sendername = "";
	public int studentID;
	public String studentname;
	public String messagedatetime;
	public String reply;
	public String replydatetime;
	public int counts;
	public int tuition = 0;
	public int bPay = 0;
	/**
	 * No constructor sets paylink; it stays empty until it is assigned directly.
	 */
	public String paylink = "";

	// a row of SelectQnaList (MainTab)
	public QnaData(int messageID, String message, int bToInstitute, String sendername, int studentID, String studentname, String messagedatetime, String reply, String replydatetime, int counts)
	{
		this.messageID = messageID;
		this.message = message;
		this.bToInstitute = bToInstitute;
		this.sendername = sendername;
		this.studentID = studentID;
		this.studentname = studentname;
		this.messagedatetime = messagedatetime;
		this.reply = reply;
		this.replydatetime = replydatetime;
		this.counts = counts;
	}

	// a message of one student (QnaListActivity)
	public QnaData(int messageID, String message, int studentID, String messagedatetime, int bToInstitute, String studentname, String reply, String replydatetime, int counts)
	{
		this.messageID = messageID;
		this.message = message;
		this.studentID = studentID;
		this.messagedatetime = messagedatetime;
		this.bToInstitute = bToInstitute;
		this.studentname = studentname;
		this.reply = reply;
		this.replydatetime = replydatetime;
		this.counts = counts;
	}

	public QnaData(int messageID, String message, int studentID, String messagedatetime, int bToInstitute, String studentname, String reply, String replydatetime, int counts, int tuition, String sendername, int bPay)
	{
		// Builds on the nine-argument form and then sets the three extra fields; sendername
		// replaces the empty default.
		this(messageID, message, studentID, messagedatetime, bToInstitute, studentname, reply, replydatetime, counts);
		this.tuition = tuition;
		this.sendername = sendername;
		this.bPay = bPay;
	}
}
