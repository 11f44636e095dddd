package com.lorriza.studyii.activity;

import android.app.Activity;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The selected_index array takes its length, 20, from MAX_COUNT when the object is built; lowering
 * MAX_COUNT afterwards does not shrink it.
 */
public abstract class AbsListViewBaseActivity extends Activity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected AbsListView gridGallery;

	// how many pictures may still be picked; the subclass takes off those already attached
	protected int MAX_COUNT = 20;
	// positions of the picked pictures in the order they were picked
	protected int[] selected_index = new int[MAX_COUNT];

	protected HashSet<String> folder_set;
	protected HashMap<String, Boolean> folder_filter;
	protected ArrayList<String> folder_list;
	protected ArrayList<String> path_list;
}
