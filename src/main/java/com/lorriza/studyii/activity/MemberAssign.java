/*
 * Adds a new member to a chosen division of an institute. onCreate reads the institute, manager,
 * limit, count and an XML list of divisions from the launching intent or saved state, and builds
 * the parallel divisionIDs and divisionNames arrays; the group button picks an index into them.
 * Submitting starts a background thread that inserts the member under a generated access key,
 * retrying once with a differently shaped key, then reloads the institute's member XML and
 * division list. The thread reports to mMainHandler by message code, and the handler stops the
 * progress indicator, clears isWorking and returns RESULT_OK with the refreshed data or
 * RESULT_CANCELED.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MemberAssign extends Activity implements View.OnClickListener {
	private static final String DB_URL = "http://dbserver2.example";

	private Handler mMainHandler = null;
	public int myInstituteID = -1;
	public int myManagerID = -1;

	/**
	 * Parallel arrays built in onCreate from divisionInfo: index i of each describes the same
	 * division, and divisionCount is their shared length.
	 */
	public int[] divisionIDs = null;
	public String[] divisionNames = null;
	public int divisionCount = 0;

	/**
	 * Index into divisionIDs and divisionNames set by the group dialog; it starts at 0, so the
	 * first parsed division is used if the user never opens the dialog.
	 */
	public int mSelect;

	AndromedaApplication myApp = null;

	/**
	 * Written by the submit thread before it sends code 0, then handed to the application object
	 * by the handler.
	 */
	public String student_data_xml;
	public TextView tvname;

	/**
	 * True from the moment a submit starts until the handler processes a reply, so repeated taps
	 * cannot start a second insert thread.
	 */
	boolean isWorking = false;
	SnsProgress mSnsProgress = null;

	public String divisionInfo = "";
	/**
	 * Shown in the count view when the handler gets code 10.
	 */
	public int mcnt = 0;

	public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Each inserted chunk of text is tested against the pattern from Helper.str.
			Pattern ps = Pattern.compile(Helper.str);
			Matcher ms = ps.matcher(source);

			// matches() needs the whole inserted chunk to fit the pattern; returning "" drops that
			// chunk and shows a toast, while null keeps the input as typed.
			if (ms.matches()) {
				Toast.makeText(
						MemberAssign.this,
						getResources()
								.getString(R.string.nospecialcharacters),
						Toast.LENGTH_SHORT).show();
				return "";
			} else {
				return null;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGroup: {
			// The dialog lists names in array order, so the tapped position is also the index into
			// divisionIDs that startSubmit uses.
			final String items[] = divisionNames;

			new AlertDialogBuilder(this)
					.setTitle(getResources().getString(R.string.choosegroup))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mSelect = which;
							Button mBtnGroup = (Button) findViewById(R.id.btnGroup);
							mBtnGroup.setText(items[mSelect]);
						}
					})
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.show();
			break;
		}

		case R.id.btnSubmit: {
			// A name containing a single quote, double quote or backslash only gets an info
			// dialog; no thread is started and isWorking is left unchanged.
			if (tvname.getText().toString().indexOf("'") >= 0
					|| tvname.getText().toString().indexOf("\"") >= 0
					|| tvname.getText().toString().indexOf("\\") >= 0) {
				new AlertDialogBuilder(MemberAssign.this)
						.setTitle(
								getResources().getString(R.string.info))
						.setMessage(
								getResources().getString(
										R.string.noquotationmark))
						.setPositiveButton(
								getResources().getString(R.string.confirm),
								null).show();
			} else {
				// The flag is set before the thread starts, and every reply code the handler acts
				// on clears it again.
				if (isWorking)
					return;
				isWorking = true;
				mSnsProgress = new SnsProgress(this);
				mSnsProgress.start();
				startSubmit();
			}

			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("InstituteID", myInstituteID);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
		outState.putString("divisionInfo", divisionInfo);
		// Limit and Count come from the launching intent on every save, not from the views, so a
		// count shown after code 10 is restored as the intent's value.
		outState.putInt("Limit", getIntent().getIntExtra("Limit", 0));
		outState.putInt("Count", getIntent().getIntExtra("Count", 0));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
		// The access key and level live in the application object, so they are put back there
		// rather than into fields of this activity.
		myApp.myInstituteAccessKey = savedInstanceState
				.getString("InstituteAccessKey");
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		divisionInfo = savedInstanceState.getString("divisionInfo");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberassign);

		myApp = (AndromedaApplication) getApplication();

		tvname = (TextView) findViewById(R.id.memberName);

		mSelect = 0;
		isWorking = false;

		// Created in onCreate, so it runs on the main thread and is the only place the worker
		// thread's results touch views or finish the activity.
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					mSnsProgress.stop();
					isWorking = false;
					Intent intent = new Intent();

					// The refreshed member XML goes back through the application object, and the
					// division XML goes back through the result intent.
					myApp.t_student_data_xml = student_data_xml;
					intent.putExtra("divisionInfo", divisionInfo);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}

				case 1: {
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(MemberAssign.this)
							.setTitle(
									getResources().getString(R.string.wrong))
							.setMessage(
									getResources().getString(
											R.string.memberaddfail))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											setResult(RESULT_CANCELED, intent);
											finish();
										}
									}).show();
					break;
				}

				// Shows mcnt, which must already be set before this code is sent.
				case 10: // get number of registered
				{
					mSnsProgress.stop();
					isWorking = false;
					TextView tvTemp = (TextView) findViewById(R.id.count);
					tvTemp.setText("" + mcnt);
					break;
				}

				// Both the confirm button and the back key return RESULT_CANCELED and finish, so
				// this dialog always closes the activity.
				case 99:
				{
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(MemberAssign.this)
							.setTitle(
									getResources().getString(R.string.info))
							.setMessage(
									getResources().getString(R.string.exceedlimit))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											setResult(RESULT_CANCELED, intent);
											dialog.dismiss();
											finish();
										}
									}).setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog, int keyCode,
													 KeyEvent event)
								{
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										Intent intent = new Intent();
										setResult(RESULT_CANCELED, intent);
										dialog.dismiss();
										finish();
										return true;
									}

									return false;
								}
							}).show();
					break;
				}

				default:
					break;
				}
			}
		};

		// With no saved state the values come from the intent; otherwise from the bundle written
		// by onSaveInstanceState.
		if (savedInstanceState == null) { // Start New
			Intent intent = getIntent();
			if (intent != null) {
				myInstituteID = intent.getIntExtra("InstituteID",
						myInstituteID);
				myManagerID = intent.getIntExtra("ManagerID", myManagerID);
				int i = intent.getIntExtra("Limit", 0);
				int j = intent.getIntExtra("Count", 0);
				TextView tvTemp = (TextView) findViewById(R.id.limit);
				tvTemp.setText("" + i);

				// Only level 1 sees the registered count; other levels hide the whole numRegister
				// group.
				if (myApp.iLevel == 1) {
					tvTemp = (TextView) findViewById(R.id.count);
					tvTemp.setText("" + j);
				} else {
					findViewById(R.id.numRegister).setVisibility(View.GONE);
				}

				divisionInfo = intent.getStringExtra("divisionInfo");
			}
		} else {
			myInstituteID = savedInstanceState.getInt("InstituteID",
					myInstituteID);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
			int i = savedInstanceState.getInt("Limit", 0);
			int j = savedInstanceState.getInt("Count", 0);

			// On restore, the limit text is also set only at level 1, unlike the fresh-start path,
			// which sets it for every level.
			if (myApp.iLevel == 1) {
				TextView tvTemp = (TextView) findViewById(R.id.limit);
				tvTemp.setText("" + i);
				tvTemp = (TextView) findViewById(R.id.count);
				tvTemp.setText("" + j);
			} else {
				findViewById(R.id.numRegister)
						.setVisibility(View.GONE);
			}

			divisionInfo = savedInstanceState.getString("divisionInfo");
		}

		// Making ArrayLists
		ArrayList<DivisionData> divisionInfoGlobal = new ArrayList<DivisionData>();
		// Any parse error or bad number ends the loop in the empty catch; divisions parsed before
		// it are kept, and a null or empty list leaves zero divisions.
		try {
			NodeList nl2 = Helper.getXMLNodeList(divisionInfo);
			if (nl2 != null) {
				if (nl2.getLength() != 0) {
					for (int i_special = 0; i_special < nl2.getLength(); i_special++) {
						Node node2 = nl2.item(i_special);
						NamedNodeMap nm2 = node2.getAttributes();

						// Attribute position 0 is read as the numeric ID and position 1 as the
						// name.
						Node nmn2_0 = nm2.item(0); // Division ID
						Node nmn2_1 = nm2.item(1); // Division Name

						DivisionData tDD = new DivisionData();

						tDD.divisionID = Integer
								.parseInt(nmn2_0.getNodeValue());
						tDD.divisionName = nmn2_1.getNodeValue();

						divisionInfoGlobal.add(tDD);
					}
				}
			}
		} catch (Exception e) {

		}

		// Copying Data
		divisionCount = divisionInfoGlobal.size();
		divisionIDs = new int[divisionCount];
		divisionNames = new String[divisionCount];

		for (int i = 0; i < divisionCount; i++) {
			divisionIDs[i] = divisionInfoGlobal.get(i).divisionID;
			divisionNames[i] = divisionInfoGlobal.get(i).divisionName;
		}

		// With zero divisions, index 0 is out of range; the exception is swallowed and the button
		// keeps its layout text.
		try {
			Button mBtnGroup = (Button) findViewById(R.id.btnGroup);
			mBtnGroup.setText(divisionNames[mSelect]);
		} catch (Exception e) {
		}

		((Button) findViewById(R.id.btnGroup)).setOnClickListener(this);
		((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);

		// Define Filter
		InputFilter[] fArray = new InputFilter[1];
		// setFilters replaces any filters the field already had with just this one.
		fArray[0] = filterAlphaNum;
		((EditText) findViewById(R.id.memberName)).setFilters(fArray);
	}

	public void startSubmit() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// With no divisions there is nothing to insert into, so the failure dialog is
				// shown.
				if (divisionCount < 1) {
					mMainHandler.sendEmptyMessage(1);
					return;
				}

				int divisionID = divisionIDs[mSelect];

				// Key shape: two random chunks around the last digit of the division ID, then a
				// two-digit time value. For example, division 23 gives 3, and millis 1234567890123
				// / 10000 % 100 gives 89.
				String accessKey = Helper.RandomStringZGenerator(2) + (divisionID % 10)
								+ Helper.RandomStringZGenerator(2)
								+ (System.currentTimeMillis() / 10000L % 100L);

				// Every 0, 1, 2 and 9 in the whole key is remapped to 6, 4, 5 and 7; none of the
				// targets is a later source, so order does not matter. For example, 89 becomes 87.
				accessKey = accessKey.replace('0', '6');
				accessKey = accessKey.replace('1', '4');
				accessKey = accessKey.replace('2', '5');
				accessKey = accessKey.replace('9', '7');

				String name = tvname.getText().toString();

				try {
					// Encoded for the request, so a space becomes "+"; on the encoding exception
					// the raw name is sent.
					name = URLEncoder.encode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				// InsertStudent(String url, String access_key, String username, int divisionID, int instituteID)
				String result = DBHandler.InsertStudent(DB_URL, accessKey, name, divisionID, myInstituteID);

				// Only a reply starting with "ok" counts as inserted; the member and division data
				// are then fetched again so the caller receives current lists.
				if (result.startsWith("ok")) {
					student_data_xml = DBHandler.SelectInstitutesInfoData(
							DB_URL, myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

					// Levels other than 1 and 3 keep the divisionInfo that was passed in.
					if (myApp.iLevel == 1) {
						divisionInfo = DBHandler.SelectDivisionInfoByInstitute(DB_URL, myInstituteID, myApp.iLevel);
					} else if (myApp.iLevel == 3) {
						divisionInfo = DBHandler.SelectDivisionInfoByManager(DB_URL, myManagerID, myApp.iLevel);
					}

					// Code 0 is sent before the new member's ID is looked up, so the activity
					// finishes while the lookup and folder creation still run on this thread.
					mMainHandler.sendEmptyMessage(0);

					String sStudentID = DBHandler.GetStudentIDByKey(DB_URL, accessKey);
					// The reply's last character is dropped before parsing; for example, a
					// five-character reply yields its first four characters as the ID.
					int studentID = Integer.parseInt(sStudentID.substring(0, sStudentID.length() - 1));

					DBHandler.CreateFolder(DB_URL, myInstituteID, studentID, 2);
				} else {
					// The retry uses a different shape: one random chunk, the division digit,
					// three random chunks, and a three-digit time value, e.g. 123456789 % 1000 =
					// 789, remapped below to 787.
					accessKey = Helper.RandomStringZGenerator(1) + (divisionID % 10)
							+ Helper.RandomStringZGenerator(3)
							+ (System.currentTimeMillis() / 10000L % 1000L);

					accessKey = accessKey.replace('0', '6');
					accessKey = accessKey.replace('1', '4');
					accessKey = accessKey.replace('2', '5');
					accessKey = accessKey.replace('9', '7');

					result = DBHandler.InsertStudent(DB_URL, accessKey, name, divisionID, myInstituteID);

					if (result.startsWith("ok")) {
						student_data_xml = DBHandler.SelectInstitutesInfoData(
								DB_URL, myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

						if (myApp.iLevel == 1) {
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute(
									DB_URL, myInstituteID, myApp.iLevel);
						} else if (myApp.iLevel == 3) {
							divisionInfo = DBHandler.SelectDivisionInfoByManager(
									DB_URL, myManagerID, myApp.iLevel);
						}

						mMainHandler.sendEmptyMessage(0);

						String sStudentID = DBHandler.GetStudentIDByKey(DB_URL, accessKey);
						int studentID = Integer.parseInt(sStudentID.substring(0, sStudentID.length() - 1));

						DBHandler.CreateFolder(DB_URL, myInstituteID, studentID, 2);
					} else {
						// Both insert attempts failed, so the failure dialog is shown and the
						// result is RESULT_CANCELED.
						mMainHandler.sendEmptyMessage(1);
					}
				}
			}
		});

		t.start();
	}

	
}
