/*
 * Holds one content entry as public, mutable fields that callers read and set directly. The eight
 * constructors differ only in which optional value they take: a Bitmap, the bMore flag or isSent,
 * each with or without a leading feedback2 String. Every other field gets the same fixed default
 * in all of them. position finds an entry's index in a list by contentID.
 */
package com.lorriza.studyii.activity;

import android.graphics.Bitmap;

public class ContentData {
	/**
	 * Key matched by position; no constructor checks it for uniqueness.
	 */
	public int contentID;
	public String title;
	public String feedback2;
	public String datetime;
	public String fileName;
	public int review;
	public int ContentType;
	public String feedback;
	/**
	 * false unless one of the two bMore constructors passes true.
	 */
	public boolean bMore;
	/**
	 * null unless a Bitmap constructor supplies one; the reference is stored as given.
	 */
	public Bitmap bitmap;
	public int morePicCount;
	/**
	 * Defaults to 1; only the two constructors ending in isSent set another value.
	 */
	public int isSent;
	public int bPar;
	public String divisionName;
	/**
	 * -1 by default, and no constructor replaces it.
	 */
	public int divisionID;
	public String atc;
	public String sender;
	public int bUp;
	/**
	 * The only field with an initializer; no constructor assigns it, so every new object starts at
	 * false.
	 */
	public boolean bHidden = false;
	
	/**
	 * Base form: feedback2 is empty, bMore false and bitmap null.
	 */
	public ContentData(int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, int morePicCount)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		// String fields not taken as arguments start as empty strings, not null; bPar and bUp
		// start at 0.
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}
	
	/**
	 * Same as the base form, but it keeps the given Bitmap reference.
	 */
	public ContentData(int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, Bitmap bitmap, int morePicCount)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = bitmap;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}
	
	/**
	 * bMore comes before morePicCount in the argument order.
	 */
	public ContentData(int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, boolean bMore, int morePicCount)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = bMore;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/**
	 * isSent is the last argument, after morePicCount; the other int-first constructors fix it at
	 * 1.
	 */
	public ContentData(int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, int morePicCount, int isSent)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = isSent;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	//feedback2
	public ContentData(String f2, int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, int morePicCount)
	{
		// Constructors whose first argument is a String take it as feedback2. Apart from that,
		// each mirrors the int-first constructor with the same remaining parameters.
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = f2;
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	public ContentData(String f2, int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, Bitmap bitmap, int morePicCount)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = f2;
		this.bMore = false;
		this.bitmap = bitmap;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}
	
	public ContentData(String f2, int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, boolean bMore, int morePicCount)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = f2;
		this.bMore = bMore;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	public ContentData(String f2, int cID, String title, String dT, String fileName, int review, int ContentType, String feedback, int morePicCount, int isSent)
	{
		this.contentID = cID;
		this.title = title;
		this.datetime = dT;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = f2;
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = isSent;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/** The position of the post with that content id in list, -1 when it is not there (any more). */
	public static int position(java.util.List<ContentData> list, int contentID)
	{
		// Linear scan that returns the first match, so with repeated contentIDs the earliest index
		// wins; an empty list gives -1 at once, and a null list throws.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).contentID == contentID)
				return i;
		}
		return -1;
	}

}
