package com.lorriza.studyii.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

class RecycleUtils {

	// lets go of the pictures of a view tree that is going away, so they can be collected
	// (bitmaps are not recycle()d: a drawable from the resources shares its bitmap with other screens)
	public static void recursiveRecycle(View root) {
		if (root == null)
			return;

		root.setBackgroundDrawable(null);

		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			int count = group.getChildCount();
			for (int i = 0; i < count; i++)
				recursiveRecycle(group.getChildAt(i));

			if (!(root instanceof AdapterView))
				group.removeAllViews();
		}

		if (root instanceof ImageView)
			((ImageView) root).setImageDrawable(null);
	}
}
