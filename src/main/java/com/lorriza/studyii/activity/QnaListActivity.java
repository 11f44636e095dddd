/*
 * Shows the question-and-answer thread between one student and an institute as a ListView. From it
 * the user can post a new entry, add or delete a reply, delete whole entries, and open payment
 * screens for rows that carry a tuition amount. Network calls go through DBHandler on background
 * threads: list loads return XML that the main-thread handler parses into QnaData rows, while
 * posts and deletes change the shared list through runOnUiThread. Older entries are paged in 15 at
 * a time behind a placeholder row that starts the next page when scrolled into view. Newer entries
 * are prepended by an update request keyed on the top row's messageID. bAdmin, set once in
 * onCreate from the application level, picks the server calls, the push direction and the buttons
 * and read marks each row shows.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class QnaListActivity extends Activity 
{
	public static QnaListActivity context = null;
	/**
	 * Rows shown by the adapter; the adapter holds this same ArrayList, so every add, remove or
	 * clear here must run on the main thread and be followed by notifyDataSetChanged.
	 */
	public ArrayList<QnaData> list = null;
	
    public int myInstituteID;
    /**
     * Stays -1 when neither the intent nor the saved state supplies StudentID; it is sent with
     * every server call and every push.
     */
    public int studentID = -1;
    public String studentName = "";
    
    /**
     * Set when the last page load returned a full 16 nodes, meaning older entries may remain, so a
     * placeholder row is appended after the page.
     */
    private boolean bListAdd = false;
    
    /**
     * Paging cursor: the messageID of the last row added by setContentList, passed to the next
     * page request by setDownloadData.
     */
    private int messageID = 0;
    /**
     * The messageID value that last started a page load; startThreadMoreItem compares it with
     * messageID so one cursor value starts at most one load.
     */
    private int oldMessageID = 0;
    
    AndromedaApplication myApp = null;
    /**
     * Holds only the most recently started loader thread; earlier loaders are no longer referenced
     * once it is replaced.
     */
    Thread mThread = null;
    
    boolean bAdmin = false;
    
    /**
     * Created on the main thread in onCreate; setListUpdate posts adapter refreshes to it.
     */
    private Handler listHandler = null;
    
    /**
     * Popup for writing an entry or a reply; it is replaced each time a popup opens and is
     * dismissed by the close, send and failure handlers.
     */
    Dialog qnaadddialog = null;
    
    public  ListView mListView;
    
    /**
     * Forwarded as ManagerID in the intent, the saved state and every server call; -2 when none is
     * supplied.
     */
    public int mid = -2;

    
    /**
     * Request code for the payment screen started with startActivityForResult; onActivityResult
     * reloads the list when that screen returns RESULT_OK.
     */
    private static final int PAY = 0;
	
    public QnaListActivityAdapter listAdapter;

    @Override
	public void onResume() 
    {
        super.onResume();

        // Clears every notification posted by this app when the screen comes forward.
        NotificationManager notificationManager = (NotificationManager)
        		getSystemService(Context.NOTIFICATION_SERVICE); 

        notificationManager.cancelAll();
        
        // bRefreshQna is an application-wide flag; when set, entries newer than the top row are
        // fetched and the flag is cleared so the refresh runs once.
        if (myApp.bRefreshQna)
        {
        	startThreadUpdateItem();
        	
        	myApp.bRefreshQna = false; 
        }
    } 
    
    @Override
    public void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);

        // An intent carrying Refresh set to true fetches newer entries while the existing activity
        // stays on screen.
        boolean bRefresh = intent.getBooleanExtra("Refresh", false); 

        if (bRefresh)
        {
        	myApp.bRefreshQna = true;
        	
        	startThreadUpdateItem();
        	
        	myApp.bRefreshQna = false; 
        }
    }  
    
    @Override
	protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Keys match the intent extras read in onCreate, so the same four fields come back after
        // the activity is recreated.
        outState.putInt("InstituteID", myInstituteID);
        outState.putString("StudentName", studentName);
        outState.putInt("StudentID", studentID);
        outState.putInt("ManagerID", mid);
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 	
        
        myApp = (AndromedaApplication) getApplication();
        
        // Cleared here because onCreate loads the full list itself; a set flag would otherwise add
        // an update fetch in the following onResume.
        myApp.bRefreshQna = false;
        
        listHandler = new Handler ();
        
        // Levels 1 and 3 use the institute-side calls, buttons and read marks; every other level
        // is treated as the student side.
        if (myApp.iLevel == 1 || myApp.iLevel == 3)
        	bAdmin = true;
        else
        	bAdmin = false;
        
        // A fresh start reads the launching intent; a recreated activity reads the values saved in
        // onSaveInstanceState instead.
        if (savedInstanceState == null) 
        {
        	Intent	myIntent	= getIntent();
        
        	if (myIntent != null)
        	{
        		myInstituteID = myIntent.getIntExtra("InstituteID", myInstituteID);
        		studentName = myIntent.getStringExtra("StudentName");
        		studentID = myIntent.getIntExtra("StudentID", studentID);
        		mid = myIntent.getIntExtra("ManagerID", mid);
        	}
        } 
        else
        {
        	// Falls back to -1 if the saved bundle has no InstituteID.
        	myInstituteID = savedInstanceState.getInt("InstituteID", -1);	
        	studentName = savedInstanceState.getString("StudentName");
        	studentID = savedInstanceState.getInt("StudentID", studentID);
        	mid = savedInstanceState.getInt("ManagerID", mid);
        }
        
        setContentView(R.layout.chatting_main);
        
        TextView textview = (TextView) findViewById(R.id.header);
        
        // Header shows the Q&A title followed by the student name in parentheses.
        textview.setText (getResources().getString(R.string.qna) + " (" + studentName + ")");
        
        Button btnchatreply2 = (Button) findViewById(R.id.btnChatReply2);
    		      
	    // Opens the popup for a new entry: the popup view is inflated and its buttons wired first,
	    // then a background check decides when the dialog is shown.
	    btnchatreply2.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
	        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View view = vi.inflate(R.layout.chatting_popup, null);
	        
	        Button btnclose = (Button) view.findViewById(R.id.btnClose);
	        
	        btnclose.setOnClickListener(new View.OnClickListener() {	
	    		public void onClick(View v) {
	    			qnaadddialog.dismiss();
	    		}
	    	});

	        Button btnsave = (Button) view.findViewById(R.id.btnChatReply);
    		      
		    btnsave.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {			    	
		    	((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
		    	// Disabled so repeated taps do not send the same text twice; the popup is inflated
		    	// anew on the next open, so the button is not re-enabled here.
		    	v.setEnabled(false); 
		    	
		    	String message = "";
		    	try
		    	{
		    		// Single quotes and backslashes are doubled before UTF-8 URL encoding, so it's
		    		// becomes it''s and then it%27%27s; if encoding throws, the message stays
		    		// empty.
		    		message = URLEncoder.encode(((TextView) view.findViewById(R.id.feedbackField2)).getText().toString().replace("'", "''").replace("\\", "\\\\") ,"UTF-8");
		    	}
		    	catch (UnsupportedEncodingException e)
		    	{}
		    	
		    	final String replyMessage = message; 
		    	Thread threadReply = new Thread(new Runnable() {				
					public void run() {
							
						String szresult = ""; 
						
						// The fifth argument is 0 for the institute side and 1 for the student
						// side; the same value is stored in the local row added below.
						if (bAdmin)
							szresult = DBHandler.InsertQna ("http://qna-server.example", replyMessage, studentID, myInstituteID, 0, mid);
						else
							szresult = DBHandler.InsertQna ("http://qna-server.example", replyMessage, studentID, myInstituteID, 1, mid);
							
						// Any server reply beginning with ok counts as success; anything else goes
						// to the failure alert.
						if (szresult.startsWith("ok"))
						{
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date currentTime = new Date();
							int id_message = -2;
							
							try 
							{
								// Fetches the id of the newest message for this student; the last
								// character of the reply is cut off before parsing, so a
								// four-character reply parses its first three. Any failure,
								// including an empty reply, leaves the id at -2.
								String result = DBHandler.SelectMessageIDByStudentID("http://qna-server.example", myInstituteID, studentID);
								id_message = Integer.parseInt(result.substring(0, result.length()-1));
							}
							catch (Exception e)
							{
							
							}
							
							String datetime = formatter.format(currentTime);
							
							final int id_message_f = id_message;
							final String datetime_f =  datetime;
							// List changes run on the main thread; the text is read again from the
							// popup rather than from the encoded copy, so the row shows what the
							// user typed.
							runOnUiThread(new Runnable() {				
								public void run() {
									if (bAdmin)
									{
										QnaData itemToMessage = new QnaData(id_message_f, ((TextView) view.findViewById(R.id.feedbackField2)).getText().toString(), studentID, datetime_f, 0, "", "", "", 0);
										// Inserted at index 0, the top of the list, where update
										// fetches also place newer rows.
										list.add(0, itemToMessage);
									}
									else
									{
										QnaData itemQuestion = new QnaData(id_message_f, ((TextView) view.findViewById(R.id.feedbackField2)).getText().toString(), studentID, datetime_f, 1, "", "", "", 0);
										list.add(0, itemQuestion);
									}
									
									listAdapter.notifyDataSetChanged();
									
									qnaadddialog.dismiss();
									// Scrolls to the top so the new entry is visible.
									mListView.smoothScrollToPosition(0);
									
									((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
								}
							});
						
							// The push runs on the worker after the UI update is queued: the
							// institute side notifies the student, the student side notifies the
							// institute.
							if (bAdmin)
							DBHandler.dopush ("http://qna-server.example", 0, "4", "", studentID+"");
							else
							DBHandler.dopush_to_admin ("http://qna-server.example", 0, "4", "", studentID, myInstituteID);

						}
						else
						{
							runOnUiThread(new Runnable() {				
								public void run() {
									((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
									
									new AlertDialogBuilder(QnaListActivity.this)
									.setTitle(getResources().getString(R.string.wrong))
									.setMessage(getResources().getString(R.string.sendfail))
									.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) 
										{
											// Confirming the failure alert also closes the popup,
											// so the typed text is discarded.
											qnaadddialog.dismiss();
											dialog.dismiss();
										}
									})
									.show();
								}
							});

						}
		
					}
				});
				
		    	threadReply.start();
		    }
		    });
		    
	    	// The popup is shown only after this check: the student side first calls
	    	// OfficeHourTest, while the institute side opens the popup at once.
	    	Thread threadOfficeHour = new Thread(new Runnable() {				
	    	    
	    	    public void run() {
	    	    	if (bAdmin == false)
	    	    	{
		    	    	String reply = DBHandler. OfficeHourTest("http://qna-server.example", myInstituteID);

		    	    	// A reply starting with ok opens the popup directly; any other reply is
		    	    	// shown as an information message, and the popup opens once that is
		    	    	// confirmed.
		    	    	if (reply.startsWith("ok"))
		    			{
		    	    		runOnUiThread(new Runnable() {	
		    					public void run() {	
		    						qnaadddialog = new Dialog(QnaListActivity.this);
		    				        
		    				        qnaadddialog.setContentView(view);
		    				        
		    				        // Window attributes are copied before show and written back
		    				        // after it, then the background is made transparent so only
		    				        // the popup layout is visible.
		    				        WindowManager.LayoutParams lp2 = new 	WindowManager.LayoutParams();
		    				        lp2.copyFrom(qnaadddialog.getWindow().getAttributes());
		    				      
		    				        qnaadddialog.show();	
		    				        
		    				        Window window2 = qnaadddialog.getWindow();
		    						window2.setAttributes(lp2);
		    						window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    					}
		    	    		});
		    	    	}
		    	    	else
		    	    	{
		    	    		runOnUiThread(new Runnable() {	

		    		    	    public void run() 
		    		    	    {
		    		    	    	// Shows the server's reply text as the message body before
		    		    	    	// letting the user write.
		    		    	    	new AlertDialogBuilder(QnaListActivity.this)
					    			.setTitle(getResources().getString(R.string.info))
					    			.setMessage(reply)
					    			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    					dialog.dismiss();
					    					
					    					
					    	    	    	qnaadddialog = new Dialog(QnaListActivity.this);
										        
									        qnaadddialog.setContentView(view);
									        
									        WindowManager.LayoutParams lp1 = new 	WindowManager.LayoutParams();
									        lp1.copyFrom(qnaadddialog.getWindow().getAttributes());
									      
									        qnaadddialog.show();	
									        
									        Window window1 = qnaadddialog.getWindow();
											window1.setAttributes(lp1);
											window1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								       
					    				}
					    			})
					    			.show();
		    				      
		    		    	    }
		    	    		});
		    	    	}
	    	    	}
	    	    	else
	    	    	{
		    	    	runOnUiThread(new Runnable() {	
		
		    	    	    public void run() {
			
							
			    					qnaadddialog = new Dialog(QnaListActivity.this);
							        
							        qnaadddialog.setContentView(view);
							        
							        WindowManager.LayoutParams lp1 = new 	WindowManager.LayoutParams();
							        lp1.copyFrom(qnaadddialog.getWindow().getAttributes());
							      
							        qnaadddialog.show();	
							        
							        Window window1 = qnaadddialog.getWindow();
									window1.setAttributes(lp1);
									window1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								
		    	    	    }
		    	    	});
	    	    	}
	    	    }
	    	});
	    	
	        threadOfficeHour.start();
	    }
	    });
        
        mListView = (ListView) findViewById(R.id.ChattingMainList);
        mListView.setDividerHeight(0);
        // Lets the buttons inside rows take focus and receive clicks.
        mListView.setItemsCanFocus(true);
        
        list = new ArrayList<QnaData> ();

        // The adapter is given the list object itself, not a copy.
        listAdapter = new QnaListActivityAdapter(QnaListActivity.this, list);
        mListView.setAdapter(listAdapter);

        // Loads the first page off the main thread; as a daemon it does not keep the process
        // alive.
        mThread = new Thread(initialization);
 		mThread.setDaemon(true);
		mThread.start();
    }

    /**
     * Runs setDownloadData on a worker thread and hands its XML to handler with what 0, so parsing
     * and list changes happen in setContentList on the main thread.
     */
    private Runnable initialization = new Runnable()
    {
        public void run()
        {
        	handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
        }
    };
    
    /**
     * Same pattern with what 1, routing the result of setDownloadUpdateData to
     * setContentListUpdate.
     */
    private Runnable initializationUpdate = new Runnable()
    {
        public void run()
        {
        	handler.sendMessage(Message.obtain(handler, 1, 0, 0, setDownloadUpdateData()));
        }
    };

    /**
     * Called from setMoreItem each time the placeholder row is bound; the new listener replaces
     * any earlier one on the ListView.
     */
    public void setListViewScroll(final View viewMore)
    {
    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() { 
 
    	    @Override
    	    public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
    	    { 
  
    	        // Fires when the last visible row is the last row: with first 10, 6 visible and 16
    	        // total, 10 plus 6 equals 16. It fires on every scroll callback at the bottom,
    	        // which startThreadMoreItem filters.
    	        if (totalItemCount>0 && firstVisibleItem + visibleItemCount == totalItemCount)
    	        {
    	        	startThreadMoreItem(viewMore);
    	        }
    	    } 

    	    @Override
    	    public void onScrollStateChanged(AbsListView view, int scrollState) 
    	    {

    	    }
    	});
    }
    
    /**
     * Created as a field while the activity is constructed on the main thread, so its messages are
     * handled there; what 0 is a page load, what 1 an update.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:   
                {														
                	String stngXml = (String) msg.obj;
            		setContentList(stngXml);      
            	    break;
                } 
                
                case 1:   
                {														
                	String stngXml = (String) msg.obj;
            		setContentListUpdate(stngXml);      
            	    break;
                }                
           }
        }
    };
    
    /**
     * Asks for entries newer than the top row: first_id is the messageID at index 0, or -1 when
     * the list is empty. The last argument is 1 for the institute side and 0 otherwise. Runs on a
     * worker thread and only reads the list.
     */
    private String setDownloadUpdateData ()
    {
    	int first_id = -1;
    	if (list.size () > 0)
    	first_id = list.get(0).messageID;

    	String result = "";
    	
    	if (bAdmin)
			result = DBHandler.SelectUpdatedQnaByStudent("http://qna-server.example", studentID, myInstituteID, first_id, mid, 1);
		else
			result = DBHandler.SelectUpdatedQnaByStudent("http://qna-server.example", studentID, myInstituteID, first_id, mid, 0);

        return result;
    }
    
    public void setContentListUpdate (String stngXml)
    {
    	// An empty reply is treated as a network failure and shown as a warning; the loading bar
    	// is hidden in both cases.
    	if (!"".equals(stngXml))
    	{
	    	try
			{
		        NodeList nodes = Helper.getXMLNodeList(stngXml);
		        int len = nodes.getLength();
	
		        if (len !=0)
		        {
		        	// Walks the nodes from last to first and inserts each at index 0, so they keep
		        	// their server order above the existing rows: nodes A, B, C are inserted as C,
		        	// then B, then A, leaving A, B, C at the top.
		        	for (int i=len-1; i>=0; i--)
		        	{		        	
		        		NamedNodeMap data = nodes.item(i).getAttributes();
		        		
		        		// Attributes are read by position, 0 to 11, not by name, so the server
		        		// must keep this order. A bad integer throws and is swallowed below; rows
		        		// already inserted stay, and no refresh is posted.
		        		QnaData item = new QnaData (Integer.parseInt(data.item(0).getNodeValue()), data.item(1).getNodeValue(), Integer.parseInt(data.item(2).getNodeValue()), data.item(3).getNodeValue(), Integer.parseInt(data.item(4).getNodeValue()), "", data.item(5).getNodeValue(), data.item(6).getNodeValue(), Integer.parseInt(data.item(7).getNodeValue()), Integer.parseInt(data.item(8).getNodeValue()), data.item(9).getNodeValue(), Integer.parseInt(data.item(10).getNodeValue()));	
		        		item.paylink = data.item(11).getNodeValue(); 
		        		list.add(0, item);
		        	}
		        	
		        	// Normal transcript mode lets the list follow new rows when the refresh below
		        	// is applied.
		        	mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		        	setListUpdate (); 
		        }
			}
	        catch (Exception ex)
	        {
	                    		
	        }
    	}
    	else
    	{
    		new AlertDialogBuilder(QnaListActivity.this)
			.setTitle("Warning")
			.setMessage(getResources().getString(R.string.networkfail))
			.setPositiveButton(getResources().getString(R.string.confirm), null)
			.show();
    	}
    	
    	((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
    }

    /**
     * Builds the page request: first is true only when the list is empty, messageID is the cursor
     * from the previous page, and 16 is the page size asked for, one more than is shown. The last
     * argument is 1 for the institute side and 0 otherwise.
     */
    private String setDownloadData ()
    {    	
    	boolean first = false;
    	if (list.size () <= 0)
    	first = true;

    	String result = "";
    	
    	if (bAdmin)
			result = DBHandler.SelectQnaByStudent ("http://qna-server.example", studentID, myInstituteID, first, messageID, 16, mid, 1);
		else
			result = DBHandler.SelectQnaByStudent ("http://qna-server.example", studentID, myInstituteID, first, messageID, 16, mid, 0);

        return result;
    }
    
    /**
     * Appends one page of older entries below the current rows and moves the paging cursor.
     */
    public void setContentList (String stngXml)
    {
    	if (!"".equals(stngXml))
    	{
	    	try
			{
		        NodeList nodes = Helper.getXMLNodeList(stngXml);
		        int len = nodes.getLength();
	
		        if (len !=0)
		        {
		        	// A full page of 16 means more may follow: only 15 are shown and bListAdd adds
		        	// the placeholder. With 9 nodes, all 9 are shown and no placeholder is added.
		        	if (len == 16)
		        	{
		        		bListAdd = true;
		        		len = 15;
		        	}
		        	else
		        		bListAdd = false;
		        	
		        	// When the list already has rows, its last row is removed first; after a full
		        	// page that row is the placeholder appended below.
		        	int len_before_add = list.size();
		        	boolean bfirst_message = false;
		        	if (len_before_add <= 0)
		            	bfirst_message = true;
		        	else
		        		list.remove(len_before_add-1);
		        	
		        	// last_id ends as the messageID of the last row added and becomes the cursor
		        	// for the next page.
		        	int last_id = 0;
		        	for (int i=0; i<len; i++)
		        	{		        	
		        		NamedNodeMap data = nodes.item(i).getAttributes();
		        		
		        		QnaData item = new QnaData (Integer.parseInt(data.item(0).getNodeValue()), data.item(1).getNodeValue(), Integer.parseInt(data.item(2).getNodeValue()), data.item(3).getNodeValue(), Integer.parseInt(data.item(4).getNodeValue()), "", data.item(5).getNodeValue(), data.item(6).getNodeValue(), Integer.parseInt(data.item(7).getNodeValue()), Integer.parseInt(data.item(8).getNodeValue()), data.item(9).getNodeValue(), Integer.parseInt(data.item(10).getNodeValue()));
		        		item.paylink = data.item(11).getNodeValue(); 
		        		list.add(item);
		        		
		        		last_id = item.messageID;
		        		
		        		// For later pages the refresh is posted while the first node is added, and
		        		// transcript scrolling is disabled after the loop so the list does not
		        		// jump; the first page only posts a refresh.
		        		if (bfirst_message == false)
		        		{
		        			if(i == 0)
		        			{
		        				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);  //listview自动移动底部
		        				setListUpdate (); 
		        			}
		        		}
		        	}
		        	
		        	// placeholder row that loads more items when scrolled into view
		        	if (bListAdd)
		        		list.add(new QnaData (-1, "", -1, "", -1, "", "", "", 0));
		        	
		        	if (bfirst_message)
		        	{
		        		setListUpdate (); 
		        	}
		        	else
		        	{
		        		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		        	}
		        	
		        	// Reached only when every node parsed; a parse error leaves messageID, and so
		        	// the cursor, unchanged.
		        	messageID = last_id;
		        }
			}
	        catch (Exception ex)
	        {
	                    		
	        }
    	}
    	else
    	{
    		new AlertDialogBuilder(QnaListActivity.this)
			.setTitle("Warning")
			.setMessage(getResources().getString(R.string.networkfail))
			.setPositiveButton(getResources().getString(R.string.confirm), null)
			.show();
    	}
    	
    	((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results leave the list as it is.
		if (resultCode != RESULT_OK)
		    return;	
		
		// After a completed payment the list is cleared and reloaded: with an empty list
		// setDownloadData sends first as true, and resetting oldMessageID lets the placeholder
		// start loads again.
		if (requestCode == PAY)
		{
			list.clear();
			listAdapter.notifyDataSetChanged();
			oldMessageID = 0;
			mThread = new Thread(initialization);
	 		mThread.setDaemon(true);
			mThread.start();
		}
				
	}
    
    /**
     * Binds each QnaData to a recycled chatting_main_item row; mItem is the activity's list
     * itself, so row positions match list indexes.
     */
    public class QnaListActivityAdapter extends ArrayAdapter<QnaData>
    {
    	public LayoutInflater mLi = null;
    	public ArrayList<QnaData>  mItem = null;
    	    	
    	public QnaListActivityAdapter(Activity activity, ArrayList<QnaData> arrayList) 
    	{
    		super(activity, 0, arrayList);
    		mLi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		mItem = arrayList;
    	}
    	
    	@Override
		public View getView(int pos, View convertView, ViewGroup parent) 
    	{
    		View v = convertView;
    		
    		final QnaData dt = mItem.get(pos);

            // convertView is reused when given, so the branches below set each view's visibility
            // explicitly instead of relying on layout defaults.
            if (v == null) 
            {
            	v = mLi.inflate (R.layout.chatting_main_item, parent, false);
            }

            final View view = v;
            // Deletes the whole entry after confirmation; on success the row object itself is
            // removed from the list and the list is redrawn.
            View.OnClickListener Listener = new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				new AlertDialogBuilder(QnaListActivity.this)
    				.setTitle(getResources().getString(R.string.askdelete))
    				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							
							((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);

				            Thread mThread = new Thread(new Runnable() {
				    		    public void run() {
				    		    	String szresult = DBHandler.DeleteQna("http://qna-server.example", dt.messageID, studentID, myInstituteID);
									
				    		    	if (szresult.startsWith("ok"))
									{
										runOnUiThread(new Runnable() {				
											public void run() {
												list.remove(dt);
												listAdapter.notifyDataSetChanged();
												
												((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
											}
										});
									}
									else
									{
										runOnUiThread(new Runnable() {				
											public void run() {
												((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
												
												new AlertDialogBuilder(QnaListActivity.this)
												.setTitle(getResources().getString(R.string.wrong))
												.setMessage(getResources().getString(R.string.deletefail))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
												.show();
											}
										});							
									}	
				   	    		 }
				    		  });
				              mThread.start();
						}
					})
					.setNegativeButton (getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					})
					.show();
    			}
            };
            
            
            // Deletes only this entry's reply; on success dt.reply is emptied, so the row redraws
            // in its unanswered state.
            View.OnClickListener ListenerChat3 = new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				new AlertDialogBuilder(QnaListActivity.this)
    				.setTitle(getResources().getString(R.string.askdelete))
    				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							
							((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);

				            Thread mThread = new Thread(new Runnable() {
				    		    public void run() {
				    		    	String szresult = DBHandler.DeleteQnaOnlyA("http://qna-server.example", dt.messageID, studentID, myInstituteID);
									
				    		    	if (szresult.startsWith("ok"))
									{
										runOnUiThread(new Runnable() {				
											public void run() {
												dt.reply = "";
												listAdapter.notifyDataSetChanged();
												
												((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
											}
										});
									}
									else
									{
										runOnUiThread(new Runnable() {				
											public void run() {
												((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
												
												new AlertDialogBuilder(QnaListActivity.this)
												.setTitle(getResources().getString(R.string.wrong))
												.setMessage(getResources().getString(R.string.deletefail))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
												.show();
											}
										});							
									}	
				   	    		 }
				    		  });
				              mThread.start();
						}
					})
					.setNegativeButton (getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					})
					.show();
    			}
            };

                        
            // Opens the popup to add a reply to this row; inside this listener, view names the
            // popup, not the row.
            View.OnClickListener ListenerReply = new View.OnClickListener() {
    			
    			public void onClick(View v) {
			        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        final View view = vi.inflate(R.layout.chatting_popup, null);
			        
			        Button btnclose = (Button) view.findViewById(R.id.btnClose);
			        
			        btnclose.setOnClickListener(new View.OnClickListener() {	
			    		public void onClick(View v) {
			    			qnaadddialog.dismiss();
			    		}
			    	});

			        Button btnsave = (Button) view.findViewById(R.id.btnChatReply);
    		      
				    btnsave.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {				    	
				    	((ProgressBar) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
				    	// Disabled to block repeated sends; the next open inflates a fresh popup.
				    	v.setEnabled(false);
				    	
				    	String message = "";
				    	try
				    	{
				    		message = URLEncoder.encode(((TextView) view.findViewById(R.id.feedbackField2)).getText().toString().replace("'", "''").replace("\\", "\\\\") ,"UTF-8");
				    	}
				    	catch (UnsupportedEncodingException e)
				    	{}
				    	
				    	final String replyMessage = message; 
				    	Thread threadReply = new Thread(new Runnable() {				
							public void run() {
								
								String szresult = "";
								// The institute side and the student side use different insert
								// calls; both send dt.messageID to name the entry being answered.
								if (bAdmin)
									szresult = DBHandler.InsertQnaAddAByInstitute("http://qna-server.example", dt.messageID, replyMessage, studentID, myInstituteID, mid);
								else
									szresult = DBHandler.InsertQnaAddA("http://qna-server.example", dt.messageID, replyMessage, studentID, myInstituteID, mid);
								
								if (szresult.startsWith("ok"))
								{
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Date currentTime = new Date();
									int id_message = -2;
									
									try 
									{
										String result = DBHandler.SelectMessageIDByStudentID("http://qna-server.example", myInstituteID, studentID);
										// Same parsing as for a new entry: the last character is
										// dropped, and -2 remains on any failure.
										id_message = Integer.parseInt(result.substring(0, result.length()-1));
									}
									catch (Exception e)
									{
									
									}
									
									String datetime = formatter.format(currentTime);	
									
									final int id_message_f = id_message;
									final String datetime_f =  datetime;
									
									// The row object is updated in place and redrawn; its
									// messageID is replaced with the id just fetched, or -2 if
									// that fetch failed.
									runOnUiThread(new Runnable() {				
										public void run() {	
											dt.reply = ((TextView) view.findViewById(R.id.feedbackField2)).getText().toString();
											dt.messageID = id_message_f;
											dt.replydatetime = datetime_f;
										
											listAdapter.notifyDataSetChanged();
											
											qnaadddialog.dismiss();
											
											((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
										}
									});							
									
									// The student side passes 1 here, where posting a new entry
									// passes 0.
									if (bAdmin)
									DBHandler.dopush("http://qna-server.example", 0, "4", "", studentID+"");
									else
									DBHandler.dopush_to_admin("http://qna-server.example", 1, "4", "", studentID, myInstituteID);

									
								}
								else
								{
									// On failure the alert is shown and the popup closed at once,
									// discarding the typed reply.
									runOnUiThread(new Runnable() {				
										public void run() {
											new AlertDialogBuilder(QnaListActivity.this)
											.setTitle(getResources().getString(R.string.wrong))
											.setMessage(getResources().getString(R.string.sendfail))
											.setPositiveButton(getResources().getString(R.string.confirm), null)
											.show();
											
											qnaadddialog.dismiss();
											
											((ProgressBar) findViewById(R.id.loading)).setVisibility(View.GONE);
										}
									});
									
								}	
				
							}
						});
						
				    	threadReply.start();
                    }
                });

			    	// Same office-hour gate as the new-entry popup: the student side may see the
			    	// server's message first, and the institute side opens the popup directly.
			    	Thread threadOfficeHour = new Thread(new Runnable() {				
			    	    
			    	    public void run() {
			    	    	if (bAdmin == false)
			    	    	{
				    	    	String reply = DBHandler. OfficeHourTest("http://qna-server.example", myInstituteID);

				    	    	if (reply.startsWith("ok"))
				    			{
				    	    		runOnUiThread(new Runnable() {	
				    					public void run() {	
				    						qnaadddialog = new Dialog(QnaListActivity.this);
				    				        
				    				        qnaadddialog.setContentView(view);
				    				        
				    				        WindowManager.LayoutParams lp2 = new 	WindowManager.LayoutParams();
				    				        lp2.copyFrom(qnaadddialog.getWindow().getAttributes());
				    				      
				    				        qnaadddialog.show();	
				    				        
				    				        Window window2 = qnaadddialog.getWindow();
				    						window2.setAttributes(lp2);
				    						window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				    					}
				    	    		});
				    	    	}
				    	    	else
				    	    	{
				    	    		runOnUiThread(new Runnable() {	

				    		    	    public void run() 
				    		    	    {
				    		    	    	new AlertDialogBuilder(QnaListActivity.this)
							    			.setTitle(getResources().getString(R.string.info))
							    			.setMessage(reply)
							    			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							    				public void onClick(DialogInterface dialog, int which) {
							    					dialog.dismiss();
							    					
							    					
							    	    	    	qnaadddialog = new Dialog(QnaListActivity.this);
												        
												        qnaadddialog.setContentView(view);
												        
												        WindowManager.LayoutParams lp1 = new 	WindowManager.LayoutParams();
												        lp1.copyFrom(qnaadddialog.getWindow().getAttributes());
												      
												        qnaadddialog.show();	
												        
												        Window window1 = qnaadddialog.getWindow();
														window1.setAttributes(lp1);
														window1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											       
							    				}
							    			})
							    			.show();
				    				      
				    		    	    }
				    	    		});
				    	    	}
			    	    	}
			    	    	else
			    	    	{
				    	    	runOnUiThread(new Runnable() {	
				
				    	    	    public void run() {
					
									
					    					qnaadddialog = new Dialog(QnaListActivity.this);
									        
									        qnaadddialog.setContentView(view);
									        
									        WindowManager.LayoutParams lp1 = new 	WindowManager.LayoutParams();
									        lp1.copyFrom(qnaadddialog.getWindow().getAttributes());
									      
									        qnaadddialog.show();	
									        
									        Window window1 = qnaadddialog.getWindow();
											window1.setAttributes(lp1);
											window1.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
										
				    	    	    }
				    	    	});
			    	    	}
			    	    }
			    	});
			    	
			        threadOfficeHour.start();
    			}
            };
            
            ((Button) view.findViewById(R.id.btnChatDelete)).setOnClickListener(Listener);

            ((Button) view.findViewById(R.id.btnChatDelete3)).setOnClickListener(Listener);
            
            ((Button) view.findViewById(R.id.btnChatDelete2)).setOnClickListener(ListenerChat3);
            ((Button) view.findViewById(R.id.btnChatDelete4)).setOnClickListener(ListenerChat3);
            
            ((Button) view.findViewById(R.id.btnChatSave1)).setOnClickListener(ListenerReply);
            ((Button) view.findViewById(R.id.btnChatSave2)).setOnClickListener(ListenerReply);
            
            // Hidden on every bind and shown below only for student-side rows that qualify for
            // payment, so a recycled row never keeps another row's button.
            view.findViewById(R.id.btnCard).setVisibility(View.GONE);
             
            // A messageID of -1 marks the placeholder row, which setMoreItem draws instead.
            if (dt.messageID != -1)
            {
            	((LinearLayout) view.findViewById(R.id.layout_more)).setVisibility(View.GONE);
            	
            	// bToInstitute equal to 1 uses the Chat1 layout; every other value uses Chat2.
            	if (dt.bToInstitute == 1)
            	{
            		// An empty sender name falls back to the institute label; otherwise the name
            		// is prefixed to the teacher label.
            		if (dt.sendername.length() == 0)
            			((TextView) view.findViewById(R.id.whoanswer)).setText(getResources().getString(R.string.answerfrominst));
            		else
            			((TextView) view.findViewById(R.id.whoanswer)).setText(dt.sendername+" "+getResources().getString(R.string.answerfromt));
	                	
            		// Dates are expected in yyyy-MM-dd HH:mm:ss form: characters 0 to 9 give the
            		// date and 11 to 15 the hours and minutes; a shorter string throws.
            		view.findViewById(R.id.Chat1).setVisibility(View.VISIBLE);
                	view.findViewById(R.id.Chat2).setVisibility(View.GONE);
                	
                	((TextView) view.findViewById(R.id.textChat)).setText (dt.message);
           	       	((TextView) view.findViewById(R.id.textChatDate)).setText (dt.messagedatetime.substring(0, 10)); 
           	       	((TextView) view.findViewById(R.id.textChatTime)).setText (dt.messagedatetime.substring(11, 16)); 
           	       	
           	       	// An empty reply shows the ChatTeacher2 panel; a reply fills ChatTeacher3 with
           	       	// its text, date and time.
           	       	if (dt.reply.length() == 0)
           	       	{ 
           	       		view.findViewById(R.id.ChatTeacher2).setVisibility(View.VISIBLE);
       	       			view.findViewById(R.id.ChatTeacher3).setVisibility(View.GONE);
          	       	}
           	       	else
           	       	{
           	       		view.findViewById(R.id.ChatTeacher2).setVisibility(View.GONE);
           	       		view.findViewById(R.id.ChatTeacher3).setVisibility(View.VISIBLE);
           	       		
           	       		((TextView) view.findViewById(R.id.textChat2)).setText (dt.reply);
           	       		((TextView) view.findViewById(R.id.textChatDate2)).setText (dt.replydatetime.substring(0, 10)); 
           	       		((TextView) view.findViewById(R.id.textChatTime2)).setText (dt.replydatetime.substring(11, 16));
           	       		
           	       	 	// On the institute side the read mark follows counts: any value above 0
           	       	 	// shows read2, and 0 or below shows unread2.
           	       	 	if (bAdmin)
   	            		{
   	            			if (dt.counts > 0)
   	            			{
   	            				view.findViewById(R.id.read2).setVisibility(View.VISIBLE);
   	            				view.findViewById(R.id.unread2).setVisibility(View.GONE);
   	            			}
   	            			else
   	            			{
   	            				view.findViewById(R.id.read2).setVisibility(View.GONE);
   	            				view.findViewById(R.id.unread2).setVisibility(View.VISIBLE);
   	            			}
   	            		}
           	       	 
           	       	}
           	       	
           	       	// The institute side gets btnChatDelete2, which removes only the reply; the
           	       	// student side gets btnChatDelete, which removes the whole entry.
           	       	if (bAdmin)
               		{
               		 	view.findViewById(R.id.btnChatDelete).setVisibility(View.GONE);
               		 	view.findViewById(R.id.btnChatDelete2).setVisibility(View.VISIBLE);	            			            			
               		}
           	       	else
           	       	{
           	       	
           	       		// The student side also hides the empty-reply panel, so an unanswered
           	       		// entry shows no reply area.
           	       		view.findViewById(R.id.ChatTeacher2).setVisibility(View.GONE);
           	       		view.findViewById(R.id.btnChatDelete).setVisibility(View.VISIBLE);
       	            	view.findViewById(R.id.btnChatDelete2).setVisibility(View.GONE);
           	       	} 	     
            	}
            	else
            	{
            		if (dt.sendername.length() == 0)
            			((TextView) view.findViewById(R.id.whoask)).setText(getResources().getString(R.string.askfrominst));
            		else
            			((TextView) view.findViewById(R.id.whoask)).setText(dt.sendername+" "+getResources().getString(R.string.askfromt));
            		
	            	view.findViewById(R.id.Chat1).setVisibility(View.GONE);
	            	view.findViewById(R.id.Chat2).setVisibility(View.VISIBLE);
	            	
	            	
	            	// Text from the !----------! marker onward is cut, together with the one
	            	// character before it; for abc followed by a newline and the marker, the row
	            	// shows abc.
	            	String message = dt.message;
					
					if (message.indexOf("!----------!") >= 0)
						message = message.substring(0, message.indexOf("!----------!")-1);
					// Only on the student side, with a positive tuition and bPay equal to 1. If
					// myApp.Customization has the 8 bit set, the card button opens
					// PayWebViewActivity. Otherwise, with the 64 bit set and a paylink longer than
					// 5 characters, it opens PayHSWebViewActivity. The 8 bit wins when both are
					// set.
					if ((myApp.Customization & 8) > 0 && bAdmin == false && dt.tuition > 0 && dt.bPay == 1)
	            	{
						view.findViewById(R.id.btnCard).setVisibility(View.VISIBLE);
						
						((Button) view.findViewById(R.id.btnCard)).setOnClickListener(new View.OnClickListener() {
	   
	   					public void onClick(View v) {	
	   						Intent myIntent = new Intent(QnaListActivity.this, PayWebViewActivity.class);
	   						// SINGLE_TOP reuses the payment screen if it is already on top instead
	   						// of stacking another.
	   						myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   						myIntent.putExtra("StudentName", studentName);
	   						myIntent.putExtra("StudentID", studentID);
							myIntent.putExtra("InstituteID", myInstituteID);	
							myIntent.putExtra("MessageID", dt.messageID);
							myIntent.putExtra("Amount", dt.tuition);	
							
							// Started without a result, so returning from this screen does not
							// reload the list.
							QnaListActivity.this.startActivity(myIntent);
	               		}
					});
	            	}
					else if ((myApp.Customization & 64) > 0 && bAdmin == false && dt.tuition > 0 && dt.bPay == 1 && dt.paylink.length()>5)
	            	{
						view.findViewById(R.id.btnCard).setVisibility(View.VISIBLE);
						
						((Button) view.findViewById(R.id.btnCard)).setOnClickListener(new View.OnClickListener() {
	   
	   					public void onClick(View v) {	
	   						Intent myIntent = new Intent(QnaListActivity.this, PayHSWebViewActivity.class);
	   						myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							myIntent.putExtra("paylink", dt.paylink);	
							// Started for a result, so a RESULT_OK return reloads the whole list
							// through onActivityResult.
							startActivityForResult(myIntent,PAY);
	               		}
					});
	            	}
	            	
	            	((TextView) view.findViewById(R.id.textChat3)).setText (message);
	            	((TextView) view.findViewById(R.id.textChatDate3)).setText (dt.messagedatetime.substring(0, 10)); 
	            	((TextView) view.findViewById(R.id.textChatTime3)).setText (dt.messagedatetime.substring(11, 16)); 
	            	
	            	if (bAdmin)
            		{
            			// Same read rule as above: counts above 0 shows read3, and 0 or below
            			// shows unread3.
            			if (dt.counts > 0)
            			{
            				view.findViewById(R.id.read3).setVisibility(View.VISIBLE);
            				view.findViewById(R.id.unread3).setVisibility(View.GONE);
            			}
            			else
            			{
            				view.findViewById(R.id.read3).setVisibility(View.GONE);
            				view.findViewById(R.id.unread3).setVisibility(View.VISIBLE);
            			}
            		}
	            	
	            	// An empty reply shows ChatMom2; a reply fills ChatMom3 with its text, date
	            	// and time.
	            	if (dt.reply.length() == 0)
           	       	{ 
           	       		view.findViewById(R.id.ChatMom2).setVisibility(View.VISIBLE);
           	       		view.findViewById(R.id.ChatMom3).setVisibility(View.GONE);
          	       	}
           	       	else
           	       	{
           	       		view.findViewById(R.id.ChatMom2).setVisibility(View.GONE);
           	       		view.findViewById(R.id.ChatMom3).setVisibility(View.VISIBLE);
           	       		
           	       		((TextView) view.findViewById(R.id.textChat4)).setText (dt.reply);
           	       		((TextView) view.findViewById(R.id.textChatDate4)).setText (dt.replydatetime.substring(0, 10)); 
           	       		((TextView) view.findViewById(R.id.textChatTime4)).setText (dt.replydatetime.substring(11, 16));
           	       	}
	            	
	            	// The institute side hides the empty-reply panel and shows btnChatDelete3,
	            	// which deletes the whole entry; the student side shows btnChatDelete4, which
	            	// deletes only the reply.
	            	if (bAdmin)
	            	{
	            		view.findViewById(R.id.ChatMom2).setVisibility(View.GONE);
	            		view.findViewById(R.id.btnChatDelete3).setVisibility(View.VISIBLE);
	            		view.findViewById(R.id.btnChatDelete4).setVisibility(View.GONE);
    	       		}
	            	else
	            	{
	            		view.findViewById(R.id.btnChatDelete3).setVisibility(View.GONE);
	            		view.findViewById(R.id.btnChatDelete4).setVisibility(View.VISIBLE);
	            	}
            	}
            }
            else
            {	
            	// The placeholder reuses the same row layout, so setMoreItem hides both chat
            	// layouts it would otherwise show.
            	setMoreItem (view);
            }
    	    
            return v;
    	}
    }
    
    /**
     * Turns a row into the load-more placeholder: both chat layouts are hidden, layout_more is
     * shown and the list's scroll listener is attached.
     */
    public void setMoreItem (View view)
    {
    	view.findViewById(R.id.Chat1).setVisibility(View.GONE);
        view.findViewById(R.id.Chat2).setVisibility(View.GONE);
        ((LinearLayout) view.findViewById(R.id.layout_more)).setVisibility(View.VISIBLE);
        
        view.setBackgroundColor(Color.TRANSPARENT);
        setListViewScroll(view);
        
        // The touch listener returns true for every event, so the row consumes its touches and
        // keeps a transparent background; loading starts by scrolling, not tapping.
        view.setOnTouchListener(new View.OnTouchListener() {
  			
  			public boolean onTouch(View v, MotionEvent event) {
  				
  				if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
  					v.setBackgroundColor(Color.TRANSPARENT);
		        } 
  				else if (event.getAction() == MotionEvent.ACTION_MOVE)
		        {
		        }
  				else if (event.getAction() == MotionEvent.ACTION_UP)
		        {
  					v.setBackgroundColor(Color.TRANSPARENT);
		        }  
		        else
		        {
		        	v.setBackgroundColor(Color.TRANSPARENT);
		        }
                
                return true;
            }
        });
    }
    
    /**
     * After a page ending at id 40, messageID is 40 and oldMessageID 0, so one load starts and
     * oldMessageID becomes 40; further bottom-scroll callbacks do nothing until the next page
     * moves messageID.
     */
    public void startThreadMoreItem (View view)
    {
    	if (oldMessageID != messageID)
    	{
    		oldMessageID = messageID;
    		  		
    		mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
    	}
    }
    
    /**
     * Starts an update fetch with no guard, so each call sends its own request.
     */
    public void startThreadUpdateItem ()
    {	
		mThread = new Thread(initializationUpdate);
		mThread.setDaemon(true);
		mThread.start();
    }
    
     /**
      * Interrupts the thread held in mThread if it is still running, then finishes the activity;
      * it runs from both onBackPressed and onDestroy.
      */
     public void CleanUp()
     { 
    	if (mThread != null)
 		{
 			if (mThread.isAlive())
 			mThread.interrupt();
 		}
    		
 		finish();
     }
     
     @Override
 	public void onBackPressed() 
     {
 		super.onBackPressed();
 		
 		CleanUp ();
 	} 
     
     @Override
 	public void onDestroy() 
     {
     	CleanUp ();
     	
     	super.onDestroy();
 	} 
     
     /**
      * Posts the refresh to the main-thread queue instead of calling it directly, so it runs after
      * the current handler message, once the rows and transcript mode set with it are in place.
      */
     public void setListUpdate ()
     {
 		listHandler.post(new Runnable() {

     		public void run() {

				listAdapter.notifyDataSetChanged();
				
			}
 		});
     }
 }
