/*
 * Shows a paged list of info rows fetched from the server, as one screen whose data comes from a
 * background thread. `onCreate` reads the intent extras, sets up the list and starts a thread
 * running `initialization`. That thread calls `setDownloadData` for the network query and passes
 * the XML string to `handler`, which runs `setContentList` on the UI thread. `setContentList`
 * parses the rows into the shared `list`, records the last row ID in `infoID` for the next page's
 * query, and queues thumbnail downloads whose results arrive in `imageHandler` keyed by list
 * position.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InfoListView extends Activity{
	public static MainList context;
	public InfoListAdapter listAdapter = null;
	public ListView mListView = null;
	public int myInstituteID = -1;
	public int infoType = -1;
	public ArrayList<InfoData> list = null;
	private boolean bListAdd = false;
	/**
	 * ID of the last row of the most recent page; it is passed to the server query so the next
	 * fetch continues after it.
	 */
	private int infoID = 0;
	/**
	 * Last `infoID` for which a further fetch was started; `startThreadMoreItem` compares against
	 * it.
	 */
	private int oldInfoID = 0;
	AndromedaApplication myApp = null;
	Thread mThread = null;

	private Handler listHandler = null;

	public String myInstituteStartDate = "201312";


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (AndromedaApplication) getApplication();

		// Created here on the UI thread, so runnables posted by `setListUpdate` run there.
		listHandler = new Handler();

		Intent intent = getIntent();
		if(intent != null){
			myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
			infoType = intent.getIntExtra("InfoType", -1);
			// Expected to start with six digits, year then month, because `setDownloadData` parses
			// characters 0–4 and 4–6 of it.
			myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
		}


		setContentView(R.layout.mainlist);

		findViewById(R.id.center_image).setVisibility(View.VISIBLE);
		findViewById(R.id.top_image).setVisibility(View.GONE);
		findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		findViewById(R.id.btnLayout).setVisibility(View.GONE);
		findViewById(R.id.llayout).setVisibility(View.GONE);

		// Each known type sets its own title string and background images; any other value keeps
		// the layout defaults.
		if(infoType==1){
			((TextView)findViewById(R.id.name)).setText(getResources().getString(R.string.edumaterial));
			((RelativeLayout)findViewById(R.id.r_back)).setBackgroundResource(R.drawable.eduinfo_bg);
			((ImageView)findViewById(R.id.center_image)).setBackgroundResource(R.drawable.eduinfo_pic);
		}
		else if(infoType==2){
			((TextView)findViewById(R.id.name)).setText(getResources().getString(R.string.eduinfo));
			((RelativeLayout)findViewById(R.id.r_back)).setBackgroundResource(R.drawable.apptip_bg);
			((ImageView)findViewById(R.id.center_image)).setBackgroundResource(R.drawable.apptip_pic);
		}
		else if(infoType==3){
			((TextView)findViewById(R.id.name)).setText(getResources().getString(R.string.b2news));
			((RelativeLayout)findViewById(R.id.r_back)).setBackgroundResource(R.drawable.news_bg);
			((ImageView)findViewById(R.id.center_image)).setBackgroundResource(R.drawable.news_pic);
		}

		mListView = (ListView)findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);
		list = new ArrayList<InfoData>();


		// The adapter holds this same list instance, so rows appended in `setContentList` appear
		// once `notifyDataSetChanged` runs.
		listAdapter = new InfoListAdapter(InfoListView.this, list);

		mListView.setAdapter(listAdapter);

		mThread = new Thread(initialization);
		// As a daemon thread, it does not keep the process alive if the activity goes away
		// mid-download.
		mThread.setDaemon(true);
		mThread.start();
	}

	private Runnable initialization = new Runnable() {
		public void run() {
			// The blocking network call runs on this worker thread, and only its result string
			// crosses to the UI thread, as `msg.obj` with `what` 0.
			handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
		}
	};

	/**
	 * Built during activity construction, so its messages are handled on the UI thread, where
	 * `setContentList` may change views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					setContentList((String)msg.obj);
			}
		}
	};
	
	private String setDownloadData() {
		
		// True only before any page has been loaded; it tells the server query that this is the
		// first request.
		boolean bfirst = (list.size()<=0);
		
		if(infoType==1){
			
			//課程開始到現在的月份
    		int startdate = Integer.parseInt(myInstituteStartDate.substring(0, 4))*12
					+ Integer.parseInt(myInstituteStartDate.substring(4, 6));
    		
    		String nowDate = DBHandler.GetTimeFromServer("http://dbserver2.studyhub.example");
    		nowDate = nowDate.replaceAll("\\n", "");
    		// The first two underscore-separated fields are read as year and month, e.g. "2014_03"
    		// gives 2014*12+3 = 24171.
    		String nowdate[] = nowDate.split("_");
    		int nowDateInt = Integer.parseInt(nowdate[0])*12
    				+ Integer.parseInt(nowdate[1]);
    		
    		
    		// The count is inclusive, e.g. 24171 - 24168 + 1 = 4, so the start month itself is
    		// month 1.
    		int month = (nowDateInt-startdate)+1;
    		
		
			
			// A start date later than the server date would give zero or less; this clamps it to
			// month 1.
			if(month<=0) month = 1;
			return DBHandler.SelectInfoListByType("http://dbserver2.studyhub.example", month, infoType, bfirst, infoID);
		}
		
		else{
			// Types other than 1 pass a fixed 1000 in the month position instead of computing one.
			return DBHandler.SelectInfoListByType("http://dbserver2.studyhub.example", 1000, infoType, bfirst, infoID);
		}
	}

	
    /**
     * Appends one page of `row` elements to the list and schedules their thumbnails. An empty
     * result shows a network warning dialog. Parse errors are only logged. The loading bar is
     * hidden in every case.
     */
    public void setContentList(String data){
        if(data!="" ) 
        {
            // parse the xml data to get the message list and load it on the listview
            try 
            {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Entity references stay as nodes rather than having their replacement text
				// expanded into the tree.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream is = new ByteArrayInputStream(data.getBytes("utf-8"));
                Document doc = db.parse(is);
                Element element = doc.getDocumentElement();
                NodeList nl = element.getElementsByTagName("row");
                Node node = null;

                // 取得資料的筆數
                // get list size
                int nodesize = nl.getLength();

                boolean bFirst = false;
                // A page with no rows leaves the list, `infoID` and the scroll mode unchanged.
                if (nodesize != 0){
                	bListAdd = false;
                	int oldSize = list.size();
                	
                	if(oldSize<=0){
        				bFirst = true;
            		}
            		else{
            			// On later pages, the last existing entry is removed before the new rows
            			// are appended.
            			list.remove(oldSize-1);
            		}
                	int lastID = 0;
                    for ( int i = 0 ; i < nodesize ; i++ )
                    {
                		node = nl.item(i);
                		NamedNodeMap map = node.getAttributes();
                		// Attributes are read by position rather than by name: item 0 is parsed as
                		// the row ID, items 1 and 2 as texts, and item 3 as the path used for the
                		// page and thumbnail.
                		lastID = Integer.parseInt(map.item(0).getNodeValue());
                    	String str = map.item(1).getNodeValue();
                    	String str2 = map.item(2).getNodeValue();
                    	String url = map.item(3).getNodeValue();
						list.add(new InfoData(lastID, str, str2, url, infoType));

						// listview置頂
                    	if(!bFirst && i==0){
                    		// On later pages, transcript mode is switched to normal once, at the
                    		// first appended row, and an adapter refresh is posted; after the loop
                    		// the mode is set back to disabled.
                    		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    		setListUpdate();
                    	}
                    }

                    if(bListAdd){
                    	list.add(new InfoData(0, "", "", "", 0, true));
                    }

                    // 第一次資料下載
                	if(bFirst){
                    	setListUpdate();
                	}
                	// 非第一次下載恢復listview的捲動方式
                	else{
                		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                	}

                	// Becomes the paging position for the next query and lets
                	// `startThreadMoreItem` see that a new page arrived.
                	infoID = lastID;

                    // get image thumbnail
					ImageDownloader imageDownloader = ImageDownloader.getInstance();
					int startidx = 0;
					int endidx = nodesize;
					// New rows start where the removed entry was, e.g. `oldSize` 11, after the
					// removal 10 entries, plus 10 rows gives positions 10 to 19, so the range is
					// 10 to 20.
					if(!bFirst){
						startidx = oldSize-1;
						endidx = nodesize+startidx;
					}
					for(int i=startidx;i<endidx;i++){
						// The list position `i` travels with the request so `imageHandler` can
						// attach the bitmap to the right `InfoData`.
						String str = "http://dbserver2.studyhub.example/"+list.get(i).url+".jpg";
						ImageDownloader.ImageVO imageVO_P1 = new ImageDownloader.ImageVO(str,this,i,imageHandler);
						imageDownloader.addQueue(imageVO_P1);
					}
				}
            } 
            catch(Exception e) 
            {
            	// Rows appended before the failure stay in the list.
            	Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
            }
        }else{
        	new AlertDialogBuilder(this).setTitle("Warning").setMessage(getResources().getString(R.string.networkfail)).setPositiveButton(getResources().getString(R.string.confirm) , null).show();
        }


        ((ProgressBar)findViewById(R.id.loading)).setVisibility(View.GONE);

    }
	
	

	// 顯示"更多"項目
	public void setMoreItem(View item){
		((RelativeLayout)item.findViewById(R.id.layout_item)).setVisibility(View.GONE);
		((LinearLayout)item.findViewById(R.id.layout_more)).setVisibility(View.VISIBLE);
		// The touch listener returns true for every event, so the row consumes all touches and its
		// background stays transparent.
		item.setBackgroundColor(0x00000000);
		item.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 按下去
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundColor(0x00000000);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
				}
				// 放開
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setBackgroundColor(0x00000000);
				}
				else
				{
					v.setBackgroundColor(0x00000000);
				}
				return true;
			}
		});
	}
	
	
	// 開啟thread抓下一頁的新資料
	public void startThreadMoreItem(View v){
		// A new fetch starts only after the previous one has advanced `infoID`, so repeated taps
		// before a page arrives do not start duplicate threads.
		if(oldInfoID != infoID){
			oldInfoID = infoID;
			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
		}
	}
	
	/**
	 * Interrupts any running fetch thread, stops the shared image downloader and finishes the
	 * activity.
	 */
	public void CleanUp(){
		if(mThread!=null && mThread.isAlive() ){
			mThread.interrupt();
		}
		ImageDownloader imageDownloader = ImageDownloader.getInstance();
		if(imageDownloader!=null)imageDownloader.stopDownload();
		finish();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// Called from both the back key and `onDestroy`, so cleanup runs on either exit path.
		CleanUp();
	}
	
	public void onDestroy(){
		CleanUp();
		super.onDestroy();
	}
	
	public void setListUpdate(){
		// Posted through `listHandler` so the adapter refresh happens on the UI thread after the
		// current work finishes.
		listHandler.post(new Runnable(){
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	// 設定下載到的image
	public Handler imageHandler = new Handler() {
		// `msg.what` is the list position sent with the image request, and `msg.obj` is the
		// decoded bitmap or null.
		public void handleMessage(Message msg) {
			Bitmap mbitmap = (Bitmap)msg.obj;
			if(mbitmap!=null){
				final InfoData data = list.get(msg.what);
				// Storing the bitmap on the data item lets `getView` show it when the row is
				// recycled or scrolled back into view.
				data.bitmap = mbitmap;

				for(int i = 0;i<mListView.getChildCount();i++)
				{
					View pLayout = mListView.getChildAt(i);
					if(pLayout!=null)
					{
						ThumbnailView icon = (ThumbnailView)pLayout.findViewById(R.id.iv_img);

						// Only a visible row bound to the same position and not yet holding an
						// image is updated; off-screen rows pick the bitmap up in `getView` later.
						if(icon.getDataIndex() == msg.what && !icon.getSetImage())
						{
							icon.setThumbnailImage(msg.what, new BitmapDrawable(data.bitmap));
							break;
						}
					}
				}
			}
		}
	};

	
	/**
	 * Binds each `InfoData` to a recycled or newly inflated `mainlist_item` view, showing either a
	 * normal row or the "more" row.
	 */
	public class InfoListAdapter extends ArrayAdapter<InfoData>{
		public LayoutInflater mLi = null;
		public ArrayList<InfoData> mItem;

		public InfoListAdapter(Activity context, ArrayList<InfoData> list){

			super(context, 0, list);
			mLi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = list;
		}

		public View getView(final int position, View convertView, ViewGroup parent){
			final InfoData info = mItem.get(position);

			View view;
			
			// listview的cache機制，先讀取舊的item，若無則new一個 
			if(convertView == null)
				view = mLi.inflate(R.layout.mainlist_item, parent, false);
			else
				view = convertView;
			
			// The save indicator is always hidden in this list.
			view.findViewById(R.id.save_indicator).setVisibility(View.GONE);
			

			// 顯示正常item (非"更多")
			if(!info.bMore){
				((RelativeLayout)view.findViewById(R.id.layout_item)).setVisibility(View.VISIBLE);
				((LinearLayout)view.findViewById(R.id.layout_more)).setVisibility(View.GONE);

				
		    	// The title carries two texts joined by "!!!", e.g. "A!!!B" shows "A" on the first
		    	// line and "B" on the second; without the marker, the second line is empty.
		    	final String str[] = info.title.split("!!!");
				((TextView)view.findViewById(R.id.tv_text)).setText(str[0]);
				((TextView)view.findViewById(R.id.tv_text2)).setText(str.length>=2 ? str[1] : "");
				view.findViewById(R.id.tv_text2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.info_layout).setVisibility(View.GONE);
				((ImageView)view.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
				((ImageView)view.findViewById(R.id.list_1)).setBackgroundResource(R.drawable.infolist_1);
				((ImageView)view.findViewById(R.id.main_list_bg)).setBackgroundResource(R.drawable.list1_1);
				((ImageView)view.findViewById(R.id.list_2)).setBackgroundResource(R.drawable.infolist_3);

				ThumbnailView icon = (ThumbnailView)view.findViewById(R.id.iv_img);
				// The position is always set, even without a bitmap, so a recycled view no longer
				// matches a pending download for its old position.
				if(info.bitmap!=null) icon.setThumbnailImage(position, new BitmapDrawable(info.bitmap));
				else icon.setThumbnailImage(position, null);


				view.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// 按下去
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundColor(0x00000000);
						}
						else if(event.getAction() == MotionEvent.ACTION_MOVE)
						{
						}
						// 放開
						else if(event.getAction() == MotionEvent.ACTION_UP)
						{
							v.setBackgroundColor(0x00000000);
							
							Intent i = new Intent(InfoListView.this, InfoView.class);
							i.putExtra("InfoType", info.infoType);
							i.putExtra("URL", info.url);
							// Only the row at position 0 opens `InfoView` with the `isFirst` flag.
							if(position == 0){
								i.putExtra("isFirst", true);
							}
							
							startActivity(i);
						}
						else
						{
							v.setBackgroundColor(0x00000000);
						}
						// Returning true consumes the gesture, so this listener alone handles the
						// tap that opens the page.
						return true;
					}
				});
			}
			// 顯示"更多"
			else{
				setMoreItem(view);
			}

			return view;
		}

	}


}
