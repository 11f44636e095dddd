/*
 * Shows a settings screen for alarm preferences stored in the "STUDYII1073" shared preferences,
 * plus logout, bulk photo download and an institute info popup. onCreate loads the stored flags
 * and reads the student and institute IDs from the launching intent, and one click handler routes
 * each button. The time pickers write "HH:MM" text into the two time views through the shared
 * listeners, and only the save button persists that text. Downloads and the institute lookup run
 * on background threads and report back through mMainHandler or runOnUiThread. mSnsProgress holds
 * whichever progress dialog was opened last.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.FCMMessagingService;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.NodeList;

public class SettingViewActivity extends Activity implements View.OnClickListener{
	

	TextView alarmstart, alarmend;
	/**
	 * noalarm and nopopupalarm show the inverse of the stored bGetPush and bPopupAlarm flags, so a
	 * checked box means that feature is off.
	 */
	CheckBox noalarm, timealarm, nopopupalarm;
	/**
	 * Each action that shows a progress dialog replaces this with a new instance; the download
	 * handler reads its tv, so it must be set before any message arrives.
	 */
	SnsProgress mSnsProgress = null;
	/**
	 * -2 marks an ID missing from the launching intent; both values are passed unchanged to the
	 * server lookups.
	 */
	int myInstituteID = -2, studentID = -2;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		((Button)findViewById(R.id.btnAlarmstart)).setOnClickListener(this);
		((Button)findViewById(R.id.btnAlarmend)).setOnClickListener(this);
		((Button)findViewById(R.id.btnAlarmsetting)).setOnClickListener(this);
		((Button)findViewById(R.id.btnLogout)).setOnClickListener(this);
		((Button)findViewById(R.id.btnPicAlldown)).setOnClickListener(this);
		((Button)findViewById(R.id.btnInstituteInfo)).setOnClickListener(this);
		noalarm = (CheckBox)findViewById(R.id.alarmBox);
		timealarm = (CheckBox)findViewById(R.id.alarmBox2);
		nopopupalarm = (CheckBox)findViewById(R.id.alarmBox3);
		alarmstart = (TextView)findViewById(R.id.btnAlarmstartTime);
		alarmend = (TextView)findViewById(R.id.btnAlarmendTime);
		SharedPreferences pref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
		boolean bGetPush = pref.getBoolean("bGetPush", true);
		boolean bTimePush = pref.getBoolean("bTimePush", false);
		boolean bPopupAlarm = pref.getBoolean("bPopupAlarm", true);
		noalarm.setChecked(!bGetPush);
		timealarm.setChecked(bTimePush);
		nopopupalarm.setChecked(!bPopupAlarm);
		alarmstart.setText(pref.getString("alarmstart", "9:00"));
		alarmend.setText(pref.getString("alarmend", "19:00"));
		Intent intent = getIntent();
		studentID = intent.getIntExtra("StudentID", -2);
		myInstituteID = intent.getIntExtra("InstituteID", -2);
		// Only a positive student ID shows the bulk download box, so the default -2 hides it.
		if(studentID>0)
			findViewById(R.id.boxSaveall).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.boxSaveall).setVisibility(View.GONE);
		// The info box is shown only when the bit with value 8 is set in the application's
		// Customization flags.
		if((((AndromedaApplication)getApplication()).Customization&8)>0)
			findViewById(R.id.boxInfo).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.boxInfo).setVisibility(View.GONE);
		// Created on the UI thread in onCreate, so messages sent from the download thread are
		// handled there: what 0 closes the dialog, 1 shows arg1 of arg2 as a whole percentage, and
		// 2 toasts the bundle's "data" string.
		mMainHandler = new Handler() {
	        public void handleMessage(Message msg) {
	                switch (msg.what) {
	                case 0: //All Finished!
	                	mSnsProgress.tv.setVisibility(View.GONE);
	                	mSnsProgress.stop();
	                    break;
	                case 1: //progress update
	                	// Integer math multiplies before dividing, so image 3 of 12 gives 300/12 =
	                	// 25%; arg2 is at least 1 whenever the download loop sends this message.
	                	int progressSchedule = msg.arg1*100/msg.arg2;
	                    mSnsProgress.tv.setText(progressSchedule + "%");
	                    break;
	                case 2:
	                	Toast.makeText(getApplicationContext(), msg.getData().getString("data"), Toast.LENGTH_LONG).show();
	                	break;
	                default:
	                    break;
	                }
	            }
	     };
		// Checking the no-alarm box greys out every dependent control and unchecking restores
		// them; their values are left as they are.
		noalarm.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		        if (noalarm.isChecked())
		        {
		        	timealarm.setEnabled(false);
		        	nopopupalarm.setEnabled(false);
		        	alarmstart.setEnabled(false);
		        	alarmend.setEnabled(false);
		        	((Button)findViewById(R.id.btnAlarmstart)).setEnabled(false);
		        	((Button)findViewById(R.id.btnAlarmend)).setEnabled(false);
		        }
		        else
		        {
		        	timealarm.setEnabled(true);
		        	nopopupalarm.setEnabled(true);
		        	alarmstart.setEnabled(true);
		        	alarmend.setEnabled(true);
		        	((Button)findViewById(R.id.btnAlarmstart)).setEnabled(true);
		        	((Button)findViewById(R.id.btnAlarmend)).setEnabled(true);
		        }
		      }
		    });

		// The click listener only reacts to taps, so the disabled state for a stored push-off
		// setting has to be applied here once at startup.
		if(bGetPush==false)
		{
			timealarm.setEnabled(false);
        	nopopupalarm.setEnabled(false);
        	alarmstart.setEnabled(false);
        	alarmend.setEnabled(false);
        	((Button)findViewById(R.id.btnAlarmstart)).setEnabled(false);
        	((Button)findViewById(R.id.btnAlarmend)).setEnabled(false);
		}
	}
		/**
		 * Button Event Listener
		 */
	 @Override
	 public void onClick(View v) {
		 switch(v.getId())
		 {
		 case R.id.btnAlarmstart:
			 // Expects "H:MM" text such as the default "9:00", which splits into hour 9 and minute
			 // 0.
			 String timestart[] = alarmstart.getText().toString().split(":");
			 // Reuses the group-add dialog layout with its text field hidden, as a container for
			 // the picker.
			 LinearLayout timelayout = (LinearLayout)View.inflate(this, R.layout.groupadd_dialog, null);
			 timelayout.findViewById(R.id.et_content).setVisibility(View.GONE);
			 TimePicker timepicker = new TimePicker(this);
			 timepicker.setHour(Integer.parseInt(timestart[0]));
			 timepicker.setMinute(Integer.parseInt(timestart[1]));
			 timelayout.addView(timepicker);
			 // The picker updates alarmstart live as the user scrolls; confirm does nothing extra,
			 // and nothing is stored until btnAlarmsetting is pressed.
			 timepicker.setOnTimeChangedListener(startlistener);
			 new AlertDialogBuilder(this)
				.setView(timelayout)
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{

							}
				}).show();
			 // Runs as soon as show() returns, not after confirm, so merely opening the picker
			 // switches to timed alarms.
			 noalarm.setChecked(false);
			 timealarm.setChecked(true);
			 break;
		 case R.id.btnAlarmend:
			 String timeend[] = alarmend.getText().toString().split(":");
			 LinearLayout timelayout2 = (LinearLayout)View.inflate(this, R.layout.groupadd_dialog, null);
			 timelayout2.findViewById(R.id.et_content).setVisibility(View.GONE);
			 TimePicker timepicker2 = new TimePicker(this);
			 timepicker2.setHour(Integer.parseInt(timeend[0]));
			 timepicker2.setMinute(Integer.parseInt(timeend[1]));
			 timelayout2.addView(timepicker2);
			 // Same flow as the start picker, except that endlistener writes into alarmend.
			 timepicker2.setOnTimeChangedListener(endlistener);
			 new AlertDialogBuilder(this)
				.setView(timelayout2)
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{

							}
				}).show();
			 noalarm.setChecked(false);
			 timealarm.setChecked(true);
			 break;
		 case R.id.btnAlarmsetting:
			 SharedPreferences pref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
			 SharedPreferences.Editor edit = pref.edit();
			 // The stored flags are the inverse of the "no" checkboxes; commit writes
			 // synchronously before finish closes the screen.
			 edit.putBoolean("bGetPush", !noalarm.isChecked());
			 edit.putBoolean("bTimePush", timealarm.isChecked());
			 edit.putBoolean("bPopupAlarm", !nopopupalarm.isChecked());
			 edit.putString("alarmstart", alarmstart.getText().toString());
			 edit.putString("alarmend", alarmend.getText().toString());
			 edit.commit();
			 Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
			 finish();
			 break;
		 case R.id.btnPicAlldown:
			 saveall();
			 break;
		 case R.id.btnLogout:
			 logout();
			 break;
		 case R.id.btnInstituteInfo:
			 showInstituteInfo();
		 }
	 }
	/**
	 * Zero-pads both parts, so hour 9 and minute 5 become "09:05"; the padded form and the
	 * unpadded "9:00" default parse the same way.
	 */
	private TimePicker.OnTimeChangedListener startlistener = new TimePicker.OnTimeChangedListener(){
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			String hour = hourOfDay+"";
			String min = minute+"";
			if(hourOfDay < 10)
				hour = "0"+hour;
			if(minute < 10)
				min = "0"+min;
			alarmstart.setText(hour+":"+min);
		}
	};
	/**
	 * Mirror of startlistener for the end time.
	 */
	private TimePicker.OnTimeChangedListener endlistener = new TimePicker.OnTimeChangedListener(){
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			String hour = hourOfDay+"";
			String min = minute+"";
			if(hourOfDay < 10)
				hour = "0"+hour;
			if(minute < 10)
				min = "0"+min;
			alarmend.setText(hour+":"+min);
		}
	};
	 public void logout() {
		 // On confirm, wipes every key in the preference file, alarm settings included,
		 // unregisters push messaging and returns RESULT_OK to the caller before closing; the
		 // progress dialog opens and closes within the same UI callback.
		 new AlertDialogBuilder(SettingViewActivity.this)
		.setTitle("Warning")
		.setMessage(getResources().getString(R.string.reallydelete))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				mSnsProgress = new SnsProgress(SettingViewActivity.this);
				mSnsProgress.start();
				SharedPreferences pref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.clear();
				edit.commit();
				FCMMessagingService.Unregister();
				mSnsProgress.stop();
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				SettingViewActivity.this.finish();
				dialog.dismiss();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	/**
	 * Assigned in onCreate; the saveall worker thread posts progress to it.
	 */
	private Handler mMainHandler = null;
	 public void saveall() {
		 new AlertDialogBuilder(SettingViewActivity.this)
		.setTitle("Warning")
		.setMessage(getResources().getString(R.string.asksaveall))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				mSnsProgress = new SnsProgress(SettingViewActivity.this);
				mSnsProgress.start();
				mSnsProgress.tv.setVisibility(View.VISIBLE);
				// The list request and all downloads run off the UI thread, and progress goes
				// through mMainHandler.
				Thread thread = new Thread(new Runnable() {
					 public void run() {
						 String image_url = DBHandler.ReadFileList("http://server.example", myInstituteID, studentID);
							// The server answer is split on "<br>", and the loop handles every
							// piece except the last, so three pieces give two downloads with
							// progress 1/2 and then 2/2.
							String images[] = image_url.split("<br>");
							for(int pro=0;pro<images.length-1;pro++)
							{
					        	// Progress is posted before the download, so the count names the
					        	// image being started rather than the ones finished.
					        	Message msg = mMainHandler.obtainMessage();
					        	msg.arg1 = pro+1;
					        	msg.arg2 = images.length-1;
					            msg.what = 1;
					            mMainHandler.sendMessage(msg);
								String url = "http://server.example/" + images[pro];
								// Names come from the current millisecond time, and files go into
								// Pictures/<app name><yyyyMMdd>, one folder per day.
								String name = String.valueOf(System.currentTimeMillis())+".jpg";
								SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd");
								String data = sdfSource.format(new Date());
								String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getResources().getString(R.string.app_name) + data;
								File fileDir = new File(path);
								// mkdirs also creates missing parent folders; the check runs on
								// every pass but only creates the folder once per day.
								if (!fileDir.isDirectory())
									fileDir.mkdirs();
					        	Uri imageUri = Uri.fromFile(new File(path, name));
					        	File fileData = new File(imageUri.getPath());
						        FileOutputStream fos = null;
						        InputStream httpis = null;
						        try {
						            httpis = new URL(url).openStream();
						            fos = new FileOutputStream(fileData);
						            // Helper.imageCopy moves the bytes; both streams are closed
						            // here on success and in the catch on failure.
						            Helper.imageCopy(httpis, fos);
						            fos.flush();
						            httpis.close();
						            fos.close();
						        } catch (Exception e) {
						        	try {
						                if (httpis != null)
						                	httpis.close();
						            } catch (IOException e2) {
						            }
						            try {
						                if (fos != null)
						                	fos.close();
						            } catch (IOException e2) {
						            }
						            // failed downloads are skipped without registering or waiting
						            continue;
						        }
						        // Registers the saved file with the media store as a JPEG titled
						        // with the app name and asks the media scanner to index it, so
						        // galleries list it.
						        if (fileData != null) {
						            ContentValues image = new ContentValues();
						            image.put(MediaStore.Images.Media.DATA, fileData.getAbsolutePath());
						            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
						            image.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name));
						            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
						            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
						        }
						        try {
									// Pauses 300 ms after each saved image before the next
									// request.
									Thread.sleep(300);
								} catch (InterruptedException e) {
								}
					        }
					        	// Sent once after the loop, even if every download failed, to hide
					        	// the percentage and close the dialog.
					        	mMainHandler.sendEmptyMessage(0);
					    }
					});
					thread.start();
				dialog.dismiss();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	public void showInstituteInfo()
	 {
		 // Opens the progress dialog, fetches institute info on a background thread, then shows
		 // the result in a dialog on the UI thread.
		 mSnsProgress = new SnsProgress(SettingViewActivity.this);
		 mSnsProgress.start();
		 Thread thread = new Thread(new Runnable() {
			 public void run() {
				 final String f_instinfomessage;
				 String strinstitutemessage = DBHandler.SelectInstituteInfoOnlyByID("http://server.example", myInstituteID, 5);
				 NodeList mInstituteList = Helper.getXMLNodeList(strinstitutemessage);
				 // Takes the third attribute of the first returned node as the message; a null or
				 // empty list gives an empty message.
				 if(mInstituteList != null && mInstituteList.getLength()!=0)
					f_instinfomessage = mInstituteList.item(0).getAttributes().item(2).getNodeValue();
				 else
					 f_instinfomessage = "";
				 // Dialogs must be shown from the UI thread, so the result is handed back through
				 // runOnUiThread.
				 runOnUiThread(new Runnable()
				 {
					 public void run()
					 {
						 mSnsProgress.stop();
						 new AlertDialogBuilder(SettingViewActivity.this)
						 	.setTitle(getResources().getString(R.string.instinfo))
						 	.setMessage(f_instinfomessage)
						 	.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					 }
				 });
			 }});
		 thread.start();
	}
}
