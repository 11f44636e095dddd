package com.lorriza.studyii.activity;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * メイン画面
 */
public class MainListTab extends TabActivity implements TabHost.OnTabChangeListener {
	
	//Intent Request Code
	public final static int SETTING = 0; //設定画面
	
	//TabHost
	TabHost mTab;
	
	//Photo Dialog
	Dialog photoDialog 			= null;
	
	//Data
	public int myInstituteID 	= -1;
	public String studentName 	= ""; //生徒名
	public int studentID 		= -1; //生徒ID
	public int divisionID 		= -1;
	public String divisionName 	= "";
	public String studentKey 	= "";
	
	//Progress
	SnsProgress mSnsProgress = null;
	
	//Handler
	private Handler mMainHandler = null;
	
	//onResume呼び出しフラグ
	//初回はtrue、次からfalse
	public boolean bFirstResume = true;
	
	/**
	 * URLから画像を取得する
	 * @param strUrl
	 * @return
	 */
	public static Bitmap getBitmapFromURL(String strUrl) {
		try{
			//URL作成
			URL url = new URL(strUrl);
			
			//HttpURLConnectionへのダウンキャスト
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.connect();
			//画像読み込み
			InputStream is = con.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();
			return myBitmap;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 写真を表示する(attendance)
	 * @param photoType	1:入室、2:退室、3:両方
	 */
	public void showPhoto(final int photoType){
		//Dialog View
		final View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photodialog, null);

		//日付
		Calendar cd = Calendar.getInstance();
		String date = "" + cd.get(Calendar.YEAR) % 100;
		if(cd.get(Calendar.MONTH) + 1 < 10){
			date = date + "0" + (cd.get(Calendar.MONTH) + 1);
		}else{
			date = date + "" + (cd.get(Calendar.MONTH) + 1);
		}
		if(cd.get(Calendar.DATE) < 10){
			date = date + "0" + cd.get(Calendar.DATE);
		}else{
			date = date + "" + cd.get(Calendar.DATE);
		}
			
		if(photoType == 1){
			//入室
			String url = "http://db.school-service.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "in" + date + ".jpg";
			final Bitmap inBitmap =  getBitmapFromURL(url);
			
			runOnUiThread(new Runnable(){
				public void run(){
					//Photo
					//表示する写真の準備
					ImageView inPhoto	= (ImageView)v.findViewById(R.id.att_photo);
					ImageView outPhoto	= (ImageView)v.findViewById(R.id.det_photo);
					//タイトル
					TextView inTxt	= (TextView)v.findViewById(R.id.att_photo_txt);
					TextView outTxt	= (TextView)v.findViewById(R.id.det_photo_txt);
					
					//ローディングを表示
					inPhoto.setImageDrawable(MainListTab.this.getResources().getDrawable(R.drawable.loading_pic));
					outPhoto.setImageDrawable(MainListTab.this.getResources().getDrawable(R.drawable.loading_pic));
					
					if(inBitmap != null){
						//表示する写真の準備
						inPhoto.setImageBitmap(inBitmap);
						
						//表示ONにするLayout
						inPhoto.setVisibility(View.VISIBLE);
						inTxt.setVisibility(View.VISIBLE);
					}else{
						//表示OFFにするLayout
						inPhoto.setVisibility(View.GONE);
						inTxt.setVisibility(View.GONE);
					}
					
					//表示OFFにするLayout
					outPhoto.setVisibility(View.GONE);
					outTxt.setVisibility(View.GONE);
				}
			});
		}else if(photoType == 2){
			//退室
			String url = "http://db.school-service.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "out" + date + ".jpg";
			final Bitmap outBitmap = getBitmapFromURL(url);
			
			runOnUiThread(new Runnable(){
				public void run(){
					//Photo
					//表示する写真の準備
					ImageView inPhoto	= (ImageView)v.findViewById(R.id.att_photo);
					ImageView outPhoto	= (ImageView)v.findViewById(R.id.det_photo);
					//タイトル
					TextView inTxt	= (TextView)v.findViewById(R.id.att_photo_txt);
					TextView outTxt	= (TextView)v.findViewById(R.id.det_photo_txt);
					
					//ローディングを表示
					inPhoto.setImageDrawable(MainListTab.this.getResources().getDrawable(R.drawable.loading_pic));
					outPhoto.setImageDrawable(MainListTab.this.getResources().getDrawable(R.drawable.loading_pic));
					
					if(outBitmap != null){
						//表示する写真の準備
						outPhoto.setImageBitmap(outBitmap);
						
						//表示ONにするLayout
						outPhoto.setVisibility(View.VISIBLE);
						outTxt.setVisibility(View.VISIBLE);
					}else{
						//表示OFFにするLayout
						outPhoto.setVisibility(View.GONE);
						outTxt.setVisibility(View.GONE);
					}
					
					//表示OFFにするLayout
					inPhoto.setVisibility(View.GONE);
					inTxt.setVisibility(View.GONE);
				}
			});
		}else if(photoType == 3){
			//両方
			String inUrl = "http://db.school-service.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "in" + date + ".jpg";
			String outUrl = "http://db.school-service.example/images/" + myInstituteID + "/" + studentID + "/" + studentID + "out" + date + ".jpg";
			final Bitmap inBitmap = getBitmapFromURL(inUrl);
			final Bitmap outBitmap = getBitmapFromURL(outUrl);
			
			runOnUiThread(new Runnable(){
				public void run(){
					//Photo
					//表示する写真の準備
					ImageView inPhoto	= (ImageView)v.findViewById(R.id.att_photo);
					ImageView outPhoto	= (ImageView)v.findViewById(R.id.det_photo);
					//タイトル
					TextView inTxt		= (TextView)v.findViewById(R.id.att_photo_txt);
					TextView outTxt		= (TextView)v.findViewById(R.id.det_photo_txt);
					
					//ローディングを表示
					inPhoto.setImageDrawable(MainListTab.this.getResources().getDrawable(R.drawable.loading_pic));
					outPhoto.setImageDrawable(MainListTab.this.getResources().getDrawable(R.drawable.loading_pic));
					
					if(inBitmap != null){
						//表示する写真の準備
						inPhoto.setImageBitmap(inBitmap);
						
						//表示ONにするLayout
						inPhoto.setVisibility(View.VISIBLE);
						inTxt.setVisibility(View.VISIBLE);
					}else{
						//表示OFFにするLayout
						inPhoto.setVisibility(View.GONE);
						inTxt.setVisibility(View.GONE);
					}
					
					if(outBitmap != null){
						//表示する写真の準備
						outPhoto.setImageBitmap(outBitmap);
						
						//表示ONにするLayout
						outPhoto.setVisibility(View.VISIBLE);
						outTxt.setVisibility(View.VISIBLE);
					}else{
						//表示OFFにするLayout
						outPhoto.setVisibility(View.GONE);
						outTxt.setVisibility(View.GONE);
					}
				}
			});
		}
		
		runOnUiThread(new Runnable(){
			public void run(){
				//ダイアログボタン
		        Button btnClose 	= (Button)v.findViewById(R.id.btnClose);
				btnClose.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v1) {
						photoDialog.dismiss();
					}
				});
		
				photoDialog = new Dialog(MainListTab.this);
				
		        //ダイアログのViewを設定
		        photoDialog.setContentView(v);
		        //カスタムダイアログを表示
		    	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    		params.copyFrom(photoDialog.getWindow().getAttributes());
	    		photoDialog.show();
	    		Window window = photoDialog.getWindow();
	    		window.setAttributes(params);
	    		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    		mSnsProgress.stop();
			}
		});
	}
	
	/**
     * 2回目以降の再開時にタブ表示を更新する
     */
    @Override
    public void onResume() {
    	super.onResume();
    	//初回以外に実行
    	if(!bFirstResume) onTabChanged("");
    	bFirstResume = false;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID",myInstituteID);
		outState.putString("StudentName",studentName);
		outState.putInt("StudentID", studentID);
		outState.putInt("DivisionID", divisionID);
		outState.putString("DivisionName", divisionName);
		outState.putString("StudentKey", studentKey);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID	= savedInstanceState.getInt("InstituteID", -1);
		studentName 	= savedInstanceState.getString("StudentName");
		studentID		= savedInstanceState.getInt("StudentID", -1);
		divisionID		= savedInstanceState.getInt("DivisionID", -1);
		divisionName	= savedInstanceState.getString("DivisionName");
		studentKey		= savedInstanceState.getString("StudentKey");
	}
	
    /** launcherClassNameを取得 **/
    public static String getLauncherClassName(Context context) {
 
        PackageManager pm = context.getPackageManager();
     
        // launcherIntentを作成.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
     
        // launcherActivityを取得.
        List<ResolveInfo> infos = pm.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo i : infos) {
            if (i.activityInfo.applicationInfo.packageName.equalsIgnoreCase(
                    context.getPackageName())) {
                return i.activityInfo.name;
            }
        }
 
        return null;
    }
    
    /**
     * アプリアイコンにバッジを表示
     */
    public void setParBadge(SharedPreferences pref) {
    	
    	String launcherClassName = getLauncherClassName(this);
        if (launcherClassName == null) {
            return;
        }
        
        int cnt = 0;
        cnt += pref.getInt("NEW_TYPE_0", 0);
        cnt += pref.getInt("NEW_TYPE_1", 0);
        cnt += pref.getInt("NEW_TYPE_2", 0);
        cnt += pref.getInt("NEW_TYPE_4", 0);

        Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent1.putExtra("badge_count_package_name", getPackageName());
        intent1.putExtra("badge_count_class_name", launcherClassName);
        intent1.putExtra("badge_count", cnt);
        intent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent1); // 最後にブロードキャストを送る
	}
    
    /**
	 * アクティビティ開始
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.maintab);

		//TabHost
		mTab = getTabHost();
		
		
		
		//Handler
    	mMainHandler = new Handler(){
        	@Override
            public void handleMessage(Message msg) {
            	switch(msg.what){
	        		case 0:
	        			//終了
	        			mSnsProgress.tv.setVisibility(TextView.GONE);
	        			mSnsProgress.stop();
	        			break;
	        		case 1:
	        			//プログレスバー表示
	        			int send = (100 * msg.arg1) / msg.arg2;
	        			mSnsProgress.tv.setText(send + "%");
	        			break;
	        		case 2:
	        			//ダイアログ表示
	        			Toast.makeText(getApplicationContext(), msg.getData().getString("data"), Toast.LENGTH_LONG).show();
	        			break;
            	}
            }
        };
        
        //ボタン
    	
    	//設定
    	Button btnSetting = (Button)findViewById(R.id.btnSetting);
    	btnSetting.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v){
    			Intent intent = new Intent(MainListTab.this, SettingViewActivity.class);
    			intent.putExtra("InstituteID", MainListTab.this.myInstituteID);
    			intent.putExtra("StudentID", MainListTab.this.studentID);
    			startActivityForResult(intent, SETTING);
    		}
    	});
    	
    	//出退表ポップアップ
    	boolean isAttendPopup = (((((AndromedaApplication)getApplication()).Customization & 2) == 2) ? true : false);
    	if(isAttendPopup){
    		((Button)findViewById(R.id.attend_popup)).setVisibility(View.VISIBLE);
    	}else{
    		((Button)findViewById(R.id.attend_popup)).setVisibility(View.GONE);
    	}
    	
    	boolean isMenuTab = (((((AndromedaApplication)getApplication()).Customization & 32) == 32) ? true : false);
    	if(isMenuTab){
    		((Button)findViewById(R.id.btnMenu)).setVisibility(View.VISIBLE);
        	
    		Button btnBulletin = (Button)findViewById(R.id.btnMenu);
	        //タップアクションの取り決め
	        btnBulletin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(MainListTab.this, BulletinList.class);
					intent.putExtra("StudentName", studentName);
					intent.putExtra("StudentKey", studentKey);
					intent.putExtra("StudentID", studentID);
					intent.putExtra("DivisionID", divisionID);
					intent.putExtra("DivisionName", divisionName);
					intent.putExtra("InstituteID", myInstituteID);
					intent.putExtra("ToALL", true);
					intent.putExtra("bMenuList", true);
			        startActivity(intent);
				}
			});
    	}else{
    		((Button)findViewById(R.id.btnMenu)).setVisibility(View.GONE);
    	}
    	
    	
    	
    	//出退表ポップアップタップ時処理
    	((Button)findViewById(R.id.attend_popup)).setOnClickListener(new Button.OnClickListener() {
        	@Override
    		public void onClick(View v) {
        		mSnsProgress = new SnsProgress(MainListTab.this);
    			mSnsProgress.start();
    			
    			//出退表の更新確認
        	    //WS経由で更新の確認をとる
    			new Thread(new Runnable(){
    				public void run(){
		            	//初期化
		            	String attStr 		= "";
		            	String detStr 		= "";
		            	String alertStr 	= "";
		            	int bPhoto;
		            	
		            	//現在日付
		        		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		        		String d = format.format(new Date());
		            	
		    			//入室
		  				NodeList list1 = Helper.getXMLNodeList(DBHandler.SelectLatestAttendanceByStudentID("http://db.school-service.example", myInstituteID, studentID, 1));
		    			if(list1 != null && list1.getLength() != 0){
		    				//xmlの中身をパースする
		    				NamedNodeMap attrMap1 	= list1.item(0).getAttributes();
		    				String date 			= attrMap1.item(0).getNodeValue();
		    				Integer.parseInt(attrMap1.item(1).getNodeValue()); //時刻(値は使わない)
		    				String attendanceName 	= attrMap1.item(2).getNodeValue();
		    				int bAttPhoto 			= Integer.parseInt(attrMap1.item(3).getNodeValue());
		    				
							if(date.startsWith(d)){
								bPhoto = 0 + bAttPhoto; 
								attStr = MainListTab.this.getResources().getString(R.string.attend_short) + attendanceName;
							}else{
								bPhoto = 0;
							}
		    			}else{
		    				bPhoto = 0;
		    			}
		    			//退室
    					NodeList list2 = Helper.getXMLNodeList(DBHandler.SelectLatestAttendanceByStudentID("http://db.school-service.example", myInstituteID, studentID, 0));
		    			if(list2 != null && list2.getLength() != 0){
		    				//xmlの中身をパースする
		    				NamedNodeMap attrMap2 	= list2.item(0).getAttributes();
		    				String date 			= attrMap2.item(0).getNodeValue();
		    				Integer.parseInt(attrMap2.item(1).getNodeValue()); //時刻(値は使わない)
		    				String attendanceName 	= attrMap2.item(2).getNodeValue();
		    				int bDetPhoto 			= Integer.parseInt(attrMap2.item(3).getNodeValue());
		    				
							if(date.startsWith(d)){
								bPhoto += bDetPhoto * 2;
								detStr = getResources().getString(R.string.dettend_short) + attendanceName;
							}
		    			}
		    			
		    			//レコードが無い場合
	    				if(attStr.length() == 0 && detStr.length() == 0){
	    					alertStr = getResources().getString(R.string.norecord);
	    				}else if(attStr.length() == 0){
	    					alertStr = detStr;
	    				}else if(detStr.length() == 0){
	    					alertStr = attStr;
	    				}else{
	    					alertStr = attStr + "\n" + detStr; 
	    				}
	    				
	    				final int photoFlag 	= bPhoto;
			    		final String message 	= alertStr;
        				runOnUiThread(new Runnable(){
            				public void run(){
            					mSnsProgress.stop();
            					if(photoFlag == 0){
            						//写真無しの場合確認のみ
            						AlertDialogBuilder ad = new AlertDialogBuilder(MainListTab.this);
                    	        	
            						ad.setTitle(getResources().getString(R.string.attendance));
            						ad.setMessage(message);
            						ad.setPositiveButton(MainListTab.this.getResources().getString(R.string.confirm), null);
            						
            						ad.show();
            					}else{
            						
            						AlertDialogBuilder ad = new AlertDialogBuilder(MainListTab.this);
                    	        	
            						ad.setTitle(getResources().getString(R.string.attendance));
            						ad.setMessage(message);
            						ad.setPositiveButton(MainListTab.this.getResources().getString(R.string.confirm), null);
            						ad.setNegativeButton(MainListTab.this.getResources().getString(R.string.picture), new DialogInterface.OnClickListener(){
		            					public void onClick(DialogInterface dialog, int which) {
		            						dialog.dismiss();
		            						mSnsProgress = new SnsProgress(MainListTab.this);
			    			    			mSnsProgress.start();
		            						new Thread(new Runnable(){
		            							@Override
		            							public void run() {
		            								showPhoto(photoFlag);
		            							}
		            						}).start();
		            					}
			    					});
            						ad.show();
            					}
            				}
        				});
    				}
    			}).start();
    		}
    	});
		
		//Intentを取得する
		Intent intent = getIntent();
		
		//各タブにIntentを渡す(名称、ID、部署ID、部署名)
		//再生成時はBundleから呼び出す
		if(savedInstanceState == null){
			studentName		= intent.getStringExtra("StudentName");
			studentID		= intent.getIntExtra("StudentID", -1);
			divisionID		= intent.getIntExtra("DivisionID", -1);
			divisionName	= intent.getStringExtra("DivisionName");
			myInstituteID	= intent.getIntExtra("InstituteID", -1);
			studentKey		= intent.getStringExtra("StudentKey");
		}else{
			studentName		= savedInstanceState.getString("StudentName");
			studentID		= savedInstanceState.getInt("StudentID", -1);
			divisionID		= savedInstanceState.getInt("DivisionID", -1);
			divisionName	= savedInstanceState.getString("DivisionName");
			myInstituteID	= savedInstanceState.getInt("InstituteID", -1);
			studentKey		= savedInstanceState.getString("StudentKey");
		}
		
		//マイコンテンツ
		//生徒の一覧を表示する
		//ListView
    	Intent myPhotoIntent = new Intent(this, MainList.class);
    	myPhotoIntent.putExtra("StudentName", studentName);
    	myPhotoIntent.putExtra("StudentKey", studentKey);
    	myPhotoIntent.putExtra("StudentID", studentID);
		myPhotoIntent.putExtra("DivisionID", divisionID);
		myPhotoIntent.putExtra("DivisionName", divisionName);
		myPhotoIntent.putExtra("InstituteID", myInstituteID);
		
    	Button myPhotoBtn = new Button(this);
    	myPhotoBtn.setText(R.string.myphoto);
        myPhotoBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	((LinearLayout.LayoutParams)myPhotoBtn.getLayoutParams()).weight = 1;
        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.myphoto)).setIndicator(myPhotoBtn).setContent(myPhotoIntent));
      
        //部署内連絡
		//Bulletin
		Intent divisionBulletinIntent = new Intent(this, BulletinList.class);
		divisionBulletinIntent.putExtra("StudentName", studentName);
		divisionBulletinIntent.putExtra("StudentKey", studentKey);
		divisionBulletinIntent.putExtra("StudentID", studentID);
		divisionBulletinIntent.putExtra("DivisionID", divisionID);
		divisionBulletinIntent.putExtra("DivisionName", divisionName);
		divisionBulletinIntent.putExtra("InstituteID", myInstituteID);
		divisionBulletinIntent.putExtra("ToALL", false);
		Button divisionBulletinBtn = new Button(this);
		divisionBulletinBtn.setText(R.string.divisionphoto);
		divisionBulletinBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	((LinearLayout.LayoutParams)divisionBulletinBtn.getLayoutParams()).weight = 1;
        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.divisionphoto)).setIndicator(divisionBulletinBtn).setContent(divisionBulletinIntent));
		
		//全部署の連絡
		//Bulletin
		Intent allBulletinIntent = new Intent(this, BulletinList.class);
		allBulletinIntent.putExtra("StudentName", studentName);
		allBulletinIntent.putExtra("StudentKey", studentKey);
		allBulletinIntent.putExtra("StudentID", studentID);
		allBulletinIntent.putExtra("DivisionID", divisionID);
		allBulletinIntent.putExtra("DivisionName", divisionName);
		allBulletinIntent.putExtra("InstituteID", myInstituteID);
		allBulletinIntent.putExtra("ToALL", true);
		Button allBulletinBtn = new Button(this);
		allBulletinBtn.setText(R.string.bulletinphoto);
		allBulletinBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	((LinearLayout.LayoutParams)allBulletinBtn.getLayoutParams()).weight = 1;
        mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.bulletinphoto)).setIndicator(allBulletinBtn).setContent(allBulletinIntent));
       
        //QnA
        Intent qnaIntent = new Intent(this, QnaListActivity.class);
        qnaIntent.putExtra("StudentName", studentName);
        qnaIntent.putExtra("StudentKey", studentKey);
        qnaIntent.putExtra("StudentID", studentID);
        qnaIntent.putExtra("InstituteID", myInstituteID);
        Button qnaBtn = new Button(this);
        qnaBtn.setText(R.string.qna);
        qnaBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	((LinearLayout.LayoutParams)qnaBtn.getLayoutParams()).weight = 1;
    	
    	boolean isQnaTab = (((((AndromedaApplication)getApplication()).Customization & 1) == 0) ? true : false);
    	if(isQnaTab){
    		qnaBtn.setVisibility(View.VISIBLE);
    	}else{
    		qnaBtn.setVisibility(View.GONE);
    	}
        mTab.addTab(mTab.newTabSpec("Q&A").setIndicator(qnaBtn).setContent(qnaIntent));
        
        //Agenda
        Intent agendaIntent = new Intent(this, InfoView.class);
        //生徒名のエンコード(結果は使用しない)
		try {
			URLEncoder.encode(studentName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		//現在年月取得
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		//InfoTypeは0:加盟校サイト内表示
        agendaIntent.putExtra("InfoType", 0);
        agendaIntent.putExtra("ForceBack", true);
        agendaIntent.putExtra("URL", "calendarview.php?name=&returnUrl=&sid=" + studentID + "&iid=" + myInstituteID + "&isReturnable=0&isEditable=0&isMobile=1&year=" 
        		+ year + "&month=" + month);
        Button agendaBtn = new Button(this);
        agendaBtn.setText("Schedule");
        agendaBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	((LinearLayout.LayoutParams)agendaBtn.getLayoutParams()).weight = 1;
        mTab.addTab(mTab.newTabSpec("agenda").setIndicator(agendaBtn).setContent(agendaIntent));
        
        //Tabの感知をつける
        mTab.setOnTabChangedListener(this);
        
        //通知からの起動
    	if(intent != null){
    		boolean bQna 		= intent.getBooleanExtra("bQna", false);
			boolean b 			= intent.getBooleanExtra("bTabBulletin", false);
    		if(bQna){
				mTab.setCurrentTab(3);
			}else if(b){
	    		if(intent.getBooleanExtra("ToALL", false)){
					mTab.setCurrentTab(2);
				}else{
					mTab.setCurrentTab(1);
				}
	    	}else{
	    		mTab.setCurrentTab(0);
	    	}
		}
        onTabChanged("");
		
		new Thread(new Runnable(){
			public void run(){
				String result = DBHandler.PaymenuTest("http://db.school-service.example", myInstituteID, studentID);
			
				if(result.startsWith("ok")){	//プリペイド型に該当している場合
					runOnUiThread(new Runnable(){
						public void run(){
							//支払いボタン
				    		Button btnPrepayment = (Button)findViewById(R.id.btnPay);
				    		//タップアクションの取り決め
					        btnPrepayment.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									String url = "paysystem/parent/paysystem.php?student_id=" + studentID + "&division_id=" + divisionID + "&returnUrl=mobile&key=" + studentKey;
									Intent intent = new Intent(MainListTab.this, InfoView.class);
									intent.putExtra("InfoType", 0);
						        	intent.putExtra("URL", url);
						        	intent.putExtra("ForceBack", true);
						        	startActivity(intent);
								}
							});
							//PayMenuボタンを有効化
							btnPrepayment.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Mail通知から開いたときに通過
	 */
	@Override
    public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		boolean b 			= intent.getBooleanExtra("Refresh", false);
		boolean toNews 		= intent.getBooleanExtra("bTabBulletin", false);
		boolean bQna		= intent.getBooleanExtra("bQna", false);
		boolean isToALL		= intent.getBooleanExtra("ToALL", false);
		
		//更新フラグがtrue
		if(b){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_name) + getResources().getString(R.string.newcontent), Toast.LENGTH_LONG).show();
			
			if(bQna){
	    		if(mTab.getCurrentTab() == 3){
	    			mTab.setCurrentTab(0);
	    			((AndromedaApplication)getApplication()).bRefreshQna = true;
	    			mTab.setCurrentTab(3);
	    		}else{
	    			((AndromedaApplication)getApplication()).bRefreshQna = true;
	    			mTab.setCurrentTab(3);
	    		}
	    	}else if(toNews){
	    		if(isToALL){
	    			if(mTab.getCurrentTab() == 2){
	    				mTab.setCurrentTab(1);
	    				((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
	    				mTab.setCurrentTab(2);
	    			}else{
	    				((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
	    				mTab.setCurrentTab(2);
	    			}
	    		}else{
			    	if(mTab.getCurrentTab() == 1){
			    		mTab.setCurrentTab(0);
			    		((AndromedaApplication)getApplication()).bRefreshBulletin = true;
			    		mTab.setCurrentTab(1);
			    	}else{
			    		((AndromedaApplication)getApplication()).bRefreshBulletin = true;
			    		mTab.setCurrentTab(1);
			    	}
	    		}
	    	}else{
		    	if(mTab.getCurrentTab() == 0){
		    		mTab.setCurrentTab(1);
		    		((AndromedaApplication)getApplication()).bRefresh = true;
		    		mTab.setCurrentTab(0);
		    	}else{
		    		((AndromedaApplication)getApplication()).bRefresh = true;
		    		mTab.setCurrentTab(0);
		    	}
			}
		}
	}
	
	/**
	 * TabWidgetの中身を更新する
	 */
	@Override
	public void onTabChanged(String arg0) {
		SharedPreferences pref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		
		int type0 = pref.getInt("NEW_TYPE_0", 0);
		int type1 = pref.getInt("NEW_TYPE_1", 0);
		int type2 = pref.getInt("NEW_TYPE_2", 0);
		int type4 = pref.getInt("NEW_TYPE_4", 0);
		int type5 = pref.getInt("NEW_TYPE_5", 0);
		
		//TabHost
    	if(mTab.getCurrentTab() == 0){
    		if(type0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_n);
			else
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews);
    		if(type1 > 0)
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
    		if(type2 > 0)
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
    		if(type4 > 0)
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
    		if(type5 > 0)
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			e.putInt("NEW_TYPE_0", 0);
			e.commit();
    	}else if(mTab.getCurrentTab() == 1){
    		if(type0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
    		if(type1 > 0)
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2);
    		if(type2 > 0)
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
    		if(type4 > 0)
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
    		if(type5 > 0)
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			e.putInt("NEW_TYPE_1", 0);
			e.commit();
    	}else if(mTab.getCurrentTab() == 2){
    		if(type0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
    		if(type1 > 0)
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
    		if(type2 > 0)
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice);
    		if(type4 > 0)
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
    		if(type5 > 0)
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			e.putInt("NEW_TYPE_2", 0);
			e.commit();
    	}else if(mTab.getCurrentTab() == 3){
    		if(type0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
    		if(type1 > 0)
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
    		if(type2 > 0)
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
    		if(type4 > 0)
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m);
    		if(type5 > 0)
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_d);
			
			e.putInt("NEW_TYPE_4", 0);
			e.commit();
    	}else{
    		if(type0 > 0)
				((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
    		if(type1 > 0)
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
    		if(type2 > 0)
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
    		if(type4 > 0)
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
    		if(type5 > 0)
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap_n);
    		else
    			((Button)mTab.getTabWidget().getChildAt(4)).setBackgroundResource(R.drawable.scheduletap);
			
			e.putInt("NEW_TYPE_5", 0);
			e.commit();
    	}
    	
    	int cnt = 0;
    	cnt += type0;
    	cnt += type1;
    	cnt += type2;
    	cnt += type4;
    	cnt += type5;
    	if(cnt > 0) setParBadge(pref);
	}
	
	
	//-----------------------------
	//キャッシュの画像ファイルを整理
	public Runnable clean = new Runnable(){
		public void run() {
			Helper.manageCache(MainListTab.this);
		}
	};
	
	/**
	 * アクティビティ破棄
	 */
	@Override
	public void onDestroy(){
		new Thread(clean).start();
		
		super.onDestroy();
	}
	
	/**
	 * 設定画面から戻ってきた時に通過
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		 
		// 戻ってきた時にfinishを呼び、画面を破棄する
		if (resultCode != RESULT_OK) {
			//RESULT_OK以外は無視
			return;
		}

		switch (requestCode) {
			case SETTING:
				finish();
				break;
			default:
				//その他の場合は無視
				break;
		}
	}
}
