/*
 * Shows a month grid of attendance for one student at one institute and writes the user's edits to
 * a remote database through DBHandler. onCreate reads the IDs and name from the saved state or the
 * launching intent, builds the CalendarAdapter over the shared GregorianCalendar month, and starts
 * calendarUpdater on a worker thread. Taps cycle a cell's status among 0, 1 and 2 in the adapter's
 * arrays. Switching month runs calendarUpdater again, which first saves cells whose status differs
 * from positionStatus_or and then loads the new month. Worker threads reach the UI only through
 * mMainHandler messages 0 to 3.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomCalendarView extends Activity {

	/**
	 * Progress indicator created by message 0 and stopped by message 1; it stays null until the
	 * first message 0 arrives.
	 */
	SnsProgress mSnsProgress = null;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there even when worker threads
	 * send the messages.
	 */
	private Handler mMainHandler = null;

	/**
	 * Stays -1 unless the saved state or the launching intent supplies a value; this pair is
	 * passed to every DBHandler call.
	 */
	public int myInstituteID = -1;
	public int myStudentID = -1;
	public String studentName = "";
	/**
	 * Month currently shown; the adapter shares it, and setNextMonth and setPreviousMonth change
	 * it in place.
	 */
	public GregorianCalendar month;
	public CalendarAdapter adapter;
	public Handler handler;

	EditText et = null;

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		// These are the same keys that onCreate and onRestoreInstanceState read back.
		outstate.putInt("InstituteID", this.myInstituteID);
		outstate.putInt("StudentID", this.myStudentID);
		outstate.putString("StudentName", this.studentName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.myInstituteID = savedInstanceState.getInt("InstituteID",
				this.myInstituteID);
		this.myStudentID = savedInstanceState.getInt("StudentID",
				this.myStudentID);
		this.studentName = savedInstanceState.getString("StudentName");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		// A fresh start takes the values from the intent and a recreation takes them from the
		// bundle; a missing ID keeps -1, and a missing name gives null.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				myStudentID = i.getIntExtra("StudentID", myStudentID);
				studentName = i.getStringExtra("StudentName");
			}
		} else {
			this.myInstituteID = savedInstanceState.getInt("InstituteID",
					this.myInstituteID);
			this.myStudentID = savedInstanceState.getInt("StudentID",
					this.myStudentID);
			this.studentName = savedInstanceState.getString("StudentName");
		}
		// Initialize calendar
		Locale.setDefault(Locale.KOREA);
		month = (GregorianCalendar) GregorianCalendar.getInstance();

		adapter = new CalendarAdapter(this, month);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);

		handler = new Handler();

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(DateFormat.format("MMMM yyyy", month));

		TextView name_title = (TextView) findViewById(R.id.name_title);
		name_title.setText(studentName);
		
		mMainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// 0 starts the progress, 1 stops it, 2 finishes the activity and 3 redraws the
				// grid from the adapter's arrays.
				switch (msg.what) {
				case 0:
					mSnsProgress = new SnsProgress(CustomCalendarView.this);
					mSnsProgress.start();

					break;

				case 1:
					mSnsProgress.stop();
					break;

				case 2:
					finish();
					break;

				case 3:
					adapter.notifyDataSetChanged();
					break;
				}
			}

		};
		// Loads the current month off the main thread; bChanged is still false here, so this first
		// run saves nothing.
		new Thread(calendarUpdater).start();

		RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);

		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The month moves first, and the updater saves under cur_year and cur_month, which
				// still name the month being left.
				setPreviousMonth();
				refreshCalendar();
			}
		});

		RelativeLayout next = (RelativeLayout) findViewById(R.id.next);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNextMonth();
				refreshCalendar();

			}
		});

		et = (EditText) findViewById(R.id.memo);
		et.setVisibility(View.INVISIBLE);
		et.setEnabled(false);
		et.setHint("");

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Marks that edits may exist, so the next calendarUpdater run or back press
				// compares statuses and saves.
				bChanged=true;
				String selectedGridDate = CalendarAdapter.dayString.get(position);
				// Day number taken from the grid string with leading zeros stripped; a string
				// ending in -05 gives 5.
				int selectedDay = Integer.parseInt(selectedGridDate.split("-")[2].replaceFirst("^0*",""));
				// Ignore cells belonging to the previous or next month
				if (selectedDay > 10 && position < 8) {
					// For example, position 3 showing day 30 belongs to the previous month, and
					// position 33 showing day 2 belongs to the next.
					return;
				} else if (selectedDay < 7 && position > 28) {
					return;
				}
				// A second tap on the same cell cycles its status
				if (cur_position == position) {
					// Status 0 goes to 1, 1 to 2, and 2 back to 0; the first tap on a new cell
					// only selects it and moves the date icon there.
					adapter.positionStatus[position] = (adapter.positionStatus[position] + 1) % 3;
				} else {
					v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
					if (prev_view != null) {
						prev_view.findViewById(R.id.date_icon).setVisibility(
								View.GONE);
					}
				}
				cur_position = position;
				prev_view = v;

				// The memo box and the cell background follow the status; statuses 1 and 2 show
				// the memo box, plus a memo icon when the cell's memo is non-empty.
				int key = adapter.positionStatus[position];

				et.setText(adapter.positionMemo[position]);
				switch (key) {
				case 0:
					et.setVisibility(View.INVISIBLE);
					v.setBackgroundResource(R.drawable.calendar_cell);
					v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
					break;
				case 1:
					et.setVisibility(View.VISIBLE);
					v.setBackgroundResource(R.drawable.calendar_cel_selectl);
					if (adapter.positionMemo[position].length() > 0)
						v.findViewById(R.id.memo_icon).setVisibility(
								View.VISIBLE);
					else
						v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
					break;
				case 2:
					et.setVisibility(View.VISIBLE);
					v.setBackgroundResource(R.drawable.calendar_bg_orange);
					if (adapter.positionMemo[position].length() > 0)
						v.findViewById(R.id.memo_icon).setVisibility(
								View.VISIBLE);
					else
						v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * In the last month the year goes up and the calendar moves to the first month, day 1;
	 * otherwise only the month field goes up by one.
	 */
	protected void setNextMonth() {
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set(month.get(GregorianCalendar.YEAR) + 1,
					month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH,
					month.get(GregorianCalendar.MONTH) + 1);
		}

	}

	/**
	 * Mirrors setNextMonth: the first month wraps to the last month of the previous year.
	 */
	protected void setPreviousMonth() {
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set(month.get(GregorianCalendar.YEAR) - 1,
					month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH,
					month.get(GregorianCalendar.MONTH) - 1);
		}
	}

	/**
	 * Hides the memo box and rebuilds the adapter's days for the new month, then runs
	 * calendarUpdater to save the old month and load the new one.
	 */
	public void refreshCalendar() {
		TextView title = (TextView) findViewById(R.id.title);

		et.setVisibility(View.INVISIBLE);

		adapter.refreshDays();
		new Thread(calendarUpdater).start();

		title.setText(DateFormat.format("MMMM yyyy", month));
	}

	public Runnable calendarUpdater = new Runnable() {

		@Override
		public synchronized void run() {	// one save of the changed days at a time: a quick second month switch finds them saved
			mMainHandler.sendEmptyMessage(0);
			int i, j;
			// Selection is cleared because positions and views belong to the old grid.
			cur_position = -1;
			prev_view = null;
			// Save the changes made in the previously shown month
			if (bChanged) {
				// The outer loop only finds the first changed cell; the inner loop handles that
				// cell and every later changed one, and the break ends the scan.
				for (i = 0; i < 45; i++) {
					if (adapter.positionStatus[i] != adapter.positionStatus_or[i]) {
						for (j = i; j < 45; j++) {
							if (adapter.positionStatus[j] != adapter.positionStatus_or[j]) {
								// A day with no stored record gets an insert.
								if (adapter.positionStatus_or[j] == 0) {
									// Day taken from the position using the old grid's offset, the
									// inverse of the load mapping below: with prev_firstDay 3,
									// position 2 is day 1.
									String date = "" + cur_year + "-"
											+ (cur_month + 1) + "-"
											+ (j - adapter.prev_firstDay + 2);
									String memo = adapter.positionMemo[j];
									try {
										memo = URLEncoder.encode(memo, "UTF-8");
									} catch (UnsupportedEncodingException e) {

									}
									DBHandler.InsertAttendanceWithDate("http://dbserver.example",
											"" + myStudentID, myInstituteID,
											date, adapter.positionStatus[j],
											memo);
								} else if (adapter.positionStatus[j] == 0) {
									String date = "" + cur_year + "-"
											+ (cur_month + 1) + "-"
											+ (j - adapter.prev_firstDay + 2);
									// A day cleared to status 0 has its records deleted.
									DBHandler.DeleteAttendance("http://dbserver.example",
											date, myStudentID, myInstituteID);
								} else {
									String date = "" + cur_year + "-"
											+ (cur_month + 1) + "-"
											+ (j - adapter.prev_firstDay + 2);
									String memo = adapter.positionMemo[j];
									try {
										memo = URLEncoder.encode(memo, "UTF-8");
									} catch (UnsupportedEncodingException e) {

									}
									if (adapter.positionStatus[j] == 2 || adapter.positionStatus_or[j] == 2) {	// to or from absent: the day's old records go
										DBHandler.DeleteAttendance("http://dbserver.example",
												date, myStudentID, myInstituteID);
									}
									DBHandler.InsertAttendanceWithDate("http://dbserver.example",
											"" + myStudentID, myInstituteID,
											date, adapter.positionStatus[j],
											memo);
								}

							}
						}
						break;
					}
				}
			}
			// Set only after the save, so the save above used the year and month being left.
			cur_year = month.get(GregorianCalendar.YEAR);
			cur_month = month.get(GregorianCalendar.MONTH);
			bChanged = false;
			// All 45 slots are reset, so cells without a record show status 0, an empty memo and
			// ID -1.
			for (i = 0; i < 45; i++) {
				adapter.positionStatus[i] = 0;
				adapter.positionStatus_or[i] = 0;
				adapter.positionId[i] = -1;
				adapter.positionMemo[i] = "";
			}

			// Fetches the records for the shown month; the server takes a 1-based month, hence the
			// +1.
			NodeList nodes = Helper
					.getXMLNodeList(DBHandler.SelectAttendanceByStudentIDandYearMonth("http://dbserver.example",
							myStudentID, myInstituteID, month.get(GregorianCalendar.YEAR),
							month.get(GregorianCalendar.MONTH) + 1));
			if(nodes!=null){
				for (int k = 0, len = nodes.getLength(); k < len; k++) {
					Node node = nodes.item(k);
	
					NamedNodeMap attrs = node.getAttributes();
					// Attributes are read by position, in the order ID, date, type, memo.
					int tempAttendanceID = Integer.parseInt(attrs.item(0)
							.getNodeValue());
					String tempDate = attrs.item(1).getNodeValue();
					int tempType = Integer.parseInt(attrs.item(2).getNodeValue());
					String tempMemo = attrs.item(3).getNodeValue();
					AttendanceData tempAttendance = new AttendanceData(tempAttendanceID, tempDate, tempType, tempMemo);
					// Characters 8 and 9 of the date hold the day; day 1 with firstDay 3 maps to
					// position 2.
					int tempDateDay = Integer.parseInt(tempAttendance.date.substring(8, 10)) - 2 + adapter.firstDay;
					// Types 0 and 1 both show as status 1, and their memos are appended with a
					// trailing space, so several records on one day join into one memo; type 2
					// replaces the memo.
					if (tempAttendance.type == 0
							|| tempAttendance.type == 1) {
						adapter.positionStatus[tempDateDay] = 1;
						adapter.positionStatus_or[tempDateDay] = 1;
						adapter.positionMemo[tempDateDay] += tempAttendance.memo
								+ " ";
						adapter.positionId[tempDateDay] = tempAttendance.attendanceID;
					} else if (tempAttendance.type == 2) {
						adapter.positionStatus[tempDateDay] = 2;
						adapter.positionStatus_or[tempDateDay] = 2;
						adapter.positionMemo[tempDateDay] = tempAttendance.memo;
						adapter.positionId[tempDateDay] = tempAttendance.attendanceID;
					}
				}
			}

			// Stops the progress, then redraws the grid with the loaded arrays.
			mMainHandler.sendEmptyMessage(1);
			mMainHandler.sendEmptyMessage(3);
		}
	};

	/**
	 * With unsaved changes, a worker thread saves them and then finishes the activity through
	 * message 2, and the return skips the default back handling; otherwise default back handling
	 * runs at once.
	 */
	@Override
	public void onBackPressed() {
		if (bChanged) {
			int i;
			for (i = 0; i < 45; i++) {
				if (adapter.positionStatus[i] != adapter.positionStatus_or[i]) {
					final int fi = i;
					new Thread(new Runnable() {

						@Override
						public void run() {
							mMainHandler.sendEmptyMessage(0);
							for (int j = fi; j < 45; j++) {
								if (adapter.positionStatus[j] != adapter.positionStatus_or[j]) {
									if (adapter.positionStatus_or[j] == 0) {
										String date = "" + cur_year + "-"
												+ (cur_month + 1) + "-"
												+ (j - adapter.firstDay + 2);
										String memo = adapter.positionMemo[j];
										try {
											memo = URLEncoder.encode(memo,
													"UTF-8");
										} catch (UnsupportedEncodingException e) {

										}
										DBHandler.InsertAttendanceWithDate("http://dbserver.example",
												"" + myStudentID, myInstituteID,
												date, adapter.positionStatus[j],
												memo);
									} else if (adapter.positionStatus[j] == 0) {
										String date = "" + cur_year + "-"
												+ (cur_month + 1) + "-"
												+ (j - adapter.firstDay + 2);
										DBHandler.DeleteAttendance("http://dbserver.example",
												date, myStudentID, myInstituteID);
									} else {
										String date = "" + cur_year + "-"
												+ (cur_month + 1) + "-"
												+ (j - adapter.firstDay + 2);
										String memo = adapter.positionMemo[j];
										try {
											memo = URLEncoder.encode(memo,
													"UTF-8");
										} catch (UnsupportedEncodingException e) {

										}
										if (adapter.positionStatus[j] == 2 || adapter.positionStatus_or[j] == 2) {	// to or from absent: the day's old records go
											DBHandler.DeleteAttendance("http://dbserver.example",
													date, myStudentID, myInstituteID);
										}
										DBHandler.InsertAttendanceWithDate("http://dbserver.example",
												"" + myStudentID, myInstituteID,
												date, adapter.positionStatus[j],
												memo);
									}

								}
							}
							mMainHandler.sendEmptyMessage(1);
							mMainHandler.sendEmptyMessage(2);
						}
					}).start();
					return;
				}
			}
		}

		super.onBackPressed();
	}

	/**
	 * Year and month of the grid whose statuses are in the adapter, set by calendarUpdater after
	 * its save.
	 */
	int cur_month;
	int cur_year;
	boolean bChanged = false;
	/**
	 * Selected position and its view: a second tap on the same position cycles the status, and a
	 * new tap hides the old date icon; -1 means none.
	 */
	int cur_position = -1;
	View prev_view = null;

}
