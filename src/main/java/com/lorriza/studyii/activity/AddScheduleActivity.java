package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddScheduleActivity extends Activity {


	/**
	 * Stays -1 until an ID arrives from the Intent or saved state; getIntExtra also falls back to
	 * it when the extra is absent.
	 */
	int myInstituteID = -1;

	/**
	 * Passed unchanged to the server call; getStringExtra yields null when the Intent lacks the
	 * extra, replacing this empty default.
	 */
	String multiStudentID = "";

	/**
	 * Created fresh on each save tap and stopped from the UI thread once the request returns.
	 */
	SnsProgress mSnsProgress = null;

	DatePicker.OnDateChangedListener dateSetListener1,dateSetListener2;
	/**
	 * Start date and time: month is zero-based as in Calendar and DatePicker, and hour is 0–23 as
	 * TimePicker reports it.
	 */
	int syear, smonth, sday , shour, sminute;
	/**
	 * End date and time, with the same ranges as the start fields.
	 */
	int  eyear , emonth, eday,ehour, eminute;

	TimePicker.OnTimeChangedListener timeSetListener1,timeSetListener2;

	/**
	 * Only these two values survive recreation; the dates and times are rebuilt from defaults in
	 * onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("MultiStudentID", multiStudentID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schedule);


		// A null bundle means a fresh launch, so the IDs come from the Intent; otherwise the saved
		// copies are used.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if(intent != null) {
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID); 
				multiStudentID = intent.getStringExtra("MultiStudentID");


			}
		} else {
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			multiStudentID = savedInstanceState.getString("MultiStudentID");
		}


	
		// Both ends default to today, from 09:00 to 17:00; the zero-based month gets +1 when
		// formatted into a label.
		GregorianCalendar cal = new GregorianCalendar();
		syear = cal.get(Calendar.YEAR);
		smonth = cal.get(Calendar.MONTH);
		sday = cal.get(Calendar.DAY_OF_MONTH);
		shour = 9;
		sminute = 0;


		eyear = cal.get(Calendar.YEAR);
		emonth = cal.get(Calendar.MONTH);
		eday = cal.get(Calendar.DAY_OF_MONTH);
		ehour = 17;
		eminute = 0;

		((TextView) findViewById(R.id.Schedulestartday)).setText(String.format("%d-%02d-%02d", syear, smonth+1, sday));

		// Updates the start fields and label live as the picker moves. The zero-padded yyyy-MM-dd
		// labels compare as strings in date order, so moving start past end, for example to the
		// day after it, pulls end to that same day.
		dateSetListener1 = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				syear = year;
				smonth = monthOfYear;
				sday = dayOfMonth;

				((TextView) findViewById(R.id.Schedulestartday)).setText(String.format("%d-%02d-%02d", syear, smonth+1, sday));
				
				String startday = ((TextView) findViewById(R.id.Schedulestartday)).getText().toString();
				String endday = ((TextView) findViewById(R.id.Scheduleendday)).getText().toString();
				if(startday.compareTo(endday) > 0){
					((TextView) findViewById(R.id.Scheduleendday)).setText(String.format("%d-%02d-%02d", syear, smonth+1, sday));
					eyear = year;
					emonth = monthOfYear;
					eday = dayOfMonth;
				}
			}
		};

		// Opens the start-date picker seeded from the current start fields, inside groupadd_dialog
		// with its text field hidden.
		Button setday1 = (Button) findViewById(R.id.btnSchedulestartday);
		setday1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LinearLayout dobInput = (LinearLayout) View.inflate(AddScheduleActivity.this, R.layout.groupadd_dialog, null);
				View et = dobInput.findViewById(R.id.et_content);
				et.setVisibility(View.GONE);

				DatePicker mainfrm_dp = new DatePicker(AddScheduleActivity.this);
				mainfrm_dp.init(syear, smonth, sday, dateSetListener1);
				dobInput.addView(mainfrm_dp);
				// The confirm listener does nothing: the values are already stored, and
				// AlertDialogBuilder dismisses the dialog after calling it.
				new AlertDialogBuilder(AddScheduleActivity.this)
				.setView(dobInput)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						return;
					}
				}).show();


			}
		});

		((TextView) findViewById(R.id.Schedulestarttime)).setText(String.format("AM %02d:%02d", 9, 0));
		// Stores the 24-hour values and writes a 12-hour label, e.g. 14:05 becomes PM 02:05 and
		// 12:30 becomes PM 00:30; the save step parses this exact format back.
		timeSetListener1 = new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				shour = hourOfDay;
				sminute = minute;
				if(shour >= 12){

					((TextView) findViewById(R.id.Schedulestarttime)).setText(String.format("PM %02d:%02d", hourOfDay-12, minute));
				}else{

					((TextView) findViewById(R.id.Schedulestarttime)).setText(String.format("AM %02d:%02d", hourOfDay, minute));
				}

			}

		};

		// Opens the start-time picker seeded with the current start hour and minute; the listener
		// is attached after seeding.
		Button setTime1 = (Button) findViewById(R.id.btnSchedulstarttime);
		setTime1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LinearLayout timeInput = (LinearLayout) View.inflate(AddScheduleActivity.this, R.layout.groupadd_dialog, null);
				View et = timeInput.findViewById(R.id.et_content);
				et.setVisibility(View.GONE);

				TimePicker schedtimepicker = new TimePicker(AddScheduleActivity.this);
				schedtimepicker.setHour(shour);
				schedtimepicker.setMinute(sminute);
				timeInput.addView(schedtimepicker);
				schedtimepicker.setOnTimeChangedListener(timeSetListener1);

				new AlertDialogBuilder(AddScheduleActivity.this)
				.setView(timeInput)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						return;
					}
				}).show();

			}
		});

		((TextView) findViewById(R.id.Scheduleendday)).setText(String.format("%d-%02d-%02d", eyear, emonth+1, eday));

		// Mirror of the start-date listener: if the new end falls before start, start is moved
		// back to the same day.
		dateSetListener2 = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				eyear = year; 
				emonth = monthOfYear;
				eday = dayOfMonth;
				((TextView) findViewById(R.id.Scheduleendday)).setText(String.format("%d-%02d-%02d", eyear, emonth+1, eday));
				
				String startday = ((TextView) findViewById(R.id.Schedulestartday)).getText().toString();
				String endday = ((TextView) findViewById(R.id.Scheduleendday)).getText().toString();
				if(startday.compareTo(endday) > 0){
					((TextView) findViewById(R.id.Schedulestartday)).setText(String.format("%d-%02d-%02d", eyear, emonth+1, eday));
					syear = year;
					smonth = monthOfYear;
					sday = dayOfMonth;
				}
			}
		};
		// Same dialog as the start-date button, seeded from and writing to the end fields.
		Button setday2 = (Button) findViewById(R.id.btnScheduleendday);
		setday2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LinearLayout dobInput = (LinearLayout) View.inflate(AddScheduleActivity.this, R.layout.groupadd_dialog, null);
				View et = dobInput.findViewById(R.id.et_content);


				et.setVisibility(View.GONE);
				DatePicker mainfrm_dp = new DatePicker(AddScheduleActivity.this);
				mainfrm_dp.init(eyear, emonth, eday, dateSetListener2);
				dobInput.addView(mainfrm_dp);
				AlertDialogBuilder alertBuilder = new AlertDialogBuilder(AddScheduleActivity.this)
				.setView(dobInput)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						return;
					}
				});

				alertBuilder.show();



			}
		});



		((TextView) findViewById(R.id.Scheduleendtime)).setText(String.format("PM %02d:%02d", 5, 0));
		// Same 12-hour label rule as the start time, applied to the end label and fields.
		timeSetListener2 = new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				ehour = hourOfDay;
				eminute = minute;
				if(hourOfDay >= 12){

					((TextView) findViewById(R.id.Scheduleendtime)).setText(String.format("PM %02d:%02d", hourOfDay-12, minute));
				}else{

					((TextView) findViewById(R.id.Scheduleendtime)).setText(String.format("AM %02d:%02d", hourOfDay, minute));
				}

			}

		};

		Button setTime2 = (Button) findViewById(R.id.btnScheduleendtime);
		setTime2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				LinearLayout timeInput = (LinearLayout) View.inflate(AddScheduleActivity.this, R.layout.groupadd_dialog, null);
				View et = timeInput.findViewById(R.id.et_content);
				et.setVisibility(View.GONE);

				TimePicker schedtimepicker = new TimePicker(AddScheduleActivity.this);
				schedtimepicker.setHour(ehour);
				schedtimepicker.setMinute(eminute);
				timeInput.addView(schedtimepicker);
				schedtimepicker.setOnTimeChangedListener(timeSetListener2);

				new AlertDialogBuilder(AddScheduleActivity.this)
				.setView(timeInput)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						return;
					}
				}).show();

			}
		});

		// Shows progress, then runs the request on a new thread so the network call stays off the
		// UI thread; results return through runOnUiThread.
		Button savesched = (Button) findViewById(R.id.btnSchedulsetting);
		savesched.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {


				mSnsProgress = new SnsProgress(AddScheduleActivity.this);
				mSnsProgress.start();


				new Thread(new Runnable() {


					@Override
					public void run() {

						LinedEditText ti = (LinedEditText)findViewById(R.id.scheduletitle);
						LinedEditText te = (LinedEditText)findViewById(R.id.scheduletext);

						String title = ti.getText().toString();
						try {
							// Title and text are URL-encoded as UTF-8; the empty catch only
							// satisfies the checked exception, since every Java platform supports
							// UTF-8.
							title = URLEncoder.encode(title, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						String text = te.getText().toString();
						try {
							text = URLEncoder.encode(text, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						String startDay = ((TextView) findViewById(R.id.Schedulestartday)).getText().toString();
						String startTime = ((TextView) findViewById(R.id.Schedulestarttime)).getText().toString();
						String newstartTime = "";
						// convert "PM hh:mm" to 24-hour form
						if(startTime.startsWith("PM")){
							// substring(3) drops the "PM " prefix. With a leading zero only the
							// second digit is parsed: PM 01:30 gives 1+12 = 13:30 and PM 00:30
							// gives 12:30. Otherwise both digits are used, so PM 10:15 gives
							// 22:15.
							startTime  = startTime.substring(3);
							if(startTime.startsWith("0"))
							{
								int temp = Integer.parseInt(startTime.substring(1, 2)) + 12;
								newstartTime = temp+startTime.substring(2);
							}
							else
							{
								int temp = Integer.parseInt(startTime.substring(0, 2)) + 12;
								newstartTime = temp+startTime.substring(2);
							}

						}else{
							// AM labels already hold the 24-hour value once the prefix is dropped,
							// e.g. AM 09:00 gives 09:00.
							newstartTime = startTime.substring(3);
						}


						String endDay = ((TextView) findViewById(R.id.Scheduleendday)).getText().toString();
						String endTime = ((TextView) findViewById(R.id.Scheduleendtime)).getText().toString();
						String newendTime = "";
						// Same PM-to-24-hour conversion as for the start time.
						if(endTime.startsWith("PM")){
							endTime  = endTime.substring(3);
							if(endTime.startsWith("0"))
							{
								int temp = Integer.parseInt(endTime.substring(1, 2)) + 12;
								newendTime = temp+endTime.substring(2);	
							}
							else
							{
								int temp = Integer.parseInt(endTime.substring(0, 2)) + 12;
								newendTime = temp+endTime.substring(2);	
							}


						}else{

							newendTime = endTime.substring(3);

						}


						// Dates go as yyyy-MM-dd taken from the labels and times as HH:mm; only a
						// response starting with "ok" counts as success.
						String httpResponse = DBHandler.AddSchedule("http://dbserver.example", multiStudentID,myInstituteID,
								title,  text,  startDay, newstartTime,  endDay,  newendTime);


						if (httpResponse.startsWith("ok")) {

							AddScheduleActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									

									mSnsProgress.stop();

									Toast.makeText(AddScheduleActivity.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();


									// Success closes the screen; on failure it stays open with the
									// entered values so the user can try again.
									AddScheduleActivity.this.finish();

								}
							});
						}
						else{
							AddScheduleActivity.this.runOnUiThread(new Runnable() {
								public void run() {

									
									mSnsProgress.stop();
									Toast.makeText(AddScheduleActivity.this, getResources().getString(R.string.savefail), Toast.LENGTH_SHORT).show();


								}
							});


						}
					}
				}).start();
			}
		});



	}

}
