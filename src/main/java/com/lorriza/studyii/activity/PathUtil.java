/*
 * Holds no fields or methods besides an empty public constructor.
 */
package com.lorriza.studyii.activity;

class PathUtil
{
	public PathUtil()
	{
	}
}
