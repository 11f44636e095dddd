/*
 * Shows students grouped by division in an expandable list with checkboxes, and sends the chosen
 * student IDs to a writing screen or a schedule screen. Division and student data are XML strings.
 * They come from the intent, the saved state or the application object, or are fetched on a
 * background thread through DBHandler. setList parses both strings into multilist, a list of
 * DivisionData that each hold their StudentData rows. After each parse, a new
 * GeneralExpandableListAdapter is built over that list and set on the list view. The application
 * object is shared state: its cached student XML, refresh flags and access settings are read on
 * resume and written back after a writing result.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiSelectActivity extends Activity implements View.OnClickListener{

	/**
	 * Request code for the Writing screen; onActivityResult matches on it to reload and clear the
	 * list.
	 */
	public static final int MULTI_WRITING = 2;
	/**
	 * setList replaces this with a new list on every call, so an adapter built earlier still holds
	 * the old one; that is why a new adapter is made after each setList.
	 */
	ArrayList<DivisionData> multilist = null;
	BaseExpandableListAdapter mlistAdapter = null;
	private Handler handler = null;
	/**
	 * Selected student IDs joined with underscores, rebuilt from scratch on each button press.
	 */
	String multi_studentID = "";
	
	AndromedaApplication myApp = null;
	public int myInstituteID = -1;
	int myManagerID = -1;
	
	/**
	 * Share data is forwarded to the Writing screen only once, and then cleared in onClick so a
	 * later press does not send it again.
	 */
	boolean fromShare = false;
	String shareUri = "";
	
	/**
	 * A value that is null or shorter than two characters counts as absent and triggers a server
	 * fetch.
	 */
	String student_data_xml = "";
	String divisionInfo = "";
	/**
	 * Besides this activity's fields, it saves the application's access key and level, so a
	 * recreated process gets them back before any fetch uses them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putString("student_data", student_data_xml);
		outState.putBoolean("fromShare", fromShare);
		outState.putString("shareUri", shareUri);
		
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
	}
	
	/**
	 * Runs after onCreate and sets a subset of the keys that onCreate has already read from the
	 * same bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect);
		
		myApp = ((AndromedaApplication)this.getApplication());
		
		// This handler is passed into every adapter built below.
		handler = new Handler(){
			// message 150 asks for the list to be redrawn
			public void handleMessage(Message msg){
				if(msg.what == 150){
					mlistAdapter.notifyDataSetChanged();
				}
			}
		};
		
		// On a fresh start the IDs and division XML come from the intent, but the student XML
		// comes from the application cache.
		if(savedInstanceState == null){
			Intent t = this.getIntent();
			if(t != null){
				myInstituteID = t.getIntExtra("InstituteID", myInstituteID);
				divisionInfo = t.getStringExtra("divisionInfo");
				fromShare = t.getBooleanExtra("fromShare", false);
		    	shareUri = t.getStringExtra("shareUri");
		    	student_data_xml = myApp.t_student_data_xml;
				myManagerID = t.getIntExtra("ManagerID", myManagerID);
				
			}
		}else{
			// On recreation everything comes from the bundle written by onSaveInstanceState.
			student_data_xml = savedInstanceState.getString("student_data");
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			divisionInfo = savedInstanceState.getString("divisionInfo");
			fromShare = savedInstanceState.getBoolean("fromShare", false);
	    	shareUri = savedInstanceState.getString("shareUri");
	    	
	    	myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		}
		
		((Button)this.findViewById(R.id.btnAdd)).setOnClickListener(this);
		((Button)this.findViewById(R.id.btnScheduleadd)).setOnClickListener(this);
		
		CheckBox checkAll = (CheckBox)this.findViewById(R.id.checkAll);
		// Setting the box applies one value to every division's bListOn and every student's
		// bSelected. Clearing it unselects them all. Only a redraw follows, with no reparse.
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					for(int i=0;i<multilist.size();i++){
						multilist.get(i).bListOn = true;
						for(int j=0;j<multilist.get(i).mDetail.size();j++){
							multilist.get(i).mDetail.get(j).bSelected = true;
						}
					}
				}else{
					for(int i=0;i<multilist.size();i++){
						multilist.get(i).bListOn = false;
						for(int j=0;j<multilist.get(i).mDetail.size();j++){
							multilist.get(i).mDetail.get(j).bSelected = false;
						}
					}
				}
				mlistAdapter.notifyDataSetChanged();
			}
			
		});
		
		// Parses whatever is at hand now. If only division XML is present, the list shows
		// divisions with no students until the fetch below completes.
		setList(student_data_xml);
		mlistAdapter = new GeneralExpandableListAdapter(this, multilist, mlistAdapter, handler, true);
		ExpandableListView mView = (ExpandableListView)this.findViewById(R.id.multiList);
		
		mView.setAdapter(mlistAdapter);
		mlistAdapter.notifyDataSetChanged();
		
		// The network call runs off the main thread, and the list is rebuilt through runOnUiThread
		// because views may only be touched on the main thread.
		if(student_data_xml == null || student_data_xml.length()<2){
			new Thread(new Runnable(){
				@Override
				public void run() {
					student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver2.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
					// Cached on the application object so other screens and later starts can reuse
					// it without fetching.
					myApp.t_student_data_xml = student_data_xml;
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							setList(student_data_xml);
							mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
							ExpandableListView mView = (ExpandableListView)MultiSelectActivity.this.findViewById(R.id.multiList);
							
							mView.setAdapter(mlistAdapter);
							mlistAdapter.notifyDataSetChanged();
						}
						
					});
				}
				
			}).start();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		boolean update = false;
		if(myApp.b3d_refresh){
			divisionInfo = myApp.t_divisionInfo;
			myApp.b3d_refresh = false;
			update = true;
		}
		if(myApp.b3s_refresh){
			student_data_xml = myApp.t_student_data_xml;
			myApp.b3s_refresh = false;
			update = true;
		}
			
				if(divisionInfo == null || divisionInfo.length() < 2){
					new Thread(new Runnable(){

						@Override
						public void run() {
							// Level 1 looks divisions up by institute and level 3 by manager. Any
							// other level leaves divisionInfo unchanged, so setList finds no
							// divisions.
							if(myApp.iLevel == 1)
								divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://dbserver2.example", myInstituteID, myApp.iLevel);
							else if(myApp.iLevel == 3)
								divisionInfo = DBHandler.SelectDivisionInfoByManager("http://dbserver2.example", myManagerID, myApp.iLevel);
							
							// The student XML is fetched only when still absent, so data taken
							// from the refresh flag above is kept.
							if(student_data_xml == null || student_data_xml.length()<2){
								student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver2.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
							}
							runOnUiThread(new Runnable(){
	
								@Override
								public void run() {
									
									setList(student_data_xml);
									mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
									ExpandableListView mView = (ExpandableListView)MultiSelectActivity.this.findViewById(R.id.multiList);
									
									mView.setAdapter(mlistAdapter);
									mlistAdapter.notifyDataSetChanged();
								}
								
							});
							
						}
						
					}).start();
				}else if(student_data_xml == null || student_data_xml.length()<2){
					new Thread(new Runnable(){

						@Override
						public void run() {
							// This result is kept only in this activity; it is not copied into the
							// application cache.
							student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver2.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									setList(student_data_xml);
									mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
									ExpandableListView mView = (ExpandableListView)MultiSelectActivity.this.findViewById(R.id.multiList);
									
									mView.setAdapter(mlistAdapter);
									mlistAdapter.notifyDataSetChanged();
								}
								
							});
							
						}
						
					}).start();
				}else{
						// With nothing to fetch, the list is rebuilt only when onResume picked up
						// new XML; otherwise the current selection stays.
						if(update){
							setList(student_data_xml);
							mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
							ExpandableListView mView = (ExpandableListView)MultiSelectActivity.this.findViewById(R.id.multiList);
							
							mView.setAdapter(mlistAdapter);
							mlistAdapter.notifyDataSetChanged();
						}
					
				}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnAdd:
				multi_studentID = "";
		    	Set<Integer> multiset = new HashSet<Integer>();
		    	int count = 0;
		    	for(int i=0;i<multilist.size();i++){
		    		for(int j=0;j<multilist.get(i).mDetail.size();j++){
		    			if(multilist.get(i).mDetail.get(j).bSelected){
		    				multiset.add(multilist.get(i).mDetail.get(j).studentID);
		    			}
		    		}
		    	}
		    	for(int i: multiset){
		    		if(multi_studentID == ""){
		    			multi_studentID += i;
		    		}else{
		    			multi_studentID += "_"+i;
		    		}
		    		count++;
		    	}
		    	// No selection and more than 500 students each show a warning and launch nothing.
		    	if(multi_studentID == ""){
		    		new AlertDialogBuilder(this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.choosemorethanone))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
		    	}else if(count > 500){
		    		new AlertDialogBuilder(this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.nomorethan500))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
		    	}else{
		    		Intent intent = new Intent(this, Writing.class);
		    		intent.putExtra("Multi", true);
					intent.putExtra("InstituteID", myInstituteID);
					intent.putExtra("MultiStudentID", multi_studentID);
					intent.putExtra("ManagerID", myManagerID);
					// Share data goes only with this launch; it is then cleared so the next launch
					// goes without it.
					if(fromShare){
						intent.putExtra("fromShare", fromShare);
						intent.putExtra("shareUri", shareUri);
						fromShare = false;
						shareUri = null;
					}
					// The result comes back to onActivityResult under MULTI_WRITING.
					startActivityForResult(intent, MULTI_WRITING);
		    	}
				break;
			case R.id.btnScheduleadd:
				multi_studentID = "";
		    	Set<Integer> multiset2 = new HashSet<Integer>();
		    	int count2 = 0;
		    	for(int i=0;i<multilist.size();i++){
		    		for(int j=0;j<multilist.get(i).mDetail.size();j++){
		    			if(multilist.get(i).mDetail.get(j).bSelected){
		    				multiset2.add(multilist.get(i).mDetail.get(j).studentID);
		    			}
		    		}
		    	}
		    	for(int i: multiset2){
		    		if(multi_studentID == ""){
		    			multi_studentID += i;
		    		}else{
		    			multi_studentID += "_"+i;
		    		}
		    		count2++;
		    	}
		    	if(multi_studentID == ""){
		    		new AlertDialogBuilder(this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.choosemorethanone))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
		    	}else if(count2 > 500){
		    		new AlertDialogBuilder(this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.nomorethan500))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
		    	}else{
		    		// The schedule screen gets only the institute and the IDs, and is started
		    		// without waiting for a result, so the list is not reloaded after it.
		    		Intent intent = new Intent(this, AddScheduleActivity.class);
		    		intent.putExtra("InstituteID", myInstituteID);
					intent.putExtra("MultiStudentID", multi_studentID);
					startActivity(intent);
		    	}
				break;
		}
	
	}
	
	/**
	 * Acts only on RESULT_OK from the writing screen. It reloads students from the application
	 * cache, unselects all, rebuilds the adapter, and writes the cache back. It also raises the
	 * application's b0s_refresh flag.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch(requestCode){
			case MULTI_WRITING:
				student_data_xml = myApp.t_student_data_xml;
				setList(student_data_xml);
				for(int i=0;i<multilist.size();i++){
		    		for(int j=0;j<multilist.get(i).mDetail.size();j++){
		    			multilist.get(i).mDetail.get(j).bSelected = false;
		    		}
		    	}
				
				mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
				ExpandableListView mView = (ExpandableListView)MultiSelectActivity.this.findViewById(R.id.multiList);
				
				mView.setAdapter(mlistAdapter);
				mlistAdapter.notifyDataSetChanged();
				myApp.t_student_data_xml = student_data_xml;
				myApp.b0s_refresh = true;
				break;
		}
	}
	
	/**
	 * Builds divisions from divisionInfo first, then places students from the given XML into them.
	 * Attributes are read by position, not by name. Any exception is swallowed, which leaves
	 * whatever was built up to that point.
	 */
	public void setList(String student_data_xml){
		multilist = new ArrayList<DivisionData>();
		DivisionData tData = null;
		try{
			NodeList xmlNodeList = Helper.getXMLNodeList(divisionInfo);
			if((xmlNodeList != null) && (xmlNodeList.getLength() != 0))
			{				
				for(int i = 0; i < xmlNodeList.getLength(); i++){
					Node temp = xmlNodeList.item(i);
					NamedNodeMap attributes = temp.getAttributes();
					tData = new DivisionData();
					// Division attribute 0 is parsed as the ID and attribute 1 is the name; a
					// non-numeric ID ends division parsing with the divisions added so far.
					tData.divisionID = Integer.parseInt(attributes.item(0).getNodeValue());
					tData.divisionName = attributes.item(1).getNodeValue();
					tData.mDetail = new ArrayList<StudentData>();
					tData.bListOn = false;
					multilist.add(tData);
				}
				
			}
		}catch(Exception e){
			
		}
		
		try{
			NodeList xmlNodeList = Helper.getXMLNodeList(student_data_xml);
			if((xmlNodeList != null) && (xmlNodeList.getLength() != 0))
			{				
				// All students are parsed before any grouping. If one row fails to parse, every
				// division stays empty, not partly filled.
				ArrayList<StudentData> data_list = new ArrayList<StudentData>();
				for(int i = 0; i < xmlNodeList.getLength(); i++){
					Node temp = xmlNodeList.item(i);
					NamedNodeMap attributes = temp.getAttributes();
					StudentData t_data = new StudentData();
					// Student attribute 0 is the name, 1 the ID and 4 the division ID.
					t_data.studentName = attributes.item(0).getNodeValue();
					t_data.studentID = Integer.parseInt(attributes.item(1).getNodeValue());
					t_data.divisionID = Integer.parseInt(attributes.item(4).getNodeValue());
					t_data.bSelected = false;
					
					data_list.add(t_data);
				}
				// put each student into the division it belongs to
				for(int i=0;i<data_list.size();i++){
					for(int k=0; k<multilist.size();k++){
						DivisionData temp_data = multilist.get(k);
						// A student goes into the first division with a matching ID, because of
						// the break. A student whose division ID matches no division is dropped
						// from the list.
						if(temp_data.divisionID == data_list.get(i).divisionID){
							temp_data.mDetail.add(data_list.get(i));
							break;
						}
					}
				}
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back asks for confirmation first; cancel just closes the dialog and keeps the screen.
		new AlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.quit))
		.setMessage(getResources().getString(R.string.askexit))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The qualified super call runs the normal back handling from inside the listener.
				// After it, all of this app's notifications are cancelled and the activity is
				// finished.
				MultiSelectActivity.super.onBackPressed();
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();
	}
	
}
