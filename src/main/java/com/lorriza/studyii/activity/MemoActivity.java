/*
 * Shows and edits the memo stored for one student. onCreate takes the institute, student, name and
 * level from the intent or saved state, then a background thread checks a permission bit in the
 * institute's customization XML for levels other than 1 and loads the memo text. The save button
 * escapes and URL-encodes the field text and writes it on another thread. Both threads report to
 * mMainHandler by code: 0 starts a progress indicator, 3 fills the field, and the other codes stop
 * it and show the saved, failed, no-permission or network message.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MemoActivity extends Activity {
	private static final String DB_URL = "http://dbserver2.example";

	public int myInstituteID = -1;
	public int myStudentID = -1;
	/**
	 * Level 1 skips the permission check in the loader thread; any other value is checked.
	 */
	public int mLevel = 3;

	SnsProgress mSnsProgress = null;
	public Handler mMainHandler = null;
	/**
	 * Memo text handed from the loader thread to the handler's code 3.
	 */
	public String estr = null;
	public String studentName = "";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putInt("StudentID", myStudentID);
		outState.putString("StudentName", studentName);
		outState.putInt("mLevel", mLevel);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID",
				myInstituteID);
		myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
		studentName = savedInstanceState.getString("StudentName");
		mLevel = savedInstanceState.getInt("mLevel", mLevel);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.memo);
		if (savedInstanceState == null) { // Start New
			Intent intent = getIntent();
			if (intent != null) {
				myInstituteID = intent.getIntExtra("InstituteID",
						myInstituteID);
				myStudentID = intent.getIntExtra("StudentID", myStudentID);
				studentName = intent.getStringExtra("StudentName");
				mLevel = intent.getIntExtra("mLevel", mLevel);
			}
		} else {
			myInstituteID = savedInstanceState.getInt("InstituteID",
					myInstituteID);
			myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
			studentName = savedInstanceState.getString("StudentName");
			mLevel = savedInstanceState.getInt("mLevel", mLevel);
		}

		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					// A new indicator is made for every code 0, and later codes stop whichever one
					// was made last.
					mSnsProgress = new SnsProgress(MemoActivity.this);
					mSnsProgress.start();
					break;
				}

				case 1: {
					Toast.makeText(
							MemoActivity.this,
							getResources().getString(R.string.saved),
							Toast.LENGTH_SHORT).show();
					mSnsProgress.stop();
					break;
				}

				case 2: {
					Toast.makeText(
							MemoActivity.this,
							getResources().getString(
									R.string.failtoupdate),
							Toast.LENGTH_SHORT).show();
					mSnsProgress.stop();
					break;
				}

				case 3: {
					mSnsProgress.stop();
					EditText et2 = (EditText) findViewById(R.id.title);
					et2.setText(estr);
					break;
				}

				// The dialog cannot be cancelled, so the only way out is the confirm button, which
				// closes the activity.
				case 4: { // NO PRIV
					mSnsProgress.stop();
					new AlertDialogBuilder(MemoActivity.this)
							.setTitle(
									getResources().getString(
											R.string.info))
							.setMessage(
									getResources().getString(
											R.string.nopriv))
							.setPositiveButton(
									getResources().getString(
											R.string.confirm),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).setCancelable(false).show();
					break;
				}

				case 5: {
					mSnsProgress.stop();
					Toast.makeText(
							MemoActivity.this,
							getResources().getString(R.string.networkfail),
							Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
				}
			}
		};

		Thread t = new Thread() {
			public void run() {
				mMainHandler.sendEmptyMessage(0);

				// Bit 0 of the first attribute is the memo permission. For example, TPerm 6 gives
				// 6 & 1 = 0, so code 4 is sent and the memo is never loaded, while 7 continues. A
				// parse error falls through to loading the memo.
				if (mLevel != 1) {
					String estring = DBHandler.SelectCustomization2(
							DB_URL, myInstituteID);
					NodeList nl = Helper.getXMLNodeList(estring);
					if (nl != null) {
						if (nl.getLength() != 0) {
							try {
								Node node = nl.item(0);
								NamedNodeMap nm = node.getAttributes();
								Node nmn = nm.item(0);
								int TPerm = Integer.parseInt(nmn
										.getNodeValue());
								if ((TPerm & 1) == 0) {
									mMainHandler.sendEmptyMessage(4);
									return;
								}
							} catch (Exception e) {
							}
						}
					}
				}

				String b = DBHandler.SelectMemo(DB_URL, myStudentID,
						myInstituteID);

				// A null node list is treated as a network failure (code 5), which also stops the
				// progress indicator.
				NodeList nl = Helper.getXMLNodeList(b);
				if (nl != null) {
					if (nl.getLength() != 0) {
						try {
							Node node = nl.item(0);
							NamedNodeMap nm = node.getAttributes();
							Node nmn = nm.item(0);
							// The memo text is the first attribute of the first node.
							estr = nmn.getNodeValue();
							mMainHandler.sendEmptyMessage(3);
						} catch (Exception e) {
						}
					} else {
						mMainHandler.sendEmptyMessage(3);	// no memo stored yet: the field stays empty
					}
				} else {
					mMainHandler.sendEmptyMessage(5);
				}
			}
		};

		t.start();

		((TextView) findViewById(R.id.header)).setText(getResources()
				.getString(R.string.memo) + " (" + studentName + ")");
		((Button) findViewById(R.id.btnSave))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String mStr = ((EditText) findViewById(R.id.title))
								.getText().toString();

						// Quotes and backslashes are doubled before encoding. For example, a'b\c
						// becomes a''b\\c and then a%27%27b%5C%5Cc.
						mStr = mStr.replace("'", "''");
						mStr = mStr.replace("\\", "\\\\");
						
						try {
							mStr = URLEncoder.encode(mStr, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}			
						
						final String mStr2 = mStr;

						Thread t = new Thread() {
							public void run() {
								mMainHandler.sendEmptyMessage(0);

								String b = DBHandler.UpdateMemo(DB_URL,
										mStr2, myStudentID, myInstituteID);

								// Only a reply starting with "ok" counts as saved; any other reply
								// shows the update-failed toast.
								if (b.startsWith("ok")) {
									mMainHandler.sendEmptyMessage(1);
								} else {
									mMainHandler.sendEmptyMessage(2);
								}
							}
						};

						t.start();
					}
				});
	}
}
