/*
 * Displays one post handed in through Intent extras (its text, a picture or a YouTube video, an
 * optional attachment and up to two feedback threads) and lets the user modify, delete, share,
 * send, report, hide or download it. onCreate reads the extras and sets button and panel
 * visibility from the admin level, the par flag, BulletinListType and the hidden state. It then
 * starts a worker thread that loads the picture and updates the view count. Worker threads reach
 * the UI only through mHandler, using integer message codes. Results go back to the launching list
 * through setResult extras such as Index, bDeleted, bModified and bSaved, so the caller can update
 * the matching row.
 */
package com.lorriza.studyii.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class Contents extends YouTubeFailureRecoveryActivity implements OnClickListener, YouTubePlayer.PlayerStateChangeListener {
	/**
	 * Dialog shared by the attachment download paths. It must be created before DownloadFilesTask
	 * runs, because onPreExecute and onProgressUpdate use it directly.
	 */
	ProgressDialog progressBar;
	PowerManager.WakeLock mWakeLock;
	/**
	 * Set by DownloadFilesTask.doInBackground. outputFile is read again in onPostExecute to
	 * announce the saved file to the media scanner.
	 */
	File path,outputFile;
	
	/**
	 * A value of -1 means the extra was missing from the launching intent.
	 */
	public int ContentID=-1;
	public int StudentID=-1;
	public int InstituteID=-1;
	public String Title="";
	public String Date_Time="";
	public String FileName="";
	public int ViewCount=0;
	/**
	 * Position of this post in the caller's list. It is echoed back in every result intent so the
	 * caller knows which row to update.
	 */
	public int index=-1;
	public int divisionID=-1;
	/**
	 * The plain feedback text is displayed and returned to the caller. The encoded_ variants hold
	 * the quote-doubled, backslash-doubled, URL-encoded form sent to the server.
	 */
	public String feedback="";
	public String encoded_feedback="";
	public String feedback2="";
	public String encoded_feedback2="";
	/**
	 * Overwritten in onCreate from myApp.iLevel: levels 1 and 3 count as admin, every other level
	 * does not.
	 */
	public boolean bAdmin=true;
	/**
	 * Set after Writing or ImagePage returns OK. It makes onBackPressed and message 30 return the
	 * updated title, file name and picture count.
	 */
	public boolean bModified=false;
	
	AndromedaApplication myApp=null;
	private Thread mThread=null;
	private Handler mHandler=null;
	private ImageView iv=null;
	/**
	 * Read from the intent and consulted only inside the initialization runnable.
	 */
	private boolean isFirst=false;
	
	public int ContentsCount=0;
	public int SaveCount=0;
	/**
	 * Written by the initialization thread and read by mHandler message 2 on the UI thread. The
	 * message is sent after the assignment, so the handler sees the loaded bitmap or null.
	 */
	private Bitmap bit=null;
    /**
     * Selects the storage layout and server calls. 0 uses a per-student image folder, 1 uses the
     * division's Bulletin folder, and any other value uses the institute-wide Bulletin/All folder.
     */
    public int BulletinListType;
    /**
     * Starts with a slash, for example "/images/7/42". DeleteFiles strips that slash before
     * sending it.
     */
    public String imageDirectory = "";
    /**
     * Value 3 stores images under Bulletin/All even when BulletinListType is 0. It also makes a
     * successful delete skip file removal.
     */
    int ContentType=0;
    
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * returned extras to read.
     */
    private static final int MODIFY=0, IMAGE_MODIFY=1;
    
    /**
     * Both codes request WRITE_EXTERNAL_STORAGE. The code tells onRequestPermissionsResult whether
     * to resume opening the large image or downloading the attachment.
     */
    private static final int PERMISSION_READ = 1000;
    private static final int PERMISSION_SAVE = 1001;
    
    /**
     * Filled by the btnSMS worker thread before it sends message 20, which places it in the share
     * text.
     */
    String short_url="";
    boolean bYoutube=false;
    String youtube_id="";
    /**
     * Total picture count. When it exceeds 3, a badge shows the extra count, so 5 pictures display
     * "+2".
     */
    int morePicCount=0;
    String largeimageurl="";
    
    /**
     * Defaults to 1, which hides btnTrans; any other value shows it.
     */
    int isSent=1;
	/**
	 * Attachment file name. It is appended to the attachment storage URL and reused as the local
	 * file name in Downloads.
	 */
	String Atc="";
	/**
	 * Kept across instance-state saves. When true, sending an institute-wide post refreshes the
	 * cache but skips the push.
	 */
	boolean bMenu=false;
	/**
	 * When true, the report menu offers to undo the hide, and the end of onCreate collapses the
	 * post to a deleted notice.
	 */
	boolean bHidden=false;
	
	/**
	 * Persists the app-wide level and bMenu so a recreated activity can restore them in
	 * onRestoreInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("iLevel", myApp.iLevel);
		savedInstanceState.putBoolean("bMenu", bMenu);
	}

	/**
	 * Runs after onCreate. The restored level affects later reads of myApp.iLevel, not the
	 * visibility already set from bAdmin.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myApp.iLevel=savedInstanceState.getInt("iLevel", myApp.iLevel);
		bMenu=savedInstanceState.getBoolean("bMenu", bMenu);
	}
	
	
	/**
	 * Registers this activity for player state callbacks so onError can switch to the web
	 * fallback. It then cues the parsed video id without starting playback.
	 */
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

	     player.setPlayerStateChangeListener(this);
	     player.cueVideo(youtube_id);
	}

	/**
	 * Supplies the player view from the layout as the provider the base activity works with.
	 */
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return (YouTubePlayerView) findViewById(R.id.youtube_view);
	}
	
	/**
	 * Clears every notification this app has posted each time the screen comes to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
	}
	
	 /**
	  * The empty callbacks satisfy the PlayerStateChangeListener interface; only onError acts.
	  */
	 public void onLoading() {

	    }
	    public void onLoaded(String s) {

	    }
	    public void onAdStarted() {

	    }
	    public void onVideoStarted() {

	    }
	    public void onVideoEnded() {

	    }
	    /**
	     * When the native player fails, the reason is toasted and the video is shown in a WebView
	     * loading the embed page for the same id.
	     */
	    public void onError(YouTubePlayer.ErrorReason e) {
	    	Toast.makeText(this, e+"", Toast.LENGTH_LONG).show();
	        findViewById(R.id.youtube_webview).setVisibility(View.GONE);
	        findViewById(R.id.youtube_webview).setVisibility(View.VISIBLE);
	        WebView video_webview = (WebView) findViewById(R.id.youtube_webview);

	        // Returning false keeps navigation inside this WebView instead of handing the URL to
	        // another app.
	        video_webview.setWebViewClient(new WebViewClient() {
	        	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                return false;
		           }
		    });
	        
	        video_webview.getSettings().setPluginState(WebSettings.PluginState.ON);

	        video_webview.setWebChromeClient(new WebChromeClient());
	        
	        video_webview.getSettings().setJavaScriptEnabled(true);
	        video_webview.getSettings().setAppCacheEnabled(true);
	        // An initial scale of 1 together with overview mode and a wide viewport zooms the
	        // embed page out to fit the view's width.
	        video_webview.setInitialScale(1);
	    	video_webview.getSettings().setLoadWithOverviewMode(true);
	    	video_webview.getSettings().setUseWideViewPort(true);
	        
	        String url = "https://www.youtube.com/embed/";
	        url=url+youtube_id;
	        video_webview.loadUrl(url);

	    }
	
	/**
	 * Handles the buttons registered in onCreate by view id. Every network call runs on a new
	 * thread and reports back through mHandler or runOnUiThread.
	 */
	@SuppressLint("ResourceType")
	public void onClick(View view) {
		Intent intent;
		
		switch(view.getId()) {
			case R.id.report:
				// Popup with a report item and a delete/hide item. The second item's title follows
				// bHidden: "삭제" (delete) when visible, "삭제 해제" (undo delete) when hidden.
				PopupMenu popup = new PopupMenu(this,view);

				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(com.lorriza.studyii.R.layout.report_pop, popup.getMenu());
				
				if(!bHidden) popup.getMenu().findItem(R.id.action_delete1).setTitle("삭제");
				else popup.getMenu().findItem(R.id.action_delete1).setTitle("삭제 해제");
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if(item.getItemId()==R.id.action_report1) {
												// The report is sent on a worker thread and the
												// toast appears immediately, without waiting for the
												// server's answer.
												new Thread(new Runnable( ) {

													public void run() {
													       DBHandler.Report("http://api.campusboard.example",ContentID);
													    }
												}).start();
											    
											    Toast.makeText(Contents.this, "신고하였습니다.", Toast.LENGTH_SHORT).show();
						} else if(item.getItemId()==R.id.action_delete1){
							// The student id is stored as a string. If the key is missing, the
							// empty default makes parseInt throw before any request starts.
							int sid = Integer.parseInt(getSharedPreferences("STUDYII1073", MODE_PRIVATE).getString("myStudentID", ""));

							// Shows the spinner. The worker hides it with message 1 after the
							// server call, then finishes with bHideStatusChanged and Index, so the
							// caller can refresh the row.
							mHandler.sendEmptyMessage(0);
							if(!bHidden){
							new Thread(new Runnable( ) {
								public void run() {
									DBHandler.hideContent("http://api.campusboard.example",ContentID,sid,InstituteID);
									
									mHandler.sendEmptyMessage(1);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Contents.this, "삭제 처리하였습니다.", Toast.LENGTH_SHORT).show();
											
											Intent intent=new Intent();
											intent.putExtra("bHideStatusChanged", true);
											intent.putExtra("Index", index);
											Contents.this.setResult(RESULT_OK, intent);
					
											Contents.this.finish();
										}
									});
									}
								}).start();
								}else{
									// Mirror of the hide branch, calling UnhideContent with the
									// same ids and returning the same result extras.
									new Thread(new Runnable( ) {
										public void run() {
											DBHandler.UnhideContent("http://api.campusboard.example",ContentID,sid,InstituteID);
											
											mHandler.sendEmptyMessage(1);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Contents.this, "삭제 해제하였습니다.", Toast.LENGTH_SHORT).show();
													
													Intent intent=new Intent();
													intent.putExtra("bHideStatusChanged", true);
													intent.putExtra("Index", index);
													Contents.this.setResult(RESULT_OK, intent);
											
													Contents.this.finish();
												}
											});
										}
									}).start();
								}
						}
						// Returning false leaves the click unconsumed by this listener; the popup
						// closes as usual.
						return false;
					}

				});
				popup.show();
			break;

			case R.id.btnModify:
				// Opens the editor with the current post in modifying mode. The answer arrives in
				// onActivityResult under MODIFY.
				intent=new Intent(this, Writing.class);
				
				intent.putExtra("Attachment", Atc);
				
				intent.putExtra("bModifying", true);
				intent.putExtra("ContentID", ContentID);
				intent.putExtra("StudentID", StudentID);
				intent.putExtra("InstituteID", InstituteID);
				intent.putExtra("Title", Title);
				intent.putExtra("FileName", FileName);
				intent.putExtra("ContentType", ContentType);
				intent.putExtra("Date_Time", Date_Time);

				intent.putExtra("MorePicCount", morePicCount);
				
				// Type 0 sends no BulletinListType extra. Type 1 also carries the division id,
				// because its images live in the division folder.
				if(BulletinListType==1){
					intent.putExtra("BulletinListType", 1);
					intent.putExtra("DivisionID", divisionID);
				}else if(BulletinListType==2){
					intent.putExtra("BulletinListType", 2);
				}
				if(bYoutube){
					intent.putExtra("bYoutube",true);
					intent.putExtra("youtube_id",youtube_id);
				}
			
				startActivityForResult(intent, MODIFY);
			break;
			case R.id.btnDelete:				
				// Asks for confirmation first. The actual delete runs on a worker thread that
				// reports through messages 3 or 4.
				new AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.askdelete))
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//디비 접속/글에 연결된 컨탠츠 전부 삭제(외부보안 적용)
						mHandler.sendEmptyMessage(0);
						
						new Thread(new Runnable() {
							public void run() {
								String result="";
								// The last two arguments depend on the list: type 0 sends
								// ContentType and StudentID, type 1 sends 1 and divisionID, other
								// types send 2 and InstituteID.
								if(BulletinListType==0){
								      result=DBHandler.DeleteContentWithSecurity("http://api.campusboard.example",ContentID,ContentType,StudentID);
								     }else{
								    	 if(BulletinListType==1){
								    	 result=DBHandler.DeleteContentWithSecurity("http://api.campusboard.example",ContentID,1,divisionID);
								    	 }else{
								    		 result=DBHandler.DeleteContentWithSecurity("http://api.campusboard.example",ContentID,2,InstituteID); 		 
										     }
								     }
								// A reply starting with "ok" counts as success. Image files are
								// then removed, except for ContentType 3. For personal posts, the
								// student's counter drops by one, so 5 becomes 4, which is sent to
								// the server and returned through message 3.
								if(result.startsWith("ok"))
								{
									if(ContentType!=3) {
										DeleteFiles();
									}
									if(BulletinListType==0){
									ContentsCount=ContentsCount-1;
									DBHandler.DecreaseStudentContentsCount("http://api.campusboard.example", StudentID, ContentsCount);
									}
									mHandler.sendEmptyMessage(3);
								}
								else {
									mHandler.sendEmptyMessage(4);
								}
							}
						}).start();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			break;
			case R.id.btnSMS:
				// The spinner message is posted from the worker, and the Handler runs it on the UI
				// thread. Message 20 fires only after short_url is set.
				new Thread(new Runnable( ) {
					public void run() {
						mHandler.sendEmptyMessage(0);
						if(BulletinListType==0){
				                    // Personal posts pass ContentType as the type argument;
				                    // bulletin posts pass BulletinListType instead.
				                    short_url=DBHandler.makeHTMLgetShortURL("http://api.campusboard.example", ContentType,imageDirectory,FileName,ContentID,InstituteID,StudentID);
						}else{
							short_url=DBHandler.makeHTMLgetShortURL("http://api.campusboard.example", BulletinListType,imageDirectory,FileName,ContentID,InstituteID,StudentID);
						}
						mHandler.sendEmptyMessage(20);
					}
				}).start();
			break;
			
			
			case R.id.btnTrans:
				// Marks the post as sent on the server. On "ok", type 0 resets the student's save
				// count and pushes to the student, and type 1 pushes to the division. Other types
				// refresh the institute cache and push to the institute unless bMenu is set.
				// Message 30 then returns bSaved.
				new Thread(new Runnable( ) {
					public void run() {
						mHandler.sendEmptyMessage(0);
						String result=DBHandler.UpdateContentSave("http://api.campusboard.example", ContentID,InstituteID);
						if(result.startsWith("ok"))
						{
							if(BulletinListType==0){
							DBHandler.ResetStudentSaveCount("http://api.campusboard.example", StudentID);
							DBHandler.dopush("http://api.campusboard.example", BulletinListType,BulletinListType+"", "", StudentID+"");
							}else if(BulletinListType==1){
							DBHandler.dopush("http://api.campusboard.example", BulletinListType,BulletinListType+"", "", divisionID+"");		
							}else {
						    DBHandler.UpdateCache("http://api.campusboard.example",InstituteID);
					    			if(!bMenu){
					    				DBHandler.dopush("http://api.campusboard.example", BulletinListType,BulletinListType+"", "", InstituteID+"");
					    			}
							}
							mHandler.sendEmptyMessage(30);
						}
						else {
							mHandler.sendEmptyMessage(40);
						}
					}
				}).start();			
			break; 
			case R.id.btnSave:
				// Without storage permission, a request is made under PERMISSION_SAVE and the
				// method returns. onRequestPermissionsResult starts the same download once
				// permission is granted.
				int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (permissionCheck!= PackageManager.PERMISSION_GRANTED) {
				    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_SAVE); 
				    return;
				}
				
				String fileUrl = "http://s3-ap-northeast-2.amazonaws.com/campus-attachments/"+Atc;
				
				progressBar = new ProgressDialog(this);	
				progressBar.setMessage("Downloading...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Stays indeterminate until onProgressUpdate arrives, which happens only when the
				// server reports a content length.
				progressBar.setIndeterminate(true);		
				progressBar.setCancelable(true);			
				// execute must follow the dialog setup, because onPreExecute shows progressBar.
				final DownloadFilesTask downloadTask = new DownloadFilesTask(this);
				downloadTask.execute(fileUrl);
				// Cancelling the dialog asks whether to stop. "Stop" cancels the task, which quits
				// at its next read chunk. "Continue" re-shows the dialog that the cancel
				// dismissed.
				progressBar.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						new AlertDialogBuilder(Contents.this)
						.setTitle(getResources().getString(R.string.askstopdownload))
						.setPositiveButton(getResources().getString(R.string.stopdownload), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInner, int which) { 
								downloadTask.cancel(true);
								dialogInner.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.continuedownload), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInner, int which) {
								dialogInner.dismiss();
								progressBar.show();
							}
						})
						.show();
						
						}
					});
				break; 
			case R.id.btnCopy:
				// Copies whatever the title view currently shows, which is the post text with any
				// video header stripped, under the clip label "게시글".
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("게시글", ((TextView)findViewById(R.id.title)).getText().toString());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(this,"글 내용이 복사되었습니다.",Toast.LENGTH_SHORT).show();
			break;
		} 
	}


	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contents);
			
		myApp=(AndromedaApplication)getApplication();
		// Levels 1 and 3 are treated as admin; every other level is not.
		if(myApp.iLevel==1 || myApp.iLevel==3){bAdmin=true;}else{bAdmin=false;}
		
		// Message codes: 0 and 1 show and hide the spinner, 2 displays the loaded picture, 3 and 4
		// report a delete result, 30 and 40 report a send result, 10 toasts a saved feedback, and
		// 20 opens the share dialog.
		mHandler=new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
				case 0:((ProgressBar)findViewById(R.id.loading)).setVisibility(View.VISIBLE);break;
				case 1:((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);break;
				case 2:if(bit!=null) {
							
					// Scales the picture so its longer side is 250 dp times a screen-size factor
					// d. For a 1080x1920 px screen at 420 dpi the diagonal is about 5.24 in, d is
					// about 1.05, and anything below 1.2 becomes 1. With density 2.625, an 800x600
					// picture (ratio 0.75) becomes 656x492 px.
					float ratio = (float)bit.getHeight()/bit.getWidth();
					DisplayMetrics metrics = getResources().getDisplayMetrics();		
					float density=metrics.density;
					
					
						int yinch = metrics.heightPixels;
						int xinch = metrics.widthPixels;
						// xinch and yinch are pixel counts. Dividing them by the float dpi values
						// gives inches, so the result is not truncated by integer division.
						double x = Math.pow(xinch/metrics.xdpi, 2);
					    double y = Math.pow(yinch/metrics.ydpi, 2);

					    // Screen diagnal in inch
					    double d= Math.sqrt(x+y);
					    d=d/5;
					    if(d<1.2) d=1;
					int imidth=0,imiheight=0;
					if(ratio>=1.0){
					imidth=(int)((250.0f/ratio)*density*d);
					imiheight=(int)(250.0f*density*d);}
					else{ imiheight=(int)(250.0f*ratio*density*d);
					    imidth=(int)(250.0f*density*d);
					}
					bit=Bitmap.createScaledBitmap(bit,imidth,imiheight, true);
					
					iv.setImageBitmap(bit);
					
				}
				else{
					// With no bitmap, for example when the cache lookup failed or the post is a
					// video, the placeholder stays in view.
					Drawable dw = getResources().getDrawable(R.drawable.loading_pic);
					iv.setImageDrawable(dw);
					}
		
				((ImageView)findViewById(R.id.logoStamp)).setVisibility(View.VISIBLE);			
				break;
				case 3:
					((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
					Intent intent=new Intent();
					intent.putExtra("bDeleted", true);
					intent.putExtra("Index", index);
					intent.putExtra("ContentsCount", ContentsCount);
					Contents.this.setResult(RESULT_OK, intent);
					Contents.this.finish();
				break;
				case 30:
					((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
					Intent intent1=new Intent();
					intent1.putExtra("bSaved", true);
					intent1.putExtra("Index", index);
					// The returned save count is one less than the count received. Feedback is
					// reset to empty for the caller's row.
					intent1.putExtra("SaveCount", SaveCount-1);
					intent1.putExtra("Feedback", "");
					if(bModified){
						intent1.putExtra("bDeleted", false);
						intent1.putExtra("bModified", true);
						if(bYoutube){
							// Rebuilds the stored title format that onCreate parses: the
							// movieupdate prefix, "ytid=" followed by the id ending at "&", then
							// "----------" and "\r\n" before the text. The parser skips 12
							// characters past the dashes: 10 dashes plus 2 line-break characters.
							Title=getResources().getString(R.string.movieupdate)+" -> http://play.google.com/store/apps/details?id="+getPackageName()+"&ytid="+youtube_id+"& \r\n\r\n----------\r\n"+Title;																			
						}
						intent1.putExtra("Title", Title);
						intent1.putExtra("Date_Time", Date_Time);
						intent1.putExtra("FileName", FileName);
						intent1.putExtra("ViewCount", ViewCount);
						intent1.putExtra("MorePicCount", morePicCount);
					}
					Contents.this.setResult(RESULT_OK, intent1);
					Contents.this.finish();
				break;
				case 40:
					((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
					new AlertDialogBuilder(Contents.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.savefail))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
				break; 
				case 4:
					((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
					new AlertDialogBuilder(Contents.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.deletefail))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
				break;
				case 10:
					// Confirms to the writer that a feedback entry was saved; sent by both
					// feedback write threads after their server calls.
					String msg=getResources().getString(R.string.feedbackleft);
					Toast.makeText(Contents.this, msg, Toast.LENGTH_SHORT).show();					
				break;
				case 20:
					// Lets the user choose a long or short share message. Both are built from
					// string resources plus short_url and sent through an ACTION_SEND chooser.
					new AlertDialogBuilder(Contents.this)
					.setTitle(getResources().getString(R.string.howtosms))
					.setPositiveButton(getResources().getString(R.string.longmessage), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String contents="";
							// Chooses between two wordings depending on the server address; the
							// second wording includes the app name.
							if("http://api.campusboard.example".contains("dbserver8")){
								contents = getResources().getString(R.string.hello)+
										getResources().getString(R.string.registrationinfo)+
										short_url;
							}else{
								contents = getResources().getString(R.string.hello)+
											getString(R.string.app_name)+
											getResources().getString(R.string.registrationinfo)+
											short_url;
							}
							
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, contents);
							startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choosereceiver)));
							dialog.dismiss();
						}
					})
					.setNegativeButton(getResources().getString(R.string.shortmessage), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String contents="";
							
							if("http://api.campusboard.example".contains("dbserver8")){
								contents=getResources().getString(R.string.mudokidnews)+
										 short_url;
							}else{
								contents=getString(R.string.app_name)+getResources().getString(R.string.news)+ short_url;
							}

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, contents);
							startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choosereceiver)));
							dialog.dismiss();
						}
					})
					.show();
					((ProgressBar)findViewById(R.id.loading)).setVisibility(View.INVISIBLE);
				break;
				}
			}
		};
		
		TextView tvTitle=(TextView)findViewById(R.id.title);
	
		((Button)findViewById(R.id.btnModify)).setOnClickListener(this);
		((Button)findViewById(R.id.btnDelete)).setOnClickListener(this);
		((Button)findViewById(R.id.btnSMS)).setOnClickListener(this);
		((Button)findViewById(R.id.btnTrans)).setOnClickListener(this);
		((Button)findViewById(R.id.btnSave)).setOnClickListener(this);
		((Button)findViewById(R.id.btnCopy)).setOnClickListener(this);
		((Button)findViewById(R.id.report)).setOnClickListener(this);

		// The picture view keeps the placeholder until message 2 or imageHandler replaces it.
		iv=(ImageView)findViewById(R.id.imgView);
		
		((Button)findViewById(R.id.btnBlog)).setVisibility(View.GONE);
		
		Drawable dw = getResources().getDrawable(R.drawable.loading_pic);
		iv.setImageDrawable(dw);
		
		// par comes from the "bPar" extra. A nonzero value changes which action and feedback
		// controls appear.
		int par=0;
		boolean readOnly=false;
		
		Intent intent=getIntent();
		if(intent!=null) {
			// Read-only mode needs the exact value 1000. It is applied only in the non-admin
			// feedback branch for personal posts.
			if(intent.getIntExtra("ReadOnly", 0)==1000){
				readOnly=true;
			}
			
			bHidden=intent.getBooleanExtra("bHidden", false);
			bMenu=intent.getBooleanExtra("bMenu", false);
			ContentID=intent.getIntExtra("ContentID", -1);
			StudentID=intent.getIntExtra("StudentID", -1);
			InstituteID=intent.getIntExtra("InstituteID", -1);
			// Title and FileName are dereferenced below without null checks, so the caller must
			// supply both extras.
			Title=intent.getStringExtra("Title");
			Date_Time=intent.getStringExtra("Date_Time");
			FileName=intent.getStringExtra("FileName");
			ViewCount=intent.getIntExtra("ViewCount", 0);
			index=intent.getIntExtra("Index", -1);
			feedback=intent.getStringExtra("Feedback");
			feedback2=intent.getStringExtra("Feedback2");
			// Only feedback2 gets an empty default. feedback's length is read later for personal
			// posts, so that extra must be present for them.
			if(feedback2==null) feedback2="";
			ContentsCount=intent.getIntExtra("ContentsCount", 0);
			SaveCount=intent.getIntExtra("SaveCount", 0);

			ContentType=intent.getIntExtra("ContentType", 0);
			BulletinListType=intent.getIntExtra("BulletinListType", 0);
			
			morePicCount=intent.getIntExtra("MorePicCount", 0);
			// For example, 5 pictures show "+2", while 3 or fewer hide the badge.
			if(morePicCount>3){
				findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.PicCount)).setText("+"+(morePicCount-3));
			}else{
				findViewById(R.id.PicCount).setVisibility(View.GONE);

			}
			isSent=intent.getIntExtra("IsSent", 1);
			
			par=intent.getIntExtra("bPar", 0);
			
			if(BulletinListType>0){
			// The division id is read only for bulletin lists; personal posts keep -1.
			divisionID=intent.getIntExtra("DivisionID", -1);
			}
			isFirst=intent.getBooleanExtra("isFirst", false);
			
			Atc=intent.getStringExtra("Atc");
			
			if(Atc!=null){
			if(Atc.length()>0){
					((LinearLayout)findViewById(R.id.filedown).getParent()).setVisibility(View.VISIBLE);
				
					// Attachments stay available for 20 days from Date_Time, which is parsed with
					// a 12-hour "hh" field. If parsing fails, date2 stays at now, diff is 0 and 20
					// days are shown as left.
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd hh:mm:ss");
					Date dateCurrent=Calendar.getInstance().getTime();
					Date date1 = Calendar.getInstance().getTime();

					Date date2 =dateCurrent;
					try{
					date2=formatter.parse(Date_Time);
					}catch(Exception e){}
			
					 long diff = date1.getTime() - date2.getTime();

					 // Whole days since posting, truncated. A post from 5 days and 3 hours ago
					 // gives 5 and shows 15 days left. At 20 days or more, the expired text
					 // appears and both buttons hide.
					 long diffDays = diff / (24 * 60 * 60 * 1000);
							
					 if(diffDays<=19){
						 		((TextView)findViewById(R.id.filetext)).setText(getResources().getString(R.string.attach) + " ("+ getResources().getString(R.string.attachexpire)+" "+(20-diffDays)+getResources().getString(R.string.expireleft)+"): "+Atc);
								((Button)findViewById(R.id.filedown)).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Opens the attachment URL in an external viewer such as a browser,
							// instead of saving it like btnSave.
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://s3-ap-northeast-2.amazonaws.com/campus-attachments/"+Atc));
							startActivity(browserIntent);
						}	
						});
								((Button)findViewById(R.id.btnSave)).setVisibility(View.VISIBLE);
					
					}else{
							((TextView)findViewById(R.id.filetext)).setText(getResources().getString(R.string.attach) +" "+getResources().getString(R.string.attachexpire));
							((Button)findViewById(R.id.filedown)).setVisibility(View.GONE);
							((Button)findViewById(R.id.btnSave)).setVisibility(View.GONE);

					}
				}else{
					((LinearLayout)findViewById(R.id.filedown).getParent()).setVisibility(View.GONE);
					((Button)findViewById(R.id.btnSave)).setVisibility(View.GONE);
				}
			}
			// Non-admins lose the whole action row here; the par block further down can show it
			// again.
			if(!bAdmin) {
				((LinearLayout)findViewById(R.id.llbtns)).setVisibility(View.GONE);
			}
			
			// A file name starting with ".." hides the picture area.
			if(FileName.startsWith("..")){
				findViewById(R.id.layout_pic).setVisibility(View.GONE);
			}
		

			// A post is a video when its title starts with the movieupdate string. For
			// "...&ytid=abc123& \r\n\r\n----------\r\nHello", the steps cut to "ytid=abc123&...",
			// then "abc123&...", then "abc123". Any "?" suffix is dropped. The title then becomes
			// "Hello".
			bYoutube=Title.startsWith(getResources().getString(R.string.movieupdate));
			
			if(bYoutube){
				((Button)findViewById(R.id.btnSMS)).setVisibility(View.GONE);
				youtube_id=Title.substring(Title.indexOf("ytid="));
				youtube_id=youtube_id.substring(youtube_id.indexOf("=")+1);
				youtube_id=youtube_id.substring(0,youtube_id.indexOf("&"));
				if(youtube_id.indexOf("?")>0){
				youtube_id=youtube_id.substring(0,youtube_id.indexOf("?"));
				}
				// If the dashes marker is missing, indexOf returns -1 and the cut starts at index
				// 11 of the original title.
				Title=Title.substring(Title.indexOf("----------")+12);
				findViewById(R.id.layout_pic).setVisibility(View.GONE);
				
				YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
				// Starts the native player. Success arrives in onInitializationSuccess, which cues
				// youtube_id, so the id must be parsed before this call.
				youTubePlayerView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
				youTubePlayerView.setVisibility(View.VISIBLE);
			}
			
			tvTitle.setText(Title);
			
			// An empty title leaves nothing to copy, so the copy button is hidden.
			if(Title.length()==0){
				((Button)findViewById(R.id.btnCopy)).setVisibility(View.GONE);
			}
			 
			// Started last inside this block, because the worker reads FileName, the ids, the list
			// type and bYoutube set above. Without an intent, no worker runs.
			startThread();
		}
		
		
		// Admins never see the report button; non-admins lose it only when par is 1.
		if(bAdmin){
			((Button)findViewById(R.id.report)).setVisibility(View.GONE);
		}
		else{	
			if(par==1){
				((Button)findViewById(R.id.report)).setVisibility(View.GONE);
				}
				
		
		}
		
		if(isSent==1){
			((Button)findViewById(R.id.btnTrans)).setVisibility(View.GONE);
		}else{
			((Button)findViewById(R.id.btnTrans)).setVisibility(View.VISIBLE);
		}
		
		// For example, with InstituteID 7 and StudentID 42, a type 0 post with ContentType 1 uses
		// "/images/7/42", while ContentType 3 uses "/images/7/Bulletin/All".
		if(BulletinListType==0){
		    if(ContentType==3)    imageDirectory="/images/" + InstituteID + "/Bulletin/All";
	        else imageDirectory = "/images/" + InstituteID + "/" + StudentID;
		}else{
			if(BulletinListType==1)
			imageDirectory="/images/" + InstituteID + "/Bulletin/"+ divisionID;
			else{
				imageDirectory="/images/" + InstituteID + "/Bulletin/All";
			}
		}
		
		largeimageurl="http://api.campusboard.example" +imageDirectory+ "/large/" + FileName;

		// Acts only on finger lift and returns true for every event, so the view consumes the
		// whole gesture. Without storage permission, it requests PERMISSION_READ and
		// onRequestPermissionsResult opens the image after a grant.
		iv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:break;
				case MotionEvent.ACTION_MOVE:break;
				case MotionEvent.ACTION_UP:
				    int permissionCheck = ContextCompat.checkSelfPermission(Contents.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				    if (permissionCheck!= PackageManager.PERMISSION_GRANTED) {
				        ActivityCompat.requestPermissions(Contents.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ);
				        return true;
				    }
					Intent intent2=new Intent(Contents.this, ImagePage.class);
					intent2.putExtra("detail_image",largeimageurl);
					intent2.putExtra("title",Title);
					intent2.putExtra("MorePicCount", morePicCount);
					
					if(bAdmin && ContentType!=3){
						int aid=StudentID;
						if(BulletinListType==1) aid=divisionID;
						
						// Extra query text for the image page. ty is 2 minus the list type, so
						// type 0 gives 2 and type 1 gives 1. aid is the student id, or the
						// division id for type 1.
						intent2.putExtra("etc_params", "&iid="+InstituteID+"&aid="+aid+"&cid="+ContentID+"&ty="+(2-BulletinListType));
					}else
						 intent2.putExtra("etc_params","");
					
					intent2.putExtra("filename", FileName);
					startActivityForResult(intent2, IMAGE_MODIFY);
					break;
				}
				return true;
			}
		});
		
		
		
		// With par set, admins lose modify, delete and share. Non-admins get the row back with
		// modify and delete, while share, blog and the first thread's feedback buttons stay
		// hidden.
		if(par!=0)
		{
			if(bAdmin){
				((Button)findViewById(R.id.btnModify)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btnDelete)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btnSMS)).setVisibility(View.GONE);				
			}
			else{	
			((LinearLayout)findViewById(R.id.llbtns)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnModify)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnDelete)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btnSMS)).setVisibility(View.GONE);			
			((Button)findViewById(R.id.btnBlog)).setVisibility(View.GONE);			
			((Button)findViewById(R.id.btnFeedbackModify)).setVisibility(View.GONE);
			((Button)findViewById(R.id.btnFeedbackDelete)).setVisibility(View.GONE);
			((Button)findViewById(R.id.btnFeedbackWrite)).setVisibility(View.GONE);
			}
		}
		
		// Bulletin posts have no feedback; all four feedback panels are hidden.
		if(BulletinListType!=0)
		{
			((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
		}
		else
		{	
		// Admin view: the first feedback is shown only when present. The second thread is writable
		// once the first exists, showing the editor when it is empty and the text when it is not.
		if(bAdmin){
				((TextView)findViewById(R.id.feedbackText)).setText(feedback);
				((TextView)findViewById(R.id.feedbackText2)).setText(feedback2);
			
				if(feedback.length()==0){
					((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);

				}
				else{
					((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.llFeedback2)).setVisibility(View.GONE);
				
				if(feedback2.length()==0){
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
				
				}else{
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);
				}
				}
			
			
				// Buttons for the second feedback thread, which admins write and which pushes to
				// the student.
				Button btnModify=(Button)findViewById(R.id.btnFeedbackModify2);
				Button btnDelete=(Button)findViewById(R.id.btnFeedbackDelete2);
				Button btnWrite=(Button)findViewById(R.id.btnFeedbackWrite2);
				
				// Loads the current second feedback into the editor and swaps the display panel
				// for the edit panel.
				btnModify.setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View view) {
						((EditText)findViewById(R.id.feedbackField2)).setText(feedback2);
						((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.VISIBLE);
						((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
					}
				});
			
				if(par!=0)
				{
					((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
				}
			
				// Clears the second feedback locally and sends an empty string to the server. The
				// panels switch at once without waiting for the reply.
				btnDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialogBuilder(Contents.this)
						.setTitle(getResources().getString(R.string.askdelete))
						.setPositiveButton(getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInner, int which) {
								feedback2="";
								new Thread(new Runnable( ) {
									public void run() {
										DBHandler.UpdateFeedback2("http://api.campusboard.example", feedback2, ContentID);
									}
								}).start();
								((EditText)findViewById(R.id.feedbackField2)).setText(feedback2);
								((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
								dialogInner.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInner, int which) {
								dialogInner.dismiss();
							}
						}).show();
					}
				});
			
			
				btnWrite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText text=(EditText)findViewById(R.id.feedbackField2);
						feedback2=text.getText().toString();
						// Quotes and backslashes are doubled before the length check, then
						// URL-encoded, so "it's" becomes "it''s" and then "it%27%27s". A lone "a"
						// (length 1) is rejected, while a lone "'" becomes "''" and passes.
						encoded_feedback2=feedback2.replace("'", "''");
						encoded_feedback2=encoded_feedback2.replace("\\", "\\\\");
						if(encoded_feedback2.length()<2) {
							new AlertDialogBuilder(Contents.this)
							.setTitle("Warning")
							.setMessage(getResources().getString(R.string.morethanone))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show(); 
							return;
						}
					
							try {
								encoded_feedback2= URLEncoder.encode(encoded_feedback2, "UTF-8");

							} catch (UnsupportedEncodingException e) {
								
							}
				
						new Thread(new Runnable( ) {
							public void run() {
								DBHandler.UpdateFeedback2("http://api.campusboard.example", encoded_feedback2, ContentID);
								// Pushes category "6" to the post's student, then message 10
								// toasts. The display text is updated right away from the
								// unencoded feedback2.
								DBHandler.dopush("http://api.campusboard.example", 0,"6","", StudentID+"");
								mHandler.sendEmptyMessage(10);
							}
						}).start();
						((TextView)findViewById(R.id.feedbackText2)).setText(feedback2);
						((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
						((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);
					}
				});
		}else{
			((TextView)findViewById(R.id.feedbackText)).setText(feedback);
			((TextView)findViewById(R.id.feedbackText2)).setText(feedback2);
		
			if(feedback.length()>0){
				((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.VISIBLE);
			
				if(feedback2.length()>0){
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);	
					((LinearLayout)findViewById(R.id.llFeedback3)).setVisibility(View.GONE);
				
				}else{
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
				}
			}
			else{
				((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
			
				if(feedback2.length()>0){
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.VISIBLE);
				}else{
					((LinearLayout)findViewById(R.id.llWrite4)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback4)).setVisibility(View.GONE);
				}
			
			}
		
			// Read-only callers cannot modify, delete or share the post.
			if(readOnly){
				((Button)findViewById(R.id.btnModify)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btnDelete)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btnSMS)).setVisibility(View.GONE);
		
			}
		
			// Buttons for the first feedback thread, written by the student and pushed to admins.
			Button btnModify=(Button)findViewById(R.id.btnFeedbackModify);
			Button btnDelete=(Button)findViewById(R.id.btnFeedbackDelete);
			Button btnWrite=(Button)findViewById(R.id.btnFeedbackWrite);
		
			if(par!=0)
			{
				((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
			}
		
			btnModify.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View view) {
					((EditText)findViewById(R.id.feedbackField)).setText(feedback);
					((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
				}
			});
		
			// Clears the first feedback locally, sends the empty text to the server and reopens
			// the editor without waiting for the reply.
			btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialogBuilder(Contents.this)
					.setTitle(getResources().getString(R.string.askdelete))
					.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInner, int which) {
								feedback="";
								new Thread(new Runnable( ) {
									public void run() {
										DBHandler.UpdateFeedback("http://api.campusboard.example", feedback, ContentID);
									}
								}).start();
								((EditText)findViewById(R.id.feedbackField)).setText(feedback);
								((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.GONE);
								dialogInner.dismiss();
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInner, int which) {
								dialogInner.dismiss();
							}
					}).show();
				}
			});
		
			btnWrite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText text=(EditText)findViewById(R.id.feedbackField);
					feedback=text.getText().toString();
					// Same escaping, length check and encoding as the second thread's write. The
					// push goes to the institute's admins instead of the student.
					encoded_feedback=feedback.replace("'", "''");
					encoded_feedback=encoded_feedback.replace("\\", "\\\\");
					if(encoded_feedback.length()<2) {
						new AlertDialogBuilder(Contents.this)
						.setTitle("Warning")
						.setMessage(getResources().getString(R.string.morethanone))
						.setPositiveButton(getResources().getString(R.string.confirm), null)
						.show(); 
						return;
					}
				
						try {
							encoded_feedback= URLEncoder.encode(encoded_feedback, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
						}

					new Thread(new Runnable( ) {
						public void run() {
							DBHandler.UpdateFeedback("http://api.campusboard.example", encoded_feedback, ContentID);
							DBHandler.dopush_to_admin("http://api.campusboard.example", 2,"6","", StudentID, InstituteID);
							mHandler.sendEmptyMessage(10);
						}
					}).start();
					((TextView)findViewById(R.id.feedbackText)).setText(feedback);
					((LinearLayout)findViewById(R.id.llWrite)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.llFeedback)).setVisibility(View.VISIBLE);
					}
				});
			}
		}
		
		// A hidden post collapses to a deleted notice; everything else set above is hidden
		// regardless of earlier rules.
		if(bHidden){
			((TextView)findViewById(R.id.title)).setText("삭제 처리되었습니다.");
			findViewById(R.id.layout_pic).setVisibility(View.GONE);
			findViewById(R.id.youtube_view).setVisibility(View.GONE);
			findViewById(R.id.llFeedback).setVisibility(View.GONE);
			findViewById(R.id.llWrite).setVisibility(View.GONE);
			findViewById(R.id.llFeedback4).setVisibility(View.GONE);
			findViewById(R.id.llWrite4).setVisibility(View.GONE);
			findViewById(R.id.llbtns).setVisibility(View.GONE);
			findViewById(R.id.btnCopy).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.filedown).getParent()).setVisibility(View.GONE);
		}
		
		
}
	
    @SuppressWarnings("deprecation")
	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
			case PERMISSION_READ:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent2=new Intent(this, ImagePage.class);
					intent2.putExtra("detail_image",largeimageurl);
					intent2.putExtra("title",Title);
					intent2.putExtra("MorePicCount", morePicCount);
					
					if(bAdmin && ContentType!=3){
						int aid=StudentID;
						if(BulletinListType==1) aid=divisionID;
						
						intent2.putExtra("etc_params", "&iid="+InstituteID+"&aid="+aid+"&cid="+ContentID+"&ty="+(2-BulletinListType));
					}else
						 intent2.putExtra("etc_params","");
					
					intent2.putExtra("filename", FileName);
					startActivityForResult(intent2, IMAGE_MODIFY);
				} else new AlertDialogBuilder(this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.allowpermission)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
				break;
			case PERMISSION_SAVE:
				// Repeats the btnSave download, but here cancelling the dialog stops the task at
				// once, without the confirmation prompt.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String fileUrl = "http://s3-ap-northeast-2.amazonaws.com/campus-attachments/"+Atc;
					
					progressBar = new ProgressDialog(Contents.this);	
					progressBar.setMessage("Downloading...");
					progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBar.setIndeterminate(true);		
					progressBar.setCancelable(true);				
					final DownloadFilesTask downloadTask = new DownloadFilesTask(Contents.this);
					downloadTask.execute(fileUrl);
					progressBar.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							downloadTask.cancel(true);
							}
						});
				}else new AlertDialogBuilder(this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.allowpermission)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
				break;
		}
	}
	public void DeleteFiles() {
    	// Names containing "../../" skip deletion. Otherwise the leading slash is dropped, so
    	// "/images/7/42" is sent as "images/7/42", on a worker thread whose result is not checked.
    	if(FileName.contains("../../")) return;
    	
    	new Thread(new Runnable( ) {
			public void run() {
				DBHandler.DelImages("http://api.campusboard.example", imageDirectory.substring(1), FileName);								
			}
		}).start();
    }
	
	public void startThread() {
    	// Runs the initialization runnable as a daemon thread. Each call creates a new thread, and
    	// mThread keeps only the latest.
    	mThread=new Thread(initialization);   	
    	mThread.setDaemon(true);
    	mThread.start();    	    	
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode!=RESULT_OK) return;
		
		switch(requestCode) {
		    case MODIFY:
				ContentID=data.getIntExtra("ContentID", -1);
				Title=data.getStringExtra("Title");
				Date_Time=data.getStringExtra("Date_Time");
				FileName=data.getStringExtra("FileName");
				int more;
				// -1 means the editor sent no count, so the previous morePicCount is kept.
				more=data.getIntExtra("MorePicCount", -1);
				if(more>-1){
					morePicCount=more;
				}
				if(morePicCount>3){
					findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.PicCount)).setText("+"+(morePicCount-3));
				}else
					findViewById(R.id.PicCount).setVisibility(View.GONE);
				
				TextView tv=(TextView)findViewById(R.id.title);
				// For videos, the player is initialized again with failures ignored, and the
				// returned title is stripped of its header. This assumes the editor returns the
				// title in the same marker format.
				if(bYoutube){
					YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
					try{
					youTubePlayerView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
					}catch(Exception e){}
					Title=Title.substring(Title.indexOf("----------")+12);
				}
				tv.setText(Title);
				
				// Same folder rule as onCreate, but with a trailing slash. That is why "large/"
				// has no leading slash here.
				String imageD="";
				if(BulletinListType==0){
						 if(ContentType==3) imageD="/images/" + InstituteID + "/Bulletin/All/";
						 else imageD = "/images/" + InstituteID + "/" + StudentID+"/";
					 }else{
					    if(BulletinListType==1) imageD="/images/" + InstituteID + "/Bulletin/"+ divisionID+"/";
					    else {
					    	imageD="/images/" + InstituteID + "/Bulletin/All/";
					    }
					}
				largeimageurl="http://api.campusboard.example" +imageD+"large/" + FileName;
				
				String imageUrl = "http://api.campusboard.example" + imageD+ FileName;
				ImageView iv=(ImageView)findViewById(R.id.imgView);
				
				if(!FileName.startsWith("..")){
					findViewById(R.id.layout_pic).setVisibility(View.VISIBLE);
				}

				// The new picture is fetched through ImageDownloader and shown by imageHandler,
				// not by mHandler.
				ImageDownloader.getInstance().addQueue(new ImageDownloader.ImageVO(imageUrl, this,0,imageHandler));
				// Marks the post changed so that leaving returns the updated fields.
				bModified=true;
				break;
			case IMAGE_MODIFY:
				FileName=data.getStringExtra("FileName");
				int more1=data.getIntExtra("MorePicCount", -1);
				if(more1>-1){
					morePicCount=more1;
				}
				if(morePicCount>3){
					findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.PicCount)).setText("+"+(morePicCount-3));
				}else
					findViewById(R.id.PicCount).setVisibility(View.GONE);
				
				String imageD1="";
				if(BulletinListType==0){
						 if(ContentType==3) imageD1="/images/" + InstituteID + "/Bulletin/All/";
						 else imageD1 = "/images/" + InstituteID + "/" + StudentID+"/";
					 }else{
					    if(BulletinListType==1) imageD1="/images/" + InstituteID + "/Bulletin/"+ divisionID+"/";
					    else {
					    	imageD1="/images/" + InstituteID + "/Bulletin/All/";
					    }
					}
				largeimageurl="http://api.campusboard.example" +imageD1+"large/" + FileName;
				
				String imageUrl1 = "http://api.campusboard.example" + imageD1+ FileName;
				ImageView iv1=(ImageView)findViewById(R.id.imgView);
				
				// Unlike MODIFY, this branch also hides the picture area when the new name starts
				// with "..".
				if(!FileName.startsWith("..")){
					findViewById(R.id.layout_pic).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.layout_pic).setVisibility(View.GONE);
				}

				ImageDownloader.getInstance().addQueue(new ImageDownloader.ImageVO(imageUrl1, this,0,imageHandler));
				bModified=true;
				break;
		}
    }	
	
	
	/**
	 * Receives a bitmap in message.obj from ImageDownloader and scales it with the same 250 dp
	 * rule as mHandler message 2. A null bitmap leaves the current picture, and the logo stamp is
	 * not touched.
	 */
	public Handler imageHandler = new Handler() {
		public void handleMessage(Message message) {
			Bitmap bit=(Bitmap)message.obj;
			ImageView iv=(ImageView)findViewById(R.id.imgView);
			
			if(bit!=null) {
				
				float ratio = (float)bit.getHeight()/bit.getWidth();
				DisplayMetrics metrics = getResources().getDisplayMetrics();		
				float density=metrics.density;
				
				
				int yinch = metrics.heightPixels;
				int xinch = metrics.widthPixels;
				double x = Math.pow(xinch/metrics.xdpi, 2);
			    double y = Math.pow(yinch/metrics.ydpi, 2);

			    // Screen diagnal in inch
			    double d= Math.sqrt(x+y);
			    d=d/5;
			    if(d<1.2) d=1;
			    
				int imidth=0,imiheight=0;
				
				if(ratio>=1.0d){
					
					imidth=(int)((250.0f/ratio)*density*d);
					imiheight=(int)(250.0f*density*d);
					
				}
				else{
					
					imiheight=(int)(250.0f*ratio*density*d);
					imidth=(int)(250.0f*density*d);
					
				}
				
				bit=Bitmap.createScaledBitmap(bit,imidth,imiheight, true);
				
				iv.setImageBitmap(bit);
			
			}	
		}
	};
	
    /**
     * Builds the picture URL with the same folder rule used elsewhere and loads it through
     * Helper.searchImageCache, except for videos. It then bumps the view count and hides the
     * spinner. Image errors are swallowed so the count update still runs.
     */
    public Runnable initialization=new Runnable() {
/** 사진 가져오기**/
		public void run() {
	        String imageUrl=""; 
	        
	        
	        if(BulletinListType==0){
	        	if(ContentType==3)
	        		imageUrl="http://api.campusboard.example" + "/images/" + InstituteID + "/Bulletin/All/" + FileName;
	        	else
	        		imageUrl="http://api.campusboard.example" + "/images/" + InstituteID + "/" + StudentID + "/" + FileName;
	          }
	        		else if(BulletinListType==1)
	        		imageUrl="http://api.campusboard.example" + "/images/" + InstituteID + "/Bulletin/"+divisionID+"/" + FileName;	
	        		else imageUrl="http://api.campusboard.example" + "/images/" + InstituteID + "/Bulletin/All/" + FileName;
	        
	        try {
	        	if(!bYoutube)
	        	{
	        		bit=Helper.searchImageCache(imageUrl, Contents.this);
	        		mHandler.sendEmptyMessage(2);
	        	}
	        
	        } catch(Exception e) { ; }
			
	        // The level is read from shared preferences, defaulting to 0. Both this and bAdmin
	        // must rule out admin for the count to change.
	        int mLevel=getSharedPreferences("STUDYII1073", MODE_PRIVATE).getInt("iLevel", 0);
      if(!bAdmin&&mLevel!=1&&mLevel!=3){
			if(BulletinListType==0)
			{
				 // Personal posts and bulletin posts use different server calls. The local count
				 // rises only on an "ok" reply, and onBackPressed returns it to the caller.
				 String result=DBHandler.UpdateContentViewCount("http://api.campusboard.example",
					                                       ViewCount, ContentID);
		                                                   if(result.startsWith("ok")) ViewCount=ViewCount+1;
			}
			else{
	        
	        	String result=DBHandler.UpdateContentViewCountOnly("http://api.campusboard.example", ViewCount, ContentID);
	        	if(result.startsWith("ok")) ViewCount=ViewCount+1;
	      }
  	    if(isFirst)
  	    {
  	    	if(BulletinListType==0) {
  	    		int newCount=ViewCount;
  	    	}
		}
	
      }
	        // Always sent at the end, hiding the spinner that mHandler message 0 may have shown.
	        mHandler.sendEmptyMessage(1);			
		}
	};
	
	@Override
	public void onBackPressed() {
		Intent intent=new Intent();
		if(bModified){
			intent.putExtra("bDeleted", false);
			intent.putExtra("bModified", true);
			// Re-wraps the stripped video title in the same header format parsed in onCreate, so
			// the caller stores it unchanged.
			if(bYoutube){
				Title=getResources().getString(R.string.movieupdate)+" -> http://play.google.com/store/apps/details?id="+getPackageName()+"&ytid="+youtube_id+"& \r\n\r\n----------\r\n"+Title;																			
			}
			intent.putExtra("Title", Title);
			intent.putExtra("Date_Time", Date_Time);
			intent.putExtra("FileName", FileName);
			intent.putExtra("ViewCount", ViewCount);
			intent.putExtra("Index", index);
			intent.putExtra("MorePicCount", morePicCount);
		}
		else{
			intent.putExtra("bDeleted", false);
			intent.putExtra("bModified", false);
			intent.putExtra("ViewCount", ViewCount);
			intent.putExtra("Index", index);
			intent.putExtra("Feedback", feedback);
			intent.putExtra("Feedback2", feedback2);
		}
		Contents.this.setResult(RESULT_OK, intent);
		
		finish();
	}

/**
 * Streams the attachment to the public Downloads folder under Atc's name and returns the byte
 * count, or -1 on failure or cancel. A partial wake lock is acquired before the download and
 * released in doInBackground's finally block.
 */
private class DownloadFilesTask extends AsyncTask<String, String, Long> {	
	private PowerManager.WakeLock mWakeLock;
	private Context context;

	public DownloadFilesTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
				
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		mWakeLock.acquire();
		progressBar.show();	
	}

	@Override
	protected Long doInBackground(String... sUrl) {
		InputStream input = null; 
		OutputStream output = null;
		long fileLength = -1;

		try {			
			// The content length comes from one connection, and the bytes from a second stream
			// opened by openStream.
			URL url = new URL(sUrl[0]);
			URLConnection connection = url.openConnection();
			connection.connect();								
			// The length is -1 when the server does not report it. Progress is then never
			// published and the dialog stays indeterminate.
			fileLength = connection.getContentLength();

			input = new BufferedInputStream(url.openStream(), 8192);

			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			outputFile = new File(path, Atc);
			output = new FileOutputStream(outputFile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			
			
			// Cancellation is checked once per 1 KB chunk. Returning -1 still runs the finally
			// block, which closes the streams and releases the wake lock.
			while ((count = input.read(data)) != -1) {								
				if (isCancelled()) {
					input.close();
					return -1l;
				}
				total += count;				
				if (fileLength > 0) { 
					// Percent done, for example 512000 of 2048000 bytes gives 25.
					publishProgress("" + (int) (total * 100 / fileLength), "Downloading....");
				}
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			// On success, the result becomes the bytes actually written, replacing the reported
			// length.
			fileLength = total;
		} catch (Exception e) {
			fileLength = -1;
		} finally {
			try {
				if (output != null) {
					output.close();
				}

				if (input != null) {
					input.close();
				}
			} catch (IOException ignored) { }										
			mWakeLock.release();			
		} 
		return fileLength;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(Integer.parseInt(progress[0]));
		progressBar.setMessage(progress[1]);
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);		
		progressBar.dismiss();	
		
		// A positive count means success. Zero bytes or -1 shows the failure toast. The scan
		// broadcast makes the new file visible to other apps.
		if (result > 0) {		
			Toast.makeText(getApplicationContext(), "다운로드 폴더에 "+getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(outputFile));
			Contents.this.sendBroadcast(intent);
		}
		else {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.registerfail), Toast.LENGTH_LONG).show();
		}		
	}
}


/**
 * Input filter that rejects an insertion when the inserted text, as a whole, matches Helper.str.
 * It toasts a warning and returns "" to drop the insertion; returning null accepts it unchanged.
 */
public InputFilter  filterAlphaNum = new InputFilter() {
	@Override
	public CharSequence filter(CharSequence src, int start, int end,
			Spanned dst, int dstart, int dend) {
		
		// The pattern is compiled again on every keystroke or paste.
		Pattern ps = Pattern.compile(Helper.str);
		
		if (ps.matcher(src).matches()) {
			Toast.makeText(Contents.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
			return "";
		}
		else {
			return null;
		}
		}
	};
	
}
