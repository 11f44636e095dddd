/*
 * An ImageView that records which data index it holds and whether a thumbnail is set;
 * setThumbnailImage puts the drawable in the background, not the image source.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {
	
	private boolean bSetImage = false;
	private int dataIndex = 0;

	public ThumbnailView(Context context) {
		super(context);
		bSetImage = false;
	}
	
	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bSetImage = false;
	}
	
	public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bSetImage = false;
    }
	
	public void setThumbnailImage(int index, Drawable image) {
		// The index is stored even for a null image, so getDataIndex keeps the last slot assigned.
		dataIndex = index;
		
		if (image == null){
			// Resource id 0 clears the background, so getSetImage then returns false.
			setBackgroundResource(0);
			bSetImage = false;
		}else{
			setBackgroundDrawable(image);
			bSetImage = true;
		}		
	}
	
	
	public boolean getSetImage() {
		return bSetImage;
	}
	
	public int getDataIndex() {
		return dataIndex;
	}
}
