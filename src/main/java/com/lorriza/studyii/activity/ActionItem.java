/*
 * Holds one action entry's id, title and icon, all set by the constructor.
 */
package com.lorriza.studyii.activity;

import android.graphics.drawable.Drawable;

class ActionItem
{
	public int actionId;
	public String title;
	public Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon)
	{
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
