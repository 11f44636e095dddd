/*
 * Builds the day cells of a month grid for an Android adapter view. refreshDays fills the shared
 * dayString list with one yyyy-MM-dd string per cell. The list starts with the previous month's
 * trailing days, so the 1st lands in its weekday column, and it runs for as many whole weeks as
 * the month spans. getView turns each string into a cell: it hides days of the neighbouring
 * months, colours the first and last columns red and the rest blue, and styles the cell from the
 * positionStatus and positionMemo arrays. The Context must be a CustomCalendarView, whose
 * cur_position marks the cell that shows the date icon.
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

class CalendarAdapter extends BaseAdapter{
    private Context mContext;
 
    private GregorianCalendar selectedDate;
 
    public GregorianCalendar pmonth; // calendar instance for previous month
    /**
     * calendar instance for previous month for getting complete view
     */
    public GregorianCalendar pmonthmaxset;
    
    /**
     * Static, so every adapter instance reads the same list; each constructor call replaces it
     * with a new list, and refreshDays clears and refills it.
     */
    public static List<String> dayString;
    public Calendar month;
 
    String itemvalue,curentDateString;
    DateFormat df;
 
    int lastWeekDay;
    int leftDays;
    int mnthlength;
    int maxP;
    int calMaxP;
    int maxWeeknumber;
    int prev_firstDay;
    /**
     * Per-cell state indexed by grid position. getView reads positionStatus (0 plain, 1 and 2
     * highlighted) and, for 1 and 2, positionMemo. Its 45 slots cover the largest grid of six
     * weeks, which is 42 cells.
     */
    int[] positionStatus = new int[45];
    int[] positionStatus_or = new int[45];
    String[] positionMemo = new String[45];
    int[] positionId = new int[45];
    
    /**
     * Weekday of the 1st of the month as set by refreshDays, 1 for Sunday up to 7 for Saturday;
     * the grid begins with firstDay - 1 cells from the previous month.
     */
    int firstDay;
    public CalendarAdapter(Context c, GregorianCalendar monthCalendar) {
        CalendarAdapter.dayString = new ArrayList<String>();
        // Changes the process-wide default locale, not only this adapter's formatting.
        Locale.setDefault(Locale.KOREA);
        // month is the caller's calendar object, so moving it to day 1 also changes it for the
        // caller; selectedDate is cloned first and keeps the original day.
        this.month = monthCalendar;
        selectedDate = (GregorianCalendar) monthCalendar.clone();
        mContext = c;
        this.month.set(GregorianCalendar.DAY_OF_MONTH, 1);
        this.df = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        // Uses the same yyyy-MM-dd pattern as the cell strings built in refreshDays.
        curentDateString = df.format(selectedDate.getTime());        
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
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
 
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);
 
        }

        TextView dayView = (TextView) v.findViewById(R.id.date);
 
        // Cell strings come from df, so index 2 after splitting on '-' is the two-digit day;
        // stripping leading zeros turns 05 into 5 for both the parse and the label.
        String[] day_color = dayString.get(position).split("-");
        String theday = day_color[2].replaceFirst("^0*", "");
        // Hides the previous month's trailing days. Example: firstDay 4 after a 30-day month gives
        // cells 0 to 2 as 28, 29 and 30, all above 1 and so hidden. Cell 3 holds 1 and is shown
        // even though 3 < firstDay.
        if(Integer.parseInt(theday)>1 && position<firstDay)
        {
        	dayView.setTextColor(Color.WHITE);
        	dayView.setClickable(false);
        	dayView.setFocusable(false);
        	// INVISIBLE rather than GONE, so the cell keeps its slot and the later cells stay in
        	// their weekday columns.
        	dayView.setVisibility(View.INVISIBLE);
        }
        else if(Integer.parseInt(theday)<7 && position>28)
        {
        	dayView.setTextColor(Color.WHITE);
        	dayView.setClickable(false);
        	dayView.setFocusable(false);
        	dayView.setVisibility(View.INVISIBLE);
        }
        else
        {
        	// Rows start on Sunday because the leading offset is firstDay - 1. (position + 1) % 7
        	// is 1 for the Sunday column (cells 0, 7, ...) and 0 for the Saturday column (cells 6,
        	// 13, ...); both are red.
        	switch((position+1) % 7)
        	{
	        	case 0:
	        		dayView.setTextColor(Color.RED);
	        		break;
	        	case 1:
	        		dayView.setTextColor(Color.RED);
	        		break;
	        	default:
	        		dayView.setTextColor(Color.BLUE);
    		}        	
        	// Set back to VISIBLE because a recycled convertView may have been hidden for another
        	// position.
        	dayView.setVisibility(View.VISIBLE);
        }
        // Throws ClassCastException unless the adapter was built with a CustomCalendarView as its
        // Context.
        CustomCalendarView cur = (CustomCalendarView) mContext;
        if(cur.cur_position == position)
        	v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
        else
        	v.findViewById(R.id.date_icon).setVisibility(View.GONE);
        // Default background first; statuses 1 and 2 below override it.
        v.setBackgroundResource(R.drawable.calendar_cell);
        dayView.setText(theday);

        String gridvalue = dayString.get(position);
        if (gridvalue.length() == 1) {
            gridvalue = "0" + gridvalue;
        }
        String sD = "" + (month.get(Calendar.MONTH) + 1);
        if (sD.length() == 1) {
        	sD = "0" + sD;
        }
 
        // Status 0 also hides a memo icon that a recycled view may still show.
        switch(positionStatus[position])
        {
        case 1:
        	// positionMemo must hold a string for this position whenever its status is 1 or 2, or
        	// length() throws.
        	if(positionMemo[position].length() > 0)       	
        		v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
        	else        		
        		v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
        	v.setBackgroundResource(R.drawable.calendar_cel_selectl);
        	break;
        case 2:
        	if(positionMemo[position].length() > 0)        		
        		v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
        	else        		
        		v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
        	v.setBackgroundResource(R.drawable.calendar_bg_orange);
        	break;
        case 0:        	
        	v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
    		v.setBackgroundResource(R.drawable.calendar_cell);
        	break;
        default:
        	break;
        }
 
        return v;
    }
 
    public void refreshDays() {
        // Keeps the first weekday of the month shown before, prior to recomputing it.
        prev_firstDay = firstDay;
        dayString.clear();
        Locale.setDefault(Locale.KOREA);
        pmonth = (GregorianCalendar) month.clone();
        // day of week the month starts on, 1 means Sunday
        firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
       
        // Whole weeks the month touches, counted by the calendar's WEEK_OF_MONTH. For example, a
        // 31-day month starting on Friday (firstDay 6) spans six weeks, so 42 cells.
        maxWeeknumber = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
        mnthlength = maxWeeknumber * 7;
        maxP = getMaxP();// previous month maximum day 31,30....
        // With firstDay 1 this equals maxP, so the start day below is maxP + 1. The lenient
        // calendar rolls that over to the 1st of the current month, and no previous-month cells
        // appear.
        calMaxP = maxP - (firstDay - 1);// calendar offday starting 24,25 ...
        pmonthmaxset = (GregorianCalendar) pmonth.clone();
        // calendar offday starting 24,25 ...
        pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);
 
        // Each step formats and then advances one day, so the list crosses month ends with no
        // per-month bookkeeping.
        for (int n = 0; n < mnthlength; n++) {
 
            itemvalue = df.format(pmonthmaxset.getTime());
            pmonthmaxset.add(GregorianCalendar.DATE, 1);
            dayString.add(itemvalue);
 
        }
    }
 
    private int getMaxP() {
        int maxP;
        // January also needs the year decremented; other months only step back by one. pmonth is
        // still on day 1, so the change cannot overflow into another month.
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
 
            pmonth.set((month.get(GregorianCalendar.YEAR) - 1),
                    month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            pmonth.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }
        // Length of the previous month, for example 28 or 29 for February, depending on the year
        // pmonth now holds.
        maxP = pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
 
        return maxP;
    }
 
}
