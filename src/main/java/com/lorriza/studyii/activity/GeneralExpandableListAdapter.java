/*
 * Shows divisions as groups and their students as children, each with a checkbox, from a list of
 * DivisionData that the calling screen owns. Ticks are written straight into those shared objects
 * (bListOn of a division, bSelected of a student), and after each change the handler receives
 * message 150. Group and child rows are inflated fresh on every call.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorriza.studyii.R;

import java.util.ArrayList;

class GeneralExpandableListAdapter extends BaseExpandableListAdapter {

	ArrayList<DivisionData> multilist;
	Handler handle;
	/**
	 * When true, groups use the multiselect layout, whose checkbox selects the whole division;
	 * when false, the group checkbox is hidden.
	 */
	boolean bShowGroupCheckButton;
	private LayoutInflater mLi = null;

	public GeneralExpandableListAdapter(Activity mActivity, ArrayList<DivisionData> multilist,
			BaseExpandableListAdapter listAdapter, Handler handle,
			boolean bShowGroupCheckButton)
	{
		super();
		this.multilist = multilist;
		this.handle = handle;
		this.bShowGroupCheckButton = bShowGroupCheckButton;
		mLi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getChild(int grpPosition, int chldPosition) {
		return multilist.get(grpPosition).mDetail.get(chldPosition).studentName;
	}

	@Override
	public long getChildId(int grpPosition, int chldPosition) {
		// Ids are plain positions and change whenever the list changes, which matches hasStableIds
		// returning false.
		return chldPosition;
	}

	@Override
	public int getChildrenCount(int grpPosition) {
		return multilist.get(grpPosition).mDetail.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return multilist.get(groupPosition).divisionName;
	}

	@Override
	public int getGroupCount() {
		return multilist.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int grpPosition, int chldPosition) {
		return true;
	}

	@Override
	public View getGroupView(int grpPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (bShowGroupCheckButton)
			convertView = mLi.inflate(R.layout.multiselect_group, null);
		else
			convertView = mLi.inflate(R.layout.check_group, null);

		final DivisionData data = multilist.get(grpPosition);
		((TextView) convertView.findViewById(R.id.groupName)).setText(data.divisionName);

		final CheckBox checkBoxGroup = (CheckBox) convertView.findViewById(R.id.checkBoxGroup);
		if (bShowGroupCheckButton) {
			// not focusable, so that a tap on the row still opens the group
			checkBoxGroup.setFocusable(false);
			checkBoxGroup.setChecked(data.bListOn);
			checkBoxGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ticking a division sets every student in it to the same state; unticking
					// clears them all.
					data.bListOn = checkBoxGroup.isChecked();
					for (int i = 0; i < data.mDetail.size(); i++)
						data.mDetail.get(i).bSelected = data.bListOn;
					handle.sendEmptyMessage(150);
				}
			});
		} else {
			checkBoxGroup.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getChildView(final int grpPosition, final int chldPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		convertView = mLi.inflate(R.layout.multiselect_child, null);

		final StudentData fdata = multilist.get(grpPosition).mDetail.get(chldPosition);

		// For example, bRead 3 with times 09:00 and 12:00 shows the name, two spaces, 09:00 ~
		// 12:00, two spaces, and then the late_short text in parentheses.
		String name = fdata.studentName;
		// the attendance list also carries today's in and out times
		if (fdata.in_time.length() > 0 || fdata.out_time.length() > 0)
			name += "  " + fdata.in_time + " ~ " + fdata.out_time;
		// and today's state when it is absent (2), late (3) or early leave (4)
		int[] state = {0, 0, R.string.absence_short, R.string.late_short, R.string.earlyleave_short};
		// Indexes 0 and 1 of state are never read; they only let bRead pick its string directly.
		// Values outside 2 to 4 add no tag.
		if (fdata.bRead >= 2 && fdata.bRead <= 4)
			name += "  (" + convertView.getResources().getString(state[fdata.bRead]) + ")";
		((TextView) convertView.findViewById(R.id.childName)).setText(name);

		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		// Because the checkbox is not focusable, the row itself still receives clicks.
		checkBox.setFocusable(false);
		checkBox.setChecked(fdata.bSelected);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fdata.bSelected = checkBox.isChecked();
				handle.sendEmptyMessage(150);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick toggles the box and runs its listener, so a tap on the row selects
				// the student exactly as a tap on the box does.
				checkBox.performClick();
			}
		});

		return convertView;
	}
}
