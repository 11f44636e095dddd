/*
 * Holds a gallery item's path, order, and selected and first flags.
 */
package com.lorriza.studyii.activity;

class CustomGallery {
	public String sdcardPath;
	public int order;
	public boolean isSeleted = false;
	public boolean isFirst = false;
}
