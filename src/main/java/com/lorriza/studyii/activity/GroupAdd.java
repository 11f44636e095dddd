/*
 * Manages one institute's list of divisions. It parses an XML division string into list rows, and
 * lets the user add a division, rename one, delete one, or move one up or down through DBHandler
 * calls to a server. Every action follows the same path: send message 5 to mMainHandler to start
 * progress, run the server calls on a new thread, and on success reload both the student data XML
 * and the division XML, then send message 0 so the list is rebuilt on the main thread. Failures
 * send codes 1 to 4, and each of these shows an error dialog. The isWorking flag makes the action
 * buttons do nothing while a request is running. The bModified flag records that a change
 * succeeded, so onBackPressed can hand the new data back to the caller.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the screen's identifiers, the two XML strings and the busy and modified flags as fields.
 * The worker threads write these fields, and the handler reads them when it rebuilds the list.
 */
public class GroupAdd extends Activity {

	public ListView mListView;
	/**
	 * setList replaces this list and listAdapter on every call, so code must not keep a reference
	 * to an older instance.
	 */
	public ArrayList<DivisionData> list;
	public groupListAdapter listAdapter;
	/**
	 * Stays -1 when the starting intent has no InstituteID extra.
	 */
	public int myInstituteID = -1;
	/**
	 * XML text that setList parses into rows; each successful server action replaces it before
	 * message 0 is sent.
	 */
	public String divisionInfo = "";
	/**
	 * This is only carried through, saved and returned in onBackPressed; nothing here parses it.
	 */
	public String student_data_xml;
	/**
	 * Used only to reload division info when myApp.iLevel is 3.
	 */
	int myManagerID = -1;

	AndromedaApplication myApp = null;
	
	/**
	 * Created in onCreate on the main thread, so messages sent to it from worker threads are
	 * handled on the main thread, where UI changes are allowed.
	 */
	private Handler mMainHandler = null;
	/**
	 * Set true only when message 5 is handled and back to false by messages 0 to 4; the click
	 * handlers return early while it is true.
	 */
	boolean isWorking = false;
	/**
	 * A new instance is created for each request in case 5 and stopped by whichever result message
	 * follows.
	 */
	SnsProgress mSnsProgress = null;
	/**
	 * Becomes true after any successful add, rename, delete or move, and decides whether
	 * onBackPressed returns a result.
	 */
	boolean bModified = false;
	
	
	/**
	 * Rejects any typed or pasted text whose whole content matches the pattern in Helper.str,
	 * showing a toast instead of inserting it.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start,
				int end, Spanned dest, int dstart, int dend) {
			
			// The pattern is compiled again on every keystroke, because it is built inside filter.
			Pattern ps = Pattern.compile(Helper.str);
			
			java.util.regex.Matcher m = ps.matcher(source);
			
			// matches() needs the entire inserted source to fit the pattern, not just a part of
			// it.
			if(m.matches()) {
				
				Toast.makeText(GroupAdd.this, getResources().getString(R.string.nospecialcharacters),
						Toast.LENGTH_SHORT).show();
				
				// Returning an empty string replaces the inserted text with nothing, so the edit
				// is dropped.
				return "";
			}
		
			// Returning null tells the framework to keep the input exactly as typed.
			return null;
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads these same keys back when the activity is recreated.
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
		outState.putString("student_data", student_data_xml);
		outState.putBoolean("bModified", bModified);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate has already restored these values and built the list. It does not
		// read student_data or bModified; onCreate alone restores those two.
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");		
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		// iLevel lives on the shared application object, so restoring it here affects every screen
		// that reads it.
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.groupadd);

		// Must be assigned before the saved-state branch below, which reads and writes
		// myApp.iLevel.
		myApp = (AndromedaApplication) GroupAdd.this.getApplication();
		
 		mListView = (ListView) findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);
		
		
		// On a fresh start, the IDs and division XML come from the intent, but the student data
		// comes from an application field instead of an extra.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				divisionInfo = i.getStringExtra("divisionInfo");
				// onBackPressed writes this same field when returning data, so the two screens
				// share the XML through it.
				student_data_xml = myApp.t_student_data_xml;
				myManagerID = i.getIntExtra("ManagerID", myManagerID);
			}
		} else {
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			student_data_xml = savedInstanceState.getString("student_data");
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myApp.iLevel = savedInstanceState.getInt(
					"iLevel", myApp.iLevel);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
			bModified = savedInstanceState.getBoolean("bModified", bModified);
		}
		
		// setList needs mListView, so it must run after findViewById. It runs before the handler
		// exists, which is fine because setList sends no messages.
		setList();
		setBtn();

		isWorking = false;
		
		mMainHandler = new Handler() {
		
			@Override
			public void handleMessage(Message msg) {
				// Codes: 0 refreshes the list, 1 to 4 report add, rename or move, delete, and
				// cannot-delete failures, and 5 starts the progress indicator.
				switch (msg.what) {
				case 0:
					// setList builds a fresh adapter from the updated divisionInfo, and the next
					// line notifies that new adapter.
					setList();
					listAdapter.notifyDataSetChanged();
					
					// Safe to call only because every request sends 5 before starting its thread;
					// the queue then handles 5 before this result.
					mSnsProgress.stop();
					isWorking = false;
					break;
				case 1:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
							.setTitle(
									getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.groupaddfail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
					break;
				case 2:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
							.setTitle(
									getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.groupmodifyfail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
					break;
				case 3:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
							.setTitle(
									getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.groupdeletefail))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
					break;
				case 4:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(GroupAdd.this)
							.setTitle(
									getResources().getString(R.string.wrong))
							.setMessage(getResources().getString(R.string.groupcannotbedeleted))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
					break;					
				case 5:
					// Setting the flag here, rather than at the click, means it turns true once
					// the queued message runs.
					isWorking = true;
					mSnsProgress = new SnsProgress(GroupAdd.this);
					mSnsProgress.start();
					break;
				}
			}
		};
	}
	
 	/**
 	 * Rebuilds the rows from divisionInfo. If the XML yields no node list or an empty one, the
 	 * list view is left bound to an empty adapter.
 	 */
 	public void setList() {
		list = new ArrayList<DivisionData>();
		
		listAdapter = new groupListAdapter(this, list);
		
		mListView.setAdapter(listAdapter);
		
		// Helper.getXMLNodeList may return null, and the next check handles that case.
		NodeList node = Helper.getXMLNodeList(divisionInfo);
		
		if (node == null)
			return;
	
		if (node.getLength() == 0)	
			return;
		
		for (int i = 0 ; i < node.getLength() ; i++) {
			// The four attributes are read by position, not by name, so each element must have at
			// least four attributes in the order the parser reports them.
			NamedNodeMap attr = node.item(i).getAttributes();
			Node divisionID = attr.item(0);
			Node divisionName = attr.item(1);
			Node s_count = attr.item(2);
			Node divisionKind = attr.item(3);
			
			// Elements whose fourth attribute is 1 are skipped. For example, attributes
			// "5","Art","12","0" become a row with ID 5, name Art and count 12, while a kind of
			// "1" adds no row.
			if(Integer.parseInt(divisionKind.getNodeValue()) == 1) {
				continue;
			} else {
				DivisionData dData = new DivisionData();
				dData.divisionID = Integer.parseInt(divisionID.getNodeValue());
				dData.divisionName = divisionName.getNodeValue();
				// Starts empty here; the delete handler checks its size to choose a branch.
				dData.mDetail = new ArrayList<>();
				dData.s_count = Integer.parseInt(s_count.getNodeValue());
				list.add(dData);
			}
		}
		
		listAdapter.notifyDataSetChanged();
 	}

	public void setBtn() {
		
		// Adds the click handler that opens the new-division dialog.
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		
		btnAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final LinearLayout linear = (LinearLayout) View.inflate(
						GroupAdd.this, R.layout.groupadd_dialog, null);
			
				final EditText et = (EditText) linear.findViewById(R.id.et_content);
				
				// The filter blocks pattern matches while typing; the confirm handler below also
				// checks for quote and backslash characters.
				et.setFilters(new InputFilter[] {filterAlphaNum});
		
				new AlertDialogBuilder(GroupAdd.this)
				.setTitle(getResources().getString(R.string.groupadd))
				.setView(linear)
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								
								// Any single quote, double quote or backslash in the name shows a
								// notice and stops before any server call.
								if (((EditText) linear.findViewById(R.id.et_content)).getText()
										.toString().indexOf("'") >= 0 ||
										((EditText) linear.findViewById(R.id.et_content)).getText()
										.toString().indexOf("\"") >= 0 ||
										((EditText) linear.findViewById(R.id.et_content)).getText()
										.toString().indexOf("\\") >= 0) {
									new AlertDialogBuilder(GroupAdd.this)
									.setTitle(getResources().getString(R.string.info))
									.setMessage(GroupAdd.this.getResources().getString(R.string.noquotationmark))
									.setPositiveButton(
											getResources().getString(R.string.confirm), null).show();
									return;
								}
								
								// Ignores the confirm while an earlier request is still running.
								if (isWorking)
									return;
								
								// Sent before the thread starts, so the progress indicator exists
								// before any result message tries to stop it.
								mMainHandler.sendEmptyMessage(5);
								
								new Thread(new Runnable() {
									public void run() {
										// The text is read on the worker thread; the dialog's view
										// is still referenced through linear.
										String groupName = ((EditText) linear
												.findViewById(R.id.et_content)).getText()
												.toString();

										try {
											// UTF-8 is a charset every Java platform must support,
											// so the catch is not expected to run.
											groupName = URLEncoder.encode(groupName, "UTF-8");
										} catch (UnsupportedEncodingException e1) {
										}
										
										// Success is judged only by the reply starting with "ok";
										// anything else sends code 1.
										String result = DBHandler.InsertDivision(
												"http://dbserver.example", groupName, myInstituteID);

										if (result.startsWith("ok")) {
											//是否要先取divisionID這個值
											String s = DBHandler.SelectDivisionIDByName("http://dbserver.example", 
													myInstituteID, groupName);
											Integer.parseInt(s.substring(0, s.length() - 1));

											// Both XML strings are reloaded so that the list and
											// the data returned on back reflect the new division.
											student_data_xml = DBHandler.SelectInstitutesInfoData(
													"http://dbserver.example", myInstituteID, myApp.bNameSort,
													myApp.myInstituteAccessKey, myApp.iLevel);

											// Division info is reloaded by institute at level 1
											// and by manager at level 3; at any other level the
											// old divisionInfo is kept.
											if (myApp.iLevel == 1) {
												divisionInfo = DBHandler.SelectDivisionInfoByInstitute(
														"http://dbserver.example", myInstituteID, myApp.iLevel);
											} else if (myApp.iLevel == 3) {
												divisionInfo = DBHandler.SelectDivisionInfoByManager(
														"http://dbserver.example", myManagerID, myApp.iLevel);
											}

											// Written before message 0 is sent, so the flag is
											// already set by the time the list refreshes.
											bModified = true;
											
											mMainHandler.sendEmptyMessage(0);
										} else {
											mMainHandler.sendEmptyMessage(1);
										}
									}
								}).start();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							
								// Cancel only closes the dialog; no message is sent and isWorking
								// stays unchanged.
								dialog.dismiss();
							}
						}).show();
			}
		});
	}
	
	/**
	 * Draws each division row with its own rename, delete, up and down buttons; mItem is the same
	 * list the activity's setList fills.
	 */
	public class groupListAdapter extends ArrayAdapter {
		public ArrayList<DivisionData> mItem;
		public LayoutInflater mLi = null;

		public groupListAdapter(Activity aContext, ArrayList<DivisionData> aItem) {
	 		// The resource ID 0 is never used, because getView inflates group_item itself.
	 		super(aContext, 0, aItem);
			mLi = (LayoutInflater) aContext
					.getSystemService(aContext.LAYOUT_INFLATER_SERVICE);
			mItem = aItem;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The position is captured for the worker threads, which look up the row, or its
			// neighbour, when they run.
			final int tempPos = position;
			final DivisionData d = mItem.get(position);
	
			if (convertView == null) {
				// Recycled rows keep their old views; the text and all four listeners are set
				// again below for the current item.
				convertView = mLi.inflate(R.layout.group_item, parent, false);
			}
	
			TextView name = (TextView) convertView.findViewById(R.id.textTier);
			
			// For example, name Art with a count of 12 shows as "Art (12" followed by the person
			// string and ")".
			name.setText( d.divisionName + " (" +  d.s_count + 
					getResources().getString(R.string.person) + ")" );
			
			Button btn_group_name_modify = (Button) convertView
					.findViewById(R.id.btn_group_name_modify);
			
			// Each rename listener captures this row's d, so a recycled view always renames the
			// item it currently shows.
			btn_group_name_modify
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
							final LinearLayout linear = (LinearLayout) View.inflate(
									GroupAdd.this, R.layout.groupadd_dialog, null);
						
							final EditText et = (EditText) linear.findViewById(R.id.et_content);
							
							InputFilter[] tmpFilterAlphaNum = { filterAlphaNum };
							
							// The dialog opens with the current name filled in, and the same
							// filter and quote checks as adding apply.
							et.setText(d.divisionName);
							et.setFilters(tmpFilterAlphaNum);
													
							new AlertDialogBuilder(GroupAdd.this)
							.setTitle(getResources().getString(R.string.groupnamemodify))
							.setView(linear)
							.setPositiveButton(getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											if (((EditText) linear.findViewById(R.id.et_content)).getText()
													.toString().indexOf("'") >= 0 ||
													((EditText) linear.findViewById(R.id.et_content)).getText()
													.toString().indexOf("\"") >= 0 ||
													((EditText) linear.findViewById(R.id.et_content)).getText()
													.toString().indexOf("\\") >= 0) {
												new AlertDialogBuilder(GroupAdd.this)
												.setTitle(getResources().getString(R.string.info))
												.setMessage(GroupAdd.this.getResources().getString(R.string.noquotationmark))
												.setPositiveButton(
														getResources().getString(R.string.confirm), null).show();
												return;
											}
											
											if (isWorking)
												return;
											
											mMainHandler.sendEmptyMessage(5);
											
											new Thread(new Runnable() {
												public void run() {

													String groupName = ((EditText) linear
															.findViewById(R.id.et_content)).getText()
															.toString();
													
													try {
														groupName = URLEncoder.encode(groupName, "UTF-8");
													} catch (UnsupportedEncodingException e1) {
													}

													// Sends the encoded new name with this row's
													// division ID; the reply is judged by the "ok"
													// prefix.
													String result = DBHandler.UpdateDivisionInfo(
															"http://dbserver.example", groupName, d.divisionID);

													if (result.startsWith("ok")) {
														student_data_xml = DBHandler.SelectInstitutesInfoData(
																"http://dbserver.example", myInstituteID, myApp.bNameSort,
																myApp.myInstituteAccessKey, myApp.iLevel);
														
														if (myApp.iLevel == 1) {
															divisionInfo = DBHandler
																	.SelectDivisionInfoByInstitute(
																			"http://dbserver.example", myInstituteID,
																			myApp.iLevel);
														} else if (myApp.iLevel == 3) {
															divisionInfo = DBHandler
																	.SelectDivisionInfoByManager(
																			"http://dbserver.example", myManagerID, myApp.iLevel);
														}
														
														bModified = true;
														mMainHandler.sendEmptyMessage(0);
													} else {
														// A rename failure uses code 2, the same code the
														// move buttons use.
														mMainHandler.sendEmptyMessage(2);
													}
												}
											}).start();
										}
									}).setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											return;
										}
									}).show();
						}
					});

			Button btn_group_name_delete = (Button) convertView
					.findViewById(R.id.btn_group_name_delete);
			
			btn_group_name_delete
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
						// Asks for confirmation first; the server work starts only from the
						// positive button.
						new AlertDialogBuilder(GroupAdd.this)
								.setTitle("Warning")
								.setMessage(
										getResources().getString(R.string.askgroupdelete) +
										getResources().getString(R.string.askdelete))
								.setPositiveButton(
										getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												
												if (isWorking)
													return;
												
												mMainHandler.sendEmptyMessage(5);
												
												new Thread(new Runnable() {
													public void run() {

														// With an empty mDetail and a zero count, the
														// division is deleted at once. Otherwise the server
														// is asked for a count first.
														if (mItem.get(tempPos).mDetail.size() < 1) {
															if (mItem.get(tempPos).s_count == 0) {
																String result = DBHandler.DeleteDivision(
																		"http://dbserver.example", d.divisionID, 
																		myApp.myInstituteAccessKey);
	
																if (result.startsWith("ok")) {
																	
																	// The folder removal runs only after the server
																	// accepts the delete, using this division's ID and
																	// the flag 1.
																	DBHandler.DelFolder(
																			"http://dbserver.example", myInstituteID,
																			d.divisionID, 1);
																	
																	student_data_xml = DBHandler
																			.SelectInstitutesInfoData(
																					"http://dbserver.example", myInstituteID,
																					myApp.bNameSort,
																					myApp.myInstituteAccessKey,
																					myApp.iLevel);
	
																	if (myApp.iLevel == 1) {
																		divisionInfo = DBHandler
																				.SelectDivisionInfoByInstitute(
																						"http://dbserver.example", myInstituteID,
																						myApp.iLevel);
																	} else if (myApp.iLevel == 3) {
																		divisionInfo = DBHandler
																				.SelectDivisionInfoByManager(
																						"http://dbserver.example", myManagerID,
																						myApp.iLevel);
																	}
																	
																	bModified = true;
																	mMainHandler.sendEmptyMessage(0);
																} else {
																	mMainHandler.sendEmptyMessage(3);
																}
															} else {
																// Asks the server for a count tied to this division
																// before allowing the delete.
																String s = DBHandler.MinStudentsDivision(
																		"http://dbserver.example", d.divisionID);
																// Drops the reply's last character before parsing.
																// For example, "1" followed by one trailing
																// character parses as 1; a reply that is not a
																// number throws on this worker thread.
																int count = Integer.parseInt(s.substring(0, s.length()-1));
																// A count of 1 blocks the delete with code 4, and
																// nothing is sent to DeleteDivision.
																if(count==1) {
																	mMainHandler.sendEmptyMessage(4);
																} else {
																	String result = DBHandler.DeleteDivision(
																			"http://dbserver.example", d.divisionID, 
																			myApp.myInstituteAccessKey);
			
																	if (result.startsWith("ok")) {
																		
																		DBHandler.DelFolder(
																				"http://dbserver.example", myInstituteID,
																				d.divisionID, 1);
																		
																		student_data_xml = DBHandler
																				.SelectInstitutesInfoData(
																						"http://dbserver.example", myInstituteID,
																						myApp.bNameSort,
																						myApp.myInstituteAccessKey,
																						myApp.iLevel);
		
																		if (myApp.iLevel == 1) {
																			divisionInfo = DBHandler
																					.SelectDivisionInfoByInstitute(
																							"http://dbserver.example", myInstituteID,
																							myApp.iLevel);
																		} else if (myApp.iLevel == 3) {
																			divisionInfo = DBHandler
																					.SelectDivisionInfoByManager(
																							"http://dbserver.example", myManagerID,
																							myApp.iLevel);
																		}
																		
																		bModified = true;
																		mMainHandler.sendEmptyMessage(0);
																	} else {
																		mMainHandler.sendEmptyMessage(3);
																	}
																}
															}
														} else {
															// Same check as the branch above, applied when
															// mDetail is not empty.
															String s = DBHandler.MinStudentsDivision(
																	"http://dbserver.example", d.divisionID);
															int count = Integer.parseInt(s.substring(0, s.length()-1));
															if(count==1) {
																mMainHandler.sendEmptyMessage(4);
															} else {
																String result = DBHandler.DeleteDivision(
																		"http://dbserver.example", d.divisionID, 
																		myApp.myInstituteAccessKey);
		
																if (result.startsWith("ok")) {
																	
																	DBHandler.DelFolder(
																			"http://dbserver.example", myInstituteID,
																			d.divisionID, 1);
																	
																	student_data_xml = DBHandler
																			.SelectInstitutesInfoData(
																					"http://dbserver.example", myInstituteID,
																					myApp.bNameSort,
																					myApp.myInstituteAccessKey,
																					myApp.iLevel);
	
																	if (myApp.iLevel == 1) {
																		divisionInfo = DBHandler
																				.SelectDivisionInfoByInstitute(
																						"http://dbserver.example", myInstituteID,
																						myApp.iLevel);
																	} else if (myApp.iLevel == 3) {
																		divisionInfo = DBHandler
																				.SelectDivisionInfoByManager(
																						"http://dbserver.example", myManagerID,
																						myApp.iLevel);
																	}
																	
																	bModified = true;
																	mMainHandler.sendEmptyMessage(0);
																} else {
																	mMainHandler.sendEmptyMessage(3);
																}
															}
														}
													}
												}).start();
											}
										}).setNegativeButton(getResources().getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// Cancel also redraws the list, which leaves its
												// data unchanged.
												listAdapter.notifyDataSetChanged();
												return;
											}
										}).show();
						}
					});
			
			Button btn_group_up = (Button) convertView
					.findViewById(R.id.btn_group_up);
			
			btn_group_up
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							// Both move buttons share the isWorking guard and the message 5 then
							// worker thread sequence used by the other actions.
							if (isWorking)
								return;
							
							mMainHandler.sendEmptyMessage(5);
							
							new Thread(new Runnable() {
								public void run() {
									// Reads this row and the one above it; the up button is hidden
									// at position 0, so tempPos - 1 refers to an existing row when
									// the button is shown.
									int firstDivisionID = mItem.get(tempPos).divisionID;
									int nextDivisionID = mItem.get(tempPos - 1).divisionID;
									
									String firstDivisionName = mItem.get(tempPos).divisionName;
									String nextDivisionName = mItem.get(tempPos - 1).divisionName;
									
									try {
										firstDivisionName = URLEncoder.encode(firstDivisionName, "UTF-8");
										nextDivisionName = URLEncoder.encode(nextDivisionName, "UTF-8");
									} catch (UnsupportedEncodingException e1) {
									}
									
									// The server swaps the two divisions using both IDs and both
									// encoded names; after a refresh, the order comes from the
									// reloaded divisionInfo.
									String result = DBHandler.SwitchDivisions(
											"http://dbserver.example", myInstituteID,
											firstDivisionID, nextDivisionID,
											firstDivisionName, nextDivisionName);

									if (result.startsWith("ok")) {
										student_data_xml = DBHandler
												.SelectInstitutesInfoData(
														"http://dbserver.example", myInstituteID,
														myApp.bNameSort,
														myApp.myInstituteAccessKey,
														myApp.iLevel);

										if (myApp.iLevel == 1) {
											divisionInfo = DBHandler
													.SelectDivisionInfoByInstitute(
															"http://dbserver.example", myInstituteID,
															myApp.iLevel);
										} else if (myApp.iLevel == 3) {
											divisionInfo = DBHandler
													.SelectDivisionInfoByManager(
															"http://dbserver.example", myManagerID,
															myApp.iLevel);
										}
										
										bModified = true;
										mMainHandler.sendEmptyMessage(0);
									} else {
										// A failed swap reports code 2, the same code as a failed
										// rename.
										mMainHandler.sendEmptyMessage(2);
									}
								}
							}).start();
						}
					});

			Button btn_group_down = (Button) convertView
					.findViewById(R.id.btn_group_down);
			
			btn_group_down
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
							if (isWorking)
								return;
							
							mMainHandler.sendEmptyMessage(5);
							
							new Thread(new Runnable() {
								public void run() {
									int firstDivisionID = mItem.get(tempPos).divisionID;
									// The down button is hidden on the last row, so tempPos + 1
									// refers to an existing row when the button is shown.
									int nextDivisionID = mItem.get(tempPos + 1).divisionID;
									
									String firstDivisionName = mItem.get(tempPos).divisionName;
									String nextDivisionName = mItem.get(tempPos + 1).divisionName;
									
									try {
										firstDivisionName = URLEncoder.encode(firstDivisionName, "UTF-8");
										nextDivisionName = URLEncoder.encode(nextDivisionName, "UTF-8");
									} catch (UnsupportedEncodingException e1) {
									}
									
									String result = DBHandler.SwitchDivisions(
											"http://dbserver.example", myInstituteID, 
											firstDivisionID, nextDivisionID,
											firstDivisionName, nextDivisionName);

									if (result.startsWith("ok")) {
										student_data_xml = DBHandler
												.SelectInstitutesInfoData(
														"http://dbserver.example", myInstituteID,
														myApp.bNameSort,
														myApp.myInstituteAccessKey,
														myApp.iLevel);

										if (myApp.iLevel == 1) {
											divisionInfo = DBHandler
													.SelectDivisionInfoByInstitute(
															"http://dbserver.example", myInstituteID,
															myApp.iLevel);
										} else if (myApp.iLevel == 3) {
											divisionInfo = DBHandler
													.SelectDivisionInfoByManager(
															"http://dbserver.example", myManagerID,
															myApp.iLevel);
										}
										
										bModified = true;
										mMainHandler.sendEmptyMessage(0);
									} else {
										mMainHandler.sendEmptyMessage(2);
									}
								}
							}).start();							
						}
					});

			//調整各分類間的順序或是新增分類暫定一次只能調整一步縮排或是新增
			if(position == 0 || mItem.size()<2) {
				// Up is hidden on the first row or when there are fewer than two rows. With three
				// rows, row 0 hides up, row 1 shows both buttons, and row 2 hides down.
				btn_group_up.setVisibility(View.INVISIBLE);
			} else {
				btn_group_up.setVisibility(View.VISIBLE);
			}
			
			// Down is hidden on the last row or when there are fewer than two rows, which keeps
			// the tempPos + 1 lookup inside the list.
			if(position == mItem.size()-1 || mItem.size()<2) {
				btn_group_down.setVisibility(View.INVISIBLE);
			} else {
				btn_group_down.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		// Returns data only if some change succeeded; otherwise the default back behaviour
		// finishes without setting a result.
		if (bModified) {
			Intent i = new Intent();
			// The student XML goes back through the application field that onCreate reads, while
			// divisionInfo goes back as an intent extra.
			myApp.t_student_data_xml = student_data_xml;
			i.putExtra("divisionInfo", divisionInfo);
			this.setResult(RESULT_OK, i);
			this.finish();
		} else {
			super.onBackPressed();
		}
	}
	
	
}
