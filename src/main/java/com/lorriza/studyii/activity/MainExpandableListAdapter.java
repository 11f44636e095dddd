/*
 * Binds student divisions to an expandable list, with each division as a group and its students as
 * child rows. One extra group past the last division is drawn only as a bottom border. Each child
 * row shows status icons, and its button opens a popup menu whose actions start other activities,
 * look up phone numbers on a background thread, or request an image that comes back through
 * imageHandler. The hosting activity is cast to Main throughout. mSnsProgress is shared: the phone
 * and picture actions start it, and the UI-thread code or imageHandler stops it.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.NodeList;

/**
 * Groups come from multilist, plus one trailing border group that has no children.
 */
class MainExpandableListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Level of the current user. Level 1 allows the payment item, level 3 adds the manager ID to
	 * the member-manage intent, and the memo activity receives the value as-is.
	 */
	int mLevel = 0;
	
	/**
	 * Builds the seven ActionItems once from string and drawable resources, so every child popup
	 * reuses the same item objects instead of creating new ones on each bind.
	 */
	public MainExpandableListAdapter(Activity mActivity, ArrayList<DivisionData> multilist, 
			BaseExpandableListAdapter listAdapter, Handler handle, 
			boolean bShowGroupCheckButton, int mLevel)
	{
		super();
		this.mActivity = mActivity;
		this.multilist = multilist;
		this.mlistAdapter = listAdapter;
		this.handle = handle;
		this.bShowGroupCheckButton = bShowGroupCheckButton;
		this.mLevel = mLevel;
		mLi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		memoItem = new ActionItem(ID_MEMO, mActivity.getResources().getString(R.string.memo), mActivity.getResources().getDrawable(R.drawable.memo4));
		csItem = new ActionItem(ID_CS,  mActivity.getResources().getString(R.string.attendanceschedule),  mActivity.getResources().getDrawable(R.drawable.check2));
		manageItem = new ActionItem(ID_MANAGE, mActivity.getResources().getString(R.string.membermanage), mActivity.getResources().getDrawable(R.drawable.manage2));
		picItem = new ActionItem(ID_PIC, mActivity.getResources().getString(R.string.picture), mActivity.getResources().getDrawable(R.drawable.photo));
		qnaItem = new ActionItem(ID_QNA, mActivity.getResources().getString(R.string.qna), mActivity.getResources().getDrawable(R.drawable.chat));
		phoneItem = new ActionItem(ID_PHONE, mActivity.getResources().getString(R.string.phone), mActivity.getResources().getDrawable(R.drawable.phone));
		payItem = new ActionItem(ID_PAY, mActivity.getResources().getString(R.string.payment), mActivity.getResources().getDrawable(R.drawable.paynew));
	}
			
	@Override
	public Object getChild(int grpPosition, int chldPosition) {
		// A position equal to multilist.size() is the extra border group from getGroupCount, so it
		// returns an empty string instead of indexing past the list.
		if(grpPosition == multilist.size()) // border
			return "";
		else{
			return multilist.get(grpPosition).mDetail.get(chldPosition).studentName;
		}
	}

    public void registerDataSetObserver(DataSetObserver observer) {
    	super.registerDataSetObserver(observer);
    }
	
	@Override
	public long getChildId(int grpPosition, int chldPosition) {
		return chldPosition;
	}

	@Override
	public int getChildrenCount(int grpPosition) {
		// The border group reports no children, so expanding it never requests child views.
		if(grpPosition == multilist.size())	// border
			return 0;
		return multilist.get(grpPosition).mDetail.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(groupPosition == multilist.size()) // border
			return "";
		return multilist.get(groupPosition).divisionName;
	}

	@Override
	public int getGroupCount() {
		// Adds one group for the border. With 3 divisions, positions 0 to 2 are divisions and
		// position 3 is the border. An empty list still yields 1 group, which is the border alone.
		return multilist.size() + 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
    /**
     * Inflates a new view from resource on every call and returns it; the view passed in is not
     * reused.
     */
    public View getConvertView(View conView, int resource) {
        LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conView = li.inflate(resource, null);
        return conView;
    }
	
	@Override
	public View getGroupView(int grpPosition, boolean isExpanded, View convertView, ViewGroup parent) {	
		convertView = getConvertView(convertView, R.layout.main_adapter_list);
		// Ten header backgrounds are cycled by group position modulo maxRoundID. For example,
		// group 12 gets index 2, which is bar_up_2.
		int RoundRectID[] = {R.drawable.bar_up, R.drawable.bar_up_1, R.drawable.bar_up_2, 
				R.drawable.bar_up_3, R.drawable.bar_up_4, R.drawable.bar_up_5, 
				R.drawable.bar_up_6, R.drawable.bar_up_7, R.drawable.bar_up_8, R.drawable.bar_up_9};
		final int maxRoundID = 10;
		
		// The first division shows the top-cap layout. The size check matters because with an
		// empty list, position 0 is the border and belongs in the next branch.
		if ((multilist.size() > 0) && (grpPosition == 0)){
			((LinearLayout)convertView.findViewById(R.id.layout_top)).setVisibility(LinearLayout.VISIBLE);
			((LinearLayout)convertView.findViewById(R.id.layout_middle)).setVisibility(LinearLayout.GONE);
			((LinearLayout)convertView.findViewById(R.id.iv_bottom)).setVisibility(LinearLayout.GONE);
			((TextView)convertView.findViewById(R.id.textTier)).setVisibility(TextView.VISIBLE);
			((ImageView)convertView.findViewById(R.id.imgArrow)).setVisibility(ImageView.VISIBLE);
			DivisionData data = multilist.get(grpPosition);		
			TextView divisionName = (TextView)convertView.findViewById(R.id.textTier);
			if (divisionName != null){
				divisionName.setText(data.divisionName);
					divisionName.setBackgroundResource(RoundRectID[grpPosition % maxRoundID]);			
			}
		}
		else if (grpPosition == multilist.size()) { // border
			((LinearLayout)convertView.findViewById(R.id.layout_top)).setVisibility(LinearLayout.GONE);
			((LinearLayout)convertView.findViewById(R.id.layout_middle)).setVisibility(LinearLayout.GONE);
			((LinearLayout)convertView.findViewById(R.id.iv_bottom)).setVisibility(LinearLayout.VISIBLE);
			((TextView)convertView.findViewById(R.id.textTier)).setVisibility(TextView.GONE);
			((ImageView)convertView.findViewById(R.id.imgArrow)).setVisibility(ImageView.GONE);
		}
		else{
			((LinearLayout)convertView.findViewById(R.id.layout_top)).setVisibility(LinearLayout.GONE);
			((LinearLayout)convertView.findViewById(R.id.layout_middle)).setVisibility(LinearLayout.VISIBLE);
			((LinearLayout)convertView.findViewById(R.id.iv_bottom)).setVisibility(LinearLayout.GONE);
			((TextView)convertView.findViewById(R.id.textTier)).setVisibility(TextView.VISIBLE);
			((ImageView)convertView.findViewById(R.id.imgArrow)).setVisibility(ImageView.VISIBLE);
			DivisionData data = multilist.get(grpPosition);		
			TextView divisionName = (TextView)convertView.findViewById(R.id.textTier);
			if (divisionName != null){
				divisionName.setText(data.divisionName);
					divisionName.setBackgroundResource(RoundRectID[grpPosition % maxRoundID]);	
			}
		}
			
		// The arrow image reflects the expanded state. On the border row it is set even though the
		// arrow is hidden.
		if (isExpanded){
	        ((ImageView)convertView.findViewById(R.id.imgArrow)).setBackgroundResource(R.drawable.btn_list_close);
		}
		else{
	        ((ImageView)convertView.findViewById(R.id.imgArrow)).setBackgroundResource(R.drawable.btn_list_open);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int grpPosition, int chldPosition) {
		return true;
	}
	


	@Override
	public View getChildView(final int grpPosition, final int chldPosition, 
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Only real groups reach here, because the border group has zero children.
		final StudentData fdata = multilist.get(grpPosition).mDetail.get(chldPosition);
		// A recycled row is reused as-is, and a new one is inflated only when none is supplied.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.main_folderadapter_detail, null);
		}
		
		// Installs the touch handler, then binds the data. Both set the alternating row background
		// by child parity.
		setListTouch(convertView, fdata, chldPosition);
		setListData(convertView, fdata, chldPosition);
		
		// A new popup is built for every bind and filled with the shared action items. Some items
		// are optional and depend on Customization flags and level.
		final QuickAction mQuickAction 	= new QuickAction(mActivity);
		mQuickAction.addActionItem(memoItem);
		mQuickAction.addActionItem(csItem);
		mQuickAction.addActionItem(manageItem);
		// The QnA item is added only when bit 0 of Customization is clear. For example, 0x81 has
		// bit 0 set, so QnA is omitted, while bit 7 is set, so payment is offered at level 1.
		if((((AndromedaApplication)mActivity.getApplication()).Customization & 1) == 0)
			mQuickAction.addActionItem(qnaItem);
		mQuickAction.addActionItem(phoneItem);
		// Payment needs both level 1 and bit 7 (0x80) set in Customization.
		if((mLevel == 1) && (((AndromedaApplication)mActivity.getApplication()).Customization & 0x80) > 0)
			mQuickAction.addActionItem(payItem);
		
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);

				// Dispatch is by actionId rather than by pos, because positions shift when
				// optional items are left out.
				if (actionId == ID_MEMO) {
					Intent intent = new Intent(mActivity, MemoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("StudentID", fdata.studentID);
					intent.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
					intent.putExtra("StudentName", fdata.studentName);
					intent.putExtra("mLevel", mLevel);
					mActivity.startActivity(intent);
				} else if (actionId == ID_CS) {	// 출석일정
					Intent intent = new Intent(mActivity, InfoView.class);
					String strName = fdata.studentName;
					// URL-encodes the name for the query string. If UTF-8 encoding is unavailable,
					// the raw name is kept.
					try {
						strName = URLEncoder.encode(strName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					Calendar currentCal = Calendar.getInstance();
					int strYear = currentCal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so 1 is added; a raw value of 2 becomes month
					// 3 in the URL.
					int strMonth = currentCal.get(Calendar.MONTH) + 1;
					
					intent.putExtra("InfoType", 0);
		        	// Builds a relative calendar URL carrying the student name and ID, the
		        	// institute ID, fixed flags, and the current year and month.
		        	intent.putExtra("URL", "/calendarview.php?name=" + strName + "&"
							+ "returnUrl=" + "&"
							+ "sid=" + fdata.studentID + "&" 
							+ "iid=" + ((Main)mActivity).myInstituteID + "&"
							+ "isReturnable=" + "0" + "&"
							+ "isEditable=" + "1" + "&"
		        			+ "isMobile=" + "1" + "&"
							+ "year=" + strYear + "&"
							+ "month=" + strMonth);
		        	intent.putExtra("ForceBack", true);
		        	mActivity.startActivity(intent);
				} else if (actionId == ID_MANAGE) {	// 디테일
					Intent intent = new Intent(mActivity, MemberManage.class);
					intent.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
					intent.putExtra("StudentName", fdata.studentName);
					intent.putExtra("StudentKey", fdata.accessKey);
					intent.putExtra("StudentID", fdata.studentID);
					intent.putExtra("DivisionID", fdata.divisionID);
					intent.putExtra("divisionInfo", ((Main)mActivity).divisionInfo);
					// A manager ID is sent only at level 3; the other levels omit the extra.
					if(mLevel == 3)
						intent.putExtra("ManagerID", ((Main)mActivity).myManagerID);
					// Started for a result with Main.MEMBER_MODIFY, so Main can respond when
					// member management returns.
					mActivity.startActivityForResult(intent, Main.MEMBER_MODIFY);

				}  else if (actionId == ID_QNA) {	// QNA
					Intent intent = new Intent(mActivity, QnaListActivity.class);
					intent.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
					intent.putExtra("StudentName", fdata.studentName);
					intent.putExtra("StudentID", fdata.studentID);
					// A positive manager ID is passed through unchanged; any other value is
					// replaced by -2.
					if(((Main)mActivity).myManagerID > 0)
						intent.putExtra("ManagerID", ((Main)mActivity).myManagerID);
					else
						intent.putExtra("ManagerID", -2);
					mActivity.startActivity(intent);
				}else if (actionId == ID_PIC) {
					// The progress indicator started here is stopped by imageHandler once the
					// downloader posts its message.
					mSnsProgress = new SnsProgress(mActivity);
					mSnsProgress.start();
					ImageDownloader imageDownloader = ImageDownloader.getInstance();
					String thumbnailURL = "http://dbserver.example/images/" + fdata.studentID + ".jpg";
					// The request carries imageHandler, which receives the downloaded bitmap or
					// null in msg.obj.
					ImageDownloader.ImageVO imageVO = new ImageDownloader.ImageVO(thumbnailURL, (Main)mActivity, 0, imageHandler);
					imageDownloader.addQueue(imageVO);
				}
				else if (actionId == ID_PHONE) {
					// The progress indicator is shown while the phone-number query runs off the UI
					// thread.
					mSnsProgress = new SnsProgress(mActivity);
					mSnsProgress.start();

			    	// Copies the student ID into a final local so the background Runnable can read
			    	// it.
			    	final int threadSid = fdata.studentID;
			        final Runnable r = new Runnable() {
			        	public void run() {
			        		// A blocking database call, which is why it runs on the separate
			        		// thread started below.
			        		String szXML = DBHandler.SelectPNumber("http://dbserver.example", ((Main)mActivity).myInstituteID, threadSid);
			        		if (szXML == ""){
			    				// runOnUiThread takes a Runnable. The Thread object only wraps the
			    				// Runnable, and its run() executes the target on the UI thread; no
			    				// extra thread is started.
			    				mActivity.runOnUiThread(new Thread(new Runnable() {
								public void run() {
									mSnsProgress.stop();
									new AlertDialogBuilder(mActivity)
									.setTitle(mActivity.getResources().getString(R.string.info))
									.setMessage(mActivity.getResources().getString(R.string.nophone))
									.setPositiveButton(mActivity.getResources().getString(R.string.confirm), null)
									.show();
									}}));
			        		}else{
			        			// Parses the reply into nodes. A null result or an empty node list
			        			// gets the same "no phone" alert as the empty-string case.
			        			final NodeList phones = Helper.getXMLNodeList(szXML);
			        			if ((phones == null) || (phones.getLength() == 0)){
				    				mActivity.runOnUiThread(new Thread(new Runnable() {
									public void run() {
										mSnsProgress.stop();
										new AlertDialogBuilder(mActivity)
										.setTitle(mActivity.getResources().getString(R.string.info))
										.setMessage(mActivity.getResources().getString(R.string.nophone))
										.setPositiveButton(mActivity.getResources().getString(R.string.confirm), null)
										.show();
										}}));
			        			}
			        			else{
				    				mActivity.runOnUiThread(new Thread(new Runnable() {
									public void run() {
										mSnsProgress.stop();
										// get name
										String[] listName = new String[phones.getLength()];
										for(int i=0; i<phones.getLength(); i++){
											listName[i] = phones.item(i).getAttributes().item(1).getNodeValue();
										}
										
										AlertDialogBuilder builder = new AlertDialogBuilder(mActivity);
										// The positive button is labelled with the cancel string
										// and only dismisses the dialog.
										builder.setPositiveButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												arg0.dismiss();
												
											}
										});
										
										builder.setIcon(R.drawable.icon);
										builder.setTitle(mActivity.getResources().getString(R.string.phoneselect));
										
										builder.setItems(listName, 
												new DialogInterface.OnClickListener() { 
												public void onClick(DialogInterface dialog, int pos) {
													dialog.dismiss();
													// The chosen pos matches the node index because
													// listName was built in the same order. Attribute
													// index 0 supplies the number.
													String szPhone = phones.item(pos).getAttributes().item(0).getNodeValue();
													// ACTION_DIAL opens the dialer with the number
													// filled in and leaves placing the call to the user.
													Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+szPhone)); 
													mActivity.startActivity(callIntent);
												} 
										});
										builder.show();
										}}));
			        			}
			        		}
			        	}
			        };
					
			        Thread thr = new Thread(r);
			        thr.start();

				} else if (actionId == ID_PAY) {
					// The payment query carries the student ID, the division ID, an empty
					// returnUrl, and the institute access key from the app object.
					String add_str = "student_id=" + fdata.studentID + "&" +			        				
		        				"division_id=" +	 fdata.divisionID + "&" +
		        				"returnUrl=" + "&" +
		        				"key=" + ((Main)mActivity).myApp.myInstituteAccessKey;
		
		        	Intent intent = new Intent(mActivity, InfoView.class);
		        	// Passed to InfoView as a relative path that prefixes hideback=1 onto the
		        	// query.
		        	intent.putExtra("URL", "../paysystem/director/paysystem.php?hideback=1&" + add_str);
		        	mActivity.startActivity(intent);
		        	
				}


			}
		});
		
		// The dismiss listener is installed but has no effect.
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {


			}
		});

        // The row button anchors the popup to itself.
        Button btnMemo = (Button)convertView.findViewById(R.id.btnMemo);
        btnMemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.show(v);	
			}
        
        });
        
        
 
        // The button is made visible on every bind, including recycled rows.
        btnMemo.setVisibility(Button.VISIBLE);
	
		return convertView;
	}
	
	public void setListTouch(View convertView, final StudentData fdata,
			final int chldPosition) {
		// Returning true consumes every touch event on the row. ACTION_DOWN shows the pressed
		// background. ACTION_UP restores the parity background and opens the student list. Other
		// actions, such as cancel, only restore the background, and ACTION_MOVE leaves the pressed
		// look in place.
		convertView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
					v.setBackgroundResource(R.drawable.n_p);
					
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					
					// Uses the same even/odd backgrounds as setListData, so releasing restores the
					// row's normal look.
					if (chldPosition % 2 == 0) {
						v.setBackgroundResource(R.drawable.n1);
					} else {
						v.setBackgroundResource(R.drawable.n2);
					}
					
					Intent intent = new Intent(mActivity, MainList.class);
					intent.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
					intent.putExtra("StudentName", fdata.studentName);
					intent.putExtra("StudentKey", fdata.accessKey);
					intent.putExtra("StudentID", fdata.studentID);
					intent.putExtra("DivisionID", fdata.divisionID);
					intent.putExtra("DivisionName", fdata.divisionName);
					intent.putExtra("ContentsCount", fdata.contentsCount);
					intent.putExtra("SaveCount", fdata.saveCount);
					intent.putExtra("divisionInfo", ((Main)mActivity).divisionInfo);
					intent.putExtra("ManagerID", ((Main)mActivity).myManagerID);
					// Started for a result with Main.MODIFY_STUDENT, so Main can refresh after the
					// student screen returns.
					mActivity.startActivityForResult(intent, Main.MODIFY_STUDENT);
					
					
				}else{
					
					if (chldPosition % 2 == 0) {
						v.setBackgroundResource(R.drawable.n1);
					} else {
						v.setBackgroundResource(R.drawable.n2);
					}
					
				}
				
				return true;
			}
		});
	}

	/**
	 * Receives the image downloader's reply. It stops the shared progress indicator first, then
	 * shows the bitmap in an untitled dialog with a transparent window background, or shows an
	 * alert when obj is null.
	 */
	public Handler imageHandler = new Handler() {                    
		@Override                    
		public void handleMessage(Message imageMsg) {
			Bitmap _bmd = (Bitmap)imageMsg.obj;

	        mSnsProgress.stop();
	        
	        if (_bmd != null){
	        	Dialog dialog = new Dialog(mActivity);

	        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	ImageView imageView = new ImageView(mActivity);
	        	// The BitmapDrawable(Bitmap) constructor used here does not take Resources, so
	        	// density scaling from resources is not applied.
	        	imageView.setImageDrawable(new BitmapDrawable(_bmd));
	        	imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        	dialog.setContentView(imageView);
	        	
	        	ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
	        	dialog.getWindow().setBackgroundDrawable(cd);
	        	
	        	dialog.show();

	        	
	        }else{
	        	// alert
	        	new AlertDialogBuilder(mActivity)
	        	.setTitle("Warning")
	        	.setMessage(mActivity.getResources().getString(R.string.nophotoexist))
	           	.setPositiveButton(mActivity.getResources().getString(R.string.confirm), null).show();
            }
	        
    	
		}                     
	}; 	

	/**
	 * Fills a child row. The left icon shows pending saves or the age of the last activity, the
	 * confirm icon shows read state, then the content summary, parity background, name, ID, and
	 * year are set.
	 */
	public void setListData(View convertView, StudentData fdata, final int chldPosition) {
		ImageView left_img = (ImageView) convertView.findViewById(R.id.iv_enter);

		// Pending saves take precedence, so the day-age icon is shown only when saveCount is 0 or
		// less.
		if(fdata.saveCount > 0)
			left_img.setBackgroundResource(R.drawable.waiting);
		else{
			// day_diff values 0 through 14 each map to their own icon. Any other value, such as 15
			// or a negative number, falls to the warning icon.
			switch (fdata.day_diff)
			{
			case 0 : 			
				left_img.setBackgroundResource(R.drawable.nw); // new
				break;
			case 1 : 			
				left_img.setBackgroundResource(R.drawable.d01); // 1 days
				break;
			case 2 : 			
				left_img.setBackgroundResource(R.drawable.d02); // 2 days
				break;
			case 3 : 			
				left_img.setBackgroundResource(R.drawable.d03); // 3 days
				break;
			case 4 : 			
				left_img.setBackgroundResource(R.drawable.d04); // 4 days
				break;
			case 5 : 			
				left_img.setBackgroundResource(R.drawable.d05); // 5 days
				break;
			case 6 : 			
				left_img.setBackgroundResource(R.drawable.d06); // 6 days
				break;
			case 7 : 			
				left_img.setBackgroundResource(R.drawable.d07); // 7 days
				break;
			case 8 : 			
				left_img.setBackgroundResource(R.drawable.d08); // 8 days
				break;
			case 9 : 			
				left_img.setBackgroundResource(R.drawable.d09); // 9 days
				break;
			case 10 : 			
				left_img.setBackgroundResource(R.drawable.d10); // 10 days
				break;
			case 11 : 			
				left_img.setBackgroundResource(R.drawable.d11); // 11 days
				break;
			case 12 : 			
				left_img.setBackgroundResource(R.drawable.d12); // 12 days
				break;
			case 13 : 			
				left_img.setBackgroundResource(R.drawable.d13); // 13 days
				break;
			case 14 : 			
				left_img.setBackgroundResource(R.drawable.d14); // 14 days
				break;

			default : 			
				left_img.setBackgroundResource(R.drawable.warning);
				break;
			}	
		}

		left_img = (ImageView) convertView.findViewById(R.id.iv_confirm);

		// A positive bRead shows the read mark; zero or less shows the unread mark.
		if(fdata.bRead > 0) 
			left_img.setBackgroundResource(R.drawable.ooo);
		else
			left_img.setBackgroundResource(R.drawable.xxx);

		TextView textView = (TextView) convertView.findViewById(R.id.tv_date);

		if (fdata.contentsCount > 0){
			((TextView) convertView.findViewById(R.id.cal_text)).setVisibility(TextView.VISIBLE);
			((TextView) convertView.findViewById(R.id.count_text)).setVisibility(TextView.VISIBLE);
			textView.setText("");
			((ImageView) convertView.findViewById(R.id.bs1)).setVisibility(ImageView.VISIBLE);
			((TextView) convertView.findViewById(R.id.cal_text)).setText(fdata.LastDateTime.substring(5, 10));
			// The count is capped at 999 and padded so widths line up: 100 or more gets no space,
			// 10 to 99 gets one, and below 10 gets two. For example, 7 gives label plus two spaces
			// plus 7, and 1500 gives label plus 999.
			int showCount = fdata.contentsCount;
			if (showCount > 999)
				showCount = 999;
			if (showCount >= 100){
				((TextView) convertView.findViewById(R.id.count_text)).setText(mActivity.getResources().getString(R.string.numcontents) + showCount);
			}else if (showCount >= 10){
				((TextView) convertView.findViewById(R.id.count_text)).setText(mActivity.getResources().getString(R.string.numcontents) + " " + showCount);
			}else{
				((TextView) convertView.findViewById(R.id.count_text)).setText(mActivity.getResources().getString(R.string.numcontents) + "  " + showCount);
			}

			// The feedback badge shows when feedback_day_diff is 3 or less, which includes zero
			// and negative values.
			if(fdata.feedback_day_diff <= 3)
				((ImageView) convertView.findViewById(R.id.new_feedback)).setVisibility(ImageView.VISIBLE);
			else
				((ImageView) convertView.findViewById(R.id.new_feedback)).setVisibility(ImageView.GONE);
		}
		else{
			textView.setText(mActivity.getResources().getString(R.string.nocontents));
			((ImageView) convertView.findViewById(R.id.iv_confirm)).setBackgroundResource(0);
			((TextView) convertView.findViewById(R.id.cal_text)).setVisibility(TextView.GONE);
			((TextView) convertView.findViewById(R.id.count_text)).setVisibility(TextView.GONE);
			((ImageView) convertView.findViewById(R.id.bs1)).setVisibility(ImageView.GONE);
			((ImageView) convertView.findViewById(R.id.new_feedback)).setVisibility(ImageView.GONE);
		}

		// Even rows get n1 and odd rows get n2, matching what the touch handler restores.
		if (chldPosition % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.n1);
		} else {
			convertView.setBackgroundResource(R.drawable.n2);
		}

		textView = (TextView) convertView.findViewById(R.id.tv_content);
		textView.setText(fdata.studentName);

		textView = (TextView) convertView.findViewById(R.id.tv_student_id);
		// Concatenating with "" turns the int into text. setText(int) would treat the number as a
		// resource ID instead.
		textView.setText("" + fdata.studentID);

		textView = (TextView) convertView.findViewById(R.id.tv_year);
		textView.setText(fdata.studentYear);


	}

	/**
	 * Must be a Main, because action handlers and touch handlers cast it to read the institute ID,
	 * manager ID, and division info.
	 */
	Activity mActivity;
	/**
	 * Each DivisionData supplies divisionName for a group and an mDetail list of StudentData for
	 * its children.
	 */
	ArrayList<DivisionData> multilist;	//전체 data 
	
	BaseExpandableListAdapter mlistAdapter;
	Handler handle;
	boolean bShowGroupCheckButton;		
	
	/**
	 * Shared across actions. A second picture or phone action replaces the reference before the
	 * first one stops it.
	 */
	SnsProgress mSnsProgress = null;

	ActionItem memoItem = null;
	ActionItem csItem = null;
	ActionItem manageItem = null;
	ActionItem picItem = null;
	ActionItem qnaItem = null;
	ActionItem phoneItem = null;
	ActionItem payItem = null;

    /**
     * Each action ID is distinct, so onItemClick can tell the items apart.
     */
    private final static int ID_CS			= 4;
    private final static int ID_MEMO		= 2;    
    private final static int ID_MANAGE		= 6;    
    private final static int ID_PIC	 		= 8;
	private final static int ID_QNA	 		= 10;
    private final static int ID_PHONE	 	= 12;
    private final static int ID_PAY	 		= 14;
	private LayoutInflater mLi = null;
}
