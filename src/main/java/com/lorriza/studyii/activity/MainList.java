/*
 * Shows one student's posts as a paged list. Page fetches and newer-post fetches run on background
 * threads and hand their XML to the UI thread through handlers, which parse it into ContentData
 * rows. The row list is shared by the adapter, the parsers, the image handler and
 * onActivityResult; contentID holds the paging cursor, and a trailing empty row stands for the
 * next page. Tapping a row or the writing button opens another screen, and that screen's result
 * edits the list in place. Non-admin users can also register more students by key and switch
 * between them; those lookups run on worker threads that report back to mMainHandler by message
 * code.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MainList extends Activity {	
	
	private static final String TAG = "MainList";
	public static MainList     context ;
	public ListView mListView;
	public MainListAdapter listAdapter;
	/**
	 * Shared row list. The adapter wraps this same object, so every change must be followed by
	 * setListUpdate to redraw. Results from Contents address rows by index, while imageHandler
	 * finds them by content id.
	 */
	public ArrayList<ContentData> list = null;
	public String studentName = "";
	public String studentKey = "";
	public int    studentID = -1;
	public int    divisionID = -1;
	public String divisionName = "";
	public int    myInstituteID;
	public boolean bModified = false;
	/**
	 * True when the application level is 1 or 3. It decides which query and attribute layout pages
	 * use, which feedback field marks a row, the bPar given to new posts, and whether CleanUp sets
	 * a result before finishing.
	 */
	public boolean bAdmin = true;
	/**
	 * Filled by CleanUp's background fetch and handed to the application object on exit. While it
	 * is null, CleanUp fetches it before finishing if anything changed.
	 */
	public String student_data_xml;
	/**
	 * Set after a new post comes back from Writing. Together with bForceUpdate and bModified, it
	 * makes CleanUp report RESULT_OK.
	 */
	public boolean bWriting = false;
	/**
	 * True when the last page came back full (16 rows), meaning more rows may follow and a
	 * placeholder row was appended.
	 */
	private boolean bListAdd = false;
	/**
	 * Paging cursor: the content id of the last real row of the latest page, sent to the server to
	 * ask for the page after it.
	 */
	private int contentID = 0;
	/**
	 * Cursor value of the last fetch started from scrolling. A new fetch starts only when
	 * contentID has moved on from it.
	 */
	private int oldContentID = 0;
	/**
	 * Post totals passed to Writing and Contents and updated from their results; they come from
	 * the intent on a fresh start or from the saved Bundle.
	 */
	public int ContentsCount = 0;
	public int SaveCount = 0;
	/**
	 * Set when a post is deleted or saved in Contents, so CleanUp fetches fresh students' data and
	 * reports RESULT_OK.
	 */
	public boolean bForceUpdate = false;
	
	AndromedaApplication myApp = null; 
	Thread mThread = null;
    
	/**
	 * Created on the UI thread in onCreate; setListUpdate posts adapter refreshes through it so
	 * they run on that thread.
	 */
	private Handler 	listHandler = null;
    
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: WRITING for Writing,
	 * CONTENT for Contents or SurveyContents.
	 */
	private static final int WRITING = 0;
	private static final int CONTENT = 2;
	
	String divisionInfo = "";
	
	/**
	 * Identity of the student picked in the switch dialog. The lookup thread writes these fields
	 * before it sends message 6, and that message's handler reads them to open MainListTab.
	 */
	int switchStudentID = 0;
	String switchStudentName = "";
	int switchDivisionID = 0;
	String switchDivisionName = "";
	int switchmyInstituteID = 0;
	String switchKeyRecorded = "";
	private Handler mMainHandler = null;
	/**
	 * Progress indicator created by message 5. Messages 0, 1, 2, 3 and 6 stop it, so each worker
	 * path sends 5 before starting its thread.
	 */
	SnsProgress   mSnsProgress = null;
	/**
	 * Passed on to Writing; stays -1 when the launching intent has no ManagerID.
	 */
	int myManagerID = -1;
	
    /**
     * Input filter for the add-student key field. When the typed chunk as a whole matches the
     * pattern in Helper.str, it shows a toast and returns an empty string, which discards the
     * typed text; returning null keeps the input as typed.
     */
    public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern pAlphaNum = Pattern.compile(Helper.str);
			Matcher alphanum = pAlphaNum.matcher(source);
			if (alphanum.matches()) {
				Toast.makeText(MainList.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};

    /**
     * Clears every notification from this app each time the screen comes back to the foreground.
     * If another screen set the application's bRefresh flag, it loads newer posts and clears the
     * flag so the refresh fires once.
     */
    @Override
    public void onResume() {
    	super.onResume();

        NotificationManager notificationManager  = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        
    	if ( myApp.bRefresh ){
			startThreadUpdateItem();
    		myApp.bRefresh = false;
    	}
	}
    
	/**
	 * Reached when the activity receives a new intent. A true Refresh extra loads newer posts at
	 * once, and the shared flag is reset right after.
	 */
	@Override
	public void onNewIntent(Intent newintent){
		super.onNewIntent(newintent);
		
		boolean bRefresh = newintent.getBooleanExtra("Refresh", false);
		
		if ( bRefresh )
		{
			myApp.bRefresh = bRefresh;
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}
	}
		
	/**
	 * Saves the identity and counters. The access key and level live on the application object, so
	 * they are saved here too and restoring puts them back there.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("StudentName", studentName);
		outState.putString("StudentKey", studentKey);
		outState.putInt("StudentID", studentID);
		outState.putInt("DivisionID", divisionID);
		outState.putString("DivisionName", divisionName);
		outState.putInt("ContentsCount", ContentsCount);
		outState.putInt("SaveCount", SaveCount);
		outState.putString("divisionInfo", divisionInfo);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
	}
	
	/**
	 * Restores the saved values, including the shared access key and level. bAdmin is not saved,
	 * so it is recomputed from the level.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		studentName = savedInstanceState.getString("StudentName");
		studentKey = savedInstanceState.getString("StudentKey");
		studentID = savedInstanceState.getInt("StudentID", -1);
		divisionID = savedInstanceState.getInt("DivisionID", -1);
		divisionName = savedInstanceState.getString("DivisionName");
		ContentsCount = savedInstanceState.getInt("ContentsCount", 0);
		SaveCount = savedInstanceState.getInt("SaveCount", 0);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		
		if ( myApp.iLevel == 1 || myApp.iLevel == 3 ) 
			bAdmin = true;
		else
			bAdmin = false;		
		
	}
	
	
    /**
     * On a fresh start, reads the identity from the launching intent; on recreation, from the
     * saved Bundle. It then builds the message handler and buttons and starts the first page load
     * on a daemon thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (AndromedaApplication)getApplication();
        myApp.bRefresh = false;
        
        bWriting = false;
    	listHandler = new Handler();
        
		if(savedInstanceState == null){

			// Levels 1 and 3 are the admin levels; every other level gets the student-side
			// controls set up below.
			if ( myApp.iLevel == 1 || myApp.iLevel == 3 ) 
				bAdmin = true;
			else
				bAdmin = false;		

			Intent intent = getIntent();
    		// Missing extras keep the field defaults: -1 for ids and 0 for counters.
    		if(intent != null){
    			myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
    			studentName = intent.getStringExtra("StudentName");
    			studentKey = intent.getStringExtra("StudentKey");
    			studentID = intent.getIntExtra("StudentID", studentID);
    			divisionID = intent.getIntExtra("DivisionID", divisionID);
    			divisionName = intent.getStringExtra("DivisionName");
    			ContentsCount = intent.getIntExtra("ContentsCount", 0);
    			SaveCount = intent.getIntExtra("SaveCount", 0);
    			divisionInfo = intent.getStringExtra("divisionInfo");
    			myManagerID = intent.getIntExtra("ManagerID", -1);
    		}
		}else{
			// On recreation the saved Bundle is the only source, and the level saved there
			// overwrites the application's value.
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			studentName = savedInstanceState.getString("StudentName");
			studentKey = savedInstanceState.getString("StudentKey");
			studentID = savedInstanceState.getInt("StudentID", -1);
			divisionID = savedInstanceState.getInt("DivisionID", -1);
			divisionName = savedInstanceState.getString("DivisionName");
			myApp.iLevel = savedInstanceState.getInt("iLevel", 1);
			ContentsCount = savedInstanceState.getInt("ContentsCount", 0);
			SaveCount = savedInstanceState.getInt("SaveCount", 0);
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			
			if ( myApp.iLevel == 1 || myApp.iLevel == 3 ) 
				bAdmin = true;
			else
				bAdmin = false;		
		}
        
        
		
		
		// Message codes: 0 key already registered, 1 key not found, 2 student added, 3 no reply
		// from the server (finishing on confirm), 4 run CleanUp again, 5 show progress, 6 open the
		// switched student's list.
		mMainHandler = new Handler(){
			public void handleMessage(Message msg){ 
				switch(msg.what){
				case 0:
					mSnsProgress.stop();
        			new AlertDialogBuilder(MainList.this).setTitle(getResources().getString(R.string.wrong))
        			.setMessage(getResources().getString(R.string.alreadyregisered))
        			.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				case 1:
					mSnsProgress.stop();
        			new AlertDialogBuilder(MainList.this).setTitle(getResources().getString(R.string.wrong))
        			.setMessage(getResources().getString(R.string.wrongkey))
        			.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				case 2:
					mSnsProgress.stop();
        			Toast.makeText(MainList.this, getResources().getString(R.string.addsuccess), Toast.LENGTH_SHORT).show();
    				// A second student now exists, so the switch button is shown.
    				Button btnSwitch= (Button)findViewById(R.id.btnSwitch);
    				btnSwitch.setVisibility(View.VISIBLE);
					break;
				case 3:
					mSnsProgress.stop();
					new AlertDialogBuilder(MainList.this).setTitle("Warning").setMessage(getResources().getString(R.string.serverunavailable))
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
						}).show();
					break;
				case 4:
					CleanUp();
					break;
				case 5:
					mSnsProgress = new SnsProgress(MainList.this);
					mSnsProgress.start(); 					
					break;
				case 6:
					mSnsProgress.stop();
					
					// This screen is finished before MainListTab starts with the switched
					// student's identity, so it does not stay behind in the back stack.
					finish();
					
					Intent intenttab = new Intent(MainList.this, MainListTab.class);
					intenttab.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);							
					intenttab.putExtra("StudentName", switchStudentName);
					intenttab.putExtra("StudentKey", switchKeyRecorded);
					intenttab.putExtra("StudentID", switchStudentID);
					intenttab.putExtra("DivisionID", switchDivisionID);
					intenttab.putExtra("DivisionName", switchDivisionName);
					intenttab.putExtra("InstituteID", switchmyInstituteID);							
					startActivity(intenttab);
					
					break;					
				}
			}
		};		
		
		
		
		setContentView(R.layout.mainlist);
        
		((TextView)findViewById(R.id.name)).setText(studentName);
		
        // Opens Writing with the counters and identity; its result comes back to onActivityResult
        // under WRITING.
        Button btnWriting = (Button)findViewById(R.id.btnWriting);
        btnWriting.setBackgroundResource(R.drawable.sel_writing);
        btnWriting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = null;			
				
				intent = new Intent(MainList.this, Writing.class);
				intent.putExtra("ContentsCount", ContentsCount);
				intent.putExtra("SaveCount", SaveCount);
				intent.putExtra("StudentName", studentName);
				intent.putExtra("StudentID", studentID);
				intent.putExtra("InstituteID", myInstituteID);
				intent.putExtra("ManagerID", myManagerID );
				startActivityForResult(intent, WRITING);	

			}
		});        
        
        
        
         
        // Student-side controls: switching between registered students and adding one by key.
        if(!bAdmin){
        	LinearLayout mainLayout = (LinearLayout)findViewById(R.id.MainLayout);
    		LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btnLayout);
			// When the lowest bit of the application's Customization value is set, the whole
			// button row is removed from the main layout.
			if ( (((AndromedaApplication)getApplication()).Customization & 1) != 0 )
    		{
    			mainLayout.removeView( btnLayout );
    		}			
			
    		
    		
			// The stored student names form one string joined by _And_Ro_; two or more names mean
			// there is another student to switch to.
			SharedPreferences loginPref = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);			
			String myStudentName = loginPref.getString("myStudentName", "");
			final String[] kidNames = myStudentName.split("_And_Ro_");

			Button btnSwitch = (Button)findViewById(R.id.btnSwitch);
			if ( kidNames.length >= 2 ) 
				btnSwitch.setVisibility(View.VISIBLE);
			
			btnSwitch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// Preferences are read again at click time because the add flow may have
					// appended a student since onCreate.
					SharedPreferences loginPref = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);			
					final String akey = loginPref.getString("myAccessKey", "");
					final String kNames = loginPref.getString("myStudentName", "");
					final String[] kidNames = kNames.split("_And_Ro_");
					
					
					AlertDialogBuilder builder = new AlertDialogBuilder(MainList.this);
					builder.setPositiveButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {			
						public void onClick(android.content.DialogInterface dialog, int which) {
							
							dialog.dismiss();
						}
					});
					
					builder.setIcon(R.drawable.icon);
					builder.setTitle(getResources().getString(R.string.choosekid));
					
					builder.setItems(kidNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
					    
							// Keys are stored joined by underscores in the same order as the
							// names, so the tapped position selects the matching key. With keys
							// k1_k2 and names Ann_And_Ro_Bob, tapping Bob picks k2.
							String[] keys = akey.split("_");
							final String keyRecorded = keys[which];
							
							switchKeyRecorded = keys[which];
							
							mMainHandler.sendEmptyMessage(5);
							
							// The lookup runs off the UI thread and reports through mMainHandler,
							// because the dialog callback runs on the UI thread.
							new Thread(new Runnable() {
								public void run() {
									
									String xml = DBHandler.SelectStudentInfoByKeyQ("http://dbserver.example", keyRecorded, 5);
									
									// An empty reply from the first query falls back to the second
									// one; if both are empty, the server counts as unavailable and
									// message 3 closes the screen.
									if ( xml == "" ) 
										xml = DBHandler.SelectStudentInfoByKey("http://dbserver.example", keyRecorded, 5);
									
									if ( xml == "" ) 
										mMainHandler.sendEmptyMessage(3);									
									else
									{									
										NodeList list = Helper.getXMLNodeList(xml);

											int length = 0;
											if ( list != null )
											{	
												length = list.getLength();
											}
											
											// No rows means the key matched no student, reported
											// as message 1.
											if ( length == 0 ){
												mMainHandler.sendEmptyMessage(1);
											}
											else	
											{
												// The first row's attributes are read by position:
												// student id, name, division id, division name and
												// institute id. They go into the switch fields
												// before message 6 reads them.
												NamedNodeMap map  = list.item(0).getAttributes();
												switchStudentID = Integer.parseInt(map.item(0).getNodeValue());
												switchStudentName = map.item(1).getNodeValue();
												switchDivisionID = Integer.parseInt(map.item(2).getNodeValue());
												switchDivisionName = map.item(3).getNodeValue();
												switchmyInstituteID = Integer.parseInt(map.item(4).getNodeValue());	
												
												mMainHandler.sendEmptyMessage(6);
												
												
												
											} 
									}
								}
							}).start();							

							
						}
					});

						builder.show();
					}
				});


				Button btnAdd = (Button)findViewById(R.id.btnAdd);
				
				btnAdd.setVisibility(View.VISIBLE);
				btnAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Dialog for entering another student's key; the filter rejects input
						// matching Helper.str as it is typed.
						final LinearLayout dialogView = (LinearLayout) View.inflate(MainList.this, R.layout.groupadd_dialog, null);
						final EditText et_content = (EditText)dialogView.findViewById(R.id.et_content);
						et_content.setFilters(new InputFilter[]{ filterAlphaNum });
						
						new AlertDialogBuilder(MainList.this)
						.setTitle(getResources().getString(R.string.addkid))
						.setView(dialogView)
						.setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();

								mMainHandler.sendEmptyMessage(5);

								new Thread(new Runnable() {
									public void run() {
										
										
										// The typed key is URL-encoded before the lookup. The
										// encoded form is what gets compared with the stored keys
										// and appended to them.
										String key = et_content.getText().toString();
										try {
											key = URLEncoder.encode(key, "UTF-8" );
										} catch (UnsupportedEncodingException e) {
										}			
										
										String xml = DBHandler.SelectStudentInfoByKeyQ("http://dbserver.example", key, 5);
										
										if ( xml == "" ) 
											xml = DBHandler.SelectStudentInfoByKey("http://dbserver.example", key, 5);
										
										// Unlike the switch flow, an empty reply here is reported
										// as a wrong key (message 1) and the screen stays open.
										if ( xml == "" ) 
											mMainHandler.sendEmptyMessage(1);								
										else
										{									
											NodeList list = Helper.getXMLNodeList(xml);
											
											int length = 0;
											if ( list != null )
											{	
												length = list.getLength();
											}
											
											if ( length == 0 ){
												mMainHandler.sendEmptyMessage(1);
											}
											else	
											{
												NamedNodeMap map  = list.item(0).getAttributes();
												int f_additionalStudentID = Integer.parseInt(map.item(0).getNodeValue());
												String f_additionalStudentName = map.item(1).getNodeValue();
												int f_additionalDivisionID = Integer.parseInt(map.item(2).getNodeValue());
												String f_additionalDivisionName = map.item(3).getNodeValue();
												int f_additionalmyInstituteID = Integer.parseInt(map.item(4).getNodeValue());	
												
												SharedPreferences loginPref = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);
												
												String StudentName = "";
												String StudentID = "";
												String DivisionID = "";
												String InstituteID = "";
												
												// Each stored value is a joined list: keys, ids,
												// division ids and institute ids use underscores,
												// and names use _And_Ro_. An absent value reads as
												// an empty string.
												String accessKey = loginPref.getString("myAccessKey", "");
												if ( accessKey.equals("") ) accessKey = "";
												
												StudentName = loginPref.getString("myStudentName", "");
												if ( StudentName.equals("") ) StudentName = "";
												StudentID = loginPref.getString("myStudentID", "");
												if ( StudentID.equals("") ) StudentID = "";
												DivisionID = loginPref.getString("myDivisionID", "");
												if ( DivisionID.equals("") ) DivisionID = "";
												InstituteID = loginPref.getString("myInstituteID", "");
												if ( InstituteID.equals("") ) InstituteID = "";
																							
												// Entering a key that is already in the stored list
												// sends message 0 and changes nothing.
												boolean already = false;
												String[] keySets = accessKey.split("_");
												for ( String k : keySets){
													if ( k.equals(key) )
													{
														mMainHandler.sendEmptyMessage(0);
														already = true;
														break;
													}	
												}
												
												if ( already == false )
												{
													SharedPreferences.Editor editor = loginPref.edit();												

													// The new student is appended to every list at the
													// same position, keeping the lists aligned for the
													// switch dialog. For example, k1 and Ann become
													// k1_k2 and Ann_And_Ro_Bob. The stored level is set
													// to 5.
													String accessKeyRevised = accessKey+"_"+key;
													StudentName = StudentName+"_And_Ro_"+f_additionalStudentName;
													StudentID = StudentID+"_"+f_additionalStudentID;
													DivisionID = DivisionID+"_"+f_additionalDivisionID;
													InstituteID = InstituteID+"_"+f_additionalmyInstituteID;	
													
													editor.putInt("iLevel", 5);
													editor.putString("myAccessKey", accessKeyRevised);				
													editor.putString("myStudentName", StudentName);				
													editor.putString("myStudentID", StudentID);				
													editor.putString("myDivisionID", DivisionID);				
													editor.putString("myInstituteID", InstituteID);
													editor.commit(); 										
													
													StringBuilder sb = new StringBuilder();
													sb.append(5); 
													sb.append("\n");
													sb.append(accessKeyRevised);
													sb.append("\n");
													sb.append(StudentName);
													sb.append("\n");
													sb.append(StudentID);
													sb.append("\n");	
													sb.append(DivisionID);
													sb.append("\n");
													sb.append(InstituteID);
													String strKeys = sb.toString();
													
													
													// Asks Firebase for this installation's token. When
													// the token is non-empty, a separate thread
													// registers it for the new student's push messages;
													// message 2 below does not wait for this.
													FirebaseInstanceId.getInstance().getInstanceId()
													.addOnSuccessListener(MainList.this, new OnSuccessListener<InstanceIdResult>() {
														@Override
														public void onSuccess(
																InstanceIdResult instanceIdResult) {
															
													        final String regId = instanceIdResult.getToken();
											                if(!"".equals(regId)){
											                	new Thread(new Runnable(){
																	public void run(){
																		String tmpRegID = regId;
																		try{
																			tmpRegID = java.net.URLEncoder.encode(regId, "UTF-8");
																		}catch(UnsupportedEncodingException e) {}
																		DBHandler.InsertPushItem("http://dbserver.example", tmpRegID, f_additionalStudentID, f_additionalDivisionID, f_additionalmyInstituteID);
																	}
																}).start();
											                }																
														}
													});		
													
													// Success is reported once the preferences are
													// committed.
													mMainHandler.sendEmptyMessage(2);
												}
											
											}
									}
								}
							}).start();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			});			
			
			
        }

        
        // The group name label is removed from this screen's layout.
        LinearLayout groupLayout = (LinearLayout)findViewById(R.id.llayout);
        TextView groupName = (TextView)findViewById(R.id.group_name);
        groupLayout.removeView(groupName);     
        
        
        mListView = (ListView)findViewById(R.id.iv_member);
        mListView.setDividerHeight(0);
        
        // The adapter wraps this same list, so later changes to list appear after setListUpdate.
        list = new ArrayList<ContentData>();
    	listAdapter = new MainListAdapter(this, list);
    	mListView.setAdapter(listAdapter);
        
    	// First page load; its XML reaches handler as message 0 and then setContentList.
    	mThread = new Thread(initialization);
    	mThread.setDaemon(true);
    	mThread.start();
    	
    	// When the application has fromShare set, Writing opens straight away with the same extras
    	// the writing button sends.
    	if ( myApp.fromShare ){
            Intent intent = null;			
			
			intent = new Intent(this, Writing.class);
			intent.putExtra("ContentsCount", ContentsCount);
			intent.putExtra("SaveCount", SaveCount);
			intent.putExtra("StudentName", studentName);
			intent.putExtra("StudentID", studentID);
			intent.putExtra("InstituteID", myInstituteID);
			intent.putExtra("ManagerID", myManagerID );
			startActivityForResult(intent, WRITING);	
    	}
    }
    
    /**
     * Installed on the list each time a more row is drawn. Whenever the last visible row is the
     * adapter's last row, it asks for the next page. onScroll fires often, and startThreadMoreItem
     * drops repeats for the same cursor.
     */
    public void setListViewScroll(final View viewMore){
    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(totalItemCount > 0){
					if(((firstVisibleItem + visibleItemCount) == totalItemCount)){
						startThreadMoreItem(viewMore);
					}
				}
			}
		});
    }
    
    /**
     * Background body for a page fetch: runs the network query and hands the XML string, possibly
     * empty, to handler as message 0.
     */
    private Runnable initialization = new Runnable(){
		public void run(){
			handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
		}
	};
	
	/**
	 * Background body for the newer-posts fetch; its XML goes to handler as message 1.
	 */
	private Runnable initializationUpdate = new Runnable(){
		public void run(){
			handler.sendMessage(Message.obtain(handler, 1, 0, 0, setDownloadUpdateData()));
		}
	};
	
	/**
	 * Created with the activity on the main thread, so parsing and list changes in setContentList
	 * and setContentListUpdate run on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){ 
			switch(msg.what){
			case 0:
				setContentList((String)msg.obj);
				break;
			case 1:
				setContentListUpdate((String)msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Runs on a worker thread and asks for posts newer than the top row. With an empty list, it
	 * sends -1 as the newest id.
	 */
	private String setDownloadUpdateData()
	{
		String xmlString = "";
		
		int newestContentID = -1;
		if ( list.size() > 0 ) newestContentID = list.get(0).contentID; 
		xmlString = DBHandler.SelectUpdatedContents("http://dbserver.example", studentID, newestContentID);
		
		return xmlString;
	}
	
	/**
	 * Parses newer posts and puts them at the top. Each row's 13 attributes are read by position
	 * in the admin layout whatever bAdmin is. An exception on any row lands in the catch, and rows
	 * inserted before it stay in the list.
	 */
	public void setContentListUpdate(String xmlString)
	{
		// An empty reply is treated as a network failure and shown as a warning dialog.
		if(xmlString != ""){
			try{
				NodeList nodeList = Helper.getXMLNodeList(xmlString);

				int length = 0;
				if(nodeList != null && nodeList.getLength() != 0){
					length = nodeList.getLength();

					{
						// Rows are walked from last to first and each is inserted at index 0, so
						// the new block keeps the server's order at the top. Replies C, B, A end
						// up as C, B, A above the old rows.
						for(int i = length - 1; i >= 0 ; i--){
							NamedNodeMap map = nodeList.item(i).getAttributes();					
							
							int t_contentID = Integer.parseInt(map.item(0).getNodeValue());
							String t_title = map.item(1).getNodeValue();
							String t_datetime = map.item(2).getNodeValue();
							String t_fileName = map.item(3).getNodeValue();
							int t_views = Integer.parseInt(map.item(4).getNodeValue());
							String t_feedback = map.item(5).getNodeValue();
							
							int t_contentType = Integer.parseInt(map.item(6).getNodeValue());
							int t_morePicCount = Integer.parseInt(map.item(7).getNodeValue());
							int t_isSent = Integer.parseInt(map.item(8).getNodeValue());
							String t_feedback2 = map.item(9).getNodeValue();
							
							ContentData dt = new ContentData(t_feedback2, t_contentID, t_title, t_datetime, t_fileName, t_views, t_contentType, t_feedback, t_morePicCount, t_isSent);
							dt.bPar = Integer.parseInt(map.item(10).getNodeValue());
							dt.atc = map.item(11).getNodeValue();
							dt.sender = map.item(12).getNodeValue();
							list.add(0, dt);
						}

						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL); 
						setListUpdate();
						
						ImageDownloader downloader = ImageDownloader.getInstance();

						// The new rows now sit at indexes 0 to length-1, so only their thumbnails
						// are queued. Content type 0 uses the student's folder; other types use
						// the shared bulletin folder.
						for(int i = 0; i < length; i++){
							ContentData data = list.get(i);
							
							String URLstr;
							if (data.ContentType == 0 )
								URLstr = "http://dbserver.example/images/" + myInstituteID + "/" + studentID + "/small/" + data.fileName;
							else
								URLstr = "http://dbserver.example/images/" + myInstituteID + "/" + "Bulletin/All/small/" + data.fileName;
							downloader.addQueue(new ImageDownloader.ImageVO(URLstr, MainList.this, data.contentID, imageHandler));
						}
					}
				}
			}catch(Exception e){}
		}
		else{

			runOnUiThread(new Thread(new Runnable(){
				public void run(){
					new AlertDialogBuilder(MainList.this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				}
			}));
		}
		
		// The loading spinner is hidden whether or not the fetch succeeded.
		runOnUiThread(new Thread(new Runnable() {			
			public void run() {
				ProgressBar loading = 	(ProgressBar)findViewById(R.id.loading);				
				loading.setVisibility(View.GONE);				
			}			
		}));
	
	}

	
	
	/**
	 * Asks for up to 16 rows after the cursor contentID; bTopPage is true only while the list is
	 * empty. Admins use a different query, and setContentList reads its rows with a different
	 * attribute layout.
	 */
	private String setDownloadData(){
		String xml = "";
		
		boolean bTopPage = false;
		if ( list.size() <= 0 ) bTopPage = true;
		
		if ( bAdmin ){
			xml = DBHandler.SelectContentsWithSave("http://dbserver.example", 16, studentID, bTopPage, contentID);
		}
		else{
			xml = DBHandler.SelectContents("http://dbserver.example", 16, studentID, bTopPage, contentID);
		}
		return xml;
	}

	/**
	 * Appends a page to the list and queues its thumbnails. A full page of 16 rows means more may
	 * follow: only 15 are shown, and the cursor becomes the 15th row's id, so the next request
	 * covers the 16th again.
	 */
	public void setContentList(String xmlString){
		if(xmlString != ""){
			try{
				NodeList nodeList = Helper.getXMLNodeList(xmlString);

				int length = 0;
				if(nodeList != null && nodeList.getLength() != 0){
					length = nodeList.getLength();
					if(length == 16){
						bListAdd = true;
						length -= 1;
					}else{
						bListAdd = false;
					}

					int oldsize = list.size(); 
					boolean bFirst = false;
					
					// A later page first removes the list's last row, which after a full page is
					// the placeholder. The first page finds the list empty and sets bFirst
					// instead.
					if ( oldsize > 0 ){
						list.remove(oldsize-1); 
					}
					else{
						bFirst = true;
					}
					int t_contentID = 0;
					for(int i = 0; i < length; i++){
						NamedNodeMap map = nodeList.item(i).getAttributes();

						t_contentID = Integer.parseInt(map.item(0).getNodeValue());
						String t_title = map.item(1).getNodeValue();
						String t_datetime = map.item(2).getNodeValue();
						String t_fileName = map.item(3).getNodeValue();
						int t_views = Integer.parseInt(map.item(4).getNodeValue());
						String t_feedback = map.item(5).getNodeValue();
						
						int t_contentType = Integer.parseInt(map.item(6).getNodeValue());
						int t_morePicCount = Integer.parseInt(map.item(7).getNodeValue());
						
						// Admin rows carry isSent at attribute 8, which shifts the rest by one.
						// Other rows have no isSent and carry a hidden flag at attribute 12, set
						// when its value is above 0.
						if ( bAdmin )
						{
							int t_isSent = Integer.parseInt(map.item(8).getNodeValue());
							String t_feedback2 = map.item(9).getNodeValue();
							
							ContentData dt = new ContentData(t_feedback2, t_contentID, t_title, t_datetime, t_fileName, t_views, t_contentType, t_feedback, t_morePicCount, t_isSent);
							dt.bPar = Integer.parseInt(map.item(10).getNodeValue());
							dt.atc = map.item(11).getNodeValue();
							dt.sender = map.item(12).getNodeValue();
							
							list.add(dt);
						}
						else
						{
							String t_feedback2 = map.item(8).getNodeValue();
							
							ContentData dt = new ContentData(t_feedback2, t_contentID, t_title, t_datetime, t_fileName, t_views, t_contentType, t_feedback, t_morePicCount);
							dt.bPar = Integer.parseInt(map.item(9).getNodeValue());
							dt.atc = map.item(10).getNodeValue();
							dt.sender = map.item(11).getNodeValue();
							dt.bHidden = (Integer.parseInt(map.item(12).getNodeValue()) > 0 )? true:false;
							
							list.add(dt);
						}
						
						// On a later page, the first added row switches the list to normal
						// transcript mode and posts a refresh.
						if ( bFirst == false && i == 0 ){ 
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL); 
							setListUpdate();
						}
					}

					// The trailing empty row stands for the next page. When the adapter draws it
					// as a more row, setMoreItem installs the scroll listener that fetches that
					// page.
					if(bListAdd){
						list.add(new ContentData(0, "", "", "", 0, 0, "", true, 0));
					}

					if ( bFirst ){
						setListUpdate();
					}
					else
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

					// The cursor moves to the id of the last real row added, so the next request
					// continues after it.
					contentID = t_contentID;
					ImageDownloader downloader = ImageDownloader.getInstance();

					// Thumbnails are queued only for the new rows. On the first page that is
					// indexes 0 to length-1; later it runs from oldsize-1, where the removed
					// placeholder sat, up to oldsize-1+length. For example, oldsize 16 and 10 new
					// rows queue indexes 15 to 24.
					int loop = 0;
					if ( bFirst) 
						loop = length;
					else{
						loop = oldsize-1 + length;
					}

					for(int i = ( bFirst)? 0 : oldsize-1; i < loop; i++){
						ContentData data = list.get(i);
						
						String URLstr;
						if (data.ContentType == 0 )
							URLstr = "http://dbserver.example/images/" + myInstituteID + "/" + studentID + "/small/" + data.fileName;
						else
							URLstr = "http://dbserver.example/images/" + myInstituteID + "/" + "Bulletin/All/small/" + data.fileName;
						downloader.addQueue(new ImageDownloader.ImageVO(URLstr, MainList.this, data.contentID, imageHandler));
					}
				}
			}catch(Exception e){}
		}
		else{

			runOnUiThread(new Thread(new Runnable(){
				public void run(){
					new AlertDialogBuilder(MainList.this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				}
			}));
		}
		
		runOnUiThread(new Thread(new Runnable() {			
			public void run() {
				ProgressBar loading = 	(ProgressBar)findViewById(R.id.loading);				
				loading.setVisibility(View.GONE);				
			}			
		}));
		
	}

	/**
	 * Runs on the UI thread with each downloaded thumbnail. It stores the bitmap on the row and,
	 * if that row is on screen, paints it at once; rows drawn later pick the bitmap up in getView.
	 */
	public Handler imageHandler = new Handler(){
		public void handleMessage(Message msg){
			Bitmap bitmap = (Bitmap)msg.obj;
			if(bitmap != null){
				// msg.what is the post's content id: rows may have come, gone or moved since its download was queued
				int position = ContentData.position(list, msg.what);
				if(position < 0) return;
				ContentData data = list.get(position);
				data.bitmap = bitmap;

				// Only visible children exist as views. The one whose thumbnail carries this row's
				// position is updated; that position was set by getView.
				int length = mListView.getChildCount();
				for(int i = 0; i < length; i++){
					View view = mListView.getChildAt(i);
					if(view != null){
						ThumbnailView thumbnailView = (ThumbnailView)view.findViewById(R.id.iv_img);
						if(thumbnailView.getDataIndex() == position){
							thumbnailView.setThumbnailImage(position, new BitmapDrawable(data.bitmap));
							break;
						}
					}
				}
			}
		}
	};

	
	/**
	 * Applies results from Writing and Contents to the list in place. The shared refresh flag is
	 * checked before the result code, so newer posts load even when the other screen was
	 * cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( myApp.bRefresh ){
			startThreadUpdateItem();
    		myApp.bRefresh = false;
    	}
		
	    if(resultCode != RESULT_OK) {
	      return;
	    }
	    
		Intent intent2 = data;
		switch(requestCode){
		case WRITING:
			// A new post from Writing goes on top with no views or feedback. bPar is 0 for admins
			// and 1 for others, and the adapter hides view counts on bPar 1 rows.
			int t_contentID = intent2.getIntExtra("ContentID", -1);
			String t_title = intent2.getStringExtra("Title");
			String t_datetime = intent2.getStringExtra("Date_Time");
			String t_fileName = intent2.getStringExtra("FileName");
			int t_morePicCount = intent2.getIntExtra("MorePicCount", 0);
			int t_isSent = intent2.getIntExtra("IsSent", 1);

			ContentData dt = new ContentData(t_contentID, t_title, t_datetime, t_fileName, 0, 0, "", t_morePicCount, t_isSent);
			if ( bAdmin ) 
				dt.bPar = 0;
			else
				dt.bPar = 1;
			
			dt.atc = intent2.getStringExtra("Atc");
			dt.sender = intent2.getStringExtra("Sender");
			list.add(0, dt);
			
			try{
				setListUpdate();
			}catch(Exception e){
				Toast.makeText(this, e.getStackTrace().toString(), Toast.LENGTH_LONG).show();
			}

			// The new post's thumbnail is fetched from the student's folder and matched to its row
			// by content id.
			ImageDownloader downloader = ImageDownloader.getInstance();
			
			String URLstr = "http://dbserver.example/images/" + myInstituteID + "/" + studentID + "/small/" + t_fileName;
			
			downloader.addQueue(new ImageDownloader.ImageVO(URLstr, MainList.this, t_contentID, imageHandler));

			bWriting = true;
			// Counters come from the result when present. Otherwise ContentsCount goes up by one,
			// and for a post kept unsent (isSent 0) SaveCount does too.
			ContentsCount = intent2.getIntExtra("ContentsCount", ContentsCount+1);
			
			if ( t_isSent == 0 ){
				SaveCount = intent2.getIntExtra("SaveCount", SaveCount+1);
				
			}
			break;
		case CONTENT:
			// A change of hidden state reloads from the first page, because clearing the list
			// makes the next fetch a top-page request.
			boolean ish = intent2.getBooleanExtra("bHideStatusChanged", false);
			if ( ish ){
				list.clear();
				
				mThread = new Thread(initialization);
		    	mThread.setDaemon(true);
		    	mThread.start();
			}
			else{
				// Index is the row position the adapter put in the launching intent; the size
				// checks skip positions past the end of the list.
				boolean bDeleted = intent2.getBooleanExtra("bDeleted", false);
				if ( bDeleted )
				{
					ContentsCount = intent2.getIntExtra("ContentsCount", ContentsCount-1);
					SaveCount = intent2.getIntExtra("SaveCount", SaveCount);
					
					int index = intent2.getIntExtra("Index", -1);
					
					if(list.size() > index){list.remove(index);}
					setListUpdate();
					bForceUpdate = true;
				}
				else{
					
					// bSaved marks the row as sent (isSent 1), which hides its save indicator on
					// the next redraw.
					boolean bSaved = intent2.getBooleanExtra("bSaved", false);
					if ( bSaved )
					{
						int index = intent2.getIntExtra("Index", -1);
						SaveCount = intent2.getIntExtra("SaveCount", SaveCount+1);
						if(list.size() > index){
							list.get(index).isSent = 1;;
						}
						bForceUpdate = true;
					}
					
					boolean t_modified = intent2.getBooleanExtra("bModified", false); 
					int index = intent2.getIntExtra("Index", -1);
					
					// An edited post gets its new title, file and picture count. Its thumbnail is
					// queued again under its content id, so imageHandler still finds the row if it
					// moved.
					if ( t_modified ){
						String newTitle = intent2.getStringExtra("Title");
						String newDate_Time = intent2.getStringExtra("Date_Time");
						String newFileName = intent2.getStringExtra("FileName");
						int newMorePicCount = intent2.getIntExtra("MorePicCount", 0);
						
						if(list.size() > index){
							list.get(index).title = newTitle;
							list.get(index).fileName = newFileName;
							list.get(index).morePicCount = newMorePicCount;

							ImageDownloader downloader2 = ImageDownloader.getInstance();
							String URLstr2 = "http://dbserver.example/images/" + myInstituteID + "/" + studentID + "/small/" + newFileName;
							downloader2.addQueue(new ImageDownloader.ImageVO(URLstr2, MainList.this, list.get(index).contentID, imageHandler));
						}
						
					}
					else{
						// Otherwise only the feedback texts and view count coming back from
						// Contents are copied to the row.
						if(list.size() > index){
							String newFeedback = intent2.getStringExtra("Feedback");
							list.get(index).feedback = newFeedback;
							String newFeedback2 = intent2.getStringExtra("Feedback2");
							list.get(index).feedback2 = newFeedback2;
						
							int newReview = intent2.getIntExtra("ViewCount", 0);
							list.get(index).review = newReview;
						}
					}						
					setListUpdate();
				}
			}
			break;
		}
	}
	
	/**
	 * Turns a recycled row view into the more row: hides the item layout, shows the more layout
	 * and attaches the scroll listener that fetches the next page. Its touch listener consumes
	 * every touch, so tapping it opens nothing.
	 */
	public void setMoreItem(View view){
		final RelativeLayout layoutItem = (RelativeLayout)view.findViewById(R.id.layout_item);
		final LinearLayout layoutMore = (LinearLayout)view.findViewById(R.id.layout_more);

		layoutItem.setVisibility(View.GONE);
		layoutMore.setVisibility(View.VISIBLE);

		view.setBackgroundColor(Color.TRANSPARENT);

		setListViewScroll(view);

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(Color.TRANSPARENT);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(Color.TRANSPARENT);
				}else{
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
		});
	}

	/**
	 * Starts a page fetch only when the cursor has moved since the last fetch started here, so the
	 * many scroll callbacks for one cursor start a single fetch.
	 */
	public void startThreadMoreItem(View view){
		if(oldContentID != contentID){
			oldContentID = contentID;
			mThread = new Thread(initialization);
	    	mThread.setDaemon(true);
	    	mThread.start();			
		}
	}
	
	/**
	 * Starts a fetch of newer posts on a daemon thread. mThread is replaced, so CleanUp and
	 * onDestroy interrupt only the latest thread.
	 */
	public void startThreadUpdateItem(){
		mThread = new Thread(initializationUpdate);
    	mThread.setDaemon(true);
    	mThread.start();			
	}	

	/**
	 * The exit path used by back and message 4. It stops fetches and thumbnail downloads, then,
	 * for admins, sets a result for the caller before finishing. After a write, delete or save,
	 * the result is set only once student_data_xml is loaded.
	 */
	public void CleanUp( ) { 
		if(mThread != null && mThread.isAlive()){mThread.interrupt();}

		ImageDownloader downloader = ImageDownloader.getInstance();
		if(downloader != null){downloader.stopDownload();}

		if ( bAdmin )
		{
			Intent intent = new Intent();
			if ( ( bWriting == true || bForceUpdate == true ) && student_data_xml == null )
			{				
				// the students' data comes off the UI thread; message 4 runs CleanUp again with it
				final SnsProgress mSnsProgress = new SnsProgress(MainList.this);
				mSnsProgress.start();
				new Thread(new Runnable() {
					public void run() {
						student_data_xml = DBHandler.SelectInstitutesInfoData("http://dbserver.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						mSnsProgress.stop();
						mMainHandler.sendEmptyMessage(4);
					}
				}).start();
				return;
			}
			intent.putExtra("divisionInfo", divisionInfo);
			
			// The students' data is handed on through the application object, and RESULT_OK tells
			// the caller that something changed here.
			myApp.t_student_data_xml = student_data_xml;
			if ( bModified == false && bWriting == false && bForceUpdate == false){ 
				setResult(RESULT_CANCELED, intent);
			}
			else
				setResult(RESULT_OK, intent);
		    
			finish();
		}
		else
			finish(); 
	
	}
	
	/**
	 * Back goes through CleanUp so the result is set before finishing.
	 */
	@Override
	public void onBackPressed(){ 
		 CleanUp( ); 
	}	
	
	/**
	 * Stops the fetch thread and thumbnail downloads however the activity ends.
	 */
	public void onDestroy(){
		if(mThread != null && mThread.isAlive()){mThread.interrupt();}

		ImageDownloader downloader = ImageDownloader.getInstance();
		if(downloader != null){downloader.stopDownload();}

		super.onDestroy();
	}

	/**
	 * Callable from any thread: the refresh is posted to listHandler and runs later on the UI
	 * thread, after the caller's current work.
	 */
	public void setListUpdate(){
		listHandler.post(new Runnable(){
			public void run(){listAdapter.notifyDataSetChanged();}
		});
	}
	
	/**
	 * Draws each ContentData row into a recycled mainlist_item view. The list is the activity's
	 * list, so position pos matches the index used in results and image lookups.
	 */
	public class MainListAdapter extends ArrayAdapter {
		public LayoutInflater mLi = null;
		public ArrayList<ContentData> mItem;

		public MainListAdapter(Activity act, ArrayList<ContentData> item) {
			super(act, 0, item);
			mLi = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = item;
		}

		/**
		 * Recycled views keep visibility from earlier rows, so each indicator below is set
		 * explicitly in both branches.
		 */
		public View getView(final int pos, final View v, ViewGroup parent) {
			final ContentData item = mItem.get(pos);
			View view = v;

			if (view == null) {
				view = mLi.inflate(R.layout.mainlist_item, parent, false);
			}

			if(!item.bMore){
				final RelativeLayout layoutItem = (RelativeLayout)view.findViewById(R.id.layout_item);
				final LinearLayout layoutMore = (LinearLayout)view.findViewById(R.id.layout_more);

				layoutItem.setVisibility(View.VISIBLE);
				layoutMore.setVisibility(View.GONE);

				view.findViewById(R.id.iv_ok).setVisibility(View.VISIBLE);
				view.findViewById(R.id.hit_text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_3).setVisibility(View.VISIBLE);
				
				// Titles starting with the movieupdate string show only the text beginning 12
				// characters past the start of the first run of ten dashes, that is after the
				// dashes and two more characters. Other titles show up to the first blank line.
				if ( item.title.startsWith(getResources().getString(R.string.movieupdate)) )
					((TextView)view.findViewById(R.id.tv_text)).setText(item.title.substring(item.title.indexOf("----------")+12));
				else
				{
					if ( item.title.indexOf("\n\n") >= 0 ) 
						((TextView)view.findViewById(R.id.tv_text)).setText(item.title.substring(0, item.title.indexOf("\n\n")));
					else
						((TextView)view.findViewById(R.id.tv_text)).setText(item.title);
				}
				// View counts are capped at 99, and one-digit counts get a leading space. So 7
				// shows as the label, a space and 7; 42 as the label and 42; 150 as the label and
				// 99.
				int viewCount = 0;
				
				if ( item.review > 0 ){
					((ImageView)view.findViewById(R.id.iv_ok)).setBackgroundResource(R.drawable.list_o);
					viewCount = item.review;
					if(viewCount > 99){viewCount = 99;}
					if ( viewCount >= 10 )
						((TextView)view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + viewCount);
					else
						((TextView)view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + " " + viewCount);
				}else{
					((ImageView)view.findViewById(R.id.iv_ok)).setBackgroundResource(R.drawable.list_x);
					((TextView)view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + " " + "0");
				}
				
				((TextView)view.findViewById(R.id.cal_text)).setText(item.datetime.substring(0, 10));
				// The sender label joins the sender with the first three characters of the teacher
				// string. Without a sender, both the icon and the label are hidden.
				if ( item.sender != null && item.sender.length() > 0 ) { 
					view.findViewById(R.id.iv_3).setVisibility(View.VISIBLE);
					view.findViewById(R.id.writing).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.writing)).setText(item.sender + " " + getResources().getString(R.string.teacher).substring(0,3));
				}
				else{
					view.findViewById(R.id.iv_3).setVisibility(View.GONE);
					view.findViewById(R.id.writing).setVisibility(View.GONE);
				}
				
				if ( item.isSent == 1 ){
					view.findViewById(R.id.save_indicator).setVisibility(View.GONE);
				}
				else{
					view.findViewById(R.id.save_indicator).setVisibility(View.VISIBLE);			
				}
				
				// Admins see the feedback marker for feedback, others for feedback2.
				if ( bAdmin )
				{
					if ( item.feedback.length() > 0 ){
						((ImageView)view.findViewById(R.id.re_feedback)).setVisibility(View.VISIBLE);
					}else{
						((ImageView)view.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
					}
				}
				else
				{
					if ( item.feedback2.length() > 0 ){
						((ImageView)view.findViewById(R.id.re_feedback)).setVisibility(View.VISIBLE);
					}else{
						((ImageView)view.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
					}
				}
				
				// Rows with bPar 1 hide the view count and its icons and always show the feedback
				// marker, drawn with re_icon2.
				if ( item.bPar == 1 )
				{
					view.findViewById(R.id.re_feedback).setVisibility(View.VISIBLE);
					
					view.findViewById(R.id.iv_ok).setVisibility(View.GONE);
					view.findViewById(R.id.hit_text).setVisibility(View.GONE);
					view.findViewById(R.id.iv_1).setVisibility(View.GONE);
					view.findViewById(R.id.iv_3).setVisibility(View.GONE);

					((ImageView)view.findViewById(R.id.re_feedback)).setImageDrawable(getResources().getDrawable(R.drawable.re_icon2));
				}
				else
				{
					((ImageView)view.findViewById(R.id.re_feedback)).setImageDrawable(getResources().getDrawable(R.drawable.re_icon));
				}
					
				// The thumbnail records pos so imageHandler can find this view. Without a
				// downloaded bitmap it is cleared, so a recycled view shows no image from an
				// earlier row.
				ThumbnailView thumbnailView = (ThumbnailView)view.findViewById(R.id.iv_img);
				if(item.bitmap != null){
					thumbnailView.setThumbnailImage(pos, new BitmapDrawable(item.bitmap));
				}else{
					thumbnailView.setThumbnailImage(pos, null);
				}

				// Touches are consumed here. Lifting the finger opens Contents for content types
				// below 10 and SurveyContents otherwise, passing the row's data and its index for
				// onActivityResult.
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							v.setBackgroundColor(Color.TRANSPARENT);
						}
						else if(event.getAction() == MotionEvent.ACTION_MOVE){
						}
						else if(event.getAction() == MotionEvent.ACTION_UP){
							v.setBackgroundColor(Color.TRANSPARENT);
							
							Intent intent;
							if ( item.ContentType < 10 )
								intent = new Intent(MainList.this, Contents.class);
							else
								intent = new Intent(MainList.this, SurveyContents.class);
							
							intent.putExtra("ContentID", item.contentID);
							intent.putExtra("StudentID", studentID);
							intent.putExtra("InstituteID", myInstituteID);
							intent.putExtra("Title", item.title);
							intent.putExtra("Date_Time", item.datetime);
							intent.putExtra("FileName", item.fileName);
							intent.putExtra("ViewCount", item.review);
							intent.putExtra("Index", pos);
							intent.putExtra("ContentsCount", ContentsCount);
							intent.putExtra("SaveCount", SaveCount);
							intent.putExtra("ContentType", item.ContentType);
							intent.putExtra("Feedback", item.feedback);
							intent.putExtra("Feedback2", item.feedback2);
							intent.putExtra("MorePicCount", item.morePicCount);
							intent.putExtra("Atc", item.atc);
							intent.putExtra("IsSent", item.isSent);
							intent.putExtra("bPar", item.bPar);
							intent.putExtra("bHidden", item.bHidden);
							
							// Only the top row is flagged with isFirst.
							if( pos == 0 ) intent.putExtra("isFirst", true);
							
							startActivityForResult(intent, CONTENT);
						}
						else{
							v.setBackgroundColor(Color.TRANSPARENT);
						}
						return true;
					}
				});
				
				// Hidden posts of content types below 10 show a fixed notice instead of the title
				// and hide the picture and info areas; other rows show those areas again.
				if ( item.ContentType < 10 && item.bHidden )
				{
					((TextView)view.findViewById(R.id.tv_text)).setText("\uc228\uae30\uae30 \ucc98\ub9ac\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
					view.findViewById(R.id.iv_img).setVisibility(View.GONE);
					view.findViewById(R.id.info_layout).setVisibility(View.GONE);
					view.findViewById(R.id.list_1).setVisibility(View.GONE);
				}
				else
				{
					view.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
					view.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
					view.findViewById(R.id.list_1).setVisibility(View.VISIBLE);
				}
			}else{
				setMoreItem(view);
			}

			return view;
		}
	}
}
