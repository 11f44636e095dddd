/*
 * Shows one manager's details and lets the user rename the manager, issue a new access key, set a
 * three-digit worker key, delete the manager, share or copy the key, open a monthly roster page,
 * and attach or detach divisions. The full division list arrives as XML in the launching intent
 * and is parsed once in onCreate. The divisions already mapped to the manager are fetched from the
 * server by resetDivisions, which rebuilds the row list after every add or remove. Each change
 * request runs on a worker thread after sending message 4 to show progress. It reports success
 * through runOnUiThread (or, for deletion, message 1) and failure through other mMainHandler
 * codes. bModified records any successful change so the caller receives RESULT_OK when the screen
 * closes.
 */
package com.lorriza.studyii.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagerInfo extends Activity implements OnClickListener {
	public String student_data_xml;

	/**
	 * Every division of the institute, parsed from the divisionInfo intent extra. IDs and names
	 * are index-aligned parallel arrays.
	 */
	public int[] divisionIDs = null;
	public String[] divisionNames = null;
	public int divisionCount = 0;

	/**
	 * Divisions currently mapped to this manager, filled by the resetDivisions worker thread and
	 * read on the UI thread. The three arrays are index-aligned, and cur_divisionCount bounds
	 * their valid entries.
	 */
	public int[] cur_divisionIDs = null;
	public int[] cur_mappingIDs = null;
	public String[] cur_divisionNames = null;
	public int cur_divisionCount = 0;

	public int myInstituteID = -1, myManagerID = -1, mSelect = 0, cur_mSelect = 0;
	/**
	 * bModified becomes true after any successful server change; onBackPressed and the handler use
	 * it to return RESULT_OK.
	 */
	public boolean bDelete = false, bModified = false;


	public int managerID = -1;
	public String managerName = "", managerKey = "", managerWorkerKey = "";

	AndromedaApplication myApp = null;
	public int p_length = 0;

	public String xml = "", checkerCount = "";

	private Handler mMainHandler = null;
	/**
	 * Set by handler message 4 and cleared when a request finishes. The rename, delete and
	 * add-division paths check or reset it so a second request is not started while one is
	 * pending.
	 */
	boolean isWorking = false;
	SnsProgress mSnsProgress = null;
	
	public String divisionInfo = ""; 
	 

	/**
	 * Keeps the application-wide iLevel and the raw division XML across recreation of the
	 * activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    outState.putInt("iLevel", myApp.iLevel);
	    outState.putString("divisionInfo", divisionInfo);	     
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Android calls this after onCreate, so the division arrays built in onCreate still come
	    // from the intent, not from this bundle.
	    super.onRestoreInstanceState(savedInstanceState);

	    myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
	    divisionInfo = savedInstanceState.getString("divisionInfo");	    
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCopy: {
			// The iOS store id starts at the first value and is replaced only when the server
			// string or the institute name contains the given markers.
			String strPackageName = "idAPP_STORE_ID_1";
			if ("http://server.example".contains("dbserver8")) strPackageName = "idAPP_STORE_ID_2"; 
			else if (myApp.myInstituteName.contains("씨앗씨")) strPackageName = "idAPP_STORE_ID_3";
			// The share text joins the manager name, the current key, a Play Store link built from
			// this app's package name, and an App Store link built from strPackageName. It is then
			// offered to any app that accepts plain text through a chooser.
			String msg = "안녕하세요.\n" + managerName
					+ " 선생님 인증키는\n\n" + managerKey
					+ " 입니다.\n\n" + "아직 앱을 설치하지 않으셨다면\n" + "아래 링크를 클릭하여\n"
					+ "어플 설치 후 로그인 부탁드립니다.\n(핸드폰 기종에 맞는 링크를 터치해 주세요.)\n\n - 삼성, LG 폰 등 (안드로이드)\n"
					+ "https://play.google.com/store/apps/details?id="
					+ getPackageName() + "\n\n - 아이폰 (iOS)\n"
					+ "https://apps.apple.com/app/" + strPackageName + 
					"\n\n *아이폰 앱에서 이름 란은\n입력하지 않으셔도 됩니다.\n";
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(
					Intent.createChooser(shareIntent,getResources().getString(R.string.choosetosend)));
			break;
		}

		case R.id.btnKeyChange: {
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable() {
				public void run() {
					// The key has the form n1, one generated character, n2, three generated
					// characters, n3. For institute 123 the digits are n1 = 4 and n2 = 3; n3 is
					// the current ten-second tick modulo 100, so it is 0 to 99 and may be one or
					// two digits long.
					int n1 = myInstituteID % 7;
					int n2 = myInstituteID % 10;
					int n3 = (int) ((System.currentTimeMillis()/10000) % 100);			
					String strKey =	n1 + Helper.RandomStringZGenerator(1) +
							   n2 + Helper.RandomStringZGenerator(3) + 
							   		n3;
					// Every '0' becomes 'Z' and every '5' becomes 'W' across the whole key,
					// including the generated characters. A trailing n3 of 50, for example, ends
					// the key in "WZ".
					strKey = strKey.replace('0', 'Z');
					strKey = strKey.replace('5', 'W');
					
					String name = "";
					// UTF-8 is always supported, so the catch is not expected to run. If it did,
					// name would stay empty.
					try {
						name = URLEncoder.encode(managerName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					String strResult = DBHandler.UpdateManager(
							"http://server.example", managerID, name, strKey);
					// Only a reply starting with "ok" counts as success. The local key and the
					// on-screen key change only then, and any other reply shows the modify-failure
					// dialog through message 2.
					if (strResult.startsWith("ok") == true) {
						managerKey = strKey;
						runOnUiThread(new Runnable() {
							public void run() {
								bModified = true;
								tvkey.setText(managerKey);

								mSnsProgress.stop();
								isWorking = false;
								Toast.makeText(ManagerInfo.this,getResources().getString(R.string.successtomodify),
										Toast.LENGTH_SHORT).show();
							}
						});
					} else
						mMainHandler.sendEmptyMessage(2);
				}
			}).start();
			break;
		}
		case R.id.btnKeycopy: {
			setClipboard(getApplicationContext(), tvkey.getText().toString());
			Toast.makeText(this, getResources().getString(R.string.copytoclipboard),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.btnModify: {
			// Names containing a single quote, double quote or backslash are rejected with a
			// dialog before any request is made.
			if (tvname.getText().toString().indexOf("\'") >= 0 || 
					tvname.getText().toString().indexOf("\"") >= 0 || 
					tvname.getText().toString().indexOf("\\") >= 0) {
				new AlertDialogBuilder(ManagerInfo.this)
				.setTitle(getResources().getString(R.string.info))
				.setMessage(getResources().getString(R.string.noquotationmark))
				.setPositiveButton(getResources().getString(R.string.confirm), null)
				.show();
				return;
			} 
			
			if (isWorking == true) return;
			
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable() {
				public void run() {
					String strName = tvname.getText().toString();
					String encName = strName;
					try {
						encName = URLEncoder.encode(strName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					String strResult = DBHandler.UpdateManager(
							"http://server.example", managerID, encName, managerKey);
					if (strResult.startsWith("ok") == true) {
						bModified = true;
						// managerName is replaced only after the server accepts the change, so
						// later shares and roster links use the saved name.
						managerName = strName;

						runOnUiThread(new Runnable() {
							public void run() {
								mSnsProgress.stop();
								isWorking = false;
								Toast.makeText(ManagerInfo.this, getResources().getString(R.string.successtomodify),
										Toast.LENGTH_SHORT).show();
							}
						});
					} else
						mMainHandler.sendEmptyMessage(2);
				}
			}).start();
			break;
		}

		case R.id.btnDelete: {
			new AlertDialogBuilder(ManagerInfo.this).setMessage(
					getResources().getString(R.string.askdelete))
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									
									// The confirmation dialog may outlive an earlier request, so
									// the busy flag is checked again at the moment of
									// confirmation.
									if (isWorking == true) return;
									
									mMainHandler.sendEmptyMessage(4);
									new Thread(new Runnable() {
										public void run() {
											String strResult = DBHandler.DeleteManager(
													"http://server.example", managerID,
													myInstituteID, managerKey);
											// Success goes to message 1, which marks bDelete, sets
											// RESULT_OK and closes the screen. Failure goes to
											// message 3.
											if (strResult.startsWith("ok") == true)
												mMainHandler.sendEmptyMessage(1);
											else
												mMainHandler
														.sendEmptyMessage(3);
										}
									}).start();
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;
		}
		case R.id.btnMember_add: {
			// 아래에 선택할 목록이 표시됨
			String add_items_name[] = new String[divisionIDs.length];
			int add_items_id[] = new int[divisionIDs.length];
			int icur = 0;
			for (int i = 0; i < divisionIDs.length; i++) {
				boolean b = false;
				for (int k = 0; k < cur_divisionCount; k++){
					if (divisionIDs[i] == cur_divisionIDs[k]) {
						b = true;
						break;
					}
				}					
				if (b == false) {
					add_items_name[icur] = divisionNames[i];
					add_items_id[icur] = divisionIDs[i];	
					icur++;
				}
			}

			// Copies only the icur filled entries, so the picker has no null rows.
			String fadd_items_name[] = new String[icur];
			int fadd_items_id[] = new int[icur];
			for (int i = 0; i < icur; i++){
				fadd_items_name[i] = add_items_name[i];
				fadd_items_id[i] = add_items_id[i];
			}
			
			// 리스너 생성
			final int[] add_items_id2 = fadd_items_id;
			final String[] add_items_name2 = fadd_items_name;
			DialogInterface.OnClickListener rl = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					// The picker index i lines up with add_items_id2 and add_items_name2 because
					// both were filled in the same order.
					final int add_did = add_items_id2[i];
					final String div_name = add_items_name2[i];

					mMainHandler.sendEmptyMessage(4);
					new Thread(new Runnable() {
						public void run() {
							String encName = div_name;
							try {
								encName = URLEncoder.encode(div_name, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							String str = DBHandler.InsertMapping(
									"http://server.example", managerID, add_did, encName);
							if (str.startsWith("ok") == true) {
								runOnUiThread(new Runnable() {
									public void run() {
										mSnsProgress.stop();
										isWorking = false;
										// Reloads the mapped divisions from the server, which
										// redraws the rows and re-evaluates whether the add button
										// stays enabled.
										resetDivisions();
									}
								});
							} else mMainHandler.sendEmptyMessage(7); 
						}
					}).start();
				}
			};

			// 알림창 객체 생성
			new AlertDialogBuilder(ManagerInfo.this).setTitle(getResources().getString(R.string.chooseone))
					.setItems(add_items_name2, rl)
					.setNegativeButton(getResources().getString(R.string.cancel), null).show();
			break;
		}
		case R.id.btnAttModify: {
			LinearLayout linear = (LinearLayout) View.inflate(ManagerInfo.this,
					R.layout.groupadd_dialog, null);
			EditText et = (EditText) linear.findViewById(R.id.et_content);
			InputFilter[] filterArray = new InputFilter[1];
			// Input is limited to three digits; the confirmation handler pads shorter values with
			// leading zeros.
			filterArray[0] = new InputFilter.LengthFilter(3);
			et.setText(managerWorkerKey);
			et.setFilters(filterArray);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			new AlertDialogBuilder(ManagerInfo.this)
					.setTitle(getResources().getString(R.string.simplemodify))
					.setMessage(getResources().getString(R.string.modifyworkerkey))
					.setView(linear)
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mMainHandler.sendEmptyMessage(4);
									new Thread(new Runnable() {
										public void run() {
											EditText et = (EditText) linear
													.findViewById(R.id.et_content);
											String content = et.getText()
													.toString();
											// Pads to exactly three digits: "" becomes "000", "7"
											// becomes "007" and "42" becomes "042".
											if (content.length() == 0)
												content = "000";
											else if (content.length() == 1)
												content = "00" + content;
											else if (content.length() == 2)
												content = "0" + content;
											String strResult = DBHandler
													.UpdateManagerWorkerKey(
															"http://server.example",
															myInstituteID,
															managerID,
															managerKey, content);
											if (strResult.startsWith("ok") == true) {
												bModified = true;
												managerWorkerKey = content;
												runOnUiThread(new Runnable() {
													public void run() {
														tvatkey.setText(managerWorkerKey);
														mSnsProgress.stop();
														isWorking = false;
														Toast.makeText(
																ManagerInfo.this,
																getResources().getString(R.string.successtomodify),
																Toast.LENGTH_SHORT)
																.show();
													}
												});
											} else
												mMainHandler.sendEmptyMessage(2);
										}
									}).start();
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			break;
		}
		case R.id.btnRoster: {
			String strInstitute = myApp.myInstituteName;
			try {
				strInstitute = URLEncoder.encode(strInstitute, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			String strManagerName = managerName;
			try {
				strManagerName = URLEncoder.encode(strManagerName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
			}
			Calendar calendar = Calendar.getInstance();
			int curYear = calendar.get(Calendar.YEAR);

			// Calendar.MONTH counts from zero, so the increment gives 1 to 12; March is read as 2
			// and sent as 3.
			int curMonth = calendar.get(Calendar.MONTH);
			curMonth++;
					
			// The relative roster URL carries the institute, access level, access key, both
			// encoded names, the target manager and the current year and month. InfoView receives
			// it together with the ForceBack flag.
			String strURL = "m/dailyworkerview.php?showtitle=0"
					+ "&iid=" + myInstituteID
					+ "&ilevel=" + myApp.iLevel
					+ "&k=" + myApp.myInstituteAccessKey
					+ "&mid=" + ""
					+ "&iname=" + strInstitute
					+ "&managerName=" + strManagerName
					+ "&tmid=" + managerID
					+ "&year=" + curYear 
					+ "&month=" + curMonth;

			Intent intent = new Intent(ManagerInfo.this, InfoView.class);
			intent.putExtra("URL", strURL);
			intent.putExtra("ForceBack", true);
			startActivity(intent);
			break;
		}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_info);

		myApp = (AndromedaApplication) getApplication();
		tvname = (TextView) findViewById(R.id.memberName);
		tvname.setText("");
		tvname.clearFocus();		
		// Keeps the keyboard from opening over the form on entry, and hides it if a view already
		// has focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View vt = this.getCurrentFocus();
		if (vt != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(vt.getWindowToken(), 0);
		}
		
		mSelect = 0;
		Intent intent = getIntent();
		if (null != intent) // 예외처리
		{
			// Missing extras fall back to -1 for both IDs.
			myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
			managerID = intent.getIntExtra("ManagerID", myManagerID);
			managerName = intent.getStringExtra("ManagerName");

			divisionInfo = intent.getStringExtra("divisionInfo");
			 
			managerKey = intent.getStringExtra("ManagerKey");
			managerWorkerKey = intent.getStringExtra("WorkerKey");

			tvname = (TextView) findViewById(R.id.memberName);
			tvname.setText(managerName);
			tvkey = (TextView) findViewById(R.id.memberKey);
			tvkey.setText(managerKey);
			
			tvatkey = (TextView) findViewById(R.id.checkerCount);
			tvatkey.setText(managerWorkerKey);
						

			ArrayList<DivisionData> divisionInfoList = new ArrayList<DivisionData>(); 
			
			try {		
				// Each division node's first attribute is read as its ID and the second as its
				// name, by position in the attribute map. A parse failure ends the loop but keeps
				// the divisions read so far.
				NodeList nl = Helper.getXMLNodeList(divisionInfo);
				if (nl != null && nl.getLength() != 0) {
					for (int i = 0; i < nl.getLength(); i++) {						
						Node attrDivisionID = nl.item(i).getAttributes().item(0);
						Node attrDivisionName = nl.item(i).getAttributes().item(1);						 
						
						DivisionData item = new DivisionData();
						
						item.divisionID = Integer.parseInt(attrDivisionID.getNodeValue());
						item.divisionName = attrDivisionName.getNodeValue();										
						 
						divisionInfoList.add(item);
					}
				}

			} catch (Exception e) {
			} 


			// Copies the parsed list into the parallel arrays that the add picker and
			// resetDivisions compare against.
			divisionCount = divisionInfoList.size();
			divisionIDs = new int[divisionCount];
			divisionNames = new String[divisionCount];
			for (int i = 0; i < divisionCount; i++){
				divisionIDs[i] = divisionInfoList.get(i).divisionID;
				divisionNames[i] = divisionInfoList.get(i).divisionName;
			}
			
			
			mSelect = 0;
		}

		Button btn = (Button) findViewById(R.id.btnKeycopy);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnCopy);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnModify);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnDelete);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnKeyChange);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnMember_add);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnAttModify);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.btnRoster);
		btn.setOnClickListener(this);

		// Starts the first load of mapped divisions; its results reach the screen through
		// runOnUiThread, not mMainHandler.
		resetDivisions();

		isWorking = false;
		// Created on the main thread, so handleMessage runs on the UI thread even though the
		// worker threads send the messages. Codes: 0 and 1 close with RESULT_OK; 2, 3 and 7 show
		// modify, delete and add failures; 4 marks busy and shows progress.
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: 
					mSnsProgress.stop();
					isWorking = false;
					bDelete = false;
					bModified = true;
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					ManagerInfo.this.finish();
					break;
				case 1: 
					mSnsProgress.stop();
					isWorking = false;
					bDelete = true;
					bModified = true;
					Intent intent1 = new Intent();
					setResult(RESULT_OK, intent1);
					ManagerInfo.this.finish();
					break;

				case 2: 
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(ManagerInfo.this)
							.setTitle(getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.failtomemberinfomodify))
							.setPositiveButton(getResources().getString(R.string.confirm),
									null).show();
					break;

				case 3: 
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(ManagerInfo.this)
							.setTitle(getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.failtodelete))
							.setPositiveButton(getResources().getString(R.string.confirm),
									null).show();
					break;
					 
				case 4:
					isWorking = true;
					// A new progress object replaces the previous one each time, so later stop
					// calls act on the latest request.
					mSnsProgress = new SnsProgress(ManagerInfo.this);
					mSnsProgress.start();
					break;
					
				case 7:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(ManagerInfo.this)
							.setTitle(getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.failtoadd))
							.setPositiveButton(getResources().getString(R.string.confirm),
									null).show();
					break;
					
				}
			}
		};

		// Replaces any filters on the name field with filterAlphaNum. tvname points to this same
		// view.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = filterAlphaNum;
		EditText et = (EditText) findViewById(R.id.memberName);
		et.setFilters(filterArray);
	}
	
	  
	/**
	 * Fetches this manager's mapped divisions on a worker thread and stores them in the cur_
	 * arrays. It then rebuilds one row per mapping, each with a Remove button, and enables the add
	 * button only when at least one division is still unmapped. It starts and stops its own
	 * progress indicator rather than using message 4.
	 */
	public void resetDivisions() {
		mSnsProgress = new SnsProgress(this);
		mSnsProgress.start();

		// Kept as a local so the nested runnables can pass the activity to view constructors,
		// where "this" would mean the runnable.
		ManagerInfo manager = this;
		
		new Thread(new Runnable() {
			public void run() {
				xml = DBHandler.SelectManagerInfoList("http://server.example",
						myInstituteID, myApp.myInstituteAccessKey, managerID);
				try {
					NodeList nl = Helper.getXMLNodeList(xml);
					if (nl != null && nl.getLength() != 0) {
						cur_divisionCount = nl.getLength();
						cur_divisionIDs = new int[cur_divisionCount];
						cur_divisionNames = new String[cur_divisionCount];
						cur_mappingIDs = new int[cur_divisionCount];

						for (int i = 0; i < cur_divisionCount; i++) {
							// Attributes are read by position: the first is the mapping ID, the
							// second the division ID and the third the division name.
							Node attrDivisionID = nl.item(i)
									.getAttributes().item(1);
							Node attrDivisionName = nl.item(i)
									.getAttributes().item(2);
							Node attrMappingID = nl.item(i)
									.getAttributes().item(0);

							cur_divisionIDs[i] = Integer.parseInt(attrDivisionID
									.getNodeValue());
							cur_divisionNames[i] = attrDivisionName
									.getNodeValue();
							cur_mappingIDs[i] = Integer
									.parseInt(attrMappingID.getNodeValue());
						}

						// The Thread object serves only as a Runnable; runOnUiThread calls its run
						// on the UI thread and no new thread starts.
						runOnUiThread(new Thread(new Runnable() {
							public void run() {
								// icur counts divisions not yet mapped. With three divisions of
								// which two are mapped, it ends at 1 and the add button stays
								// enabled.
								int icur = 0;
								for (int i = 0; i < divisionIDs.length; i++) {
									boolean b = false;
									for (int k = 0; k < cur_divisionIDs.length; k++){
										if (divisionIDs[i] == cur_divisionIDs[k]) {
											b = true;
											break;
										}
									}					
									if (b == false) {
										icur++;
									}
								}

								final LinearLayout linearBtnIndex2 = (LinearLayout) findViewById(R.id.multidivision);
								linearBtnIndex2.removeAllViews();
								for (int i = 0; i < cur_divisionIDs.length; i++) {
									// Per-row copies captured by the Remove listener, so each
									// button deletes its own mapping.
									final int curDivisionId = cur_divisionIDs[i];
									final int curMappingId = cur_mappingIDs[i];

									LinearLayout layout5 = new LinearLayout(manager);
									layout5.setOrientation(LinearLayout.HORIZONTAL);
									layout5.setGravity(Gravity.CENTER_VERTICAL);
									layout5.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

									TextView tv3 = new TextView(manager);
									tv3.setText(cur_divisionNames[i]);
									tv3.setGravity(Gravity.LEFT);
									float scale = getResources().getDisplayMetrics().density;									 
									// Converts 10dp to pixels with rounding; at density 2.0 this
									// is 20.5, truncated to 20.
									int dpAsPixels = (int) (10 * scale + 0.5f);

									tv3.setPadding(dpAsPixels, 0,	0, 0);
									tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
									tv3.setTextColor(Color.parseColor("#6e6e6f"));
									tv3.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

									Button btnRemove = new Button(manager);
									btnRemove.setBackgroundResource(R.drawable.sel_member_delete);
									btnRemove.setText("Remove");
									dpAsPixels = (int) (5 * scale + 0.5f);									
									LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									params1.setMargins(dpAsPixels, 0, 0, 0);
									btnRemove.setLayoutParams(params1);

									btnRemove.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											new AlertDialogBuilder(ManagerInfo.this)
													.setTitle(getResources().getString(R.string.askdelete))
													.setPositiveButton(getResources().getString(R.string.confirm),
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog,int whichButton) {
																	mMainHandler.sendEmptyMessage(4);
																	new Thread(new Runnable() {
																		public void run() {
																			String strResult = DBHandler.DeleteMapping(
																					"http://server.example",
																					curMappingId, managerID,
																					curDivisionId);
																			if (strResult.startsWith("ok") == true) {
																				runOnUiThread(new Runnable() {
																					public void run() {
																						mSnsProgress.stop();
																						isWorking = false;
																						resetDivisions();
																					}
																				});
																			} else mMainHandler.sendEmptyMessage(3);
																		}
																	}).start();
																}
															})
													.setNegativeButton(getResources().getString(R.string.cancel), null)
													.show();
										}

									});

									layout5.addView(tv3);
									layout5.addView(btnRemove);
									linearBtnIndex2.addView(layout5);
								}

								if (icur == 0)
									((Button) findViewById(R.id.btnMember_add)).setEnabled(false);
								else 
									((Button) findViewById(R.id.btnMember_add)).setEnabled(true);
									
								mSnsProgress.stop();
							}
						}));
					} else {
						// With no mappings, every division is available, so the add button is
						// enabled whenever the institute has any division. The cur_ arrays are
						// left as they were; only the count is reset.
						cur_divisionCount = 0;
						runOnUiThread(new Thread(new Runnable() {
							public void run() {
								int icur = divisionIDs.length;
								final LinearLayout linearBtnIndex2 = (LinearLayout) findViewById(R.id.multidivision);
								linearBtnIndex2.removeAllViews();
								if (icur == 0)
									((Button) findViewById(R.id.btnMember_add)).setEnabled(false);
								else 
									((Button) findViewById(R.id.btnMember_add)).setEnabled(true);								

								mSnsProgress.stop();
							}
						}));
					}
				} catch (Exception e) {
					mSnsProgress.stop();
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// The result is set before the default handling so the caller sees RESULT_OK after any
		// successful change; otherwise the activity closes with the default result.
		if (bModified == true) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			ManagerInfo.this.finish();
		}

		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	public void setClipboard(Context context, String text) {
		// Before Honeycomb the android.text clipboard is used; later versions store a labelled
		// ClipData through android.content.ClipboardManager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager)
					getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
					getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	public TextView tvname, tvkey, tvatkey;

	/**
	 * Compiles Helper.str on every call and tests the whole inserted text against it. A match
	 * rejects the insertion by returning "" and shows a toast; returning null keeps the text
	 * unchanged.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(Helper.str);
			if (ps.matcher(source).matches()) {
				Toast.makeText(ManagerInfo.this, getResources().getString(R.string.nospecialcharacters),
						Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};
}
