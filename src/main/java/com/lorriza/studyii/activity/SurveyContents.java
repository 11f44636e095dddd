/*
 * Shows one survey to a student or an admin: a background thread fetches the survey text,
 * attachments, the user's earlier answer and the option list, and the views are built on the UI
 * thread. onCreate reads the intent extras and builds mHandler, whose message codes 0–4 show or
 * hide the progress bar, show a toast, return a result and finish, or show a failure dialog.
 * Background code reaches the UI only through that handler and runOnUiThread. Non-admins ask the
 * server to bump the view count, see checkboxes and submit one choice through onClick. Admins see
 * per-option percentages plus a not-answered row, and only iLevel 1 may open the per-option lists.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SurveyContents extends Activity implements View.OnClickListener {
	public int ContentID = -1;
	public int StudentID = -1;
	public int InstituteID = -1;
	public String Title = "";
	/**
	 * Returned to the caller as "ViewCount"; it rises by one only after the server update replies
	 * "ok".
	 */
	public int ViewCount = 0;
	public int index = -1;
	/**
	 * num_options and cbs are set on the UI thread once the option list arrives; until then
	 * num_options is 0, so a submit press goes straight to the "must choose" dialog.
	 */
	public int num_options = 0;
	public CheckBox cbs[] = null;
	
	/**
	 * Filled from the student's stored answer; answeroptionid stays -1 when no answer exists,
	 * which selects the editable checkbox layout. answerid and secret are sent back with
	 * UpdateAnswer.
	 */
	int answerid = -1;
	int answeroptionid = -1;
	String answerdate = "";
	String secret = "";
		
	/**
	 * Recomputed in onCreate from myApp.iLevel before the loading thread starts, so the thread
	 * reads the final value.
	 */
	public boolean bAdmin = true;
	AndromedaApplication myApp = null;
	private Thread mThread = null;
	private Handler mHandler = null;
	private static final int MODIFY = 0;
	int surveyID = 0;
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The level lives on the application object, so it is saved here and restored below, with
		// the current value as the fallback when the key is absent.
		savedInstanceState.putInt("iLevel", myApp.iLevel);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clears every notification this app has posted each time the screen comes to the front.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancelAll();
	}

	@Override
	public void onClick(View v) {	
		// Only the submit button is wired to this listener.
		if (v.getId() == R.id.btnTrans) {
			// The checkbox listener keeps at most one box checked, so the first checked box found
			// is the choice. Each box's view ID was replaced with its option ID, which is why
			// getId() is sent as the chosen option.
			for(int i=0;i<num_options;i++) {
				if (cbs[i].isChecked()) {					
					final int f_i = i;
					
					new AlertDialogBuilder(SurveyContents.this)
					.setTitle(getResources().getString(R.string.info))
					.setMessage(getResources().getString(R.string.cannotmodify))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {				
							dialog.dismiss();
							
							// The network call runs off the UI thread. Messages 0 and 1 show and
							// hide the progress bar around it; on an "ok" reply 2 then 3 show the
							// toast and then return the result and finish, and the handler handles
							// them in that order. Any other reply sends 4, the failure dialog.
							new Thread(new Runnable() {						
								@Override
								public void run() {																
									mHandler.sendEmptyMessage(0);
									final String ans = DBHandler.UpdateAnswer("http://db.example", InstituteID, StudentID, answerid, cbs[f_i].getId(), secret);
									mHandler.sendEmptyMessage(1);
									
									if (ans.startsWith("ok")) {													
										mHandler.sendEmptyMessage(2);
										mHandler.sendEmptyMessage(3);
									}
									else {										
										mHandler.sendEmptyMessage(4);
									}
								}
							}).start();
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							dialog.dismiss();
						}
					}).show();			
					
					// Returning after the first checked box means the dialog below appears only
					// when no box is checked.
					return;
				}
			}					
			
			new AlertDialogBuilder(SurveyContents.this)
			.setTitle(getResources().getString(R.string.wrong))
			.setMessage(getResources().getString(R.string.mustchoose))
			.setPositiveButton(getResources().getString(R.string.confirm), null)
			.show();
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
				
		this.setContentView(R.layout.vote_contents);	
				
		// myApp must be set before startThread and before onSaveInstanceState reads it.
		myApp = (AndromedaApplication)this.getApplication();
		
		// Levels 1 and 3 get the results view; the per-option answer list is further limited to
		// level 1 in the admin click handlers.
		if (myApp.iLevel == 1 || myApp.iLevel == 3) {
			bAdmin = true;
		}
		else {
			bAdmin = false;
		}
		
		// Created on the main thread, so handleMessage runs there and may touch views. 0 shows the
		// progress bar, 1 hides it, 2 shows the success toast, 3 returns the result and finishes,
		// and 4 shows the send-failure dialog.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {				
				switch (msg.what) {
				case 0:					
					ProgressBar pb = (ProgressBar)findViewById(R.id.loading);
					pb.setVisibility(View.VISIBLE);					
					break;
					
				case 1:
					pb = (ProgressBar)findViewById(R.id.loading);
					pb.setVisibility(View.INVISIBLE);					
					break;
						
				case 2:	
					Toast.makeText(SurveyContents.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_LONG).show();								
					
					break;
					
				case 3:					
					// Same extras as the non-admin branch of onBackPressed, carrying the possibly
					// incremented ViewCount.
					Intent returnIntent = new Intent();						
					
					returnIntent.putExtra("bDeleted", false);
					returnIntent.putExtra("bModified", false);
					returnIntent.putExtra("ViewCount", ViewCount);
					returnIntent.putExtra("Index", index);
					returnIntent.putExtra("Feedback", "");
					returnIntent.putExtra("Feedback2", "");
					
					setResult(RESULT_OK,returnIntent);
					
					finish();
						
					break;
					
				case 4:
					new AlertDialogBuilder(SurveyContents.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.sendfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					
					break;
				}
			}
		};
		
		Button btn = (Button)findViewById(R.id.btnTrans);
		btn.setOnClickListener(this);
		
		Intent intent = this.getIntent();
		// Loading starts only when an intent is present; otherwise the IDs keep their -1 defaults
		// and nothing is fetched.
		if (intent != null) {
			ContentID = intent.getIntExtra("ContentID", -1);
			StudentID = intent.getIntExtra("StudentID", -1);
			InstituteID = intent.getIntExtra("InstituteID", -1);
			Title = intent.getStringExtra("Title");
			ViewCount = intent.getIntExtra("ViewCount", 0);
			index = intent.getIntExtra("Index", -1);
			surveyID = intent.getIntExtra("MorePicCount", 0); // 보낸 내용은 MorePicCount로 보냄
			startThread();
		}
	}		
		
	public void startThread() {
		// A new thread on every call; as a daemon it does not keep the process alive.
		mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
	}
	
	/**
	 * Runs the server requests in a fixed order: view count (non-admins), survey body, then either
	 * the student's answer and options or the answer counts and options. Each parse sits in its
	 * own try, so a bad or missing response only leaves that part of the screen empty. The
	 * progress bar is hidden at the end in every case.
	 */
	public Runnable initialization = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(0);				
			
			// 뷰 카운트 하나 늘리기
			if(bAdmin == false) {
				// The current count and ContentID go to the server; the local copy is incremented
				// only on an "ok" reply.
				String sret = DBHandler.UpdateContentViewCount("http://db.example", ViewCount, ContentID);
				
				if(sret.startsWith("ok")) {
					ViewCount++;
				}
			}
			
			// 설문 데이터 가져오기
			String resData = DBHandler.SelectSurveyData("http://db.example", InstituteID, surveyID);
			try {
				NodeList n = Helper.getXMLNodeList(resData);				
				
				if (n != null && n.getLength() != 0) { // 1개의 글
					// Only the first node is used, and its attributes are read by position: title,
					// detail, an ignored value, attachment base name, count, original names and
					// extensions.
					NamedNodeMap attr = n.item(0).getAttributes();
					final String title = attr.item(0).getNodeValue();
					final String detail = attr.item(1).getNodeValue();
					attr.item(2).getNodeValue();
					final String attachname = attr.item(3).getNodeValue();
					// A non-numeric count throws here, and the catch below then skips the whole
					// survey body.
					final int attachcount = Integer.parseInt(attr.item(4).getNodeValue());
					final String attachoriginal = attr.item(5).getNodeValue();
					final String attachext = attr.item(6).getNodeValue();
					
					runOnUiThread(new Thread(new Runnable() {						
						@Override
						public void run() {
							TextView t1 = (TextView)findViewById(R.id.title);							
							TextView t2 = (TextView)findViewById(R.id.detail);
							
							t1.setText(title);
							t2.setText(detail);
							
							if (attachcount > 0) {
								LinearLayout l = (LinearLayout)findViewById(R.id.l_attach);
								
								l.setVisibility(View.VISIBLE);
								
								// Original names and extensions are joined with "_AND_RO_", and
								// entry i of each belongs to attachment i. Example: base "a",
								// count 2, extensions "pdf_AND_RO_jpg" give files a_1.pdf and
								// a_2.jpg.
								final String[] alloriginal = attachoriginal.split("_AND_RO_");
								String[] allext = attachext.split("_AND_RO_");
								
								for(int i=0;i<attachcount;i++) {
									final String fileName = attachname+"_"+(i+1)+"."+allext[i];
									
									LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_item, null);
									TextView tv = (TextView)ll.findViewById(R.id.filetext);
									Button down = (Button)ll.findViewById(R.id.filedown);
									tv.setText(alloriginal[i]);
									down.setOnClickListener(new View.OnClickListener() {										
										@Override
										public void onClick(View v) {
											// Hands the attachment URL to whatever app handles
											// ACTION_VIEW.
											Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://storage.example/attachments/"+fileName));
											startActivity(intent);
										}
									});
									l.addView(ll);
								}
							}
						}
					}));
				}
			}
			catch(Exception e) {
				
			}
			
			if(bAdmin == false) {
				// 내 답 가져오기
				final String resData2 = DBHandler.SelectSurveyAnswer("http://db.example", InstituteID, surveyID, StudentID);
				
				try {
					NodeList n = Helper.getXMLNodeList(resData2);
					
					if (n != null && n.getLength() != 0) { // 1개의 글
						NamedNodeMap attr = n.item(0).getAttributes();
						// These are assigned on the worker thread before the options request, so
						// the options runnable reads the fetched answeroptionid when it runs. If
						// this fetch fails, the value stays -1 and the editable checkboxes are
						// shown.
						answerid = Integer.parseInt(attr.item(0).getNodeValue());
						answeroptionid = Integer.parseInt(attr.item(1).getNodeValue());
						answerdate = attr.item(2).getNodeValue();
						secret = attr.item(3).getNodeValue();
						
						runOnUiThread(new Thread(new Runnable() {						
							@Override
							public void run() {							
								// An existing answer shows the finished mark and hides submit;
								// otherwise submit is shown.
								if (answeroptionid != -1) {
									findViewById(R.id.finished).setVisibility(View.VISIBLE);
									findViewById(R.id.btnTrans).setVisibility(View.GONE);
								}
								else {
									findViewById(R.id.finished).setVisibility(View.GONE);
									findViewById(R.id.btnTrans).setVisibility(View.VISIBLE);
								}
							}
						}));
					}
				}
				catch(Exception e) {
					
				}														
				
				// 답변 리스트
				final String resData3 = DBHandler.SelectSurveyOptions("http://db.example", InstituteID, surveyID);
				try {
					final NodeList n = Helper.getXMLNodeList(resData3);
					
					if (n != null && n.getLength() != 0) { // 1개의 글				
						runOnUiThread(new Thread(new Runnable() {						
							@Override
							public void run() {
								LinearLayout l = (LinearLayout)findViewById(R.id.l_options);							
								// Sized from the node count so onClick can loop over every
								// option's checkbox.
								num_options = n.getLength();
								cbs = new CheckBox[num_options];
								
								for(int i=0;i<n.getLength();i++) {					
									NamedNodeMap attr = n.item(i).getAttributes();
									final int optionid = Integer.parseInt(attr.item(0).getNodeValue());
									final String option = attr.item(1).getNodeValue();
									
									if (answeroptionid == -1) {									
										LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);								
										
										TextView tv0 = (TextView)ll.findViewById(R.id.optiontext);
										tv0.setText(option);
										cbs[i] = (CheckBox)ll.findViewById(R.id.alarmBox3);							
										// Overwrites the shared layout ID with the option ID;
										// onClick sends this ID as the chosen option.
										cbs[i].setId(optionid);
									
										final int f_j = i;
										// Gives radio-button behaviour: checking one box unchecks
										// all others. Unchecking only logs, because the loop runs
										// only when isChecked is true.
										cbs[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {										
											@Override
											public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
												Log.w("check", "changed "+f_j+" "+isChecked);
											
												if (isChecked) {
													for(int j=0;j<num_options;j++) {
														if (f_j != j) {														
															cbs[j].setChecked(false);
														}
													}
												}
											}
										});
																	
										l.addView(ll);
									}								
									else { // 이미 입력됨
										TextView l_text = (TextView)findViewById(R.id.l_text);
										l_text.setText(" ");
										
										LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);								
										TextView tv0 = (TextView)ll.findViewById(R.id.optiontext);
										tv0.setText(option);
										
										if (answeroptionid != optionid) {
											CheckBox cbtemp = (CheckBox)ll.findViewById(R.id.alarmBox3);
											cbtemp.setVisibility(View.GONE);
										}
										else {
											CheckBox cbtemp = (CheckBox)ll.findViewById(R.id.alarmBox3);
											cbtemp.setChecked(true);
											cbtemp.setClickable(false); //readonly					
										}
										l.addView(ll);
									}
								}						
							}
						}));
					}
				}
				catch(Exception e) {
					
				}			
			}
			else {
				// Admin view: hides submit and the hint text and shows the result label before the
				// counts are fetched.
				runOnUiThread(new Thread(new Runnable() {						
					@Override
					public void run() {							
						findViewById(R.id.btnTrans).setVisibility(View.GONE);
						TextView t = (TextView)findViewById(R.id.l_text);
						t.setVisibility(View.GONE);
						TextView v = (TextView)findViewById(R.id.v_result);
						v.setVisibility(View.VISIBLE);
					}
				}));
				
				// Each node maps an option ID to its answer count, and key -1 holds the count
				// shown in the not-answered row. total sums every count, including -1 when
				// present, so percentages are shares of all entries.
				final String resData3 = DBHandler.SelectSurveyAnswerCount("http://db.example", InstituteID, surveyID);
				int total = 0;
				final Hashtable<Integer, Integer> hashAnswer = new Hashtable<Integer, Integer>();
				
				try {
					NodeList n = Helper.getXMLNodeList(resData3);
					if (n != null) {						
						if (n.getLength() != 0) {
							for(int i=0;i<n.getLength();i++) {
								NamedNodeMap attr = n.item(i).getAttributes();
								int key = Integer.parseInt(attr.item(0).getNodeValue());
								int value = Integer.parseInt(attr.item(1).getNodeValue());
								total += value;								
								hashAnswer.put(key, value);
							}
						}
					}
				}
				catch(Exception e) {
					
				}
				
				// A final copy is needed for use inside the anonymous runnables below.
				final int f_total = total;
				final String resData4 = DBHandler.SelectSurveyOptions("http://db.example", InstituteID, surveyID);
				try {
					final NodeList n = Helper.getXMLNodeList(resData4);
					
					if (n != null && n.getLength() != 0) { // 1개의 글				
						runOnUiThread(new Thread(new Runnable() {						
							@Override
							public void run() {
								LinearLayout l = (LinearLayout)findViewById(R.id.l_options);				
								num_options = n.getLength();
								cbs = new CheckBox[num_options];
																
								TextView l_text = (TextView)findViewById(R.id.l_text);
								l_text.setText(" ");
							
								for(int i=0;i<n.getLength();i++) {					
									NamedNodeMap attr = n.item(i).getAttributes();
									final int optionid = Integer.parseInt(attr.item(0).getNodeValue());
									final String option = attr.item(1).getNodeValue();
									
									LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);								
									TextView tv0 = (TextView)ll.findViewById(R.id.optiontext);
									tv0.setText(option);
									CheckBox cbtemp = (CheckBox)ll.findViewById(R.id.alarmBox3);
									cbtemp.setVisibility(View.GONE);
																		
									ll.findViewById(R.id.listdetail).setVisibility(View.VISIBLE); // 보기 버튼 활성화
									ll.findViewById(R.id.optionpercent).setVisibility(View.VISIBLE);
									ll.findViewById(R.id.optionpercentbar).setVisibility(View.VISIBLE);
									
									// The percent is count*100/total in integer division and also
									// serves as the layout weight. Example: counts {5:3, 7:1,
									// -1:4} give total 8, so option 5 shows 37%, option 7 12% and
									// the not-answered row 50%. An option with no entry shows 0%
									// with weight 1.
									if (hashAnswer.get(optionid) == null) { // 해당 답을 선택한 사람이 아무도 없음
										((TextView)ll.findViewById(R.id.optionpercent)).setText(" 0%");
										((TextView)ll.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
												TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
									}
									else {
										((TextView)ll.findViewById(R.id.optionpercent)).setText(" "+hashAnswer.get(optionid)*100/f_total+"%");
										((TextView)ll.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
												TableLayout.LayoutParams.WRAP_CONTENT, hashAnswer.get(optionid)*100/f_total));
									}
									
									((Button)ll.findViewById(R.id.listdetail)).setOnClickListener(new View.OnClickListener() {										
										@Override
										public void onClick(View v) {											
											// Level 3 admins see the percentages but get the
											// no-privilege dialog here.
											if(myApp.iLevel != 1) {
												new AlertDialogBuilder(SurveyContents.this)
												.setTitle(getResources().getString(R.string.info))
												.setMessage(getResources().getString(R.string.nopriv))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
												.show();
												return;
											}
											
											if (hashAnswer.get(optionid) == null) {
												new AlertDialogBuilder(SurveyContents.this)
												.setTitle(getResources().getString(R.string.info))
												.setMessage(getResources().getString(R.string.noansweredlist))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
												.show();
												
												return;
											}
											
											String newstring = option;
											try {
												// UTF-8 is a charset every Java platform must
												// support, so the raw-text fallback is not reached
												// in practice.
												newstring = URLEncoder.encode(newstring, "UTF-8");
											} catch (UnsupportedEncodingException e) {}
										
											// A relative address passed to InfoView under the
											// "URL" extra, carrying institute, level, option and
											// survey IDs.
											String URL = "m/surveyanswerlist.php?showtitle=0&iid="+InstituteID+"&ilevel="+myApp.iLevel+"&optionid="+optionid+"&option="+newstring+"&surveyid="+surveyID;
											Intent intent = new Intent(SurveyContents.this, InfoView.class);
											intent.putExtra("URL", URL);
											startActivity(intent);
										}
									});
									l.addView(ll);
								}
								
								{ // 미응답 자
									// An extra row after the options for non-respondents, using
									// key -1 for its percentage and optionid=-1 in its list
									// address.
									LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.vote_contents_detail, null);								
									TextView tv0 = (TextView)ll.findViewById(R.id.optiontext);
									tv0.setText(getResources().getString(R.string.notanswered));
									CheckBox cbtemp = (CheckBox)ll.findViewById(R.id.alarmBox3);
									cbtemp.setVisibility(View.GONE);
																		
									ll.findViewById(R.id.listdetail).setVisibility(View.VISIBLE); // 보기 버튼 활성화
									ll.findViewById(R.id.optionpercent).setVisibility(View.VISIBLE);
									ll.findViewById(R.id.optionpercentbar).setVisibility(View.VISIBLE);

									if (hashAnswer.get(-1) == null) { // 해당 답을 선택한 사람이 아무도 없음
										((TextView)ll.findViewById(R.id.optionpercent)).setText(" 0%");
										((TextView)ll.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
												TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
									}
									else {
										((TextView)ll.findViewById(R.id.optionpercent)).setText(" "+hashAnswer.get(-1)*100/f_total+"%");
										((TextView)ll.findViewById(R.id.optionpercent)).setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
												TableLayout.LayoutParams.WRAP_CONTENT, hashAnswer.get(-1)*100/f_total));
									}
									
									((Button)ll.findViewById(R.id.listdetail)).setOnClickListener(new View.OnClickListener() {										
										@Override
										public void onClick(View v) {
											if(myApp.iLevel != 1) {
												new AlertDialogBuilder(SurveyContents.this)
												.setTitle(getResources().getString(R.string.info))
												.setMessage(getResources().getString(R.string.nopriv))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
												.show();
												return;
											}
											
											if (hashAnswer.get(-1) == null) {
												new AlertDialogBuilder(SurveyContents.this)
												.setTitle(getResources().getString(R.string.info))
												.setMessage(getResources().getString(R.string.noansweredlist))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
												.show();
												
												return;
											}
											
											String option = getResources().getString(R.string.notanswered);
											String newstring = option;
											try {
												newstring = URLEncoder.encode(newstring, "UTF-8");
											} catch (UnsupportedEncodingException e) {}
										
											String URL = "m/surveyanswerlist.php?showtitle=0&iid="+InstituteID+"&ilevel="+myApp.iLevel+"&optionid=-1&option="+newstring+"&surveyid="+surveyID;
											Intent intent = new Intent(SurveyContents.this, InfoView.class);
											intent.putExtra("URL", URL);
											startActivity(intent);
										}
									});
									l.addView(ll);
								}
							}
						}));
					}
				}
				catch(Exception e) {
					
				}
			}
						
			// Sent after every runOnUiThread post, and both go to the main thread's queue, so the
			// bar hides only after the views are built.
			mHandler.sendEmptyMessage(1);					
		}
	};	
	
	@Override
	public void onBackPressed() {
		// Non-admins return the same extras as message 3. Admins finish without setResult, so the
		// caller receives Android's default RESULT_CANCELED.
		Intent returnIntent = new Intent();			
		
		if(bAdmin == false) {			
			returnIntent.putExtra("bDeleted", false);
			returnIntent.putExtra("bModified", false);
			returnIntent.putExtra("ViewCount", ViewCount);
			returnIntent.putExtra("Index", index);
			returnIntent.putExtra("Feedback", "");
			returnIntent.putExtra("Feedback2", "");
			
			setResult(RESULT_OK,returnIntent);
		}
		finish();
	}
}
