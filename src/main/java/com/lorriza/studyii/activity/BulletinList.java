/*
 * Shows a paged bulletin list (division board, institute-wide board or menu board) that is loaded
 * from a server as XML. A worker thread runs setDownloadData, and handler passes the reply to
 * setContentList on the main thread. setContentList appends ContentData rows to the shared list,
 * saves the last row id in contentID as the paging cursor and queues a thumbnail download for each
 * new row. A full page ends with a placeholder row; when the adapter binds it, setMoreItem adds a
 * scroll listener that fetches the next page. imageHandler puts finished thumbnails into visible
 * rows, and onActivityResult patches or reloads the list when a Contents screen returns.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class BulletinList extends Activity {

	/**
	 * Request code for Contents screens opened from a row; onActivityResult handles only this
	 * code.
	 */
	static final private int CONTENT = 2;
	
    public static BulletinList context = null;

    public int myInstituteID;
	public String studentName = "";
    public int studentID = -1;
    public int divisionID = -1;
    public String divisionName = "";
    public String student_data_xml;
    public String studentKey = "";

    public ListView mListView;

    /**
     * Rows shown by listAdapter, which holds this same ArrayList, so changes appear after
     * setListUpdate.
     */
    public ArrayList<ContentData> list = null;
    public MainListAdapter listAdapter;
    /**
     * True when the last reply was a full page of 16, which means a placeholder row ends the list.
     */
    private boolean bListAdd = false;
    
    /**
     * Id of the last row parsed; sent with the next request as the paging cursor.
     */
    private int contentID = 0;
    /**
     * Cursor of the last page request started; startThreadMoreItem skips a request when this
     * already equals contentID.
     */
    private int oldContentID = 0;

    AndromedaApplication myApp = null;
	
	/**
	 * Most recently started download thread; CleanUp interrupts it if it is still alive.
	 */
	Thread mThread = null;
	
	private Handler listHandler = null;
	
	/**
	 * toAll selects the institute-wide board; bMenuList selects the menu board and takes
	 * precedence over toAll wherever both are checked.
	 */
	private boolean toAll = false;
	private boolean bMenuList = false;
	
	/**
	 * Target student and division used by handler message 6.
	 */
	int switchStudentID = 0;
	String switchStudentName = "";
	int switchDivisionID = 0;
	String switchDivisionName = "";
	int switchmyInstituteID = 0;
	
	@Override
	public void onResume() {
		// Clears all notifications. Reloads only if the application flag for this board's kind is
		// set, then clears that flag so the reload runs once.
		super.onResume();
		
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if (myApp.bRefreshBulletin && !toAll) {
			startThreadUpdateItem();
			myApp.bRefreshBulletin = false;
		}
		if (myApp.bRefreshBulletinToAll && toAll) {
			startThreadUpdateItem();
			myApp.bRefreshBulletinToAll = false;
		}			
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		
		// With "Refresh" set, the board reloads at once. The flag is set and then cleared around
		// the call, so a later onResume or onActivityResult does not reload it again.
		boolean bNewContents = newIntent.getBooleanExtra("Refresh", false);
		boolean bToALL = newIntent.getBooleanExtra("ToALL", false);
		if (bNewContents) {
			if (bToALL) {
				myApp.bRefreshBulletinToAll = true;
				startThreadUpdateItem();
				myApp.bRefreshBulletinToAll = false;
			} else {
				myApp.bRefreshBulletin = true;
				startThreadUpdateItem();
				myApp.bRefreshBulletin = false;
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the same keys that onCreate reads back, so the same board comes back after the
		// activity is recreated.
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("StudentName", studentName);
		outState.putInt("StudentID", studentID);
		outState.putInt("DivisionID", divisionID);
		outState.putString("DivisionName", divisionName);
		outState.putBoolean("ToALL", toAll);
		outState.putBoolean("bMenuList", bMenuList);
		outState.putString("StudentKey", studentKey);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (AndromedaApplication)this.getApplication();
        // Cleared here because the first load is started at the end of onCreate.
        myApp.bRefreshBulletin = false;
        
        // Created on the main thread, so setListUpdate runs its posts there.
        listHandler = new Handler();

        if (savedInstanceState == null) {
	        Intent intent = getIntent();
	        if (intent != null) {
	        	// Missing int and boolean extras keep the field defaults (-1 ids, false flags);
	        	// missing string extras become null.
	        	myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
	        	studentName = intent.getStringExtra("StudentName");
		        studentID = intent.getIntExtra("StudentID", studentID);
		        divisionID = intent.getIntExtra("DivisionID", divisionID);
		        divisionName = intent.getStringExtra("DivisionName");
		        toAll = intent.getBooleanExtra("ToALL", toAll);
		        bMenuList = intent.getBooleanExtra("bMenuList", bMenuList);
		        studentKey = intent.getStringExtra("StudentKey");
	        }
        } else {
        	myInstituteID = savedInstanceState.getInt("InstituteID", -1);
        	studentName = savedInstanceState.getString("StudentName");
	        studentID = savedInstanceState.getInt("StudentID", -1);
	        divisionID = savedInstanceState.getInt("DivisionID", -1);
	        divisionName = savedInstanceState.getString("DivisionName");
	        toAll = savedInstanceState.getBoolean("ToALL", false);
	        bMenuList = savedInstanceState.getBoolean("bMenuList", false);
	        studentKey = savedInstanceState.getString("StudentKey");
        }
        setContentView(R.layout.mainlist);

        // Header styling picks the menu board first, then the division board, then the
        // institute-wide board, the same order setDownloadData uses.
        if (bMenuList) {
        	((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
        	((ImageView) findViewById(R.id.text_layout)).setBackgroundResource(R.drawable.bbsboard3);
        	((ImageView) findViewById(R.id.top_image)).setBackgroundResource(R.drawable.bbsi3);
        } else if (!toAll) {
        	// When this Customization bit is set, the division name is hidden here, and getView
        	// adds it to each row's date line instead.
        	if ((myApp.Customization & 0x10) > 0) {
        		((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
        	} else {
        		((TextView) findViewById(R.id.name)).setText(divisionName);
        	}
        	((ImageView) findViewById(R.id.text_layout)).setBackgroundResource(R.drawable.bbsboard);
        	((ImageView) findViewById(R.id.top_image)).setBackgroundResource(R.drawable.bbsi);
        } else {
        	((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.bulletinall));
        	((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
        	((ImageView) findViewById(R.id.text_layout)).setBackgroundResource(R.drawable.bbsboard2);
        	((ImageView) findViewById(R.id.top_image)).setBackgroundResource(R.drawable.bbsi2);
        }
        
        mListView = (ListView) findViewById(R.id.iv_member);
        mListView.setDividerHeight(0);
    
        ((LinearLayout) findViewById(R.id.MainLayout)).removeView((LinearLayout) findViewById(R.id.btnLayout));
        
        list = new ArrayList<ContentData>();

        // The adapter and the activity share the same list object, so neither keeps its own copy.
        listAdapter = new MainListAdapter(BulletinList.this, list);
        mListView.setAdapter(listAdapter);
        
        // The first page loads off the main thread; the result comes back through handler.
        mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Installed only by setMoreItem, that is, once a placeholder row is bound. onScroll fires
     * again and again while the last row is visible. Example: firstVisible 10, visible 6, total 16
     * gives 16 == 16, so a fetch is requested, and the cursor check in startThreadMoreItem keeps
     * this to one request per page.
     */
    public void setListViewScroll(View viewMore) {
    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	@Override
	    	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	    	@Override
	    	public void onScroll(AbsListView view,
	    			int firstVisibleItem, int visibleItemCount,
	    			int totalItemCount) {
	    		if ((totalItemCount > 0) && (firstVisibleItem+visibleItemCount == totalItemCount)) {
	    			startThreadMoreItem(viewMore);
	    		}
	    	}
		});
    }
    
    // Thread 초기화.
    private Runnable initialization = new Runnable() {
        // Runs the blocking download on the worker thread. The XML string travels as msg.obj with
        // what 0 to handler, which parses it on the main thread.
        public void run() {
            handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
        }
    };
    
    /**
     * Asks for 16 rows after contentID. bFirst is true when the list is empty, as on the first
     * load or after startThreadUpdateItem cleared it. The division query is keyed by studentID,
     * not divisionID.
     */
    private String setDownloadData() {
    	String strResult = "";
    	boolean bFirst = false;
    	
    	if (list.size() <= 0)
    		bFirst = true;
    	
    	if (bMenuList)
    		strResult = DBHandler.SelectMenuListContentsByInstitute("http://dbserver.example", 16, myInstituteID, bFirst, contentID, studentID);
    	else if (toAll)
    		strResult = DBHandler.SelectBulletinListContentsByInstitute("http://dbserver.example", 16, myInstituteID, bFirst, contentID, studentID);
    	else
    		strResult = DBHandler.SelectBulletinListContentsByDivision("http://dbserver.example", 16, studentID, bFirst, contentID);
    	
    	return strResult;
    }
    
    /**
     * Parses one reply page into rows. A later page first drops the placeholder, appends its rows
     * after the existing ones, and then adds a new placeholder if this page was full. Every new
     * row gets a thumbnail request. Parse errors are only logged, and the progress bar is hidden
     * either way.
     */
    public void setContentList(String strBody) {
    	try {
			if (strBody != "") {
        		NodeList child = Helper.getXMLNodeList(strBody);
        		int length = child.getLength();
        		if (length != 0) {
	        		// A full reply of 16 means more rows exist. Only the first 15 are used, so
	        		// contentID ends on the 15th.
	        		if (length == 16) {
	        			bListAdd = true;
	        			length = 15;
	        		} else {
	        			bListAdd = false;
	        		}
	        		
	    			// On a later page the last row is the placeholder added before. It is removed
	    			// so the new rows follow the old ones directly.
	    			int base = list.size();
	    			boolean bFirst = false;
	    			if (base <= 0)
	    				bFirst = true;
	    			else
	    				list.remove(base - 1);
	
	    			int temp = 0;
	    			for (int i=0; i<length; i++) {
	    				// Attributes are read by position: 0 id, 1 title, 2 date, 3 file name, 4
	    				// view count, 5 content type, 6 picture count. Division rows add 7
	    				// division name and 8 division id, so atc, bUp and the hidden flag sit at
	    				// 9–11 there and at 7–9 for toAll rows.
	    				NamedNodeMap subitem = child.item(i).getAttributes();
	    				int _id = Integer.parseInt(subitem.item(0).getNodeValue());
	    				temp = _id;
	    				String _title = subitem.item(1).getNodeValue();
	    				String _DateTime = subitem.item(2).getNodeValue();
	    				String _fileName = subitem.item(3).getNodeValue();
	    				int _ViewCount = Integer.parseInt(subitem.item(4).getNodeValue());
	    				int _ContentType = Integer.parseInt(subitem.item(5).getNodeValue());
	    				int _MorePicCount = Integer.parseInt(subitem.item(6).getNodeValue());
	    				ContentData cd = new ContentData(_id, _title, _DateTime, _fileName, _ViewCount, _ContentType, "", _MorePicCount);
	    				if (!toAll) {
	    					String _DivisionName = subitem.item(7).getNodeValue();
	    					int _DivisionID = Integer.parseInt(subitem.item(8).getNodeValue());
	    					String _Atc = subitem.item(9).getNodeValue();
	    					int _bUp = Integer.parseInt(subitem.item(10).getNodeValue());
	    					// Any value above zero counts as hidden.
	    					boolean _bHidden = Integer.parseInt(subitem.item(11).getNodeValue())>0?true:false;
	    					cd.atc = _Atc;
	    					cd.bUp = _bUp;
	    					cd.bHidden = _bHidden;
	    					cd.divisionName = _DivisionName;
	    					cd.divisionID = _DivisionID;
	    				} else {
	    					String _Atc = subitem.item(7).getNodeValue();
	    					int _bUp = Integer.parseInt(subitem.item(8).getNodeValue());
	    					boolean _bHidden = Integer.parseInt(subitem.item(9).getNodeValue())>0?true:false;
	    					cd.atc = _Atc;
	    					cd.bUp = _bUp;
	    					cd.bHidden = _bHidden;
	    				}
	    				list.add(cd);
	
	    				// On a later page, transcript mode is set to normal at the first new row
	    				// and a refresh is posted. Because setListUpdate posts to listHandler, the
	    				// notify runs after this method, when the whole batch and the placeholder
	    				// are in place.
	    				if (!bFirst) {
		    				if (i == 0) {
		    					mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		    					setListUpdate();
		    				}
	    				}
	    			}
	    			
	    			// "more" placeholder row
	    			if (bListAdd)
	    				list.add(new ContentData(0, "", "", "", 0, 0, "", true, 0));
	    			
	    			// A first page is shown with one refresh. A later page turns transcript mode
	    			// off again after its loop.
	    			if (bFirst) {
	    				setListUpdate();
	    			} else {
		    			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	    			}
	    			// The last parsed id becomes the cursor for the next more-request.
	    			contentID = temp;
	    			
	    			ImageDownloader imageDownloader = ImageDownloader.getInstance();
	    			// Index of the first new row: 0 on a first load, otherwise base - 1, because
	    			// the placeholder at base - 1 was removed. Example: the first page fills 0..14
	    			// with the placeholder at 15; the next full page removes index 15 and writes
	    			// rows 15..29, so downloads run for i = 15..29.
	    			if (bFirst)
	    				base = 0;
	    			else
	    				base = base - 1;
	    			
	    			for (int i=base; i<(base+length); i++) {
	    				ContentData data = list.get(i);
	    				String strFilePath = "";
	    				// Thumbnails for content type 1 come from the row's division folder; other
	    				// types come from the shared All folder.
	    				if (data.ContentType == 1) {
	    					strFilePath = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/" + data.divisionID + "/small/" + data.fileName;
	    				}
	    				else {
	    					strFilePath = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/All/small/" + data.fileName;
	    				}
	    				// The download is tagged with the content id, not the list index;
	    				// imageHandler maps it back to a position when it arrives.
	    				ImageDownloader.ImageVO imageVO = new ImageDownloader.ImageVO(strFilePath, this, data.contentID, imageHandler);
	    	    		imageDownloader.addQueue(imageVO);
	    			}
        		}
			} else {
				// An empty reply is treated as a network failure and only shows a warning dialog;
				// the list is left as it was.
				runOnUiThread(new Thread(new Runnable() {
					public void run() {
			    		new AlertDialogBuilder(BulletinList.this)
			    		.setTitle("Warning")
			    		.setMessage(getResources().getString(R.string.networkfail))
			    		.setPositiveButton(getResources().getString(R.string.confirm), null).show();						
					}
				}));
			}
    	} catch (Exception e) {Log.d("setContentList","~~~~~~~~~~setContentList : " + e);};
		// Runs after both success and caught exceptions, so the loading spinner never stays up.
		runOnUiThread(new Thread(new Runnable() {
			public void run() {
				((ProgressBar)findViewById(R.id.loading)).setVisibility(View.GONE);
			}
		}));
	}

	/**
	 * Created during activity construction, so its messages run on the main thread.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case 0:
        		// Download result from initialization: the XML body to parse.
        		setContentList((String)msg.obj);
        		break;
        	case 6:
                // Closes this board and reopens MainListTab on its bulletin tab for the switch
                // student, keeping the current studentKey; SINGLE_TOP reuses an instance already
                // on top.
                finish();
                Intent intent = new Intent(BulletinList.this, MainListTab.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("StudentName", switchStudentName);
                intent.putExtra("StudentKey", studentKey);
                intent.putExtra("StudentID", switchStudentID);
                intent.putExtra("DivisionID", switchDivisionID);
                intent.putExtra("DivisionName", switchDivisionName);
                intent.putExtra("InstituteID", switchmyInstituteID);
                intent.putExtra("bTabBulletin", true);
                startActivity(intent);
        	}
        }
    };
    
    public Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// A failed download delivers no bitmap and is ignored.
        	Bitmap bitmap = (Bitmap)msg.obj;
        	if (bitmap == null)
        		return;
        	
        	// msg.what is the bulletin's content id: a refresh may have emptied or changed the list since its download was queued
        	int imgposition = ContentData.position(list, msg.what);
        	if (imgposition < 0)
        		return;
        	ContentData cData = list.get(imgposition);
        	// Stored on the row so getView can show it when the row is bound again.
        	cData.bitmap = bitmap;
        	
        	// Only rows on screen are checked; rows scrolled off get the bitmap from cData when
        	// they are rebound.
        	int childCount = mListView.getChildCount();
        	for (int i=0; i<childCount; i++) {
        		View targetView = mListView.getChildAt(i);
        		if (targetView == null)
        			continue;
        		ThumbnailView target = (ThumbnailView)targetView.findViewById(R.id.iv_img);
        		int index = target.getDataIndex();
        		
        		// Matches the list position the row was bound with. Rows that already show an
        		// image are skipped.
        		if (index == imgposition && !target.getSetImage()) {
        			target.setThumbnailImage(index, new BitmapDrawable(cData.bitmap));
        			break;
        		}
        	}
        }
    };
    	   

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Applies pending reload flags the same way onResume does before it handles the result.
        if (myApp.bRefreshBulletin && !toAll) {
			startThreadUpdateItem();
			myApp.bRefreshBulletin = false;
		}
		if (myApp.bRefreshBulletinToAll && toAll) {
			startThreadUpdateItem();
			myApp.bRefreshBulletinToAll = false;
		}				
        
        switch(requestCode) {
	        case (CONTENT) : {
	            if (resultCode == Activity.RESULT_OK) {
	                // A change in hide status reloads the whole list from the server instead of
	                // patching the row.
	                boolean b = returnedIntent.getBooleanExtra("bHideStatusChanged", false);
	                if (b) {
	                	startThreadUpdateItem();
	                } else {
	                	boolean bDeleted = returnedIntent.getBooleanExtra("bDeleted", false);
	                	if (bDeleted) {
		                	// Index is the list position the row's touch listener sent when the
		                	// screen was opened.
		                	int index = returnedIntent.getIntExtra("Index", -1);
		                	// Only indexes below the list size are removed or updated.
		                	if (list.size() > index)
		                		list.remove(index);
		                	setListUpdate();
	                	} else {
		            		int index = returnedIntent.getIntExtra("Index", -1);
		                    // Only the view count is copied back into the row.
		                    int reviewCount = returnedIntent.getIntExtra("ViewCount", 0);
		                    if (list.size() > index) {
		                    	list.get(index).review = reviewCount;
		                    }
		                    setListUpdate();
	                	}
	                }
	            }
	            break;
	        }
        }
    }

    /**
     * Turns a recycled row into the "more" placeholder: the item and notice sections are hidden
     * and the more section is shown. It also installs the end-of-list scroll listener.
     */
    public void setMoreItem(View viewMore) {
    	((RelativeLayout)viewMore.findViewById(R.id.layout_item)).setVisibility(View.GONE);
    	((LinearLayout)viewMore.findViewById(R.id.layout_more)).setVisibility(View.VISIBLE);
    	((RelativeLayout)viewMore.findViewById(R.id.notic_bar)).setVisibility(View.GONE);
    	viewMore.setBackgroundColor(0x00000000);    	
    	
    	setListViewScroll(viewMore);
    	
    	// Consumes every touch, so the placeholder cannot be tapped; the next page is loaded only
    	// by scrolling.
    	viewMore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
    			if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		v.setBackgroundColor(0x00000000);
    			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
    				
            	} else if (event.getAction() == MotionEvent.ACTION_UP) {
            		v.setBackgroundColor(0x00000000);
            	} else {
            		v.setBackgroundColor(0x00000000);
            	}
				return true;
			}
    	});
    }
    public void startThreadMoreItem(View viewMore) {
    	// The cursor check lets only one thread start per page, even though onScroll fires
    	// repeatedly at the end of the list.
    	if (oldContentID != contentID) {
    		oldContentID = contentID;
	    	mThread = new Thread(initialization);
	        mThread.setDaemon(true);
	        mThread.start();
    	}
    }
    
    /**
     * Clearing first makes setDownloadData send bFirst, and setContentList then treats the reply
     * as a first page starting at index 0.
     */
    public void startThreadUpdateItem() {
		list.clear();
    	mThread = new Thread(initialization);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Stops the download thread and all queued thumbnail downloads, then closes the screen.
     */
    public void CleanUp() {
        if (mThread != null && mThread.isAlive())
        	mThread.interrupt();

        ImageDownloader imageDownloader = ImageDownloader.getInstance();
        if (imageDownloader != null)
        	imageDownloader.stopDownload();

        finish();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // CleanUp runs from both the back press and onDestroy.
        CleanUp();
    }

    @Override
    public void onDestroy() {
    	CleanUp();
    	super.onDestroy();
    }
    
    // --------------------------------------------------------------------------
    //
    // Adapter
    //
    // --------------------------------------------------------------------------

    public class MainListAdapter extends ArrayAdapter {
        
        /**
         * The same list object as BulletinList.list.
         */
        public ArrayList<ContentData> mItem;
        public LayoutInflater mLi = null;

        public MainListAdapter(Activity context, ArrayList<ContentData> data) {
        
            // Passes resource 0 because getView inflates and fills rows itself.
            super(context, 0, data);

            mLi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.mItem = data;
        }
        
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
        	
            View row = convertView;
            final ContentData dt = mItem.get(pos);
            
            if (row == null) {
                row = mLi.inflate(R.layout.mainlist_item, parent, false);
            }
            // bUp == 1 rows are shown as a single notice bar with only the title.
            if (dt.bUp == 1) {
            	((RelativeLayout)row.findViewById(R.id.layout_item)).setVisibility(View.GONE);
            	((LinearLayout)row.findViewById(R.id.layout_more)).setVisibility(View.GONE);
            	((RelativeLayout)row.findViewById(R.id.notic_bar)).setVisibility(View.VISIBLE);
            	
            	// Titles that start with the movieupdate string show only the text after the
            	// dashed separator.
            	if (dt.title.startsWith(getResources().getString(R.string.movieupdate))) {
            		((TextView)row.findViewById(R.id.notic_bar_text)).setText(dt.title.substring(dt.title.indexOf("----------") + 12));
            	} else {
            		((TextView)row.findViewById(R.id.notic_bar_text)).setText(dt.title);
            	}
            	// The row opens Contents on ACTION_UP and returns true for every action, so it
            	// consumes all touches.
            	row.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            		v.setBackgroundColor(0x00000000);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		            	} else if (event.getAction() == MotionEvent.ACTION_UP) {
		            		v.setBackgroundColor(0x00000000);
		            		
		        			Intent intent = new Intent(BulletinList.this, Contents.class);
		        			intent.putExtra("ContentID", dt.contentID);
		        			intent.putExtra("InstituteID", myInstituteID);
		        			intent.putExtra("Title", dt.title);
		        			intent.putExtra("Date_Time", dt.datetime);
		        			intent.putExtra("FileName", dt.fileName);
		        			intent.putExtra("ViewCount", dt.review);
		                    // Index lets onActivityResult find this row again when Contents
		                    // returns.
		                    intent.putExtra("Index", pos);
		                    intent.putExtra("MorePicCount", dt.morePicCount);
		                    intent.putExtra("Atc", dt.atc);
		        			if (dt.ContentType == 1) {
		        				intent.putExtra("BulletinListType", 1);
		        				intent.putExtra("DivisionID", dt.divisionID);
		        			}
		        			else
		        				intent.putExtra("BulletinListType", 2);
		        			// Only the row at position 0 is marked isFirst.
		        			if (pos == 0)
		        				intent.putExtra("isFirst", true);
		        			startActivityForResult(intent, CONTENT);	
		            	} else {
		            		v.setBackgroundColor(0x00000000);
		            	}
						return true;
					}
            	});
            } else if (!dt.bMore) {
            	// S DB에서 받은 제목 TextView에 표시
            	((RelativeLayout)row.findViewById(R.id.layout_item)).setVisibility(View.VISIBLE);
            	((LinearLayout)row.findViewById(R.id.layout_more)).setVisibility(View.GONE);
            	((RelativeLayout)row.findViewById(R.id.notic_bar)).setVisibility(View.GONE);
            	if (dt.title.startsWith(getResources().getString(R.string.movieupdate))) {
            		((TextView)row.findViewById(R.id.tv_text)).setText(dt.title.substring(dt.title.indexOf("----------") + 12));
            	} else {
            		((TextView)row.findViewById(R.id.tv_text)).setText(dt.title);
            	}
 
            	// Menu boards always use the menu icon; otherwise content type 2 gets the notice
            	// icon and any other type gets the board icon.
            	if (bMenuList)
            		((ImageView)row.findViewById(R.id.iv_ok)).setImageResource(R.drawable.menu_icon);
                else if (dt.ContentType == 2)
                	((ImageView)row.findViewById(R.id.iv_ok)).setImageResource(R.drawable.notice_icon);
                else
                	((ImageView)row.findViewById(R.id.iv_ok)).setImageResource(R.drawable.bbs_icon);
                
                LinearLayout infolayout = (LinearLayout)row.findViewById(R.id.info_layout);
                
                // Removes these two info views each time a row is bound.
                infolayout.removeView(row.findViewById(R.id.iv_1));
                infolayout.removeView(row.findViewById(R.id.iv_3));
                
                // substring(0,10) keeps the first ten characters of the date and needs datetime to
                // be at least that long. The Customization bit adds the division name.
                if ((myApp.Customization & 0x10) > 0) {
                	((TextView)row.findViewById(R.id.cal_text)).setText(dt.datetime.substring(0,10) + "   " + dt.divisionName);
                } else {
                	((TextView)row.findViewById(R.id.cal_text)).setText(dt.datetime.substring(0,10));
                }
                row.findViewById(R.id.save_indicator).setVisibility(View.GONE);
                ((ImageView)row.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
                
                // The thumbnail keeps pos so imageHandler can match it later. Passing null clears
                // an image left on a recycled row.
                ThumbnailView bImage = ((ThumbnailView)row.findViewById(R.id.iv_img));
                if (dt.bitmap != null) {
                	bImage.setThumbnailImage(pos, new BitmapDrawable(dt.bitmap));
                } else {
                	bImage.setThumbnailImage(pos, null);
                }
               
            	row.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            		v.setBackgroundColor(0x00000000);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		            	} else if (event.getAction() == MotionEvent.ACTION_UP) {
		            		v.setBackgroundColor(0x00000000);
		            		
		        			Intent intent = new Intent(BulletinList.this, Contents.class);
		        			intent.putExtra("ContentID", dt.contentID);
		        			intent.putExtra("InstituteID", myInstituteID);
		        			intent.putExtra("Title", dt.title);
		        			intent.putExtra("Date_Time", dt.datetime);
		        			intent.putExtra("FileName", dt.fileName);
		        			intent.putExtra("ViewCount", dt.review);
		                    intent.putExtra("Index", pos);
		                    intent.putExtra("MorePicCount", dt.morePicCount);
		                    intent.putExtra("Atc", dt.atc);
		        			if (dt.ContentType == 1) {
		        				intent.putExtra("BulletinListType", 1);
		        				intent.putExtra("DivisionID", dt.divisionID);
		        			}
		        			else
		        				intent.putExtra("BulletinListType", 2);
		        			// Only normal rows send their hidden state to Contents.
		        			intent.putExtra("bHidden", dt.bHidden);
		        			if (pos == 0)
		        				intent.putExtra("isFirst", true);
		        			startActivityForResult(intent, CONTENT);	
		            	} else {
		            		v.setBackgroundColor(0x00000000);
		            	}
						return true;
					}
            	});
               	
                // Hidden rows replace the title with a fixed text and hide the thumbnail, info
                // line and list_1. The else branch shows them again, since the row may be recycled
                // from a hidden one.
                if (dt.bHidden) {
                    ((TextView)row.findViewById(R.id.tv_text)).setText("숨기기 처리되었습니다.");
                    row.findViewById(R.id.iv_img).setVisibility(View.GONE);
                    row.findViewById(R.id.info_layout).setVisibility(View.GONE);
                    row.findViewById(R.id.list_1).setVisibility(View.GONE);
                } else {
                    row.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
                    row.findViewById(R.id.list_1).setVisibility(View.VISIBLE);
                }
            } else {
            	// S 더보기 버튼
            	setMoreItem(row);
            	// E 더보기 버튼
            }
            return row;
        }
    }
    
    /**
     * Posts notifyDataSetChanged to listHandler, so it runs later on the main thread no matter
     * which thread calls this.
     */
    public void setListUpdate() {
    	listHandler.post(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
    	});
    }
}
