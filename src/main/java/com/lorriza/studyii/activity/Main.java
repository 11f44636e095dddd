/*
 * Shows students grouped by division in an expandable list, built from two XML strings, one
 * listing divisions and one listing students. setList parses both into a displayed list and a
 * parallel original_list that the search box filters against, and keeps expanded groups open
 * across rebuilds when the group count is unchanged. Data comes from the intent or saved state on
 * create, from the application object's shared fields when its refresh flags are raised, and from
 * DBHandler on background threads whose results reach setList on the UI thread. The sort button
 * toggles name sorting, stores the choice in preferences and reloads the students.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Main extends Activity implements View.OnClickListener {
	/**
	 * Request code for the student editor; onActivityResult adopts the returned division info only
	 * on RESULT_OK.
	 */
	public static final int MODIFY_STUDENT = 1;
	public static final int MEMBER_MODIFY = 2;
	
	/**
	 * Divisions shown by the adapter; the search watcher rebuilds it from original_list on every
	 * text change, so it may hold fewer groups and students.
	 */
	public ArrayList<DivisionData> list = null;
	/**
	 * Unfiltered copies of the divisions and students, rebuilt by each setList call, so clearing
	 * the search can bring back every entry.
	 */
	public ArrayList<DivisionData> original_list = null;
	public int myInstituteID = -1;
	int myManagerID = -1;
	public int myInstituteLimit = 10;
	/**
	 * True means the writing order is in use; it is always the inverse of myApp.bNameSort.
	 */
	public boolean mSorting = false;	
	public String myInstituteStartDate = "201312";
	/**
	 * Blocks a second sort tap while a reload thread runs; the UI-thread callback clears it after
	 * setList.
	 */
	public boolean bSorting = false;
	SearchView search;
	String student_data_xml = "";
	String divisionInfo = "";
	AndromedaApplication myApp = null;
	SnsProgress mSnsProgress = null;
	BaseExpandableListAdapter mlistAdapter = null;
	/**
	 * Per-group expanded state captured before a rebuild, indexed like list.
	 */
	Boolean[] bExpanded = null;
	String multi_studentID = "";
	boolean bSending = false;
	
	boolean bFromRestore = false;
	boolean bFromCreate = false;
	
	/**
	 * Student XML is not saved here; onCreate reads it back from myApp.t_student_data_xml instead.
	 * The keys must match those read in onRestoreInstanceState and onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);		
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("InstituteLimit", myInstituteLimit);
		outState.putString("InstituteStartDate", myInstituteStartDate);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);		
		divisionInfo = savedInstanceState.getString("divisionInfo");
		myInstituteLimit = savedInstanceState.getInt("InstituteLimit", myInstituteLimit);
		myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		
		bFromRestore = true;
	}
	
	/**
	 * Each refresh flag is cleared as soon as its value is taken, so a later resume does not apply
	 * the same update twice. Nothing is rebuilt unless at least one flag was raised.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean bRefreshDivision = false;
		if(myApp.b0d_refresh){
			divisionInfo = myApp.t_divisionInfo;
			myApp.b0d_refresh = false;
			bRefreshDivision = true;
		}
		
		boolean bRefreshStudent = false;
		if(myApp.b0s_refresh){
			student_data_xml = myApp.t_student_data_xml;
			myApp.b0s_refresh = false;
			bRefreshStudent = true;
		}
		
		if(bRefreshDivision || bRefreshStudent) {
			// A string shorter than two characters counts as no data and forces a fetch.
			if(divisionInfo == null || divisionInfo.length() < 2) {					
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Division info is fetched by institute for level 1 and by manager for
						// level 3; any other level leaves it unchanged.
						if(myApp.iLevel == 1)
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://dbserver.example", myInstituteID, myApp.iLevel);
						else if(myApp.iLevel == 3)
							divisionInfo = DBHandler.SelectDivisionInfoByManager("http://dbserver.example", myManagerID, myApp.iLevel);						
						
						if(student_data_xml.length() < 2)
							student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
	
						// setList touches views, so it must run on the UI thread and not on the
						// fetch thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setList(student_data_xml, true);
							}
						});
					}
				}).start();			
			}else{					
				// Division info is present, so only missing student data needs the network;
				// otherwise the list is rebuilt at once.
				if(student_data_xml == null || student_data_xml.length() < 2){
					new Thread(new Runnable() {
						@Override
						public void run() {
							student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);			
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setList(student_data_xml, true);
								}
							});
						}
					}).start();					
				}else{
					setList(student_data_xml, true);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Toggling flips mSorting and myApp.bNameSort together and swaps the button image to the
		// newly chosen mode.
		switch(v.getId()) {
		case R.id.btn_sorting:
			if(bSorting) return;
			bSorting = true;
			
			if(mSorting) {
				mSorting = false;
				v.setBackgroundResource(R.drawable.sel_sorting_name);
				myApp.bNameSort = true;
			}else{
				mSorting = true;
				v.setBackgroundResource(R.drawable.sel_sorting_writing);				
				myApp.bNameSort = false;
			}
			
			if(list != null) {
				if(list.size() > 0)
					bExpanded = new Boolean[list.size()];
				ExpandableListView listView = (ExpandableListView)findViewById(R.id.iv_member);
				for(int i=0; i<list.size(); i++) {
					bExpanded[i] = listView.isGroupExpanded(i);
				}
			}
						
			mSnsProgress = new SnsProgress(this);
			mSnsProgress.start();
			
			// The preference write and the reload both run off the UI thread; commit writes
			// synchronously, so it belongs here.
			new Thread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences pref = getSharedPreferences("STUDYII1073", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("bNameSort", myApp.bNameSort);
					editor.commit();
					
					student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);					
					
					// The progress indicator stops and the sort guard is released only after the
					// rebuilt list is in place.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setList(student_data_xml, true);
							mSnsProgress.stop();
							bSorting = false;
						}
					});
				}
			}).start();
			
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Each keystroke rebuilds list from original_list, cloning every division and its student
		// list so removals touch only the copies. Names match case-insensitively by substring;
		// searching "ki" keeps a student named "Kim". An empty search restores all groups, empty
		// ones included.
		TextWatcher filterTextWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count){            	
            	String search = s.toString().toLowerCase();
            	list.clear();
            	
            	if(search.length() == 0) {
            		for(int i=0; i<original_list.size(); i++){
                		list.add((DivisionData)original_list.get(i).clone());
                		list.get(i).mDetail = (ArrayList<StudentData>)original_list.get(i).mDetail.clone();
                    }
            	}else {
	                for(int i=0; i<original_list.size(); i++){
	                	list.add((DivisionData)original_list.get(i).clone());
	                	list.get(i).mDetail = (ArrayList<StudentData>)original_list.get(i).mDetail.clone();
	                	
	                	// Walking backward keeps the indices of unvisited students valid as
	                	// matches are removed.
	                	for(int j=original_list.get(i).mDetail.size()-1; j>=0; j--) {
	                		if(original_list.get(i).mDetail.get(j).studentName.toLowerCase().contains(search)){
	                			continue;
	                        }else{
	                        	list.get(i).mDetail.remove(j);
	                        }
	                	}
	                }
	                
	                // At this point list has one entry per original division, so
	                // original_list.size() bounds it; divisions left with no matching student are
	                // dropped, again walking backward.
	                for(int i=original_list.size()-1; i>=0; i--) {
	                	if(list.get(i).mDetail.size() == 0) {
	                		list.remove(i);
	                	}
	                }
            	}
                
                mlistAdapter.notifyDataSetChanged();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {
            }
        };
        
        EditText et = (EditText)findViewById(R.id.search_text);
        et.addTextChangedListener(filterTextWatcher);
        et.clearFocus();
        
        // Keeps the soft keyboard hidden when the screen opens, even though the search field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        
		myApp = (AndromedaApplication)getApplication();
		mSorting = !myApp.bNameSort;

		// On first launch the identifiers come from intent extras; in both branches the student
		// XML is taken from the application object.
		if(savedInstanceState == null){
			Intent intent = this.getIntent();
			if(intent != null){
				student_data_xml = myApp.t_student_data_xml;
				
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				
				divisionInfo = intent.getStringExtra("divisionInfo");
				myInstituteLimit = intent.getIntExtra("InstituteLimit", myInstituteLimit);
				myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
				myManagerID = intent.getIntExtra("ManagerID", myManagerID);
			}
		}else{
			student_data_xml = myApp.t_student_data_xml;
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myInstituteLimit = savedInstanceState.getInt("InstituteLimit", myInstituteLimit);
			myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		}
		
		// Initial build with bRestore false: no saved expansion is applied, though a lone division
		// is still expanded.
		bFromCreate = true;
		setList(student_data_xml, false);
		
		if(mSorting)
			((Button)findViewById(R.id.btn_sorting)).setBackgroundResource(R.drawable.sel_sorting_writing);
		else
			((Button)findViewById(R.id.btn_sorting)).setBackgroundResource(R.drawable.sel_sorting_name);
		((Button)findViewById(R.id.btn_sorting)).setOnClickListener(this);
		
		// Passed to each adapter setList creates; it handles no message codes here.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				
				}
			}
		};		
	}
		
	private Handler handler = null;
	
	/**
	 * On success, the returned division info and the application's student XML replace the current
	 * data and every division and student refresh flag is raised. Because onResume follows, the b0
	 * flags raised here make it rebuild once more from the same values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case MODIFY_STUDENT:
			if(resultCode != RESULT_OK)
				return;
						
			divisionInfo = data.getStringExtra("divisionInfo");
			myApp.t_divisionInfo = divisionInfo;
			myApp.b0d_refresh = true;
			myApp.b1d_refresh = true;
			myApp.b3d_refresh = true;
			myApp.btd_refresh = true;
			
			student_data_xml = myApp.t_student_data_xml;
			myApp.b0s_refresh = true;
			myApp.b3s_refresh = true;
			
			setList(student_data_xml, true);
			
			break;
		case MEMBER_MODIFY:
			if(resultCode != RESULT_OK)
				return;
			
			// Only a modification or a deletion reloads; an unchanged result leaves the list as it
			// is.
			boolean bDelete = data.getBooleanExtra("bDelete", false);			
			boolean bModified = data.getBooleanExtra("bModified", false);
			if(bModified || bDelete) {			
				divisionInfo = data.getStringExtra("divisionInfo");
				myApp.t_divisionInfo = divisionInfo;
				myApp.b0d_refresh = true;
				myApp.b1d_refresh = true;
				myApp.b3d_refresh = true;
				myApp.btd_refresh = true;
				
				student_data_xml = myApp.t_student_data_xml;
				myApp.b0s_refresh = true;
				myApp.b3s_refresh = true;
				
				setList(student_data_xml, true);
			}
			
			break;
		}
	}
		
	/**
	 * Builds divisions first, then assigns students to them by divisionID, so a student whose
	 * division is missing from divisionInfo is dropped. If the division XML is empty, every
	 * student is dropped. Attributes are read by position, so the XML must supply them in that
	 * exact order.
	 */
	public void setList(String student_data_xml, boolean bRestore) {		
		// Expansion is captured from the old list before it is replaced; bExpanded keeps its
		// previous value when the old list is null or empty.
		if(list != null && list.size() > 0) {
			bExpanded = new Boolean[list.size()];
			ExpandableListView listView = (ExpandableListView)findViewById(R.id.iv_member);
			if(listView != null) {
				for(int i=0; i<list.size(); i++) {
					bExpanded[i] = listView.isGroupExpanded(i);
				}
			}
		}
		
		list = new ArrayList<DivisionData>();
		original_list = new ArrayList<DivisionData>();
		
		NodeList node_list = Helper.getXMLNodeList(divisionInfo);				
		if(node_list != null && node_list.getLength() != 0) {
			for(int i=0; i<node_list.getLength(); i++) {
				NamedNodeMap attrs = node_list.item(i).getAttributes();
				DivisionData data = new DivisionData();
				// Position 0 holds the numeric division ID and position 1 the name; a non-numeric
				// ID throws.
				data.divisionID = Integer.parseInt(attrs.item(0).getNodeValue());
				data.divisionName = attrs.item(1).getNodeValue();
				
				data.mDetail = new ArrayList<StudentData>();
				list.add(data);
				
				// A second, separate DivisionData goes into original_list so filtering list never
				// alters it.
				DivisionData data_origin = new DivisionData();
				data_origin.divisionID = Integer.parseInt(attrs.item(0).getNodeValue());
				data_origin.divisionName = attrs.item(1).getNodeValue();
				
				data_origin.mDetail = new ArrayList<StudentData>();
				original_list.add(data_origin);
			}
		}
		
		Date today = Calendar.getInstance().getTime();
		node_list = Helper.getXMLNodeList(student_data_xml);
		if(node_list != null) {
			ArrayList<StudentData> data_list = new ArrayList<StudentData>();
			for(int i=0; i<node_list.getLength(); i++) {
				NamedNodeMap attrs = node_list.item(i).getAttributes();
				StudentData data1 = new StudentData();
				
				data1.studentName = attrs.item(0).getNodeValue();
				data1.studentID = Integer.parseInt(attrs.item(1).getNodeValue());
				data1.divisionID = Integer.parseInt(attrs.item(4).getNodeValue());				
				data1.divisionName = attrs.item(3).getNodeValue();
				data1.accessKey = attrs.item(2).getNodeValue();
				
				data1.LastDateTime = attrs.item(5).getNodeValue();
				data1.bRead = Integer.parseInt(attrs.item(6).getNodeValue());
				data1.contentsCount = Integer.parseInt(attrs.item(7).getNodeValue());
				data1.LastFeedbackDateTime = attrs.item(8).getNodeValue();
				data1.saveCount = Integer.parseInt(attrs.item(9).getNodeValue());
				data1.studentYear = attrs.item(10).getNodeValue();
				
				data1.bSelected = false;
				Calendar cal = Calendar.getInstance();
				// Year, month and day are read from fixed character positions 0-4, 5-7 and 8-10,
				// with the time set to midnight. Integer division truncates: a date three days and
				// fourteen hours back gives 3.
				cal.set(Integer.parseInt(data1.LastDateTime.substring(0, 4)), Integer.parseInt(data1.LastDateTime.substring(5, 7))-1, Integer.parseInt(data1.LastDateTime.substring(8, 10)), 0, 0, 0);
				Date lastDate = cal.getTime();
				long diffDay = (today.getTime() - lastDate.getTime()) / (24*60*60*1000);
				data1.day_diff = (int) diffDay;
				
				cal.set(Integer.parseInt(data1.LastFeedbackDateTime.substring(0, 4)), Integer.parseInt(data1.LastFeedbackDateTime.substring(5, 7))-1, Integer.parseInt(data1.LastFeedbackDateTime.substring(8, 10)), 0, 0, 0);
				lastDate = cal.getTime();				
				long diffDay2 = (today.getTime() - lastDate.getTime()) / (24*60*60*1000);
				data1.feedback_day_diff = (int) diffDay2;
				
				data_list.add(data1);
			}
			
			for(int i=0; i<data_list.size(); i++) {
				for(int j=0; j<list.size(); j++) {
					DivisionData tData = list.get(j);
					if(tData.divisionID == data_list.get(i).divisionID) {
						tData.mDetail.add(data_list.get(i));
						
						// The displayed list gets the parsed student and original_list gets a
						// clone of it.
						StudentData data2 = (StudentData)data_list.get(i).clone();
						original_list.get(j).mDetail.add(data2);
						
						break;
					}
				}
			}			
		}

		// A new adapter replaces the old one on every rebuild; the previous adapter is handed to
		// its constructor.
		mlistAdapter = new MainExpandableListAdapter(this,list,mlistAdapter,handler,true, myApp.iLevel);
		
		ExpandableListView listView = (ExpandableListView)findViewById(R.id.iv_member);
		listView.setAdapter(mlistAdapter);
		
		// Expansion is restored only when the group count is unchanged, since indices would
		// otherwise point at other divisions.
		if(bRestore && bExpanded != null && list.size() == bExpanded.length) {
			for(int i=0; i<list.size(); i++) {
				if(bExpanded[i]) listView.expandGroup(i);
			}
		}
		
		// A single division is always expanded, whatever was saved.
		if(list.size() == 1) {
			listView.expandGroup(0);
		}
		
		mlistAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Leaving needs confirmation; on confirm all of this app's notifications are cancelled and the
	 * activity finishes. Cancel only dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.quit))
		.setMessage(getResources().getString(R.string.askexit))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Main.super.onBackPressed();
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.cancelAll();				
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();		
	}
	
	/**
	 * Rejects an inserted chunk when the whole of it matches Helper.str, since matches() needs a
	 * full match. Returning "" drops the chunk and shows a toast, while null keeps it unchanged.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(Helper.str);
			Matcher ms = ps.matcher(source);
			boolean bs = ms.matches();
			if(bs){
				Toast.makeText(Main.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};
}
