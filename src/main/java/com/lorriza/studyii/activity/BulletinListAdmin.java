/*
 * Shows a paged, scrollable list of bulletin posts for a division, a whole institute or a menu
 * board, chosen by BulletinListType (1, 2 or 20). A daemon thread runs initialization, which
 * fetches up to 16 entries after the cursor contentID, and then hands the XML string to handler on
 * the main thread. setContentList turns the nodes into ContentData rows in the shared list, adds a
 * placeholder row when a full page came back, and queues thumbnail downloads that come back
 * through imageHandler keyed by content id. Tapping a row opens Contents, the write buttons open
 * Writing, and onActivityResult patches list from what those screens return.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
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

/**
 * The activity is its own click listener for both write buttons; list, listAdapter and mListView
 * share one ArrayList, so any change to list must be followed by setListUpdate to be drawn.
 */
public class BulletinListAdmin extends Activity implements View.OnClickListener {
	/**
	 * 1 shows one division's board, 2 the whole institute's board and 20 the menu board; every
	 * branch in the class tests for these three values.
	 */
	public int BulletinListType;
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell a finished
	 * Writing screen from a closed Contents screen.
	 */
	private static final int WRITING = 0;
	private static final int CONTENT = 2;
	public MainListAdapter listAdapter;
	public ListView mListView;
	public int myInstituteID;
	/**
	 * Holds the posts in display order, pinned notices included, and at the end an optional
	 * placeholder row while more pages may follow.
	 */
	public ArrayList<ContentData> list = null;
	public int divisionID = -1;
	public String divisionName = "";
	public boolean bModified = false, bWriting = false;
	private boolean bListAdd = false;
	/**
	 * contentID is the id of the last post of the newest page and serves as the paging cursor;
	 * oldContentID is the cursor for which a load-more fetch was last started, so one page is
	 * fetched once.
	 */
	private int contentID = 0, oldContentID = 0;
	public static MainList context;
	AndromedaApplication myApp = null;
	Thread mThread = null;
	private Handler listHandler = null;

	/**
	 * Stores the ids, the division name, the list type and the access key kept on the application
	 * object, so onCreate can rebuild the same board after the process is restarted.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){          
	    super.onSaveInstanceState(outState); //Save the UI state changes to the savedInstanceState. 
	    //This bundle will be passed to onCreate if the process is killed and restarted. 
	    outState.putInt("InstituteID", myInstituteID);
	    outState.putInt("DivisionID", divisionID);
	    outState.putString("DivisionName", divisionName);
	    outState.putInt("BulletinListType", BulletinListType);
	    outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
	    
	}
	/**
	 * Reads back the values onSaveInstanceState stored, with -1 for missing ids and 2 (the
	 * institute board) for a missing list type.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	    super.onRestoreInstanceState(savedInstanceState); //Note that we are restoring the state stored in the savedInstanceState Bundle.
	    myInstituteID = savedInstanceState.getInt("InstituteID", -1); 
	    divisionID = savedInstanceState.getInt("DivisionID", -1);
	    divisionName = savedInstanceState.getString("DivisionName");
	    BulletinListType = savedInstanceState.getInt("BulletinListType", 2);
	    myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
	    
	}
	
	
	/**
	 * Both write buttons open Writing for a result. Type 1 sends its type and division id; every
	 * other type is sent as 2, and type 20 adds bMenu, so the menu board shows up as type 2 plus
	 * the bMenu flag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnWriting:
		case R.id.btnWriting2:
			Intent intent = new Intent(this, Writing.class);
			intent.putExtra("InstituteID", myInstituteID);
			if(BulletinListType == 1) {
				intent.putExtra("BulletinListType", 1);
				intent.putExtra("DivisionID", divisionID);
			}else{
				intent.putExtra("BulletinListType", 2);
			}
			if(BulletinListType == 20) {
				intent.putExtra("bMenu", true);
			}
			startActivityForResult(intent, WRITING);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Loads the ids and list type from the launching intent on a fresh start, or from the saved
	 * bundle after a restart, then sets up the header for the list type, binds an empty adapter
	 * and starts the first page download in the background.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (AndromedaApplication) getApplication();
		bWriting = false;
		listHandler = new Handler();
		// A fresh start takes its values from the intent; when an extra is missing, the field's
		// current value is kept, which for divisionID is -1.
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			if(intent != null) {
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				divisionID = intent.getIntExtra("DivisionID", divisionID);
				divisionName = intent.getStringExtra("DivisionName");
				BulletinListType = intent.getIntExtra("BulletinListType", 2);
			}
		}else{
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			divisionID = savedInstanceState.getInt("DivisionID", -1);
			divisionName = savedInstanceState.getString("DivisionName");
			BulletinListType = savedInstanceState.getInt("BulletinListType", 2);
			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		}
		setContentView(R.layout.mainlist);
		// Only the three known list types change the header; any other value leaves the layout as
		// inflated.
		if(BulletinListType == 1) {
			((TextView) findViewById(R.id.name)).setText(divisionName);
	    	((ImageView) findViewById(R.id.text_layout)).setBackgroundResource(R.drawable.bbsboard);
	    	((ImageView) findViewById(R.id.top_image)).setBackgroundResource(R.drawable.bbsi);
		}else if(BulletinListType == 2) {
			((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.bulletinall));
			((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.top_writing)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.btnLayout)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.r_back)).setVisibility(View.GONE);
	    	((ImageView) findViewById(R.id.top_image)).setBackgroundResource(R.drawable.bbsi2);
		}else if(BulletinListType == 20) {
			((TextView) findViewById(R.id.name)).setVisibility(View.GONE);
	    	((ImageView) findViewById(R.id.text_layout)).setBackgroundResource(R.drawable.bbsboard3);
	    	((ImageView) findViewById(R.id.top_image)).setBackgroundResource(R.drawable.bbsi3);
		}
		
		((Button) findViewById(R.id.btnWriting)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWriting2)).setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);

		// The adapter wraps this very list object, so later adds and removes on list are what the
		// ListView shows once notifyDataSetChanged runs.
		list = new ArrayList<ContentData>();
		listAdapter = new MainListAdapter(BulletinListAdmin.this, list);
		mListView.setAdapter(listAdapter);

		// A daemon thread does not keep the process alive; CleanUp interrupts it when the screen
		// closes.
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
		
		// When the application flag fromShare is set, the Writing screen is opened at once, with
		// the same extras the write buttons send.
		if(myApp.fromShare)
		{
			Intent intent = new Intent(this, Writing.class);
			intent.putExtra("InstituteID", myInstituteID);
			if(BulletinListType == 1) {
				intent.putExtra("BulletinListType", 1);
				intent.putExtra("DivisionID", divisionID);
			}else{
				intent.putExtra("BulletinListType", 2);
			}
			if(BulletinListType == 20) {
				intent.putExtra("bMenu", true);
			}
			startActivityForResult(intent, WRITING);
		}
	}
	
	/**
	 * Puts a scroll listener on the whole ListView. It is called each time a load-more row is
	 * bound, each call replacing the last listener, and it asks for the next page once the last
	 * row is on screen.
	 */
	public void setListViewScroll(final View viewMore) {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            /**
             * 스크롤이 각 state로 바뀌었을때 callback됩니다.
             * 
             * @param view view
             * @param scrollState 스크롤 state, SCROLL_STATE_TOUCH_SCROLL(Touch
             *        스크롤 중), SCROLL_STATE_IDLE (Touch 않을때), SCROLL_STATE_FLING
             *        (손을 때었을때, 스크롤 중)
             */
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            /**
             * 스크롤시 callback으로, Scroll중에 계속 호출이 됩니다.
             * 
             * @param view view
             * @param firstVisibleItem 현재 스크린의 첫번째 Item 번호
             * @param visibleItemCount 현재 스크린에 보이는 Item 갯수
             * @param totalItemCount 전체 Item 갯수
             */
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // 전체 카운트가 0이면 무시
                if (totalItemCount > 0) {
                    // 첫번째item번호 + 보여지는item번호 == 전체item번호이면
                    // 즉 가장 아래 스크롤 되었다면 실행
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    	
                    	//다음글 업데이트 스레드 실행
                    	startThreadMoreItem(viewMore);
                    }
                }
            }
        });
    }
	
	/**
	 * Runs on the background thread: it does the blocking download and posts the XML string to
	 * handler with what 0, so the parsing and list changes happen on the main thread.
	 */
	private Runnable initialization = new Runnable() {
        public void run() {
    		String str = setDownloadData();
            // Example: a page of XML comes back as msg.obj with what 0, and handler sends it on to
            // setContentList.
            Message msg = Message.obtain(handler,0,0,0,str);
            handler.sendMessage(msg);
        }
    };
	
	/** 다음 목록 페이지(XML)를 서버에서 받아온다. */
    private String setDownloadData()
    {
        // For a list type other than 1, 2 or 20, no request is made and result keeps its initial
        // value.
        String result = "";
        boolean bStart = false;
        // bStart is true only while list is still empty, marking the first page; later calls pass
        // the current contentID cursor so the server continues after the last post shown.
        if(list.size() <= 0)
        	bStart = true;
        // The second argument, 16, is the page size; setContentList shows at most 15 of them and
        // treats a full 16 as a sign that more posts follow.
        if(BulletinListType == 1) {
        	result = DBHandler.SelectBulletinListContentsByDivisionWithSave("http://dbserver.example", 16, divisionID, bStart, contentID);
        }else if(BulletinListType == 2) {
        	result = DBHandler.SelectBulletinListContentsByInstituteWithSave("http://dbserver.example", 16, myInstituteID, bStart, contentID);
        }else if(BulletinListType == 20) {
        	result = DBHandler.SelectMenuListContentsByInstituteWithSave("http://dbserver.example", 16, myInstituteID, bStart, contentID);
        }

        return result;
    }

    /**
     * An adapter over the activity's list; getView draws one of three kinds of row from the same
     * item layout by showing one of its sub-layouts and hiding the other two.
     */
    public class MainListAdapter extends ArrayAdapter {
        public ArrayList<ContentData> mItem;
		public LayoutInflater mLi = null;
        
    	/**
    	 * The layout resource id 0 passed to the superclass is never used, since getView inflates
    	 * mainlist_item itself.
    	 */
    	public MainListAdapter(Activity context,ArrayList<ContentData> items) {
            super(context,0,items);
            mLi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItem = items;
        }

        /**
         * A row with bUp 1 is drawn as a pinned notice bar, a row whose bMore is false as a normal
         * post, and any other row as the load-more row. Recycled views are reused, so each branch
         * sets the visibility of all three sub-layouts again.
         */
        @Override
        public View getView(final int pos, View convertView,ViewGroup parent) {
        	final ContentData dt = mItem.get(pos);
            // Only a null convertView is inflated; a recycled view keeps its old text, image and
            // touch listener until the branch below overwrites them.
            if(convertView == null) {
                convertView = mLi.inflate(R.layout.mainlist_item, parent,false);
            }
            
            if(dt.bUp == 1) {
            	((RelativeLayout) convertView.findViewById(R.id.layout_item)).setVisibility(View.GONE);
            	((LinearLayout) convertView.findViewById(R.id.layout_more)).setVisibility(View.GONE);
            	((RelativeLayout) convertView.findViewById(R.id.notic_bar)).setVisibility(View.VISIBLE);
            	// Titles starting with the movieupdate string are cut: the text kept starts 12
            	// characters after the start of the run of ten dashes, so the dashes and the next
            	// two characters are dropped too.
            	if(dt.title.startsWith(getResources().getString(R.string.movieupdate))) {
                	((TextView) convertView.findViewById(R.id.notic_bar_text)).setText(dt.title.substring(dt.title.indexOf("----------")+12));
            	}else{
                	((TextView) convertView.findViewById(R.id.notic_bar_text)).setText(dt.title);
            	}
            	// The listener handles every touch phase and returns true, so the row takes all
            	// its events; only ACTION_UP opens the post, and the other phases reset the
            	// background to transparent.
            	convertView.setOnTouchListener(new View.OnTouchListener() {

        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
        				if (event.getAction() == MotionEvent.ACTION_DOWN) {
        					v.setBackgroundColor(0x00000000);
        				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        				} else if (event.getAction() == MotionEvent.ACTION_UP) {
        					v.setBackgroundColor(0x00000000);
        					Intent intent = new Intent(BulletinListAdmin.this, Contents.class);
        					intent.putExtra("ContentID", dt.contentID);
        					intent.putExtra("InstituteID", myInstituteID);
        					if(BulletinListType == 1) {
        						intent.putExtra("BulletinListType", 1);
        						intent.putExtra("DivisionID", divisionID);
        					}else{
        						intent.putExtra("BulletinListType", 2);
        					}
        					if(BulletinListType == 20) {
        						intent.putExtra("bMenu", true);
        					}
        					intent.putExtra("Title", dt.title);
        					intent.putExtra("Date_Time", dt.datetime);
        					intent.putExtra("FileName", dt.fileName);
        					
        					intent.putExtra("ViewCount", dt.review);
        					
        					intent.putExtra("Index", pos);
        					intent.putExtra("MorePicCount", dt.morePicCount);
        					intent.putExtra("IsSent", dt.isSent);
        					intent.putExtra("Atc", dt.atc);
        					// pos is sent as Index, and Contents returns it so onActivityResult
        					// knows which list entry to update or remove; the first row also gets
        					// isFirst.
        					if(pos == 0)
        						intent.putExtra("isFirst", true);
        					startActivityForResult(intent, CONTENT);
        				} else {
        					v.setBackgroundColor(0x00000000);
        				}
        				return true;
        			}
        		});
            }else if(dt.bMore == false) {
                ((RelativeLayout) convertView.findViewById(R.id.layout_item)).setVisibility(View.VISIBLE);
            	((LinearLayout) convertView.findViewById(R.id.layout_more)).setVisibility(View.GONE);
            	((RelativeLayout) convertView.findViewById(R.id.notic_bar)).setVisibility(View.GONE);
            	// Same title cut as for pinned notices: for a movieupdate title, the text kept
            	// starts 12 characters after the first ten-dash run.
            	if(dt.title.startsWith(getResources().getString(R.string.movieupdate))) {
                	((TextView) convertView.findViewById(R.id.tv_text)).setText(dt.title.substring(dt.title.indexOf("----------")+12));
            	}else{
                	((TextView) convertView.findViewById(R.id.tv_text)).setText(dt.title);
            	}
            	// Views of 10 or more are appended straight to the label, while smaller counts get
            	// a space in front: 7 shows as label plus " 7", 12 as label plus "12", and 0 or
            	// less as label plus " 0".
            	if(dt.review > 0) {
            		int review = dt.review;
            		if(review >= 10)
            			((TextView) convertView.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views)+review);
            		else
            			((TextView) convertView.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views)+" "+review);
            	}
            	else
            		((TextView) convertView.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views)+" 0");
            	// Menu boards always show the menu icon; on the other boards a ContentType of 2
            	// gets the notice icon and any other value the board icon.
            	if(BulletinListType == 20) {
            		((ImageView) convertView.findViewById(R.id.iv_ok)).setImageResource(R.drawable.menu_icon);
            	}else{
                    if (dt.ContentType == 2)
                    	((ImageView) convertView.findViewById(R.id.iv_ok)).setImageResource(R.drawable.notice_icon);
                    else
                    	((ImageView) convertView.findViewById(R.id.iv_ok)).setImageResource(R.drawable.bbs_icon);
            	}
                ((TextView) convertView.findViewById(R.id.cal_text)).setText(dt.datetime.substring(0,10));
                // isSent 1 hides the save indicator; any other value shows it. The date cell above
                // shows only the first ten characters of datetime, so datetime must be at least
                // ten characters long.
                if(dt.isSent == 1)
                	convertView.findViewById(R.id.save_indicator).setVisibility(View.GONE);
                else
                	convertView.findViewById(R.id.save_indicator).setVisibility(View.VISIBLE);
                ((ImageView) convertView.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
                // The thumbnail view is tagged with the row position; imageHandler later matches a
                // finished download to a visible row through getDataIndex, and a null image clears
                // what a recycled view showed before.
                ThumbnailView tv2 = (ThumbnailView)convertView.findViewById(R.id.iv_img);
                if(dt.bitmap != null)
                	tv2.setThumbnailImage(pos, new BitmapDrawable(dt.bitmap));
                else
                	tv2.setThumbnailImage(pos, null);
                
            	// Same touch handling as the pinned notice row: every event is taken, and
            	// ACTION_UP opens Contents with this post's fields and position.
            	convertView.setOnTouchListener(new View.OnTouchListener() {
        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
        				if (event.getAction() == MotionEvent.ACTION_DOWN) {
        					v.setBackgroundColor(0x00000000);
        				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        				} else if (event.getAction() == MotionEvent.ACTION_UP) {
        					v.setBackgroundColor(0x00000000);
        					Intent intent = new Intent(BulletinListAdmin.this, Contents.class);
        					intent.putExtra("ContentID", dt.contentID);
        					intent.putExtra("InstituteID", myInstituteID);
        					if(BulletinListType == 1) {
        						intent.putExtra("BulletinListType", 1);
        						intent.putExtra("DivisionID", divisionID);
        					}else{
        						intent.putExtra("BulletinListType", 2);
        					}
        					if(BulletinListType == 20) {
        						intent.putExtra("bMenu", true);
        					}
        					intent.putExtra("Title", dt.title);
        					intent.putExtra("Date_Time", dt.datetime);
        					intent.putExtra("FileName", dt.fileName);
        					
        					intent.putExtra("ViewCount", dt.review);
        					
        					intent.putExtra("Index", pos);
        					intent.putExtra("MorePicCount", dt.morePicCount);
        					intent.putExtra("IsSent", dt.isSent);
        					intent.putExtra("Atc", dt.atc);
        					if(pos == 0)
        						intent.putExtra("isFirst", true);
        					startActivityForResult(intent, CONTENT);
        				} else {
        					v.setBackgroundColor(0x00000000);
        				}
        				return true;
        			}
        		});
            } else {
            	// The load-more row also puts the scroll listener on the ListView, so reaching the
            	// bottom fetches the next page.
            	setMoreItem(convertView);
            }
            
            return convertView;
        }
    }
    
    /**
     * Runs on the main thread for each finished thumbnail. It stores the bitmap on the matching
     * ContentData, then puts it into the first visible row whose thumbnail has that list index and
     * no image yet.
     */
    public Handler imageHandler = new Handler(){  
		 public void handleMessage(Message message) {
			 Bitmap aImg = (Bitmap)message.obj; 
			 if(aImg != null){
				 // message.what is the post's content id: rows may have come, gone or moved since its download was queued
				 int index = ContentData.position(list, message.what);
				 // A negative index means the post is no longer in list, so the bitmap is dropped.
				 if(index < 0)
					 return;
	 
				 ContentData data = list.get(index);   
				 data.bitmap = aImg;
		
				 // Only the views on screen are searched; a row off screen gets the stored bitmap
				 // from getView when it is bound again.
				 int count = mListView.getChildCount();
				 for(int i = 0; i < count ; i++) {
					 View v = mListView.getChildAt(i);
					 if(v != null){
						 ThumbnailView tv = (ThumbnailView)v.findViewById(R.id.iv_img);  
			
						 // Stopping at the first match keeps one bitmap from being set twice; a
						 // view that already has an image is skipped.
						 if(  tv.getDataIndex()== index  &&  tv.getSetImage()==false){ 
							 tv.setThumbnailImage(index, new BitmapDrawable(data.bitmap) );
							 break; 
						 }
					 }  
				 }
			 }
		  }
	};  
    
	/** 다운로드 결과를 받아 목록에 반영한다. */
    private Handler handler = new Handler() {
		// Only what 0, the download result posted by initialization, is handled; other messages
		// are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
	    	        // Get results
					String result = (String)msg.obj;
					setContentList(result);
					break;
			}
			
		};
		
    };
    
    /**
     * Runs on the main thread with one page of XML and adds its posts to list. A full page of 16
     * nodes adds 15 posts and a placeholder; a shorter page adds every node and no placeholder. On
     * a later page, the last entry of list, the placeholder from the page before, is removed
     * before the new posts are added, and contentID moves to the last post read.
     */
    public void setContentList(String result) {
    	if(result != "") {
        	try {
                NodeList nodelist = Helper.getXMLNodeList(result);
                // A null or empty node list leaves list as it is, and only the loading indicator
                // is hidden.
                if(nodelist != null && nodelist.getLength() != 0) {
                    int len = nodelist.getLength();
                    // Example: 16 nodes give len 15 and bListAdd true; 9 nodes give len 9 and
                    // bListAdd false.
                    if(len == 16) {
                    	bListAdd = true;
                    	len = 15;
                    }
                    else
                    	bListAdd = false;
                    // startNum 1 marks the first page. On later pages the last entry is removed:
                    // after a first page of 15 posts plus the placeholder, oldSize is 16 and index
                    // 15 goes before new posts are added.
                    int startNum = 0;
                    int oldSize = list.size();
                    if(oldSize <= 0)
                    	startNum = 1;
                    else
                    	list.remove(oldSize-1);
                    int lastContentID = 0;
                    for(int i = 0; i < len; i++) {
	                        // Attributes are read by position, 0 to 9, as id, title, datetime,
	                        // fileName, review, ContentType, morePicCount, isSent, atc and bUp; a
	                        // missing attribute or a number that does not parse throws, and the
	                        // catch below logs it, keeping the rows added so far.
	                        NamedNodeMap attr = nodelist.item(i).getAttributes();
	                        int contentID = Integer.parseInt(attr.item(0).getNodeValue());
	                        lastContentID = contentID;
	                        String title = attr.item(1).getNodeValue();
	                        String datetime = attr.item(2).getNodeValue();
	                        String fileName = attr.item(3).getNodeValue();
	                        int review = Integer.parseInt(attr.item(4).getNodeValue());
	                        int ContentType = Integer.parseInt(attr.item(5).getNodeValue());
	                        int morePicCount = Integer.parseInt(attr.item(6).getNodeValue());
	                        int isSent = Integer.parseInt(attr.item(7).getNodeValue());
	                        String atc = attr.item(8).getNodeValue();
	                        int bUp = Integer.parseInt(attr.item(9).getNodeValue());
	                        ContentData data = new ContentData(contentID, title, datetime, fileName, review, ContentType, "", morePicCount, isSent);
	                        data.atc = atc;
	                        data.bUp = bUp;
	                        list.add(data);
	                        // On a later page, the first new row switches the ListView to normal
	                        // transcript mode and asks for a redraw; transcript mode is set back
	                        // to disabled once the page is in.
	                        if(startNum != 1 && i == 0)
	                        {
						        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        		setListUpdate();
	                        }
                    }
                    // The placeholder is added only after a full page and stands as the last row
                    // until the next page removes it.
                    if(bListAdd == true)
                        list.add(new ContentData(0, "", "", "", 0, 0, "", true, 0));
                    // The first page is drawn with one update once all its rows are in; later
                    // pages had their update asked for at their first row.
                    if(startNum == 1)
                    {
                        setListUpdate();
                    }else{
                    	mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                    // The last post read becomes the cursor for the next fetch and lets
                    // startThreadMoreItem start a new fetch.
                    this.contentID = lastContentID;
                    
                	ImageDownloader downloader = ImageDownloader.getInstance();
    				
            	    String urlStr ="";
        	        
        	        // 새로 추가된 항목만 썸네일을 받는다.
        	        int first = 0;
        	        // Only the new rows get thumbnails. On a later page they start where the
        	        // placeholder was: oldSize 16 gives first 15, and a page of len 15 covers
        	        // indexes 15 to 29.
        	        if(startNum != 1)
        	        	first = oldSize-1;
                    for(int i = first; i < first + len; i++) {
                    	ContentData data = list.get(i);

        	            // Division boards take thumbnails from the division's small-image folder
        	            // and all other types from the institute-wide All folder; each request
        	            // carries the content id, which imageHandler uses to find the row.
        	            if(this.BulletinListType == 1)
                            urlStr  = "http://dbserver.example/images/"+this.myInstituteID+"/Bulletin/"+this.divisionID+"/small/"+data.fileName;
                        else 
                            urlStr  = "http://dbserver.example/images/"+this.myInstituteID+"/Bulletin/All/small/"+data.fileName;
                        
                    	downloader.addQueue(new ImageDownloader.ImageVO(urlStr , BulletinListAdmin.this, data.contentID, imageHandler));
                    }
                }
        	}catch(Exception e) {
                Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
        	}
    	}else{
        	// Otherwise a network-failure warning dialog is shown, run on the UI thread.
        	runOnUiThread(new Thread(new Runnable() {

				public void run() {
					new AlertDialogBuilder(BulletinListAdmin.this).setTitle("Warning").setMessage(getResources().getString(R.string.networkfail)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
				}
        	}));
    	}
    	   
        // 로딩 표시를 숨긴다.
        runOnUiThread(new Thread(new Runnable() {
            public void run() {
        				((ProgressBar)findViewById(R.id.loading)).setVisibility(View.GONE);
            }
        }));
        
	}
	
	/**
	 * Uses the returned extras to change list in place, with no new download. Any result other
	 * than RESULT_OK is ignored, so a screen closed without a result leaves the list as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != RESULT_OK)
			return;
		
		// Index is the position the row sent to Contents when it was tapped. The size checks below
		// skip an index at or past the end of list.
		if(requestCode == CONTENT) {
			// A deleted post is removed from list, and handling ends there; the saved, modified
			// and view-count extras are read only when nothing was deleted.
			if(data.getBooleanExtra("bDeleted", false) != false) {
				int index = data.getIntExtra("Index", -1);
				if(list.size() > index)
				{
					list.remove(index);
				}
				setListUpdate();
			}else{
				// Setting isSent to 1 hides the row's save indicator when it is drawn again.
				if(data.getBooleanExtra("bSaved", false) != false) {
					int index = data.getIntExtra("Index", -1);
					if(list.size() > index)
					{
						list.get(index).isSent = 1;
					}
					setListUpdate();
				}
				
				// A changed post keeps its place. Its title, file name and extra picture count are
				// updated, and a new thumbnail is queued for its possibly new file.
				boolean bModify = data.getBooleanExtra("bModified", false);
				int index = data.getIntExtra("Index", -1);
				if(bModify != false) {
					String title = data.getStringExtra("Title");
					String datetime = data.getStringExtra("Date_Time");
					String fileName = data.getStringExtra("FileName");
					int morePicCount = data.getIntExtra("MorePicCount", 0);
					if(list.size() > index)
					{
						list.get(index).title = title;
						list.get(index).fileName = fileName;
						list.get(index).morePicCount = morePicCount;
						ImageDownloader downloader = ImageDownloader.getInstance();
						
					    String urlStr = "";
						ContentData data2 = list.get(index);
				        if(this.BulletinListType == 1) {
				            urlStr  = "http://dbserver.example/images/"+this.myInstituteID+"/Bulletin/"+this.divisionID+"/small/"+data2.fileName;
				        }
				        else {
				            urlStr  = "http://dbserver.example/images/"+this.myInstituteID+"/Bulletin/All/small/"+data2.fileName;
				        }
				        downloader.addQueue(new ImageDownloader.ImageVO(urlStr, BulletinListAdmin.this, data2.contentID, imageHandler));
					}
				}
				// The view count from Contents always replaces the stored one, defaulting to 0
				// when the extra is missing.
				int viewCount = data.getIntExtra("ViewCount", 0);
				if(list.size() > index)
					list.get(index).review = viewCount;
				setListUpdate();
			}
			return;
		}
		
		// A new post from Writing is built from the returned extras with view count 0 and
		// ContentType 1 on a division board or 2 otherwise, and isSent defaults to 1.
		if(requestCode == WRITING) {
			boolean bUp = false;
			int contentID = data.getIntExtra("ContentID", -1);
			String title = data.getStringExtra("Title");
			String datetime = data.getStringExtra("Date_Time");
			String fileName = data.getStringExtra("FileName");
			ContentData item;
			int morePicCount = data.getIntExtra("MorePicCount", 0);
			int isSent = data.getIntExtra("IsSent", 1);
	        if(this.BulletinListType == 1) {
	            item = new ContentData(contentID, title, datetime, fileName, 0, 1, "", morePicCount, isSent);
	        }
	        else {
	            item = new ContentData(contentID, title, datetime, fileName, 0, 2, "", morePicCount, isSent);
	        }
	        item.atc = data.getStringExtra("Atc");

			// 고정 공지(bUp) 뒤, 첫 일반 글 앞에 새 글을 넣는다.
			int i = 0;
			// The new post goes in front of the first entry with bUp 0, so pinned notices stay on
			// top; if every entry is pinned or list is empty, it is appended.
			for(i = 0; i < list.size(); i++) {
				if(list.get(i).bUp == 0)
				{
					list.add(i, item);
					bUp = true;
					break;
				}
			}
			// Example: with list [pinned, pinned, post], the loop stops at index 2 and the new
			// post becomes index 2.
			if(bUp == false)
				list.add(item);
			setListUpdate();
			ImageDownloader downloader = ImageDownloader.getInstance();

		    String urlStr ="";
	        if(this.BulletinListType == 1)
	            urlStr  = "http://dbserver.example/images/"+this.myInstituteID+"/Bulletin/"+this.divisionID+"/small/"+fileName;
	        else 
	            urlStr  = "http://dbserver.example/images/"+this.myInstituteID+"/Bulletin/All/small/"+fileName;
            downloader.addQueue(new ImageDownloader.ImageVO(urlStr, this, item.contentID, imageHandler));
			// bWriting makes CleanUp return RESULT_OK to the caller, so it knows the board
			// changed.
			bWriting = true;
		}
	}
    
    /**
     * Shows only the load-more part of the item layout, takes all touches without acting on them,
     * and puts the scroll listener on the ListView that starts the next page fetch.
     */
    public void setMoreItem(View view) {
    	((RelativeLayout) view.findViewById(R.id.layout_item)).setVisibility(View.GONE);
    	((LinearLayout) view.findViewById(R.id.layout_more)).setVisibility(View.VISIBLE);
    	((RelativeLayout) view.findViewById(R.id.notic_bar)).setVisibility(View.GONE);
    	view.setBackgroundColor(0x00000000);
    	// The listener is put on the ListView, not on this row, and it replaces any listener set
    	// before.
    	setListViewScroll(view);
    	
    	view.setOnTouchListener(new View.OnTouchListener() {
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
    
    /**
     * Called on each scroll event that reaches the bottom; it starts a fetch only when the cursor
     * has moved since the last one it started. Example: after a page ending at id 120, the first
     * bottom scroll sets oldContentID to 120 and fetches, and later bottom scrolls do nothing
     * until a new page moves contentID.
     */
    public void startThreadMoreItem(View view) {
    	if(oldContentID != contentID)
    	{
    		oldContentID = contentID;
			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
    	}
    }

    /**
     * Stops the background download and the image queue, then sets the result: RESULT_OK if a post
     * was written or bModified is set, RESULT_CANCELED otherwise, and finishes. It runs from both
     * onBackPressed and onDestroy.
     */
    public void CleanUp() {
    	if(mThread != null)
    		if(mThread.isAlive())
    			mThread.interrupt();
    	ImageDownloader downloader = ImageDownloader.getInstance();
    	if(downloader != null)
    		downloader.stopDownload();
    	
    	// The result intent carries no extras; only its result code tells the caller whether
    	// anything changed.
    	Intent intent = new Intent();
		if(bModified || bWriting)
			setResult(RESULT_OK, intent);
		else
			setResult(RESULT_CANCELED, intent);
	    finish();
    }
	
	/**
	 * On the institute board back asks for confirmation; on confirm the screen goes back, cleans
	 * up, cancels all of the app's notifications and finishes. Other boards go back and clean up
	 * at once.
	 */
	public void onBackPressed() {
		if(BulletinListType == 2) {
				new AlertDialogBuilder(BulletinListAdmin.this).setTitle(getResources().getString(R.string.quit)).setMessage(getResources().getString(R.string.askexit)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					BulletinListAdmin.super.onBackPressed();
					CleanUp();
					NotificationManager notificationmanager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
					notificationmanager.cancelAll();
					BulletinListAdmin.this.finish();
				}
				}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}else
		{
			super.onBackPressed();
			CleanUp();
		}
	}
	
	/**
	 * Makes sure the thread and image queue are stopped however the activity ends.
	 */
	public void onDestroy() {
		CleanUp();
		super.onDestroy();
	}

	/**
	 * Posts notifyDataSetChanged to the main-thread handler made in onCreate, so the redraw runs
	 * after the current main-thread work returns, not during the call.
	 */
	public void setListUpdate() {
		listHandler.post(new Runnable() {
				public void run() {
					listAdapter.notifyDataSetChanged();
				}
		});		
	}
}
