/*
 * Shows an institute's staff list and lets the user add staff. The institute ID and division text
 * come from the launching intent or from the saved state bundle. setList fetches XML from a
 * database server on a background thread, turns each node's attributes into ManagerData items and
 * then, on the UI thread, binds them through managerListAdapter. The add dialog and the return
 * from the detail screen post messages to mMainHandler: 5 starts the progress indicator, 0 reloads
 * the list and stops the indicator, and 1 stops it and shows a failure dialog. Tapping a row opens
 * ManagerInfo with that row's fields.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagerManageActivity extends Activity {
	
	/**
	 * Replaced with a new list on every setList call. The adapter sees the new list only once
	 * addList builds a fresh adapter around it.
	 */
	public ArrayList<ManagerData> list = null;
	public ListView mListView;
	public managerListAdapter listAdapter;
	
	public String divisionInfo = "";
	/**
	 * Stays -1 when neither the intent nor the saved bundle supplies "InstituteID".
	 */
	public int myInstituteID = -1;
	
	AndromedaApplication myApp = null;
	
	private static final int INFO = 0;
	
	/**
	 * Messages 0 and 1 call stop on mSnsProgress, which only message 5 creates, so 5 must be
	 * posted first.
	 */
	private Handler mMainHandler = null;	//簡單的小hadndler用來結束loding與解除temp的動作
	boolean isWorking = false;			//temp
	SnsProgress mSnsProgress = null;	//loding圖
	
	public InputFilter filterAlphaNum = new InputFilter() {	// editText防呆器
	    @Override
	    public CharSequence filter(CharSequence source, int start, int end,
	            Spanned dest, int dstart, int dend) {
	        // The whole inserted chunk must match Helper.str. A one-character keystroke is tested
	        // alone, while a paste is tested as one string.
	        Matcher matcher = Pattern.compile(Helper.str).matcher(source);
	    	if (matcher.matches()) {
	    		Toast.makeText(ManagerManageActivity.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
	    		// Returning "" drops the inserted text. Returning null keeps the edit as typed.
	    		return "";
	    	}
	    	else
	    		return null;
	    }
	};
	
	protected void onSaveInstanceState(Bundle outState) {//解決重大物件被誤解釋放問題
		super.onSaveInstanceState(outState);
		
        outState.putInt("InstituteID", myInstituteID);
        outState.putString("divisionInfo",divisionInfo);
    }
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {//解決重大物件被誤解釋放問題
		super.onRestoreInstanceState(savedInstanceState);
		
		// Uses the same keys that onSaveInstanceState writes, so the two methods must change
		// together.
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_group);

		myApp = (AndromedaApplication) getApplication();
		mListView = (ListView) this.findViewById(R.id.iv_manager);
        mListView.setDividerHeight(0);
		
		
		// On a fresh start the values come from the intent. After recreation they come from the
		// bundle, and onRestoreInstanceState sets them again later.
		if (savedInstanceState == null) {	//讀取上個activity 以重建layout
			Intent myIntent = this.getIntent();
			if (myIntent != null) {
				myInstituteID = myIntent.getIntExtra("InstituteID",myInstituteID);
				divisionInfo = myIntent.getStringExtra("divisionInfo");
			}
		} else {							//沒有上個activity，以解決重大物件被誤解釋放問題
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			divisionInfo = savedInstanceState.getString("divisionInfo");
		}
		
		mMainHandler = new Handler() {		//主要UI handler
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					setList();			//重取list資料並重設adapter後 開啟按鈕使用權限
					// This runs right away on whatever adapter exists. The reloaded data appears
					// only when the background thread calls addList.
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
					
					mSnsProgress.stop();
					isWorking = false;
					break;
				case 5:					//關閉按鈕使用權限 開始loading
					isWorking = true;
					mSnsProgress = new SnsProgress(ManagerManageActivity.this);
					mSnsProgress.start();
					break;
				case 1:				//停止loding圖 解除使用權限
					mSnsProgress.stop();
					isWorking = false;
					AlertDialogBuilder builder = new AlertDialogBuilder(ManagerManageActivity.this);
					builder.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.failtocreate))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					break;
				default:
					break;
				}
			}
		};
		
		setBtn();
		setList();
	}
	
	public void setList() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				list = new ArrayList<ManagerData>();
				Node node;
				
				try{
					// A null NodeList leaves the list empty and sets no adapter.
					NodeList nl=Helper.getXMLNodeList(DBHandler.SelectManagerList("http://dbserver.example", myInstituteID, myApp.myInstituteAccessKey));		//取得資料xml
					if(nl!=null){
						for(int i=0; i<nl.getLength(); i++)
						{
							node=nl.item(i);
							NamedNodeMap attrs = node.getAttributes();
	        				// Attributes are read by position, so each node needs at least six
	        				// attributes. Attribute 0 must parse as an int. A bad node throws, the
	        				// catch below swallows it, and addList is then skipped for the whole
	        				// load.
	        				ManagerData data = new ManagerData(attrs.item(1).getNodeValue(), Integer.parseInt(attrs.item(0).getNodeValue()), attrs.item(2).getNodeValue(), attrs.item(5).getNodeValue());
	        				list.add(data);
						}
						// Views can only be touched on the UI thread, so the adapter swap is
						// posted there.
						runOnUiThread(new Runnable() {		//增加list並放到adapter上
				         	public void run() {
				         		addList();
				         	}
				         });
					}
				}catch(Exception e){}
			}
		}).start();
	}
	
	public void addList() {		//增加list並放到adapter上
    	listAdapter = new managerListAdapter(this,list);
    	mListView.setAdapter(listAdapter);
	}
	
	public void setBtn() {		//設定介面按鈕
		Button btnManagerAdd = (Button) this.findViewById(R.id.btnManagerAdd);
		btnManagerAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout linear = (LinearLayout) View.inflate(ManagerManageActivity.this, R.layout.groupadd_dialog, null);
				 ((EditText)linear.findViewById(R.id.et_content)).setFilters(new InputFilter[]{filterAlphaNum});
				
				AlertDialogBuilder builder = new AlertDialogBuilder(ManagerManageActivity.this);
				builder.setTitle(getResources().getString(R.string.addstaff))
					.setView(linear)
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Text containing ', " or \ shows a notice, and no request is sent.
							if((((EditText)linear.findViewById(R.id.et_content)).getText().toString()).indexOf("'")>=0||(((EditText)linear.findViewById(R.id.et_content)).getText().toString()).indexOf("\"")>=0||(((EditText)linear.findViewById(R.id.et_content)).getText().toString()).indexOf("\\")>=0){
								new AlertDialogBuilder(ManagerManageActivity.this)
					 			.setTitle(getResources().getString(R.string.info))
					 			.setMessage(getResources().getString(R.string.noquotationmark))
					 			.setPositiveButton(getResources().getString(R.string.confirm), null)
					 			.show();
							}
							else{
								// Posted before the thread starts, so the progress indicator
								// exists before the result message stops it.
								mMainHandler.sendEmptyMessage(5);
					        	new Thread(new Runnable(){
									public void run(){
										String name = ((EditText)linear.findViewById(R.id.et_content)).getText().toString();
										try {
											// URL-encodes the name, for example "a b" becomes
											// "a+b". UTF-8 is always supported, so the catch keeps
											// the raw name only in theory.
											name = URLEncoder.encode(name,"UTF-8");
										} catch (UnsupportedEncodingException e) {}
										// Builds the key from institute ID mod 7, one random
										// piece, ID mod 10, three random pieces, then (millis /
										// 10000) mod 100, and maps '0' to 'Z' and '5' to 'W'. For
										// example, ID 25 gives 4 and 5 ("W"), and a time ending in
										// …50 gives "WZ".
										String result = DBHandler.InsertManager("http://dbserver.example", name, ((myInstituteID%7)+Helper.RandomStringZGenerator(1)+(myInstituteID%10)+Helper.RandomStringZGenerator(3)+(System.currentTimeMillis()/ 10000L)%100).replace('0', 'Z').replace('5','W'), myInstituteID);
										// Any reply starting with "ok" counts as success and
										// reloads the list. Every other reply posts message 1.
										if(result.startsWith("ok")){
											mMainHandler.sendEmptyMessage(0);
										}
										else
											mMainHandler.sendEmptyMessage(1);
									}
					        	}).start();
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the ManagerInfo request reloads the list. The handler runs
		// 5 and 0 in order on the main thread.
		if(resultCode==RESULT_OK)
			if(requestCode==INFO){
				mMainHandler.sendEmptyMessage(5);
				mMainHandler.sendEmptyMessage(0);
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	//adapter設定
	public class managerListAdapter extends ArrayAdapter {
		public ArrayList<ManagerData> mItem = null;
		public LayoutInflater mLi = null;
		public managerListAdapter( Activity context, ArrayList<ManagerData> result) {
			// Resource ID 0 is passed because getView inflates its own row layout.
			super(context,0,result);
			mLi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Holds the same list object that was passed to the superclass.
			mItem = result;
		}

		public View getView( final int pos, View convertView, ViewGroup parent) {
			
			final ManagerData data = mItem.get(pos);
			// A recycled row keeps its old view, and the text and touch listener below are reset
			// for this position.
			if (convertView == null)
				convertView = mLi.inflate(R.layout.manager_group_item, parent, false);
			
			((TextView)convertView.findViewById(R.id.textTier)).setText(data.managerName);
			
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
				        }
				        else if(event.getAction() == MotionEvent.ACTION_MOVE){
				        }
				        else if(event.getAction() == MotionEvent.ACTION_UP){
				        	final ManagerData data = mItem.get(pos);
				        	Intent intent =  new Intent(ManagerManageActivity.this, ManagerInfo.class);
							intent.putExtra("InstituteID", myInstituteID);
							intent.putExtra("ManagerID", data.managerID);
							intent.putExtra("ManagerName", data.managerName);
							intent.putExtra("ManagerKey", data.managerKey);
							intent.putExtra("WorkerKey", data.workerKey);
							intent.putExtra("divisionInfo",divisionInfo);
							// Started for a result so that onActivityResult can reload the list on
							// return.
							startActivityForResult(intent, INFO);
				        }
					// Returning true consumes every touch on the row, so only the ACTION_UP branch
					// does any work.
					return true;
				}
			});

			return convertView;
		}// end getView
	}// end managerListAdapter
}
