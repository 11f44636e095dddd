/*
 * Lays out one calendar month as adapter cells. refreshDays turns the month calendar into one
 * "yyyy-MM-dd" string per cell, starting on the Sunday on or before the 1st and spanning whole
 * weeks. getView draws each cell from that list and hides the cells that belong to the
 * neighbouring months. The memo flags in positionStatus, indexed like dayString, and the hosting
 * activity's cur_position decide which icons and background a cell shows.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorriza.studyii.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

class ScheduleAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * Holds the caller's calendar object itself, so the constructor moving it to day 1 also
	 * changes the caller's calendar; refreshDays reads it.
	 */
	public GregorianCalendar month;
	public List<String> dayString = new ArrayList<String>();

	DateFormat df;

	/**
	 * A six-week month gives 42 cells, so grid positions stay below 45.
	 */
	int[] positionStatus = new int[45];	// 0 no schedule, 1 a schedule is saved for that day
	int[] positionId = new int[45];		// scheduleID of that day, -1 if unknown

	/**
	 * Day of week of the 1st, 1 for Sunday through 7 for Saturday; the 1st sits at grid index
	 * firstDay - 1.
	 */
	int firstDay;

	public ScheduleAdapter(Context c, GregorianCalendar monthCalendar) {
		mContext = c;
		this.month = monthCalendar;
		this.month.set(GregorianCalendar.DAY_OF_MONTH, 1);
		this.df = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
		for (int i = 0; i < 45; i++)
			positionId[i] = -1;
		refreshDays();
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0, so cells are told apart by position only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new view is inflated only when no recycled one is given, so the code below resets
			// the visibility and background on every call.
			v = vi.inflate(R.layout.calendar_item, null);
		}

		TextView dayView = (TextView) v.findViewById(R.id.date);

		// Takes the day field and strips its leading zeros, so a day field of 05 becomes "5".
		String theday = dayString.get(position).split("-")[2].replaceFirst("^0*", "");
		// days of the previous and the next month are not shown
		if ((Integer.parseInt(theday) > 1 && position < firstDay)
				|| (Integer.parseInt(theday) < 7 && position > 28)) {
			// Before the 1st, only previous-month days exceed 1, and after index 28 only
			// next-month days are below 7. With firstDay 4, index 2 holds the previous month's
			// last day and is hidden. INVISIBLE keeps the cell's space in the grid.
			dayView.setVisibility(View.INVISIBLE);
		} else {
			// Because the grid starts on Sunday, index + 1 modulo 7 is 1 in the Sunday column and
			// 0 in the Saturday column, so weekends are red.
			switch ((position + 1) % 7) {
			case 0:
			case 1:
				dayView.setTextColor(Color.RED);
				break;
			default:
				dayView.setTextColor(Color.BLUE);
			}
			dayView.setVisibility(View.VISIBLE);
		}
		dayView.setText(theday);

		// The adapter's context must be a CustomScheduleView, or this cast throws
		// ClassCastException; its cur_position marks the selected cell.
		CustomScheduleView cur = (CustomScheduleView) mContext;
		if (cur.cur_position == position)
			v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.date_icon).setVisibility(View.GONE);

		// Only a value of 1 shows the memo icon and the highlighted background; any other value
		// gives the plain cell.
		if (positionStatus[position] == 1) {
			v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.calendar_cel_selectl);
		} else {
			v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.calendar_cell);
		}

		return v;
	}

	public void refreshDays() {
		dayString.clear();
		// day of week the month starts on, 1 means Sunday
		firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);

		// Only whole weeks are counted, so a month spanning five calendar weeks gives 35 cells,
		// with the trailing cells filled from the next month.
		int mnthlength = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH) * 7;

		// the grid starts on the Sunday before the first day of the month
		GregorianCalendar day = (GregorianCalendar) month.clone();
		// Set again because month is public and may no longer sit on the 1st when refreshDays runs
		// later.
		day.set(GregorianCalendar.DAY_OF_MONTH, 1);
		// Steps back firstDay - 1 days to reach the Sunday, for example 3 days for a month that
		// starts on Wednesday.
		day.add(GregorianCalendar.DATE, -(firstDay - 1));

		for (int n = 0; n < mnthlength; n++) {
			dayString.add(df.format(day.getTime()));
			day.add(GregorianCalendar.DATE, 1);
		}
	}
}
