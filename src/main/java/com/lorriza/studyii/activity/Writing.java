/*
 * Composes a post of text plus optional pictures, a YouTube link or a file attachment, then
 * inserts, saves or updates it on the server through DBHandler and returns result extras to the
 * calling activity. onCreate reads intent extras and the application object's share fields to pick
 * a mode: new post, modify, multi-student, shared YouTube link, shared attachment or shared
 * images. It also builds the Handler that every worker thread reports to by numeric message code.
 * Button clicks either ask for permissions, which resume in onRequestPermissionsResult, open
 * pickers whose results in onActivityResult build preview bitmaps and temp files, or start worker
 * threads. Those threads share fields such as bSending, morePicCount, dataT, o_path and the
 * bitmaps. Draft text is kept both in shared preferences and in a private file, and onResume
 * offers it back.
 */
package com.lorriza.studyii.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("ALL")
public class Writing extends YouTubeFailureRecoveryActivity implements View.OnClickListener,
        YouTubePlayer.PlayerStateChangeListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * how the returned picture, gallery selection or attachment is handled.
	 */
	private static final int PICK_FROM_CAMERA = 100;
	private static final int PICK_FROM_ALBUM = 101;
	private static final int PICK_FROM_ALBUM_MULTI = 102;
    private static final int PICK_FROM_ADD = 103;
    /**
     * -1 means no student; onCreate overwrites it from the "StudentID" extra and it picks the
     * student folder, the file-name suffix and the push target when BulletinListType is 0.
     */
    private int studentID = -1;
	/**
	 * Rotation in degrees added by each btnRotate tap and kept in 0..270 by the modulo; it is
	 * passed to Helper.uploadFile for the main picture only, never for the extra pictures.
	 */
	private int rotate_angle = 0;
	/**
	 * True when an existing post is edited: send calls the update queries instead of the inserts,
	 * no push is sent, and onResume skips the draft offer.
	 */
	private boolean bModifying = false;
	/**
	 * Server ID of the post; read from the intent when modifying, and otherwise parsed from a
	 * max-ID query after a successful insert so it can be returned to the caller.
	 */
	private int contentID = -1;
	private int instituteID = -1;
	private String studentName = "";
	private ImageView mPhotoImageView;
    private EditText mTitleView;
	/**
	 * Set once a new picture has been prepared (camera, album, gallery or shared images); it tells
	 * the send threads to upload image files and call Remake.
	 */
	private boolean bNewWriting = false;
	/**
	 * Cache-dir files named by createTempFiles; deleteFiles removes whichever of the three are
	 * set, so a new pick or a back press does not leave stale files.
	 */
	private Uri mTempUri = null;
	private Uri mTempSmallUri = null;
	private Uri mTempLargeUri = null;
	/**
	 * True when a picture is attached, or an existing one is kept while modifying; it gates
	 * rotation and chooses a real file name over the placeholder picture name.
	 */
	private boolean bSendReady = false;
	/**
	 * Guard against a second send while one is running; set in onClick and cleared by
	 * setDateTimeFname when the server time cannot be had.
	 */
	private boolean bSending = false;
	/**
	 * Set while a history or macro fetch runs, so repeated taps start no second thread; message 0
	 * clears both flags.
	 */
	private boolean bHistorying = false;
	private boolean bMacroying = false;
	/**
	 * Created in onCreate on the main thread, so worker threads post UI work to it by message code
	 * instead of touching views directly.
	 */
	private Handler handler = null;
	/**
	 * Number of history entries from the last fetch; 0 makes showHistoryDialog show only a
	 * warning.
	 */
	private int h_length = 0;
    private String title;
    /**
     * File name of the post being modified; it is reused as the name for text-only updates and as
     * the base name for pictures added later.
     */
    private String o_fname;
	String[] hstri = null;
	/**
	 * Number of macros known for the institute; the add button refuses a new one once this reaches
	 * 20.
	 */
	private int m_length = 0;
	public historyListAdapter hlistAdapter;
	public macroListAdapter listAdapter;
	Dialog historyDialog = null;
	Dialog macroDialog = null;
	ArrayList<HistoryData> hlist;
	ArrayList<MacroData> list;
	EditText macroInput;
	/**
	 * Once a fetch has succeeded these stay true, and later taps reopen the dialog from the lists
	 * already in memory instead of asking the server again.
	 */
	boolean bGotHistory = false;
	boolean bGotMacro = false;
	/**
	 * Pattern used by filterAlphaNum; matches() needs the whole inserted text to equal it, so only
	 * an insertion made of exactly this one character is dropped.
	 */
	public static String b_str = "'";
	static final String[] IMAGE_PROJECTION = {"_data", "_data"};
	private Thread mThread;
	public int capture_id;
	/**
	 * Path of the source file of the main picture; createSrcImage sets it and sendMorePics
	 * overwrites it with each extra picture's path while uploading.
	 */
	String o_path = "";
	AndromedaApplication myApp = null;
	/**
	 * 0 posts to one student, 1 to a division, any other value to the whole institute; it picks
	 * the server calls, the folder paths and the file-name suffix.
	 */
	public int BulletinListType = 0;
	public int divisionID = -1;
	/**
	 * True for the save button (store without sending) and false for send; it selects the *Save
	 * insert variants, marks the result IsSent 0 and suppresses pushes.
	 */
	boolean bSave = false;
	/**
	 * Decoded source picture; createTempFiles recycles it after scaling it into bm.
	 */
	Bitmap bmsrc = null;
	/**
	 * Only createLogoImage writes this one; onActivityResult and onCreate reset it to null.
	 */
	Bitmap bmlarge = null;
	/**
	 * Preview bitmap of at most 512 px per side, or the collage built by createMultiSrcImage;
	 * rotation replaces it.
	 */
	Bitmap bm = null;
	Bitmap bmsmall = null;
	/**
	 * 90x90 thumbnail cut from bmsmall; rotation and the collage code replace it.
	 */
	Bitmap bmsmallcropped = null;
	/**
	 * Counts passed in by the caller and returned, incremented by one where a new post or a save
	 * is added, in the result extras.
	 */
	public int ContentsCount = 0;
	public int SaveCount = 0;
	/**
	 * Target path given to CameraViewActivity; onActivityResult decodes the picture from it.
	 */
	String mCurrentPhotoPath = null;
	boolean bMulti = false;
	/**
	 * True while a draft write runs on a background thread, so the text watcher skips starting
	 * another one.
	 */
	boolean bTempWriting = false;
	/**
	 * Text length at the last draft save; the watcher saves again only after the length moves more
	 * than 20 away from it.
	 */
	int prev_count = 0;
	/**
	 * Student list for a multi-student post, passed to the server calls as is; it is kept in the
	 * saved instance state.
	 */
	String multi_studentID = "";
	/**
	 * Content type from the intent; 3 selects the institute-wide image URL and hides bbox.
	 */
	int cType = 0;
	String youtube_url = "";
	String youtube_id = "";
	boolean bYoutube = false;
	/**
	 * True only until the first onResume, so the draft offer appears once per fresh start and not
	 * when returning from a picker; a restored state clears it early.
	 */
	boolean bFresh = true;
	CheckBox watermark;
	String t_date_time = "";
	String t_fname = "";
	/**
	 * Extra pictures, with the main one already removed; index i is uploaded under the suffix
	 * _(i+1).
	 */
	ArrayList<CustomGallery> dataT = null;
	/**
	 * Number of pictures beyond the main one; the modify paths set it to -1 when only the text is
	 * updated.
	 */
	int morePicCount = 0;
	/**
	 * 1-based index of the picture being uploaded, shown as "cur/total" in the progress label.
	 */
	int cur_send = 1;
	private static final int PICK_FROM_ATTACH = 104;
	/**
	 * Object key of the uploaded attachment; an empty string means none, and it is sent with every
	 * insert.
	 */
	String atc = "";
	String sender = "";
	/**
	 * -1 means no manager; any other value makes onCreate take sender from the application object.
	 */
	int myManagerID = -1;
	/**
	 * Attachment limit in MB; 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int.
	 */
	int max_attach_size = 500;
	/**
	 * Upload progress in percent, written by the transfer listener and shown by message 2002.
	 */
	int attach_progress = 0;
	String uploadfilename = "";
	/**
	 * Permission request codes; each one tells onRequestPermissionsResult which blocked action to
	 * resume once the grant arrives.
	 */
	private static final int PERMISSION_READ = 1000;
	private static final int PERMISSION_READ_ADD = 1001;
	private static final int PERMISSION_CAMERA = 1002;
	private static final int PERMISSION_ATTACH = 1003;
	private static final int PERMISSION_SAVE = 1004;
	/**
	 * True when posting a menu item: type code 20, IDs from MaxMenuIDByInstituteID and no push; it
	 * is kept in the saved instance state.
	 */
	boolean bMenu = false;
  
	// Rejects input that matches b_str and shows a warning.
	public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
								   int dstart, int dend) {
		
			// The pattern is compiled again on every call; returning "" drops the inserted text
			// and returning null keeps it unchanged.
			Pattern ps = Pattern.compile( b_str );
		
			// A single typed apostrophe is rejected, but pasted text that merely contains one,
			// such as "it's", does not match as a whole and passes.
			if (ps.matcher( source ).matches()) {
				Toast.makeText(Writing.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
	};

	/**
	 * Offers a stored draft only for a new post on its first resume, preferring the preferences
	 * copy and falling back to the first line of the private draft file.
	 */
	public void onResume()
	{
		super.onResume();
        // Both conditions are needed: modifying already fills the text from the intent, and bFresh
        // stops the prompt from reappearing after every picker or dialog return.
        if (!bModifying && bFresh) {
            SharedPreferences wPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
            final String tmp_title = wPref.getString("TEMP", "");
            if (tmp_title.length() > 0) {
				new AlertDialogBuilder(Writing.this)
						.setTitle(getResources().getString(R.string.asktousetemp))
						.setPositiveButton(getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
														int arg1) {
										// Accepting replaces whatever the field already holds with
										// the draft text.
										mTitleView.setText(tmp_title);
										arg0.dismiss();
									}
								}).setNegativeButton(getResources()
								.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								}).show();
			}
            else {
				// Fallback read of the private draft file; an empty file gives a null line, which
				// throws into the empty catch, so no prompt is shown.
				try {
					FileInputStream fos = openFileInput("tmp_write.sto");
					DataInputStream dis = new DataInputStream(fos);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(dis));
					final String f_title = br.readLine();
					br.close();
					if (f_title.length() > 0) {
						new AlertDialogBuilder(Writing.this)
								.setTitle(getResources().getString(R.string.asktousetemp))
								.setPositiveButton(getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0,
																int arg1) {
												mTitleView.setText(f_title);
												arg0.dismiss();
											}
										}).setNegativeButton(getResources().getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0, int arg1) {
												arg0.dismiss();
											}
										}).show();
					}
				} catch (Exception e2) {
				}
			}
        }
		// Cleared after the first resume so that later resumes, for example after returning from
		// the camera, do not ask again.
		bFresh = false;
	}

	/**
	 * Writes the current text to both draft stores on a new thread; bTempWriting is raised for the
	 * whole write so the text watcher does not start an overlapping one.
	 */
	private void saveTempFile() {
		Thread t1 = new Thread( new Runnable() {
			public void run()
			{
				bTempWriting = true;
				String title = mTitleView.getText().toString();
				SharedPreferences wPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
				SharedPreferences.Editor wEdit = wPref.edit();
				wEdit.putString("TEMP", title);
				wEdit.commit();
				try {
					// openFileOutput with MODE_PRIVATE replaces the old content, so the file
					// always holds just the latest text; both copies are removed only after a
					// successful send.
					File o_file = new File(getFilesDir().getAbsolutePath(),
							"tmp_write.sto");
					if (!o_file.exists()) {
						o_file.createNewFile();
					}
					FileOutputStream fos = openFileOutput("tmp_write.sto",
							Context.MODE_PRIVATE);
					fos.write(title.getBytes());
					fos.close();
				} catch (Exception e2) {
				}
				bTempWriting = false;
			}
		} );
		t1.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		savedInstanceState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		savedInstanceState.putString("MultiStudentID", multi_studentID);
		savedInstanceState.putInt("iLevel", myApp.iLevel);
		savedInstanceState.putBoolean("bMenu", bMenu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Writes the saved values back into the application object; clearing bFresh keeps the
		// draft prompt from appearing after a recreation.
		super.onRestoreInstanceState(savedInstanceState);

		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		multi_studentID = savedInstanceState.getString("MultiStudentID");
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		bFresh = false;
		bMenu = savedInstanceState.getBoolean("bMenu", bMenu);
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch(requestCode){
			// Storage read granted: opens the multi-select gallery exactly as the album2 button
			// does.
			case PERMISSION_READ:	{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Intent intent = new  Intent(Writing.this, CustomGalleryActivity.class);
					startActivityForResult(intent, PICK_FROM_ALBUM_MULTI);
				}
				else {
					new AlertDialogBuilder(Writing.this)
							.setTitle(getResources().getString(R.string.info))
							.setMessage(getResources().getString(R.string.allowpermission))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
				}
				break;
			}
			// Same as the photoadd button: the gallery gets the count already attached so it can
			// limit the selection.
			case PERMISSION_READ_ADD:	{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Intent intent = new  Intent(Writing.this, CustomGalleryActivity.class);
					intent.putExtra("MorePicCount", morePicCount);
					startActivityForResult(intent, PICK_FROM_ADD);
				}
				else {
					new AlertDialogBuilder(Writing.this)
							.setTitle(getResources().getString(R.string.info))
							.setMessage(getResources().getString(R.string.allowpermission))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
				}
				break;
			}
			// Mirrors the camera branch of onClick, whose permission checks have by now passed.
			case PERMISSION_CAMERA:	{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					boolean bCameraExist = getApplication().getApplicationContext().getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA);
					if (!bCameraExist) {
						new AlertDialogBuilder(Writing.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.cameraunavailable))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
						return;
					}
					// Name from the current time in milliseconds plus ".jpg", so each capture gets
					// a new file.
					String fname = String.valueOf(System.currentTimeMillis());
					fname += ".jpg";
					// A folder under the external cache dir, created if missing, holds the
					// capture.
					String folderPath = getExternalCacheDir() + "/android/data/"
							+ getResources().getString(R.string.app_name);
					File f = new File(folderPath);
					if (!f.isDirectory()) {
						f.mkdirs();
					}
					mCurrentPhotoPath = Uri.fromFile(
							new File(folderPath, fname)).getPath();
					((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
					Intent intent = new Intent(Writing.this, CameraViewActivity.class);
					intent.putExtra("path", mCurrentPhotoPath);
					startActivityForResult(intent, PICK_FROM_CAMERA);
				}
				else {
					new AlertDialogBuilder(Writing.this)
							.setTitle(getResources().getString(R.string.info))
							.setMessage(getResources().getString(R.string.allowpermission))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
				}
				break;
			}
			case PERMISSION_ATTACH:	{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startActivityForResult(Intent.createChooser(new Intent().setType("*/*").setAction(
							Intent.ACTION_GET_CONTENT), getResources().getString(R.string.selectattach)), PICK_FROM_ATTACH);
				}
				else {
					new AlertDialogBuilder(Writing.this)
							.setTitle(getResources().getString(R.string.info))
							.setMessage(getResources().getString(R.string.allowpermission))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
				}
				break;
			}
			// Storage granted for the camera flow asks next for the camera permission; the camera
			// itself is opened only from the PERMISSION_CAMERA case.
			case PERMISSION_SAVE:	{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
					}
				}
				else {
					new AlertDialogBuilder(Writing.this)
							.setTitle(getResources().getString(R.string.info))
							.setMessage(getResources().getString(R.string.allowpermission))
							.setPositiveButton(getResources().getString(R.string.confirm), null)
							.show();
				}
				break;
			}
        }
	}
	
	/**
	 * One listener for every button of the screen, wired in onCreate; it dispatches on the view
	 * ID.
	 */
	@Override
	public void onClick(View v)
	{
		int bCameraExist = 0;
		String fname;
		String folderPath;
		Intent intent;
		
		switch( v.getId() )
		{
			case R.id.camera_btn:
                // Storage must be granted first and the camera second; the camera screen opens
                // only once both are held and the device reports a camera feature.
                if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_SAVE);
                }
                else if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_CAMERA);
                }
                else {
                    bCameraExist = getApplication()
							.getApplicationContext()
							.getPackageManager()
							.hasSystemFeature(PackageManager.FEATURE_CAMERA) ? 1
							: 0;
					if (bCameraExist == 0) {
						new AlertDialogBuilder(Writing.this)
								.setTitle(getResources().getString(R.string.info))
								.setMessage(getResources().getString(R.string.cameraunavailable))
								.setPositiveButton(getResources().getString(R.string.confirm), null)
								.show();
						return;
					}
					fname = String.valueOf(System.currentTimeMillis());
					fname += ".jpg";
					folderPath = getExternalCacheDir() + "/android/data/" + getResources().getString(R.string.app_name);
					File f = new File(folderPath);
					if (!f.isDirectory()) {
						f.mkdirs();
					}

					mCurrentPhotoPath = Uri.fromFile(
							new File(folderPath, fname)).getPath();
					((LinearLayout) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
					intent = new Intent(Writing.this, CameraViewActivity.class);
					intent.putExtra("path", mCurrentPhotoPath);
					startActivityForResult(intent, PICK_FROM_CAMERA);
				}
				break;

            // Save stores the post without sending it; show_agreement returns true, so only the
            // bSending guard can stop it here.
            case R.id.contents_save:
                if (!show_agreement())
                    return;

                // Ignores repeated taps while a send thread runs.
                if (bSending)
                    return;
                bSending = true;

                ((LinearLayout) findViewById(R.id.progress)).setVisibility( View.VISIBLE );
                // The first four characters of the label are kept as a fixed prefix and the count
                // appended; with morePicCount 2 and cur_send 1 it reads prefix + "1/3". The label
                // text must be at least four characters long.
                String loading = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0,4);
                ((TextView) findViewById(R.id.loading_num)).setText( loading + cur_send + "/" + (morePicCount + 1));
                ((TextView) findViewById(R.id.loading_num)).setVisibility( View.VISIBLE );
                // The draft is stored before sending, so the text survives a failed send.
                saveTempFile();

                bSave = true;
                // A multi-student post goes through initialization_multi, everything else through
                // initialization.
                if (bMulti) {
                    startThreadMulti();
                } else {
                    startThread();
                }
                break;
            // Multi-select gallery; its result arrives as PICK_FROM_ALBUM_MULTI.
            case R.id.album2_btn:
                if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ);
                }
                else {
                    intent = new Intent(Writing.this, CustomGalleryActivity.class);
                    startActivityForResult(intent, PICK_FROM_ALBUM_MULTI);
                }
                break;
            // Adds pictures to an existing post; the gallery gets the count already attached.
            case R.id.photoadd_btn:
                if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_ADD);
                }
                else {
                    intent = new Intent(Writing.this, CustomGalleryActivity.class);
                    intent.putExtra("MorePicCount", morePicCount);
                    startActivityForResult(intent, PICK_FROM_ADD);
                }
                break;

            // System chooser for any MIME type; the picked content is uploaded as an attachment in
            // onActivityResult.
            case R.id.fileattch:
                if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_ATTACH);
                }
                else {
                    startActivityForResult(Intent.createChooser(new Intent().setType("*/*").setAction(
                            Intent.ACTION_GET_CONTENT), getResources().getString(R.string.selectattach)), PICK_FROM_ATTACH);
                }
                break;
            // Ignored until a picture is prepared; each tap turns the preview and the thumbnail by
            // 90 degrees, so three taps give 270 and a fourth gives 0 again.
            case R.id.btnRotate:
				if (!bSendReady)
					return;
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
                try {
                    // createBitmap returns a new rotated bitmap; if it throws, the angle is not
                    // advanced and the old preview is shown again below.
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                            matrix, true);
                    bmsmallcropped = Bitmap.createBitmap(bmsmallcropped, 0, 0, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(),
                            matrix, true);
                    rotate_angle += 90;
                    rotate_angle = rotate_angle % 360;
                } catch (Exception e) {
                }
                BitmapDrawable bmp = new BitmapDrawable(bm);
				mPhotoImageView.setImageDrawable(bmp);
				break;
            // Send follows the same path as save but with bSave false, so inserts are real sends
            // followed by pushes.
            case R.id.send:
				if (!show_agreement())
					return;

                if (bSending)
                    return;
                bSending = true;

                ((LinearLayout) findViewById(R.id.progress)).setVisibility( View.VISIBLE );
                loading = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0,4);
                ((TextView) findViewById(R.id.loading_num)).setText( loading + cur_send + "/" + (morePicCount + 1));
                ((TextView) findViewById(R.id.loading_num)).setVisibility( View.VISIBLE );
                saveTempFile();

                bSave = false;

                if (bMulti) {
                    startThreadMulti();
                } else {
                    startThread();
                }
                break;
            // A loaded history is reopened through message 2 without a network call; otherwise a
            // fetch starts with the progress panel shown.
            case R.id.history:
                if (bGotHistory) {
                    handler.sendEmptyMessage(2);
                    return;
                }
                if (bHistorying)
                    return;
                bHistorying = true;
                ((LinearLayout) findViewById(R.id.progress)).setVisibility( View.VISIBLE );
                startHistoryThread();
                break;
            // Same pattern for macros, reopened through message 3.
            case R.id.macro:
                if (bGotMacro) {
                    handler.sendEmptyMessage(3);
                    return;
                }
                if (bMacroying)
                    return;
                bMacroying = true;
                ((LinearLayout) findViewById(R.id.progress)).setVisibility( View.VISIBLE );
                startMacroThread();
                break;
        }
    }

	   

    /**
     * Macro 불러오기 쓰레드
     * 서버로부터 MacroList를 파싱해 list 에 MacroData 형태로 저장하고 핸들러에서 Dialog를 보여준다.
     */
    public Runnable getMacro = new Runnable()
    {
       public void run()
       {
    	   // An empty reply is the failure signal: message 0 hides the progress panel and message
    	   // 5 shows the network warning.
    	   String macroData = DBHandler.SelectMacroByInstituteID("http://appsrvr02.example", instituteID);
            if (macroData.length() == 0)
            {
         	   handler.sendEmptyMessage(0);
         	   handler.sendEmptyMessage(5);
                return;
            }

			// The list is replaced before parsing, so a failed parse still leaves an empty list,
			// not null, for showMacroDialog.
			list = new ArrayList<MacroData>();
			try
			{
				NodeList nl = Helper.getXMLNodeList(macroData);
				if( nl == null || nl.getLength() == 0 )
				{
					m_length = 0;					
					handler.sendEmptyMessage( 3 );
				}
				else
				{
					int nodelength = nl.getLength();
					m_length = nodelength;
					for( int i = 0; i < nodelength; i++ )
					{
						Node n = nl.item( i );
						NamedNodeMap att = n.getAttributes();
						// Attributes are read by position: the first must be the numeric macro ID
						// and the second the text. A bad value jumps to the catch, which zeroes
						// m_length but keeps entries parsed so far.
						int macroID = Integer.parseInt(att.item( 0 ).getNodeValue());
						String macroStr = att.item( 1 ).getNodeValue();
						MacroData mStr = new MacroData( macroStr, macroID );
						list.add( mStr );
					}
					// Message 3 marks macros as loaded and opens the dialog, even for an empty
					// list.
					handler.sendEmptyMessage( 3 );
				}
			}
			catch( Exception e )
			{
				m_length = 0;
				handler.sendEmptyMessage( 3 );
			}
			   
         // Message 0 hides the progress panel and clears both fetch flags, after the dialog
         // message has been queued.
         handler.sendEmptyMessage( 0 );
       }
    };

    /**
     * History 불러오기 쓰레드
     * [1] 서버로부터 HistoryList를 파싱한다.
     * [2] ArrayList hlist 에 List를 HistoryData 형태로 생성한다.
     * [3] 핸들러에서 Dialog를 보여준다.
     */
    public Runnable getHistory = new Runnable()
    {
       public void run()
       {
    	   String historyList = "";
    	   // Level 1 reads the institute's history and level 3 the manager key's, 20 entries each;
    	   // any other level leaves the string empty and is reported as a network failure.
    	   if (myApp.iLevel == 1)
    		   historyList = DBHandler.SelectWritingHistory("http://appsrvr02.example", 20, instituteID);
		   else if (myApp.iLevel == 3)
			   historyList = DBHandler.SelectWritingHistoryByManagerKey("http://appsrvr02.example", 20, myApp.myInstituteAccessKey);
            if (historyList.length() == 0)
            {
         	   handler.sendEmptyMessage(0);
         	   handler.sendEmptyMessage(5);
                return;
            }				
			try
			{
				NodeList nl = Helper.getXMLNodeList(historyList);
				if( nl == null || nl.getLength() == 0 )
				{
					// An empty list posts message 1 (no history) instead of 2, so bGotHistory
					// stays false and h_length keeps its old value.
					handler.sendEmptyMessage( 1 );
				}
				else
				{
					int nodelength = nl.getLength();
					h_length = nodelength;
					hlist = new ArrayList<HistoryData>();
					for( int i = 0; i < nodelength; i++ )
					{
						Node n = nl.item( i );
						NamedNodeMap att = n.getAttributes();
						String attach = att.item( 0 ).getNodeValue();
						// Entries written by sendYouTube begin with the movie-update label;
						// cutting at the ten-dash separator plus 12 characters skips the dashes
						// and the following line break, leaving only the user's text.
						if (attach.startsWith(Writing.this.getResources().getString(R.string.movieupdate))) {
							int aPos = attach.indexOf("----------");
							attach = attach.substring(aPos + 12);
						}
						HistoryData hd = new HistoryData( attach );
						hlist.add( hd );
					}
					handler.sendEmptyMessage(2);
				}
			}
			catch( Exception e )
			{
				// A parse error is shown as "no history" rather than as a network failure.
				handler.sendEmptyMessage( 1 );
			}

         handler.sendEmptyMessage( 0 );

       }
    };
	
    /**
     * Thread init()
     * [1] 썸네일 이름
     * [2] 원본 이름
     * [3] 현재시간
     * [2] 업로드 스트링 메시지
     * [3] 업로드 URL 
     */    
    public Runnable initialization = new Runnable()
    {
		public void run()
        {
        	// A Looper is prepared because this thread shows Toasts itself, and Toast needs a
        	// Looper on the calling thread.
        	Looper.prepare();
        	String fname = "";
			// setDateTimeFname has already reset bSending and hidden the progress panel when it
			// fails.
			if (!setDateTimeFname())
				return;
            final String t_date_time = Writing.this.t_date_time;

			// A shared YouTube link replaces the picture upload; sendYouTube does the insert and
			// the finish itself.
			if (bYoutube) {
				sendYouTube(t_date_time);
				return;
			}
			// The name is built from the server time stamp: studentID 42 gives "<t_fname>_42.jpg",
			// division 7 gives "<t_fname>_7d.jpg", institute 3 gives "<t_fname>_3i.jpg".
			if (bSendReady) {
				if (BulletinListType == 0)
					fname = t_fname + "_" + studentID + ".jpg";
				else if (BulletinListType == 1)
					fname = t_fname + "_" + divisionID + "d.jpg";
				else
					fname = t_fname + "_" + instituteID + "i.jpg";
			} else {
				// Without a picture a shared placeholder is referenced relative to the post's
				// folder; bulletin folders sit one level deeper (images/inst/Bulletin/div/ against
				// images/inst/student/), hence one more "../".
				if (BulletinListType == 0)
					fname = "../../../nophoto.jpg";
				else
					fname = "../../../../nophoto.jpg";
				bNewWriting = false;
			}
			try
            {           	
        		String writeData = "";
        		int readFlag = 1;
        		try
        		{
        			// Apostrophes and backslashes are doubled before URL encoding, so "it's"
        			// becomes "it''s" and then "it%27%27s".
        			writeData = mTitleView.getText().toString().replace("'", "''").replace("\\", "\\\\");
        			try
					{
						writeData = URLEncoder.encode(writeData, "UTF-8");
					}
					catch (UnsupportedEncodingException localUnsupportedEncodingException)
					{
					}
        			
        			String resultUpload = "";
        			// Levels 1 and 3 get readFlag 0; every other level gets 1, which sends it
        			// through the admin-notification branch below.
        			if ((myApp.iLevel == 1) || (myApp.iLevel == 3))
        			{
        				readFlag = 0;
        			}
        			// A modify without a new picture updates only the text, reuses the old file
        			// name and sets morePicCount to -1; with a new picture the new name and count
        			// are stored.
        			if (bModifying)
					{
						if (!bNewWriting) {
							morePicCount = -1;
							resultUpload = DBHandler.UpdateContentWithoutPic("http://appsrvr02.example", writeData, contentID, instituteID);
							fname = o_fname;
						} else
							resultUpload = DBHandler.UpdateContentWithPic("http://appsrvr02.example", writeData, fname, contentID, instituteID, morePicCount);
					}
					else if (bSave)
					{
						if (bMenu)
							resultUpload = DBHandler.InsertContentSave("http://appsrvr02.example", -1, instituteID, divisionID, writeData, t_date_time, fname, 20, morePicCount, atc, myManagerID);
						else if (BulletinListType == 0)
							resultUpload = DBHandler.InsertContentSave("http://appsrvr02.example", studentID, instituteID, -1, writeData, t_date_time, fname, 0, morePicCount, atc, myManagerID);
						else if (BulletinListType == 1)
							resultUpload = DBHandler.InsertContentSave("http://appsrvr02.example", -1, instituteID, divisionID, writeData, t_date_time, fname, 1, morePicCount, atc, myManagerID);
						else
							resultUpload = DBHandler.InsertContentSave("http://appsrvr02.example", -1, instituteID, divisionID, writeData, t_date_time, fname, 2, morePicCount, atc, myManagerID);
					}
					else if (bMenu)
						resultUpload = DBHandler.InsertContent("http://appsrvr02.example", -1, instituteID, divisionID, writeData, t_date_time, fname, 20, morePicCount, 0, atc, myManagerID);
					else if (BulletinListType == 0)
						resultUpload = DBHandler.InsertContent("http://appsrvr02.example", studentID, instituteID, -1, writeData, t_date_time, fname, 0, morePicCount, readFlag, atc, myManagerID);
					else if (BulletinListType == 1)
						resultUpload = DBHandler.InsertContent("http://appsrvr02.example", -1, instituteID, divisionID, writeData, t_date_time, fname, 1, morePicCount, 0, atc, myManagerID);
					else
						resultUpload = DBHandler.InsertContent("http://appsrvr02.example", -1, instituteID, divisionID, writeData, t_date_time, fname, 2, morePicCount, 0, atc, myManagerID);
        			// readFlag 1 branch: a new post from a level other than 1 or 3. The ID always
        			// comes from the student's max-content query and pictures go to the student
        			// folder.
        			if ((resultUpload.startsWith("ok")) && (readFlag == 1))
					{
						DBHandler.ResetStudentReadflag("http://appsrvr02.example", t_date_time, ContentsCount, studentID);
						String getMaxCDID = DBHandler.MaxContentIDByStudentID("http://appsrvr02.example", studentID);
						// The reply's last character is dropped before parsing, so a
						// five-character reply "1234" plus one terminator parses as 1234; a
						// non-numeric reply throws into the outer catch.
						getMaxCDID = getMaxCDID.substring(0, getMaxCDID.length() - 1);
						contentID = Integer.parseInt(getMaxCDID);
						Intent rtn_intent = new Intent();
						rtn_intent.putExtra("ContentID", contentID);
						rtn_intent.putExtra("Title", mTitleView.getText().toString());
						rtn_intent.putExtra("Date_Time", t_date_time);
						rtn_intent.putExtra("FileName", fname);
						rtn_intent.putExtra("ContentsCount", ContentsCount + 1);
						rtn_intent.putExtra("MorePicCount", morePicCount);
						rtn_intent.putExtra("SaveCount", SaveCount);
						rtn_intent.putExtra("Atc", atc);
						// The result is set before finish so the caller receives the new post's
						// fields.
						setResult(RESULT_OK, rtn_intent);
						
						// Once the server accepted the post, both draft copies are removed so
						// onResume will not offer them again.
						SharedPreferences wPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
						SharedPreferences.Editor wEdit = wPref.edit();
				        wEdit.remove("TEMP");
				        wEdit.commit();

						File o_file = new File( getFilesDir().getAbsolutePath(), "tmp_write.sto" );
						if( o_file.exists() )
						{
							o_file.delete();
						}

						if (bNewWriting)
						{
							String folderPath = "images/" + instituteID + "/" + studentID + "/large/";
							// The main picture is uploaded with the rotation and watermark choice
							// and tried twice before a failure toast is shown on the UI thread.
							boolean uploadResult = Helper.uploadFile(o_path, folderPath, fname, true, rotate_angle, watermark.isChecked());
							if (!uploadResult)
							{
								uploadResult = Helper.uploadFile(o_path, folderPath, fname, true, rotate_angle, watermark.isChecked());
								if (!uploadResult)
									runOnUiThread(new Thread(new Runnable()
									{
										public void run()
										{
											Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();
										}
									}));
							}
							if (morePicCount > 0) {
								sendMorePics(folderPath, fname);
							}

							folderPath = BulletinListType == 0 ? "images/" + instituteID + "/" + studentID + "/" :
									(BulletinListType == 1 ? "images/" + instituteID + "/Bulletin/" + divisionID + "/" : "images/" + instituteID + "/Bulletin/All/");
							// The picture count for Remake is capped at 4, so one main picture
							// plus 5 extras gives 6 and is sent as 4; Remake gets the base folder,
							// not large/.
							int pCount = 1 + morePicCount;
							if (pCount > 4)
								pCount = 4;
							DBHandler.Remake("http://appsrvr02.example", folderPath, pCount, fname);
							// Temp files are deleted only after the uploads have finished with
							// them.
							deleteFiles();
						}
						// This branch notifies the admin instead of sending the regular push.
						sendPushAdmin();
					} else if (resultUpload.startsWith("ok")) {
						if ((BulletinListType == 0) && (!bModifying)) {
							DBHandler.ResetStudentReadflag("http://appsrvr02.example", t_date_time, ContentsCount, studentID);
						}
						// Only new posts ask for a new ID; a modify keeps the contentID it was
						// opened with.
						if (!bModifying)
						{
							String getMaxCDID;
							if (bMenu)
								getMaxCDID = DBHandler.MaxMenuIDByInstituteID("http://appsrvr02.example", instituteID);
							else if (BulletinListType == 0)
								getMaxCDID = DBHandler.MaxContentIDByStudentID("http://appsrvr02.example", studentID);
							else if (BulletinListType == 1)
								getMaxCDID = DBHandler.MaxContentIDByDivisionID("http://appsrvr02.example", divisionID);
							else
								getMaxCDID = DBHandler.MaxContentIDByInstituteID("http://appsrvr02.example", instituteID);
							getMaxCDID = getMaxCDID.substring(0, getMaxCDID.length() - 1);
							contentID = Integer.parseInt(getMaxCDID);
						}

						Intent rtn_intent = new Intent();
						rtn_intent.putExtra("ContentID", contentID);
						rtn_intent.putExtra("Title", mTitleView.getText().toString());
						rtn_intent.putExtra("Date_Time", t_date_time);
						rtn_intent.putExtra("FileName", fname);
						rtn_intent.putExtra("ContentsCount", ContentsCount + 1);
						rtn_intent.putExtra("MorePicCount", morePicCount);
						rtn_intent.putExtra("Atc", atc);
						rtn_intent.putExtra("Sender", sender);
						// A save is returned as not sent and raises SaveCount by one; a send
						// returns SaveCount unchanged.
						if (bSave)
						{
							rtn_intent.putExtra("IsSent", 0);
							rtn_intent.putExtra("SaveCount", SaveCount + 1);
						}
						else
							rtn_intent.putExtra("SaveCount", SaveCount);
						setResult(RESULT_OK, rtn_intent);
						
						SharedPreferences wPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
						SharedPreferences.Editor wEdit = wPref.edit();
				        wEdit.remove("TEMP");
				        wEdit.commit();

						File o_file = new File( getFilesDir().getAbsolutePath(), "tmp_write.sto" );
						if( o_file.exists() )
						{
							o_file.delete();
						}

						int reMadePicCount = 1;
						if ((bNewWriting) && (!bModifying))
						{
							reMadePicCount = morePicCount;
						}
						// Starts true so a post without a picture still gets the success toast.
						boolean uploadResult = true;
						if (bNewWriting)
						{
							if (bModifying)
							{
								reMadePicCount = morePicCount;
							}
							String folderPath = "";
							if (BulletinListType == 0)
								folderPath = "images/" + instituteID + "/" + studentID + "/large/";
							else if (BulletinListType == 1)
								folderPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/large/";
							else {
								folderPath = "images/" + instituteID + "/Bulletin/All/large/";
							}
							uploadResult = Helper.uploadFile(o_path, folderPath, fname, true, rotate_angle, watermark.isChecked());
							if (!uploadResult)
							{
								uploadResult = Helper.uploadFile(o_path, folderPath, fname, true, rotate_angle, watermark.isChecked());
								if (!uploadResult) {
									runOnUiThread(new Thread(new Runnable() {
										public void run() {
											Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();
										}
									}));
								}
							}
							if (morePicCount > 0) {
								// sendMorePics is evaluated first, so the extra pictures are
								// uploaded even when the main upload failed; the result is the AND
								// of both.
								uploadResult = sendMorePics(folderPath, fname) && uploadResult;
							}

							folderPath = BulletinListType == 0 ? "images/" + instituteID + "/" + studentID + "/" :
									(BulletinListType == 1 ? "images/" + instituteID + "/Bulletin/" + divisionID + "/" : "images/" + instituteID + "/Bulletin/All/");
							int pCount = 1 + morePicCount;
							if (pCount > 4)
								pCount = 4;
							DBHandler.Remake("http://appsrvr02.example", folderPath, pCount, fname);
							deleteFiles();

							// Only new posts push; modifies do not. sendPush itself returns early
							// for saves.
							if (!bModifying)
							{
								sendPush();
							}
						} else if ((!bSendReady) && (!bModifying)) {
							sendPush();
						}
						      // The Toast is created on this worker thread, which works because of
						      // the Looper prepared at the start.
						      if (uploadResult)
						      {
						         if (bModifying)
						         {
						            Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
						          }
						          else if (bSave) {
						            Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
						          }
						          else {
						            Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
						          }
						      }
					} else {
						// Server refusal: a toast on the UI thread, the progress panel hidden and
						// the activity closed without a result.
						runOnUiThread(new Thread(new Runnable() {
							public void run() {
								Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
							}
						}));
						handler.sendEmptyMessage(7);
						finish();
					}
        		}
        		catch (Exception e)
        		{
        			
        			// Any exception in the send, including a failed ID parse, shows the
        			// send-failure toast and closes the activity.
        			runOnUiThread(new SendFailToast(Writing.this));
        			handler.sendEmptyMessage(7);
					finish();
        		}
            }
            catch( Throwable t )
            {
        		throw t;
            }
            // Success also closes the activity; Looper.loop then keeps this thread serving its
            // queue, and the line after it runs only if that loop is quit.
            handler.sendEmptyMessage( 7 );
            finish();
            Looper.loop();
            bSending = false;
        }
    };

    /**
     * Multi-student send: always the institute-wide file name, folder and type code 3, with the
     * student list passed as one string and no modify branch.
     */
    public Runnable initialization_multi = new Runnable()
    {
		public void run()
        {
        	Looper.prepare();
			if (!setDateTimeFname())
				return;
            final String t_date_time = Writing.this.t_date_time;

			if (bYoutube) {
				sendYouTubeMulti(t_date_time);
				return;
			}
			String fname = "";
			// Without a picture the placeholder uses the bulletin depth, matching the Bulletin/All
			// folder.
			if (bSendReady)
				fname = t_fname + "_" + instituteID + "i.jpg";
			else
				fname = "../../../../nophoto.jpg";
			try
            {           	
        		String writeData = "";
        		String result = ""; 
        		try
        		{
        			writeData = mTitleView.getText().toString().replace("'", "''").replace("\\", "\\\\");
        			try
					{
						writeData = URLEncoder.encode(writeData, "UTF-8");
					}
					catch (UnsupportedEncodingException localUnsupportedEncodingException)
					{
					}
        			
        			if (!bSave)
					{
						result = DBHandler.InsertMultipleContent("http://appsrvr02.example", multi_studentID, instituteID, -1, writeData, t_date_time, fname, 3, morePicCount, atc, myManagerID);
					}
					else
					{
						result = DBHandler.InsertMultipleContentSave("http://appsrvr02.example", multi_studentID, instituteID, -1, writeData, t_date_time, fname, 3, morePicCount, atc, myManagerID);
					}

         			if( result.startsWith( "ok" ) )
         			{        				
						// After a successful insert the read flags of all listed students are
						// reset and the institute's student data is reloaded into the application
						// object.
						DBHandler.ResetMultiStudentReadflag("http://appsrvr02.example", t_date_time, ContentsCount, multi_studentID);
						String list = DBHandler.SelectInstitutesInfoData("http://appsrvr02.example", instituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						Intent rtn_intent = new Intent();
						myApp.t_student_data_xml = list;
						rtn_intent.putExtra("Atc", atc);
						rtn_intent.putExtra("Sender", sender);
						if (bSave)
							rtn_intent.putExtra("IsSent", 0);
						setResult(RESULT_OK, rtn_intent);
						
						SharedPreferences wPref = getSharedPreferences( "STUDYII1073", MODE_PRIVATE );
						SharedPreferences.Editor wEdit = wPref.edit();
				        wEdit.remove("TEMP");
				        wEdit.commit();
				        
				        File o_file = new File( getFilesDir().getAbsolutePath(), "tmp_write.sto" );
						if( o_file.exists() )
						{
							o_file.delete();
						}
						
						boolean uploadResult = true;
						if (bSendReady)
						{
							int reMadePicCount = morePicCount;
							// Writes bmlarge as a quality-60 JPEG to the large temp file; any
							// error there is swallowed, and the upload below reads o_path instead.
							createLogoImage();
							String folderPath = "images/" + instituteID + "/Bulletin/All/large/";
							// This uploadFile overload takes no rotation angle, so btnRotate has
							// no effect on multi-student posts.
							uploadResult = Helper.uploadFile(o_path, folderPath, fname, true, watermark.isChecked());
							if (!uploadResult)
							{
								uploadResult = Helper.uploadFile(o_path, folderPath, fname, true, watermark.isChecked());
								if (!uploadResult)
									Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();
							}
							if (morePicCount > 0) {
								uploadResult = sendMorePics(folderPath, fname) && uploadResult;
							}

							folderPath = "images/" + instituteID + "/Bulletin/All/";
							int pCount = 1 + morePicCount;
							if (pCount > 4)
								pCount = 4;
							DBHandler.Remake("http://appsrvr02.example", folderPath, pCount, fname);
							deleteFiles();
						}
						// sendPushMulti returns at once for saves.
						sendPushMulti();
						if (uploadResult)
						{
							if (bModifying)
							{
								Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
							}
							else if (bSave) {
								Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
							}
						}
         			}            		         			
         			else
         			{
         				Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
         			}
        		}
        		catch (Exception e)
        		{
         			Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_SHORT).show();
        		}
            }
            catch( Throwable t )
            {
        		throw t;
            }
            handler.sendEmptyMessage( 7 );
            finish();
            Looper.loop();
            bSending = false;
        }
    };
    
  //history 다이얼로그 
    void showHistoryDialog() 
    {    	
        // Builds a new dialog around hlist on every call; an empty history only shows a warning.
        LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = li.inflate(R.layout.history, null);
        
        if (h_length == 0)
        {
			new AlertDialogBuilder(Writing.this)
					.setTitle( "Warning" )
					.setMessage( getResources().getString( R.string.nohistory ) )
					.setPositiveButton( getResources().getString(
							R.string.confirm ), null )
					.show();
	    	return;
        }
        Button closeButton = ( Button ) linearLayout.findViewById( R.id.btnClose );
        closeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				historyDialog.dismiss();
			}
		} );
        
        // Showing a dialog on a finishing activity fails, so the build stops here in that case.
        if( isFinishing() )
	      return;
        hlistAdapter = new historyListAdapter( this, hlist );		    		
        
        ListView offlinelist = ( ListView ) linearLayout.findViewById( R.id.historyList );	        
        offlinelist.setAdapter( hlistAdapter );
        historyDialog = new Dialog(this);
        historyDialog.setContentView(linearLayout);
		// The window attributes are copied before show and reapplied after it, and the window
		// background is made transparent so the layout's own background shows.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(); 
		params.copyFrom(historyDialog.getWindow().getAttributes()); 
		historyDialog.show();
		Window window = historyDialog.getWindow(); 
		window.setAttributes(params); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
	 
     /**
      * Adapter over the fetched history; it inflates history_item itself, which is why the
      * resource ID given to the superclass is 0.
      */
     @SuppressLint("ClickableViewAccessibility")
	 public class historyListAdapter extends ArrayAdapter
	 {
	    //어탭터에 사용될 데이터 리스트
	    public ArrayList<HistoryData> mItem;
	    public LayoutInflater mLi = null;
	    
	    public historyListAdapter( Activity activity, ArrayList<HistoryData> it ) {
	        super(activity, 0, it);
	        mLi = ( LayoutInflater )activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        mItem = it;	
	    }

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
            View v = convertView;
            final HistoryData dt = mItem.get( pos );
            
            // A recycled row is reused and only its text is rebound.
            if( v == null )
            {
            	v = mLi.inflate(R.layout.history_item, parent, false);
            }
            TextView tier = ( TextView )v.findViewById( R.id.textTier );	
            tier.setText( dt.history );
            
            // The touch listener consumes every event; lifting the finger appends this entry to
            // the text field and closes the dialog, and down and move do nothing.
            v.setOnTouchListener(new View.OnTouchListener()
			{
	    		public boolean onTouch(View v, MotionEvent event)
	    		{
	            	switch( event.getAction() )
	            	{
	            		case MotionEvent.ACTION_DOWN:
	            		case MotionEvent.ACTION_MOVE:	            			
	            			break;
	            		case MotionEvent.ACTION_UP:	 
	            			mTitleView.append(dt.history);
	        				historyDialog.dismiss();	            			
		                	break;	            			
	            	}
	            	return true;
	    		}
			});

            return v;
		}    

	 }
  
  //macro 다이얼로그 
    void showMacroDialog() 
    {    	
        // A new dialog is built on each call; adding a macro updates the list at once and confirms
        // the server ID in the background.
        LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = li.inflate(R.layout.macro, null);
        macroInput = (EditText) linearLayout.findViewById(R.id.macroInput);
        final Button btnAdd = (Button) linearLayout.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
        		// Once 20 macros exist, only a warning is shown.
        		if (m_length >= 20)
				{
					new AlertDialogBuilder(Writing.this)
							.setTitle( "Warning" )
							.setMessage( getResources().getString( R.string.nomoreregistration ) )
							.setPositiveButton( getResources().getString(
									R.string.confirm ), null )
							.show();
					return;
				}
				final String _macro = macroInput.getText().toString();
				// The new entry goes to the top with ID -1, which disables its row buttons until
				// the server ID arrives; the add button stays disabled until message 4.
				final MacroData md = new MacroData(_macro, -1);
				macroInput.setText("");
				list.add(0, md);
				listAdapter.notifyDataSetChanged();
				btnAdd.setEnabled(false);
		        
		        Thread t1 = new Thread( new Runnable()
				{
					public void run()
					{
			    		// Same escaping as the post text: apostrophes and backslashes doubled,
			    		// then URL-encoded.
			    		String resultInsert = _macro.replace("'", "''").replace("\\", "\\\\");
						try
						{
							resultInsert = URLEncoder.encode(resultInsert, "UTF-8");
						}
						catch (UnsupportedEncodingException localUnsupportedEncodingException)
						{
						}
		        		DBHandler.InsertMacro("http://appsrvr02.example", resultInsert, instituteID);
		        		m_length++;
		        		// The ID query runs right after the insert and is taken as this macro's
		        		// ID, with the last reply character dropped before parsing.
		        		String GetMacroID = DBHandler.GetMacroIDByInstituteID("http://appsrvr02.example", instituteID);
		        		GetMacroID = GetMacroID.substring(0, GetMacroID.length() - 1);
		        		int macroID = Integer.parseInt(GetMacroID);
		        		// Assumes the new entry is still at index 0 when the reply arrives.
		        		list.get(0).macroID = macroID;
		    			handler.sendEmptyMessage( 4 );
					}
		        	} );
		        	t1.start();
        	}
        });
        Button closeButton = ( Button ) linearLayout.findViewById( R.id.btnClose );
        closeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				macroDialog.dismiss();
			}
		} );  
        
        if( isFinishing() )
	      return;
        // Every entry is set back to display mode each time the dialog opens.
        for (int i = 0; i < list.size(); i++)
        {
        	list.get(i).bModifyOn = false;
        }
        listAdapter = new macroListAdapter( this, list );		    		
        
        ListView offlinelist = ( ListView ) linearLayout.findViewById( R.id.macroList );	        
        offlinelist.setAdapter( listAdapter );
        macroDialog = new Dialog(this);
        macroDialog.setContentView(linearLayout);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(); 
		params.copyFrom(macroDialog.getWindow().getAttributes()); 
		macroDialog.show();
		Window window = macroDialog.getWindow(); 
		window.setAttributes(params); 
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
	 
     /**
      * Each row has a display mode (text, modify, delete) and an edit mode (edit box, save,
      * cancel), switched by the entry's bModifyOn flag and a notifyDataSetChanged rebind.
      */
     @SuppressLint("ClickableViewAccessibility")
	 public class macroListAdapter extends ArrayAdapter
	 {
	    //어탭터에 사용될 데이터 리스트
	    public ArrayList<MacroData> mItem;
	    public LayoutInflater mLi = null;
	    
	    public macroListAdapter( Activity activity, ArrayList<MacroData> it ) {
	        super(activity, 0, it);
	        mLi = ( LayoutInflater )activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	        mItem = it;	
	    }

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent)
		{
            final View v1 = convertView;
            final MacroData dt = mItem.get( pos );
            // Reuses the recycled row when there is one; v is final so the click handlers below
            // can find the row's edit box.
            final View v = ( v1 == null ) ? mLi.inflate( R.layout.macro_item, parent, false ) : v1;            
            EditText modify = ( EditText )v.findViewById( R.id.macroModify );
            final Button saveButton = ( Button ) v.findViewById( R.id.btn_macro_save );
            final Button modifyButton = ( Button ) v.findViewById( R.id.btn_macro_modify );
            final Button deleteButton = ( Button ) v.findViewById( R.id.btn_macro_delete );
            final Button cancelButton = ( Button ) v.findViewById( R.id.btn_macro_cancel );
            TextView tier = ( TextView )v.findViewById( R.id.textTier );	
            tier.setText( dt.macro );
            // The edit box is filled with the current text so editing starts from it.
            modify.setText(dt.macro);
            if (dt.bModifyOn)
            {
            	modify.setVisibility(View.VISIBLE);  
            	saveButton.setVisibility(View.VISIBLE);  
            	cancelButton.setVisibility(View.VISIBLE);  
            	tier.setVisibility(View.GONE);
            	modifyButton.setVisibility(View.GONE);
            	deleteButton.setVisibility(View.GONE);
            }
            else
            {
            	modify.setVisibility(View.GONE);  
            	saveButton.setVisibility(View.GONE);  
            	cancelButton.setVisibility(View.GONE);
            	tier.setVisibility(View.VISIBLE);  
            	modifyButton.setVisibility(View.VISIBLE);  
            	deleteButton.setVisibility(View.VISIBLE);
            }
            // An entry still waiting for its server ID cannot be edited or deleted.
            if (dt.macroID == -1)
            {
            	deleteButton.setEnabled(false);  
            	modifyButton.setEnabled(false);
            	saveButton.setEnabled(false);  
            }
            else
            {
            	deleteButton.setEnabled(true);  
            	modifyButton.setEnabled(true);
            	saveButton.setEnabled(true);  
            }
            
            v.setOnTouchListener(new View.OnTouchListener()
			{
	    		public boolean onTouch(View v, MotionEvent event)
	    		{
	            	switch( event.getAction() )
	            	{
	            		case MotionEvent.ACTION_DOWN:
	            		case MotionEvent.ACTION_MOVE:	            			
	            			break;
	            		case MotionEvent.ACTION_UP:	 
	            			// In edit mode a tap does nothing, so touching the row while typing
	            			// does not insert the macro.
	            			if (dt.bModifyOn) break;
	            			mTitleView.append(dt.macro);
	        				macroDialog.dismiss();	            			
		                	break;	            			
	            	}
	            	return true;
	    		}
			});
            saveButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
		        	// The new text is stored in the entry before the network update, so the list
		        	// shows it at once; the update thread applies only URL encoding.
		        	EditText modify = ( EditText )v.findViewById( R.id.macroModify );
		        	dt.macro = modify.getText().toString();
		        	Thread t1 = new Thread( new Runnable()
					{
						public void run()
						{
				    		String updateMacro = dt.macro;
				    		try
							{
								updateMacro = URLEncoder.encode(updateMacro, "UTF-8");
							}
							catch (UnsupportedEncodingException localUnsupportedEncodingException)
							{
							}
							DBHandler.UpdateMacro("http://appsrvr02.example", updateMacro, dt.macroID);
						}
		        	} );
		        	t1.start();
		        	
		        	// Back to display mode immediately, without waiting for the server.
		        	dt.bModifyOn = false;
					listAdapter.notifyDataSetChanged();	          
	        	}
	        });
            modifyButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
		        	dt.bModifyOn = true;
		        	listAdapter.notifyDataSetChanged();
				}
			});
            deleteButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					new AlertDialogBuilder(Writing.this)
						.setTitle( getResources().getString(
								R.string.askdelete ) )
		                .setPositiveButton(getResources().getString(
		                        R.string.confirm),
		                        new DialogInterface.OnClickListener()
		                {
		                    public void onClick(
		                            DialogInterface dialog,
		                            int which)
		                    {
		                    	Thread t1 = new Thread( new Runnable()
								{
									public void run()
									{
					    				DBHandler.DeleteMacro("http://appsrvr02.example", dt.macroID);
									}
				                	} );
				                	t1.start();
				                	// The entry is removed locally right away; pos is the position
				                	// captured when this row was bound.
				                	m_length--;
				                	list.remove(pos);
			                		listAdapter.notifyDataSetChanged();
		                    }
		                })
		                .setNegativeButton(getResources().getString(
		                        R.string.cancel ), null)
		                .show();
				}
			});
            cancelButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
		        	dt.bModifyOn = false;
		        	listAdapter.notifyDataSetChanged();
	        	}
	        });

            return v;
		}    
	 }
  
    /**
     * Marked daemon so the fetch thread does not keep the process alive on its own.
     */
    public void startHistoryThread()
    {
        Thread thread; 
        thread = new Thread( getHistory );
        thread.setDaemon( true );
        thread.start();
    }
    
    public void startMacroThread()
    {
        Thread thread; 
        thread = new Thread( getMacro );
        thread.setDaemon( true );
        thread.start();
    }
    
    /**
     * mThread holds the latest send thread; it is marked daemon like the fetch threads.
     */
    public void startThread()
    {
        mThread = new Thread( initialization );
        mThread.setDaemon( true );
        mThread.start();
    }
	   
    public void startThreadMulti()
    {
        mThread = new Thread( initialization_multi );
        mThread.setDaemon( true );
        mThread.start();
    }
   
    /**
     * Runs on the calling thread, which is always a send worker in this class.
     */
    public void sendPushAdmin()
    {    			    	
    	DBHandler.dopush_to_admin("http://appsrvr02.example", 3, "6", "", studentID, instituteID);
    }
    
    /**
     * No push for saves or menu posts; otherwise the target is the student, division or institute
     * ID as text, chosen by BulletinListType.
     */
    public void sendPush()
    {
		if (bSave)
			return;
    	Thread t1 = new Thread( new Runnable()
		{
			public void run()
			{
				if (bMenu)
					return;
				if (BulletinListType == 0)
	    			DBHandler.dopush("http://appsrvr02.example", BulletinListType, "" + BulletinListType, "", "" + studentID);
	    		else if (BulletinListType == 1)
	    			DBHandler.dopush("http://appsrvr02.example", BulletinListType, "" + BulletinListType, "", "" + divisionID);
	    		else 
	    			DBHandler.dopush("http://appsrvr02.example", BulletinListType, "" + BulletinListType, "", "" + instituteID);
			}
    	} );
    	t1.start();
    }
   
    /**
     * Notifies the multi-student list with type 3, except for saves.
     */
    public void sendPushMulti()
    {
		if (bSave)
			return;
    	Thread t1 = new Thread( new Runnable()
		{
			public void run()
			{
				DBHandler.dopush("http://appsrvr02.example", 3, "0", "", multi_studentID);
			}
    	} );
    	t1.start();
    }
    
    /**
     * Stores the YouTube link as a post: the movie-update label, a store link carrying the video
     * ID, a ten-dash separator line, then the user's text. getHistory relies on that separator.
     */
    public void sendYouTube(String t_date_time)
    {
		String fname;
		if (BulletinListType == 0)
			fname = "../../../movie.jpg";
		else
			fname = "../../../../movie.jpg";
		// The placeholder picture name follows the same folder depth rule as the no-picture case
		// of initialization.
		String writeData = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id="
				+ getPackageName() + "&ytid=" + youtube_id + "& \r\n\r\n----------\r\n" + mTitleView.getText().toString();
		writeData = writeData.replace("'", "''").replace("\\", "\\\\");
		String encodedData;
		try
		{
			encodedData = URLEncoder.encode(writeData, "UTF-8");
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
			// If encoding fails, the escaped but unencoded text is sent instead.
			encodedData = writeData;
		}

		int readFlag = 1;
		if ((myApp.iLevel == 1) || (myApp.iLevel == 3))
		{
			readFlag = 0;
		}

		String result = "";
		if (bModifying)
        {
			morePicCount = -1;
			result = DBHandler.UpdateContentWithoutPic("http://appsrvr02.example", encodedData, contentID,  instituteID);
        }
        else if (bSave)
        {
			if (bMenu)
				result = DBHandler.InsertContentSave("http://appsrvr02.example", -1, instituteID, divisionID, encodedData, t_date_time, fname, 20, 0, atc, myManagerID);
			else if (BulletinListType == 0)
				result = DBHandler.InsertContentSave("http://appsrvr02.example", studentID, instituteID, -1, encodedData, t_date_time, fname, 0, 0, atc, myManagerID);
			else if (BulletinListType == 1)
				result = DBHandler.InsertContentSave("http://appsrvr02.example", -1, instituteID, divisionID, encodedData, t_date_time, fname, 1, 0, atc, myManagerID);
			else
				result = DBHandler.InsertContentSave("http://appsrvr02.example", -1, instituteID, divisionID, encodedData, t_date_time, fname, 2, 0, atc, myManagerID);
		}
		else if (bMenu)
			result = DBHandler.InsertContent("http://appsrvr02.example", -1, instituteID, divisionID, encodedData, t_date_time, fname, 20, 0, 0, atc, myManagerID);
		else if (BulletinListType == 0)
			result = DBHandler.InsertContent("http://appsrvr02.example", studentID, instituteID, -1, encodedData, t_date_time, fname, 0, 0, readFlag, atc, myManagerID);
		else if (BulletinListType == 1)
			result = DBHandler.InsertContent("http://appsrvr02.example", -1, instituteID, divisionID, encodedData, t_date_time, fname, 1, 0, 0, atc, myManagerID);
		else
			result = DBHandler.InsertContent("http://appsrvr02.example", -1, instituteID, divisionID, encodedData, t_date_time, fname, 2, 0, 0, atc, myManagerID);
		// A modify returns the composed text (after escaping, before encoding) as Title and zero
		// counts.
		if ((result.startsWith("ok")) && (bModifying)) {
			Intent rtn_intent = new Intent();
			rtn_intent.putExtra("ContentID", contentID);
			rtn_intent.putExtra("Title", writeData);
			rtn_intent.putExtra("Date_Time", t_date_time);
			rtn_intent.putExtra("FileName", fname);
			rtn_intent.putExtra("ContentsCount", 0);
			rtn_intent.putExtra("MorePicCount", 0);
			setResult(RESULT_OK, rtn_intent);
		} else if ((result.startsWith("ok")) && (readFlag == 1)) {
			DBHandler.ResetStudentReadflag("http://appsrvr02.example", t_date_time, ContentsCount, studentID);
			String getMaxCDID = DBHandler.MaxContentIDByStudentID("http://appsrvr02.example", studentID);
			getMaxCDID = getMaxCDID.substring(0, getMaxCDID.length() - 1);
			contentID = Integer.parseInt(getMaxCDID);
			Intent rtn_intent = new Intent();
			rtn_intent.putExtra("ContentID", contentID);
			rtn_intent.putExtra("Title", writeData);
			rtn_intent.putExtra("Date_Time", t_date_time);
			rtn_intent.putExtra("FileName", fname);
			rtn_intent.putExtra("ContentsCount", ContentsCount + 1);
			rtn_intent.putExtra("MorePicCount", morePicCount);
			rtn_intent.putExtra("SaveCount", SaveCount);
			rtn_intent.putExtra("Atc", atc);
			setResult(RESULT_OK, rtn_intent);
			
			SharedPreferences wPref = getSharedPreferences( "STUDYII1073", MODE_PRIVATE );
			SharedPreferences.Editor wEdit = wPref.edit();
 	        wEdit.remove("TEMP");
 	        wEdit.commit();
 	        
 	        File o_file = new File( getFilesDir().getAbsolutePath(), "tmp_write.sto" );
			if( o_file.exists() )
			{
				o_file.delete();
			}
			sendPushAdmin();
		} else if ((result.startsWith("ok")) && (!bModifying)) {
			if ((BulletinListType == 0) && (!bModifying)) {
				DBHandler.ResetStudentReadflag("http://appsrvr02.example", t_date_time, ContentsCount, studentID);
			}
			String getMaxCDID = "";
			if (bMenu)
				getMaxCDID = DBHandler.MaxMenuIDByInstituteID("http://appsrvr02.example", instituteID);
			else if (BulletinListType == 0)
               getMaxCDID = DBHandler.MaxContentIDByStudentID("http://appsrvr02.example", studentID);
            else if (BulletinListType == 1)
        	   getMaxCDID = DBHandler.MaxContentIDByDivisionID("http://appsrvr02.example", divisionID);
			else
        	   getMaxCDID = DBHandler.MaxContentIDByInstituteID("http://appsrvr02.example", instituteID);
            getMaxCDID = getMaxCDID.substring(0, getMaxCDID.length() - 1);
            contentID = Integer.parseInt(getMaxCDID);
			Intent rtn_intent = new Intent();
			rtn_intent.putExtra("ContentID", contentID);
			rtn_intent.putExtra("Title", writeData);
			rtn_intent.putExtra("Date_Time", t_date_time);
			rtn_intent.putExtra("FileName", fname);
			rtn_intent.putExtra("ContentsCount", ContentsCount + 1);
			rtn_intent.putExtra("MorePicCount", morePicCount);
			rtn_intent.putExtra("Atc", atc);
			rtn_intent.putExtra("Sender", sender);
			if (bSave)
			{
				rtn_intent.putExtra("IsSent", 0);
				rtn_intent.putExtra("SaveCount", SaveCount + 1);
			}
			else
			{
				rtn_intent.putExtra("SaveCount", SaveCount);
			}
			setResult(RESULT_OK, rtn_intent);
			
			SharedPreferences wPref = getSharedPreferences( "STUDYII1073", MODE_PRIVATE );
			SharedPreferences.Editor wEdit = wPref.edit();
 	        wEdit.remove("TEMP");
 	        wEdit.commit();
 	        
 	        File o_file = new File( getFilesDir().getAbsolutePath(), "tmp_write.sto" );
			if( o_file.exists() )
			{
				o_file.delete();
			}
			sendPush();
           if (bModifying)
           {
           	handler.sendEmptyMessage(1002);
           }
           else if (bSave)
           {
           	handler.sendEmptyMessage(1000);
           }
           else
           {
           	handler.sendEmptyMessage(1001);
           }
		} else {
			Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(7);
			finish();
		}
		handler.sendEmptyMessage(7);
		finish();
	}
    
    /**
     * Compresses bmlarge to the large temp file as JPEG quality 60, swallowing any error.
     */
    public void createLogoImage()
    {
    	try
		{
			File o_file = new File(mTempLargeUri.getPath());
			o_file.createNewFile();
			OutputStream oos = new FileOutputStream(o_file);
			bmlarge.compress(Bitmap.CompressFormat.JPEG, 60, oos);
			oos.flush();
			oos.close();
		}
		catch (Exception ex)
		{
		}
    }
    /**
     * Writes the preview at JPEG quality 40 and the 90x90 thumbnail at quality 70 to their temp
     * files.
     */
    public void createSmallImage()
    {
    	try
		{
    		File o_file = new File(mTempUri.getPath());
    		o_file.createNewFile();
			OutputStream oos = new FileOutputStream(o_file);
			bm.compress(Bitmap.CompressFormat.JPEG, 40, oos);
			oos.flush();
			oos.close();
			
			o_file = new File(mTempSmallUri.getPath());
			o_file.createNewFile();
			oos = new FileOutputStream(o_file);
			bmsmallcropped.compress(Bitmap.CompressFormat.JPEG, 70, oos);
			oos.flush();
			oos.close();
	    }
		catch (Exception ex)
		{
		}
    }
    
    // false (and the network error shown) when the server's time cannot be had
    @SuppressWarnings("deprecation")
	public boolean setDateTimeFname()
    {
		// The reply must split on '_' into at least six fields (date and time parts); it is
		// requested up to three times before failing.
		t_date_time = DBHandler.GetTimeFromServer("http://appsrvr02.example");
		// Line breaks are removed first so they do not end up inside the last field.
		t_date_time = t_date_time.replaceAll("\\n", "");
		String[] t_array = t_date_time.split("_");
		if (t_array.length < 6)
		{
			t_date_time = DBHandler.GetTimeFromServer("http://appsrvr02.example");
			t_date_time = t_date_time.replaceAll("\\n", "");
			t_array = t_date_time.split("_");
			if (t_array.length < 6)
			{
				t_date_time = DBHandler.GetTimeFromServer("http://appsrvr02.example");
				t_date_time = t_date_time.replaceAll("\\n", "");
				t_array = t_date_time.split("_");
			}
		}
		// On failure the send guard is reset, the progress panel hidden and the network warning
		// shown.
		if (t_array.length < 6)
		{
			bSending = false;
			handler.sendEmptyMessage(7);
			handler.sendEmptyMessage(5);
			return false;
		}
		// Fields 1 to 5 are zero-padded to two digits, so a field of 7 becomes 07; field 0 is left
		// as is.
		for (int i = 1; i <= 5; i++)
		{
			if (t_array[i].length() == 1)
			{
				t_array[i] = "0" + t_array[i];
			}
		}
		// Builds a "Y-M-D h:m:s" display value and an underscore-joined form used as the base of
		// picture file names.
		t_date_time = t_array[0] + "-" + t_array[1] + "-" + t_array[2] +
				" " + t_array[3] + ":" + t_array[4] + ":" + t_array[5];

		t_fname = t_array[0] + "_" + t_array[1] + "_" + t_array[2] + "_" + t_array[3] + "_" + t_array[4] + "_" + t_array[5];
		return true;
	}
    
    /**
     * Uploads each extra picture under the main name with "_n" before the extension, so "X_42.jpg"
     * gives "X_42_1.jpg", "X_42_2.jpg" and so on. It returns false at the first picture that fails
     * twice.
     */
    public boolean sendMorePics(String folderPath, String fname)
    {
		for (int i = 0; i < morePicCount; i++) {
			// The main picture counts as 1, so extras are shown from 2.
			cur_send = 2 + i;
			handler.sendEmptyMessage(80);

			// Removes the last four characters, the ".jpg" extension, before adding the index.
			String tmp_fname = fname.substring(0, fname.length() - 4) + "_" + (i + 1) + ".jpg";
			o_path = dataT.get(i).sdcardPath;
			boolean uploadResult = Helper.uploadFile(o_path, folderPath, tmp_fname, true, watermark.isChecked());
			if (!uploadResult) {
				uploadResult = Helper.uploadFile(o_path, folderPath, tmp_fname, true, watermark.isChecked());
				if (!uploadResult) {
					final Toast toast = Toast.makeText(Writing.this,
							getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
					toast.show();
					return false;
				}
			}
			// A 200 ms pause between uploads.
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		return true;
	}

    /**
     * The multi-student counterpart of sendYouTube: always type 3 and the institute-wide
     * placeholder, and no modify branch.
     */
    public void sendYouTubeMulti(String t_date_time)
    {
		String fname = "../../../../movie.jpg";
		String writeData = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id="
				+ getPackageName() + "&ytid=" + youtube_id + "& \r\n\r\n----------\r\n" + mTitleView.getText().toString();
		writeData = writeData.replace("'", "''").replace("\\", "\\\\");
		try
		{
			writeData = URLEncoder.encode(writeData, "UTF-8");
		}
		catch (UnsupportedEncodingException localUnsupportedEncodingException)
		{
		}
    	
		String result = "";
		if (!bSave)
		{
			result = DBHandler.InsertMultipleContent("http://appsrvr02.example", multi_studentID, instituteID, -1, writeData, t_date_time, fname, 3, 0, atc, myManagerID);
		}
		else
		{
			result = DBHandler.InsertMultipleContentSave("http://appsrvr02.example", multi_studentID, instituteID, -1, writeData, t_date_time, fname, 3, 0, atc, myManagerID);
		}
		if (result.startsWith("ok"))
		{
			DBHandler.ResetMultiStudentReadflag("http://appsrvr02.example", t_date_time, ContentsCount, multi_studentID);
			String list = DBHandler.SelectInstitutesInfoData("http://appsrvr02.example", instituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
			Intent rtn_intent = new Intent();
			myApp.t_student_data_xml = list;
			rtn_intent.putExtra("Atc", atc);
			rtn_intent.putExtra("Sender", sender);
			if (bSave)
			{
				rtn_intent.putExtra("IsSent", 0);
			}
			setResult(RESULT_OK, rtn_intent);

			SharedPreferences wPref = getSharedPreferences( "STUDYII1073", MODE_PRIVATE );
			SharedPreferences.Editor wEdit = wPref.edit();
			wEdit.remove("TEMP");
			wEdit.commit();

			File o_file = new File( getFilesDir().getAbsolutePath(), "tmp_write.sto" );
			if( o_file.exists() )
			{
				o_file.delete();
			}

			sendPushMulti();
			if (bModifying)
			{
				handler.sendEmptyMessage(1002);
			}
			else if (bSave)
			{
				handler.sendEmptyMessage(1000);
			}
			else
			{
				handler.sendEmptyMessage(1001);
			}
		} else {
			Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(7);
			finish();
		}
		handler.sendEmptyMessage(7);
		finish();
	}
    
    /**
     * Scales bmsrc so its long side is 512 and cuts a centred 90x90 thumbnail. A 4000x3000 source
     * has ratio 0.75, giving 512x384, then 120x90 cropped from x=15. A 3000x4000 source gives
     * 384x512, then 90x120 cropped from y=15.
     */
    protected boolean createTempFiles(int reqCode)
	{
		try
		{
			int before_width = bmsrc.getWidth();
			int before_height = bmsrc.getHeight();
			float test = (float) before_height / before_width;
			
			int new_width = 512, new_height = 512;
			// test is height over width, so below 1 means landscape; a square picture takes the
			// portrait branch and gives 512x512 and 90x90 with no offset.
			if (1.0F > test)
			{
				new_height = (int)(test * 512.0F);
				bm = Bitmap.createScaledBitmap(bmsrc, new_width, new_height, true);
				brecycle(bmsrc);
				
				int change_width = (int)(90.0F / test);
				int change_height = 90;
				bmsmall = Bitmap.createScaledBitmap(bm, change_width, change_height, true);
				bmsmallcropped = Bitmap.createBitmap(bmsmall, (change_width - 90) / 2, 0, 90, 90);
				brecycle(bmsmall);
			}
			else
			{
				new_width = (int)(512.0F / test);
				bm = Bitmap.createScaledBitmap(bmsrc, new_width, new_height, true);
				brecycle(bmsrc);
				
				int change_width = 90;
				int change_height = (int)(test * 90.0F);
				bmsmall = Bitmap.createScaledBitmap(bm, change_width, change_height, true);
				bmsmallcropped = Bitmap.createBitmap(bmsmall, 0, (change_height - 90) / 2, 90, 90);
				brecycle(bmsmall);
			}
			// Temp file names share one millisecond stamp, with "small" and "large" prefixes for
			// the other two.
			String folderPath = getCacheDir() + "";
			File f = new File(folderPath);
			if (!f.isDirectory())
			{
				f.mkdirs();
			}
			String fname = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".abc";

		    mTempUri = Uri.fromFile(new File(folderPath, fname));
		    mTempSmallUri = Uri.fromFile(new File(folderPath, "small" + fname));
		    mTempLargeUri = Uri.fromFile(new File(folderPath, "large" + fname));
			BitmapDrawable bmpDrawable = new BitmapDrawable(bm);
		    mPhotoImageView.setImageDrawable(bmpDrawable);
		    return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a null bmsrc from a failed decode, returns false; only the
			// camera path adds a warning that suggests using the album.
			e.printStackTrace();
			if (reqCode == PICK_FROM_CAMERA)
			{
				new AlertDialogBuilder(Writing.this).setTitle("Warning")
						.setMessage(getResources().getString(R.string.cameraunavailabletryalbum))
						.setPositiveButton(getResources().getString(R.string.confirm), null)
						.show();
			}
		}
		return false;
	}    

    /**
     * Decodes a picture into a centred 256x256 square, turned by its EXIF orientation, for one
     * collage tile; it returns null if decoding fails.
     */
    public Bitmap getMiddleBitmap(String o_path)
    {
        Bitmap b, bm, scaled;
        
        int t_angle = getExifRotation(o_path);
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(o_path, options);
        // Pixel count divided by 512*512 gives the size bucket: 1600x1200 gives 1,920,000 /
        // 262,144 = 7, so the sample size is 2.
        int nSize = (options.outWidth * options.outHeight) / (512 * 512);
        scale = getSampleSize( nSize );
        options = null;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        // On OutOfMemoryError the decode is retried with sample sizes one and two larger before
        // giving up with null.
        try
        {
        	bm = BitmapFactory.decodeFile(o_path, options);
        }
        catch (OutOfMemoryError e)
        {
        	options.inSampleSize = scale + 1;
        	try
    		{
    			bm = BitmapFactory.decodeFile(o_path, options);
    		}
            catch (OutOfMemoryError e1)
        	{
            	options.inSampleSize = scale + 2;
            	try
            	{
            		bm = BitmapFactory.decodeFile(o_path, options);
            	}
            	catch (OutOfMemoryError e2)
            	{
            		return null;
            	}
        	}        	        	
        }
        if (bm == null)
        	return null;
        
        int before_width = bm.getWidth();
		int before_height = bm.getHeight();
		float test = (float) before_height / before_width;

		// The short side is scaled to 256 and the long side cut around its centre, as in
		// createTempFiles.
		if (1.0F > test)
		{
			int change_width = (int)(256.0F / test);
			int change_height = 256;
			scaled = Bitmap.createScaledBitmap(bm, change_width, change_height, true);
			b = Bitmap.createBitmap(scaled, (change_width - 256) / 2, 0, 256, 256);
		}
		else
		{
			int change_width = 256;
			int change_height = (int)(test * 256.0F);
			scaled = Bitmap.createScaledBitmap(bm, change_width, change_height, true);
			b = Bitmap.createBitmap(scaled, 0, (change_height - 256) / 2, 256, 256);
		}

		// createBitmap can return its source when the crop covers all of it, so the scaled bitmap
		// is recycled only when it is a different object.
		if (scaled != b)
		{
			brecycle(scaled);
		}
		if ((t_angle != 0) && (b != null))
		{
			Matrix matrix = new Matrix();
			matrix.setRotate(t_angle, b.getWidth() / 2.0F, b.getHeight() / 2.0F);
			try
			{
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}
			catch (OutOfMemoryError oom)
			{
				// If rotation runs out of memory, the unrotated tile is returned.
				oom = null;
			}
		}
		return b;
    }

    /**
     * Prepares the main picture through createSrcImage and createTempFiles, then, when extras
     * exist, replaces the preview with a collage of 256-pixel tiles placed at 5 and 266 (5 + 256 +
     * 5).
     */
    public boolean createMultiSrcImage(String o_path)
	{
		boolean test = false;
		Bitmap temp_b1, temp_b2, temp_b3;
		createSrcImage(o_path);
		test = createTempFiles(Writing.PICK_FROM_ALBUM);
		if (!test)
		{
			// A failed main picture also drops the extras count, so nothing extra is uploaded.
			morePicCount = 0;
			return test;
		}
		switch (dataT.size())
		{
			// No extras: the single-picture preview from createTempFiles stays.
			case 0:
				break;
			case 1:
				// One extra: a 512x256 strip of two tiles; a tile that failed to decode throws
				// inside its try and leaves its slot white.
				bm = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
				Canvas canvas1 = new Canvas(bm);
				canvas1.drawColor(Color.WHITE);
				temp_b1 = getMiddleBitmap(o_path);
				try
				{
					canvas1.drawBitmap(temp_b1, 5.0F, 5.0F, null);
					brecycle(temp_b1);
				} catch (Exception e) {
				}

				temp_b2 = getMiddleBitmap(dataT.get(0).sdcardPath);
				try {
					canvas1.drawBitmap(temp_b2, 266.0F, 5.0F, null);
					brecycle(temp_b2);
				} catch (Exception e) {
				}

                // The strip is scaled to 90x45 and drawn at y=22 (90/4) on a white thumbnail,
                // keeping its aspect ratio.
                Bitmap temp = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight() / 2, true);
                Canvas canvas2 = new Canvas(bmsmallcropped);
                canvas2.drawColor(Color.WHITE);
                canvas2.drawBitmap(temp, 0, bmsmallcropped.getHeight() / 4, null);

                BitmapDrawable bmpDrawable = new BitmapDrawable(bm);
				mPhotoImageView.setImageDrawable(bmpDrawable);
				break;
			case 2:
				// Two extras: a 512x512 canvas with three tiles and the bottom-right slot white.
				bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
				Canvas canvas2_2 = new Canvas(bm);
				canvas2_2.drawColor(Color.WHITE);
				temp_b1 = getMiddleBitmap(o_path);
				try {
					canvas2_2.drawBitmap(temp_b1, 5.0F, 5.0F, null);
					brecycle(temp_b1);
				} catch (Exception e) {
				}

				temp_b2 = getMiddleBitmap(dataT.get(0).sdcardPath);
				try {
					canvas2_2.drawBitmap(temp_b2, 266.0F, 5.0F, null);
					brecycle(temp_b2);
				} catch (Exception e) {
				}

				temp_b2 = getMiddleBitmap(dataT.get(1).sdcardPath);
				try {
					canvas2_2.drawBitmap(temp_b2, 5.0F, 266.0F, null);
					brecycle(temp_b2);
				} catch (Exception e) {
				}

                // Square collages are scaled whole into a new 90x90 thumbnail.
                bmsmallcropped = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), true);
                BitmapDrawable bmpDrawable2 = new BitmapDrawable(bm);
				mPhotoImageView.setImageDrawable(bmpDrawable2);
				break;
			default:
				// Three or more extras: four tiles, drawn from the main picture and the first
				// three extras only.
				bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
				Canvas canvas3 = new Canvas(bm);
				canvas3.drawColor(Color.WHITE);
				temp_b1 = getMiddleBitmap(o_path);
				try
				{
					canvas3.drawBitmap(temp_b1, 5.0F, 5.0F, null);
					brecycle(temp_b1);
				} catch (Exception e) {
				}

				temp_b2 = getMiddleBitmap(dataT.get(0).sdcardPath);
				try {
					canvas3.drawBitmap(temp_b2, 266.0F, 5.0F, null);
					brecycle(temp_b2);
				} catch (Exception e) {
				}

				temp_b3 = getMiddleBitmap(dataT.get(1).sdcardPath);
				try {
					canvas3.drawBitmap(temp_b3, 5.0F, 266.0F, null);
					brecycle(temp_b3);
				} catch (Exception e) {
				}

                temp_b3 = getMiddleBitmap(dataT.get(2).sdcardPath);
                try {
                    canvas3.drawBitmap(temp_b3, 266.0F, 266.0F, null);
                    brecycle(temp_b3);
                } catch (Exception e) {
                }

                bmsmallcropped = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), true);
                BitmapDrawable bmpDrawable3 = new BitmapDrawable(bm);
				mPhotoImageView.setImageDrawable(bmpDrawable3);
				break;
		}
		return test;
	}

    /**
     * Decodes o_path into bmsrc with a sample size from its pixel count and turns it by the EXIF
     * orientation; it also records o_path for the later upload.
     */
    public void createSrcImage(String o_path)
    {
        this.o_path = o_path;
        int t_angle = getExifRotation(o_path);
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode returns null and fills only outWidth and outHeight, so bmsrc is
        // null until the real decode.
        bmsrc = BitmapFactory.decodeFile(o_path, options);
        // Bucket of 1024*1024 pixels: 4000x3000 gives 12,000,000 / 1,048,576 = 11, sample size 4,
        // a 1000x750 bitmap.
        int nSize = (options.outWidth * options.outHeight) / (1024 * 1024);
        scale = getSampleSize( nSize );
        options = null;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;        
    	try
        {
	        bmsrc = BitmapFactory.decodeFile(o_path, options);
        }
        catch (OutOfMemoryError e)
        {
        	options.inSampleSize = scale + 1;
        	try
    		{
    			bmsrc = BitmapFactory.decodeFile(o_path, options);
    		}
            catch (OutOfMemoryError e1)
        	{
            	options.inSampleSize = scale + 2;
            	try
            	{
                    bmsrc = BitmapFactory.decodeFile(o_path, options);
    		    }
            	catch (OutOfMemoryError e2)
    		    {
    		    	// After three out-of-memory failures bmsrc stays null, which makes
    		    	// createTempFiles fail.
    		    	return;
            	}
        	}        	        	
        }

        if (bmsrc == null)
        {
			new AlertDialogBuilder(Writing.this)
					.setTitle("Warning")
					.setMessage("bmsrc is null with path " + o_path)
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
        }
        if ((t_angle != 0) && (bmsrc != null))
		{
			Matrix matrix = new Matrix();
			matrix.setRotate(t_angle, bmsrc.getWidth() / 2.0F, bmsrc.getHeight() / 2.0F);
			try
			{
				bmsrc = Bitmap.createBitmap(bmsrc, 0, 0, bmsrc.getWidth(), bmsrc.getHeight(), matrix, true);
			}
			catch (OutOfMemoryError oom)
			{
				oom = null;
			}
		}
	}

    @SuppressLint("Override")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	handler.sendEmptyMessage( 0 );
        if (resultCode != RESULT_OK) 
        {
            return;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // Old bitmap references are dropped before a new picture is built.
        bmsrc = null;
    	bmlarge = null;
    	bm = null;
    	bmsmall = null;
    	bmsmallcropped = null;
    	switch (requestCode) 
    	{
            // A camera picture replaces any previous selection, so the extras count is zeroed and
            // old temp files deleted.
            case PICK_FROM_CAMERA:
            {  
        		morePicCount = 0;
        		deleteFiles();
    			createSrcImage( mCurrentPhotoPath );
    			boolean bPass = createTempFiles(Writing.PICK_FROM_CAMERA);
    			if( bPass )
				{
					bNewWriting = true;
					bSendReady = true;
					((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
				}
            	break;
            }

            // Reads the file path from the _data column of the returned row. The size toast
            // divides twice by 1024: 2,621,440 bytes gives 2560 KB, shown as "2.50M".
            case PICK_FROM_ALBUM:
            {   
            	morePicCount = 0;
        		deleteFiles();
        		Uri mImageCaptureUri = null;
            	try
            	{
                    String[] proj = { "_data" };
                    Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
                    cursor.moveToLast();
                    mImageCaptureUri = Uri.parse( cursor.getString(0) );

                    File o_file = new File(cursor.getString(0));
                    long length = o_file.length() / 1024;
                    float lengthf = (float)length / 1024;
                    Toast.makeText(this, getResources().getString(R.string.filesize) + String.format("%.02f", lengthf) + "M", Toast.LENGTH_SHORT).show();
            		String path = mImageCaptureUri.getPath();
            		createSrcImage(path);
        			boolean bPass = createTempFiles(Writing.PICK_FROM_ALBUM);
        			if( bPass )
    				{
    					bNewWriting = true;
    					bSendReady = true;
    					((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
    				}
        		}
        		catch (Exception e)
            	{
        		}
            	break;
            }
                
            case PICK_FROM_ALBUM_MULTI:
            {  
            	// The gallery returns paths, first-picture flags and 1-based display order as
            	// three parallel arrays.
            	String[] all_path = data.getStringArrayExtra("all_path");
            	boolean[] a_t_FF = data.getBooleanArrayExtra("all_first");
            	int[] a_t_FI = data.getIntArrayExtra("all_order");
        		
        		// Placeholders are added first so set(order - 1) can fill any position; paths [a,
        		// b, c] with order [2, 3, 1] give [c, a, b]. The order must be a permutation of
        		// 1..n.
        		dataT = new ArrayList<CustomGallery>();
        		
        		for(String string : all_path)
    		    {
    			    CustomGallery item = new CustomGallery();            			   
    			    dataT.add(item);
    		    }
        		int i = 0;
            	for (String string : all_path) 
        	    {
        	    	CustomGallery item = new CustomGallery();
        	    	item.sdcardPath = string;
        	    	item.isFirst = a_t_FF[i];
        	    	dataT.set(a_t_FI[i] - 1, item);
        	    	i++;
        	    }                	
        		if (dataT.size() > 0)
        		{
	        		// One picture becomes the main one, so the extras count is one less than the
	        		// selection.
	        		morePicCount = dataT.size() - 1;
	        		// The first entry flagged isFirst becomes the main picture; position 0 is used
	        		// when none is flagged.
	        		int fpos = 0;
	        		for (int k = 0; k < dataT.size(); k++)
					{
	        			if (dataT.get(k).isFirst)
	        			{
	        				fpos = k;
	        				break;
	        			}
					}
	        		
	        		long nSize = 0;
	  	    	  	for (int i1 = 0; i1 < dataT.size(); i1++) 
	  	    	  	{
	  	    	  		File o_file = new File(dataT.get(i1).sdcardPath);
		                nSize +=  o_file.length();
	  	    	  	}
				    long length = nSize / 1024;
				    float lengthf = (float)length / 1024;
				    Toast.makeText(this, getResources().getString(R.string.filesize) + String.format("%.02f", lengthf) + "M", Toast.LENGTH_SHORT).show();
	        		
	        		String path = dataT.get(fpos).sdcardPath;	    			
	    			// The main picture is removed so dataT holds only the extras, matching the
	    			// indexes sendMorePics uploads.
	    			dataT.remove(fpos);
	    			boolean bPass = createMultiSrcImage(path);
	    			if( bPass )
					{
						bNewWriting = true;
						bSendReady = true;
						// Rotation is offered only for a single picture; a collage hides the
						// button.
						if (morePicCount == 0)
						{
							((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
						}
						else
						{
							((Button) findViewById(R.id.btnRotate)).setVisibility(View.INVISIBLE);
						}
					}
        		}
        		else
        		{
                    new AlertDialogBuilder(Writing.this)
    				.setTitle( getResources().getString(R.string.choosemorethanoneimage) )
					.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
            		return;
        		}
            	break;
            }

            // Appends pictures to an existing post after a confirmation; all of dataT is uploaded,
            // since no main picture is taken out here.
            case PICK_FROM_ADD:
            {
            	String[] all_path = data.getStringArrayExtra("all_path");            	
            	boolean[] a_t_FF = data.getBooleanArrayExtra("all_first");
            	int[] a_t_FI = data.getIntArrayExtra("all_order");
        		
        		dataT = new ArrayList<CustomGallery>();
        		
        		for(String string : all_path)
    		    {
    			    CustomGallery item = new CustomGallery();            			   
    			    dataT.add(item);
    		    }
        		int i = 0;
            	for (String string : all_path) 
        	    {
        	    	CustomGallery item = new CustomGallery();
        	    	item.sdcardPath = string;
        	    	item.isFirst = a_t_FF[i];
        	    	dataT.set(a_t_FI[i] - 1, item);
        	    	i++;
        	    }                	
        		if (dataT.size() > 0)
        		{
        			new AlertDialogBuilder(Writing.this).setTitle( getResources().getString(R.string.askaddphoto) )
							.setPositiveButton( getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
							{
					        	public void onClick( DialogInterface dialog, int which )
					        	{
									dialog.dismiss();
									((LinearLayout) findViewById(R.id.progress)).setVisibility( View.VISIBLE );
									((TextView) findViewById(R.id.loading_num)).setVisibility( View.VISIBLE );
									Thread t1 = new Thread( new Runnable()
									{
										public void run()
										{
											// Numbering continues after the pictures already
											// there: with 2 existing extras, new picture i gets
											// suffix i + 3, so the first two added become _3 and
											// _4.
											int o_morePicCount = morePicCount;
											morePicCount = dataT.size() - 1;
											String folderPath = "";
											if (BulletinListType == 0)
												folderPath = "images/" + instituteID + "/" + studentID + "/large/";
											else if (BulletinListType == 1)
												folderPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/large/";
											else
												folderPath = "images/" + instituteID + "/Bulletin/All/large/";
											for (int i = 0; i < dataT.size(); i++) {
												cur_send = i + 1;
												handler.sendEmptyMessage(80);

												String tmp_fname = o_fname.substring(0, o_fname.length() - 4) + "_" + (i + o_morePicCount + 1) + ".jpg";
												o_path = dataT.get(i).sdcardPath;
												boolean uploadResult = Helper.uploadFile(o_path, folderPath, tmp_fname, true, watermark.isChecked());
												if (!uploadResult) {
													uploadResult = Helper.uploadFile(o_path, folderPath, tmp_fname, true, watermark.isChecked());
													if (!uploadResult) {
														final Toast toast = Toast.makeText(Writing.this,
																getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG);
														runOnUiThread(new Runnable() {
															public void run() {
																toast.show();
																finish();
															}
														});
														// A picture failing twice shows the failure toast
														// and closes the activity; counts on the server are
														// not updated.
														return;
													}
												}
												try {
													Thread.sleep(200);
												} catch (Exception e) {
												}
											}

											folderPath = "";
											if (BulletinListType == 0)
												folderPath = "images/" + instituteID + "/" + studentID + "/";
											else if (BulletinListType == 1)
												folderPath = "images/" + instituteID + "/Bulletin/" + divisionID + "/";
											else {
												folderPath = "images/" + instituteID + "/Bulletin/All/";
											}
											// With 2 old extras and 2 added (morePicCount 1), the
											// total is 1 + 2 + 2 = 5 pictures, capped at 4 for
											// Remake.
											int pCount = morePicCount + o_morePicCount + 2;
											if (pCount > 4)
												pCount = 4;
											// With 3 or more old extras the first four pictures
											// are already present, so only smaller posts rebuild
											// their collage and drop the cached copies of the base
											// and small images.
											if (o_morePicCount < 3)
											{
												DBHandler.Remake("http://appsrvr02.example", folderPath, pCount, o_fname);
												Helper.deleteCacheFile(getApplicationContext(), folderPath + "small/" + o_fname);
												Helper.deleteCacheFile(getApplicationContext(), folderPath + o_fname);
											}

											String writeData = mTitleView.getText().toString().replace("'", "''").replace("\\", "\\\\");
											try
											{
												writeData = URLEncoder.encode(writeData, "UTF-8");
											}
											catch (UnsupportedEncodingException localUnsupportedEncodingException)
											{
											}
											// Stores the text again and the new total of extras,
											// old plus added.
											DBHandler.UpdateContentWithPic("http://appsrvr02.example", writeData, o_fname, contentID, instituteID, morePicCount + o_morePicCount + 1);
											runOnUiThread(new Runnable() {
												public void run() {
													((LinearLayout) findViewById(R.id.progress)).setVisibility( View.INVISIBLE );
													// The result carries the original file name and the
													// new extras total, then the activity closes.
													Intent rtn_intent = new Intent();
													rtn_intent.putExtra("ContentID", contentID);
													rtn_intent.putExtra("Title", mTitleView.getText().toString());
													rtn_intent.putExtra("Date_Time", t_date_time);
													rtn_intent.putExtra("FileName", o_fname);
													rtn_intent.putExtra("ContentsCount", ContentsCount);
													rtn_intent.putExtra("MorePicCount", morePicCount + o_morePicCount + 1);
													rtn_intent.putExtra("SaveCount", SaveCount);
													setResult(RESULT_OK, rtn_intent);
													finish();
												}
											});
										}
									} );
									t1.start();
					        	}
					        } ).setNegativeButton( getResources().getString(R.string.cancel), null ).show();
        		}
        		else
        		{
                    new AlertDialogBuilder(Writing.this)
    				.setTitle( getResources().getString(R.string.choosemorethanoneimage) )
					.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
            		return;
        		}
            	break;
            }

            case PICK_FROM_ATTACH:
            {
                File file;
                PathUtil pathUtil = new PathUtil();
                // Builds an S3 client from Cognito caching credentials for a fixed region and
                // endpoint; the upload is then tracked by TransferUtility.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "ap-northeast-2:YOUR_IDENTITY_POOL_ID", // 자격 증명 풀 ID
                        Regions.AP_NORTHEAST_2
                );

                AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
                s3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
                s3Client.setEndpoint("s3-ap-northeast-2.amazonaws.com");

                try {
                    // The picked content is first copied into the app's files dir under its
                    // display name.
                    file = getFile(Writing.this, data.getData());
                    String file_name = file.getName();

                    // Files above max_attach_size MB are refused with a dialog that shows the
                    // limit.
                    if (file.length() <= max_attach_size * 1024 * 1024) {
                        // Message 2003 shows the progress panel and clears any previous attachment
                        // key before the upload starts.
                        handler.sendEmptyMessage(2003);
                        // The extension keeps its dot, ".pdf" for "report.pdf"; a name without a
                        // dot gives none.
                        String ext = file_name.contains(".") ? file_name.substring(file_name.lastIndexOf(".")) : "";
                        String svr = "appsrvr02.example".substring(8,9);
                        // Math.floor returns a double, so the key contains ".0": institute 3 and a
                        // time of 12345678 ms give "<c>_3_123456.0.pdf", where <c> is one
                        // character taken from the server host string.
                        uploadfilename = svr + "_" + instituteID + "_" + Math.floor(System.currentTimeMillis() / 100) + ext;
                        TransferUtility transferUtility = new TransferUtility(s3Client, getApplicationContext());
                        TransferObserver uploadObserver = transferUtility.upload("campus-attachments", uploadfilename, file);

                        uploadObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                // Only COMPLETED is handled here; 2001 stores the key in atc and
                                // shows it.
                                if (TransferState.COMPLETED.equals(state)) {
                                    handler.sendEmptyMessage(2001);
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                // Percent of bytes sent, so 512 of 2048 bytes gives 25.
                                attach_progress = (int) (bytesCurrent * 100.0 / bytesTotal);
                                handler.sendEmptyMessage(2002);
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                handler.sendEmptyMessage(2000);
                            }
                        });
                    }
                    else {
                        new AlertDialogBuilder(Writing.this)
                                .setTitle( getResources().getString(R.string.info))
                                .setMessage( getResources().getString(R.string.attachexceedlimit) + " (" + max_attach_size + "MB)")
                                .setPositiveButton( getResources().getString(R.string.confirm), null ).show();
                    }
                } catch (IOException ex) {
                    handler.sendEmptyMessage(2000);
                }
                break;
            }
    	}
    }
    
    /**
     * Maps the EXIF orientation tag to degrees; a missing, mirrored or unreadable tag gives 0.
     */
    public static int getExifRotation(String imgPath)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imgPath);
			String rotationAmount = exif.getAttribute("Orientation");
			if (!TextUtils.isEmpty(rotationAmount))
			{
				int rotationParam = Integer.parseInt(rotationAmount);
				switch (rotationParam)
				{
					case ExifInterface.ORIENTATION_NORMAL:
						return 0;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
				}
				return 0;
			}
			return 0;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

    /**
     * Copies a content URI into the app's files dir under its display name; copy errors are only
     * logged, and the file is returned either way.
     */
    public static File getFile(Context context, Uri uri) throws IOException {
        String destinationPath = context.getFilesDir().getPath();
        File file = new File(destinationPath, new File(queryName(context, uri)).getName());
        try (InputStream source = context.getContentResolver().openInputStream(uri)) {
            createFileFromStream(source, file);
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Takes the _display_name column from the first row of the provider's answer.
     */
    private static String queryName(Context context, Uri uri) {
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex("_display_name");
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Copies in 4096-byte chunks until read returns no more bytes; errors are logged, not thrown.
     */
    public static void createFileFromStream(InputStream ins, File destination) {
        try (OutputStream os = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = ins.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Deletes whichever of the three temp files are set and exist; the URIs themselves stay set.
     */
    public void deleteFiles()
    {
		File o_file = null;
		if (mTempUri != null)
		{
			o_file = new File(mTempUri.getPath());
			if (o_file.exists())
			{
				o_file.delete();
			}
		}
		if (mTempSmallUri != null)
		{
			o_file = new File(mTempSmallUri.getPath());
			if (o_file.exists())
			{
				o_file.delete();
			}
		}
		if (mTempLargeUri != null)
		{
			o_file = new File(mTempLargeUri.getPath());
			if (o_file.exists())
			{
				o_file.delete();
			}
		}
    }
    
    /**
     * Leaving with back also removes the temp pictures.
     */
    public void onBackPressed()
    {
    	deleteFiles();
        super.onBackPressed();
    }
    
    /**
     * Swallows any exception, so a null bitmap is ignored.
     */
    public void brecycle(Bitmap b)
    {
    	try
    	{
    		b.recycle();
    	}
    	catch (Exception ex)
    	{}
    }
    
    /**
     * Turns a size bucket into a sample size: 0-3 give 1, 4-7 give 2, 8-15 give 4, and anything
     * else, negatives included, gives 8. A bucket of 5 halves each side.
     */
    public int getSampleSize( int nSize )
    {    	
    	int scale = 1;
        switch( nSize )
        {
        	case 0:	scale = 1;	break;
        	case 1:	scale = 1;	break;
        	case 2:	scale = 1;	break;
        	case 3:	scale = 1;	break;
        	case 4:	scale = 2;	break;
        	case 5:	scale = 2;	break;
        	case 6:	scale = 2;	break;
        	case 7:	scale = 2;	break;
        	case 8:	scale = 4;	break;
        	case 9:	scale = 4;	break;
        	case 10:	scale = 4;	break;
        	case 11:	scale = 4;	break;
        	case 12:	scale = 4;	break;
        	case 13:	scale = 4;	break;
        	case 14:	scale = 4;	break;
        	case 15:	scale = 4;	break;
        	default: scale = 8;	break;
        }        
        return scale;
    }    
    
    /**
     * Recycles every bitmap still held and asks for a garbage collection before the activity goes
     * away.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onDestroy()
    {
    	if( bmsrc != null )
    		bmsrc.recycle();
    	
    	if( bmlarge != null )
    		bmlarge.recycle();
    		
    	if( bm != null )
    		bm.recycle();
    		
    	if( bmsmall != null )
    		bmsmall.recycle();
    		
    	if( bmsmallcropped != null )
    		bmsmallcropped.recycle();
    	
    	if( bm != null )
    		bm.recycle();
    	
    	System.gc();
    	
    	super.onDestroy();
    }
    
	/**
	 * Resets all picture and fetch state, creates the message handler, reads the intent extras and
	 * sets up the screen for the chosen mode.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writing);

		watermark = (CheckBox) findViewById(R.id.watermarkcheckBox);
		myApp = (AndromedaApplication) getApplication();
		mPhotoImageView = (ImageView) findViewById(R.id.photo);	
		Drawable bmpDrawable = getResources().getDrawable(R.drawable.list_ico);            
	    mPhotoImageView.setImageDrawable( bmpDrawable );
	    mTitleView = (EditText) findViewById(R.id.title);
	    final Intent intent = getIntent();
	    bSendReady = false;
	    mTempUri = null;
	    mTempSmallUri = null;
	    mTempLargeUri = null;
	    bmsrc = null;
	    bmlarge = null;
	    bm = null;
	    bmsmall = null;
	    bmsmallcropped = null;
	    bSending = false;
	    bHistorying = false;
	    bMacroying = false;
	    bGotHistory = false;
	    bGotMacro = false;
	    bMulti = false;
	    morePicCount = 0;
	    // Message codes: 0 and 7 hide progress (0 also clears the fetch flags), 1 no history, 2
	    // history dialog, 3 macro dialog, 4 macro added, 5 network failure, 80 picture progress,
	    // 1000-1002 result toasts, 2000-2003 attachment states.
	    handler = new Handler()
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	switch( msg.what )
	        	{
	        		case 0:
	            		((LinearLayout) findViewById(R.id.progress)).setVisibility( View.INVISIBLE );
	            		((TextView) findViewById(R.id.loading_num)).setVisibility( View.INVISIBLE );
	            		bHistorying = false;
	            		bMacroying = false;
	        			break;
	        		case 1:		
						new AlertDialogBuilder(Writing.this)
								.setTitle( "Warning" )
								.setMessage( getResources().getString( R.string.nohistory ) )
								.setPositiveButton( getResources().getString(
										R.string.confirm ), null )
								.show();
	        			break;
	        		case 2:		
	        			bGotHistory = true;
	        			showHistoryDialog();
    					break;
	        		case 3:		
	        			bGotMacro = true;
	        			showMacroDialog();
    					break;
	        		case 4:		
	        			((Button) macroDialog.findViewById(R.id.btnAdd)).setEnabled(true);
	        			listAdapter.notifyDataSetChanged();	
    					break;
	        		case 5:		
						new AlertDialogBuilder(Writing.this)
								.setTitle( "Warning" )
								.setMessage( getResources().getString( R.string.networkfail ) )
								.setPositiveButton( getResources().getString(
										R.string.confirm ), null )
								.show();
    					break;
	        		case 10:	Toast.makeText(Writing.this, "message " + getResources().getString( R.string.save ), Toast.LENGTH_SHORT).show(); break;
	        		case 80:
	        		{
						// Keeps the four-character prefix and shows the current picture out of
						// morePicCount + 1.
						String loading = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0,4);
						((TextView) findViewById(R.id.loading_num)).setText( loading + cur_send + "/" + (morePicCount + 1));
	        		}
        			break;
	        		case 1000:	Toast.makeText(Writing.this, getResources().getString( R.string.savesuccess ), Toast.LENGTH_SHORT).show();    break;
	        		case 1001:	Toast.makeText(Writing.this, getResources().getString( R.string.sendsuccess ), Toast.LENGTH_SHORT).show();    break;
	        		case 1002:	Toast.makeText(Writing.this, getResources().getString( R.string.successtomodify ), Toast.LENGTH_SHORT).show();    break;
	            	case 7:	{
	    				((LinearLayout) findViewById(R.id.progress)).setVisibility( View.INVISIBLE );
	    				((TextView) findViewById(R.id.loading_num)).setVisibility( View.INVISIBLE );
	            	}
	            	break;
					case 2000: {
						((LinearLayout) findViewById(R.id.progress)).setVisibility( View.INVISIBLE );
						((TextView) findViewById(R.id.loading_num)).setVisibility( View.INVISIBLE );
						new AlertDialogBuilder(Writing.this)
								.setTitle( "Warning" )
								.setMessage( getResources().getString( R.string.attachfail ) )
								.setPositiveButton( getResources().getString(
										R.string.confirm ), null )
								.show();
					}
					break;
					case 2001: {
						((LinearLayout) findViewById(R.id.progress)).setVisibility( View.INVISIBLE );
						((TextView) findViewById(R.id.loading_num)).setVisibility( View.INVISIBLE );
						Toast.makeText(Writing.this, getResources().getString(R.string.attachsuccess), Toast.LENGTH_SHORT).show();
						// The key is taken only on completion, so a post sent during the upload
						// carries no attachment.
						atc = uploadfilename;
						((TextView) findViewById(R.id.filetext_upload)).setText(getResources().getString(R.string.attach) + ": " + atc);
						((TextView) findViewById(R.id.filetext_upload)).setVisibility( View.VISIBLE );
					}
					break;
					case 2002: {
						// While progress arrives the key stays empty and its label is cleared.
						String loading = ((TextView) findViewById(R.id.loading_num)).getText().toString().substring(0, 4);
						((TextView) findViewById(R.id.loading_num)).setText(loading + attach_progress + "%");
						atc = "";
						((TextView) findViewById(R.id.filetext_upload)).setText(atc);
					}
					break;
					case 2003: {
						((LinearLayout) findViewById(R.id.progress)).setVisibility( View.VISIBLE );
						((TextView) findViewById(R.id.loading_num)).setVisibility( View.VISIBLE );
						atc = "";
						((TextView) findViewById(R.id.filetext_upload)).setText(atc);
					}
					break;
	            	default:
	            }    			            
            }
	    };
	    // Most fields fall back to their defaults when an extra is missing.
	    if (intent != null)
	    {
	    	String aget = intent.getStringExtra("Attachment");
	    	if (aget != null)
	    		atc = aget;
	    	bMulti = intent.getBooleanExtra("Multi", false);
	    	multi_studentID = intent.getStringExtra("MultiStudentID");
	    	studentID = intent.getIntExtra("StudentID", studentID);
			instituteID = intent.getIntExtra("InstituteID", instituteID);
			bModifying = intent.getBooleanExtra("bModifying", false);
	    	ContentsCount = intent.getIntExtra("ContentsCount", 0);
	    	SaveCount = intent.getIntExtra("SaveCount", 0);
	    	BulletinListType = intent.getIntExtra("BulletinListType", 0);
	    	// The division is read only for bulletin types; student posts keep -1.
	    	if (BulletinListType > 0)
	    		divisionID = intent.getIntExtra("DivisionID", -1);
	    	myManagerID = intent.getIntExtra("ManagerID", -1);
	    	if (myManagerID != -1)
	    		sender = myApp.ManagerName;
	    	studentName = intent.getStringExtra("StudentName");
	    	// For a modify this is the post's stored time, later used to age its attachment.
	    	t_date_time = intent.getStringExtra("Date_Time");
			bMenu = intent.getBooleanExtra("bMenu", false);
	    	
	    	// A shared YouTube link: the host must appear after position 0 and the share flag must
	    	// be set; the non-short-circuit & evaluates both sides.
	    	if (((myApp.shareUri != null) && ((myApp.shareUri.indexOf("youtube.com") > 0) || (myApp.shareUri.indexOf("youtu.be") > 0) || (myApp.shareUri.indexOf("youtube.googleapis.com") > 0))) & myApp.fromShare) //유튜브 공유하기
			{
				youtube_url = myApp.shareUri;
				// Skips "youtu.be/" (8 characters plus the slash), leaving the video ID.
				if ( myApp.shareUri.indexOf("youtu.be") >= 0)
				{
					int aPos = myApp.shareUri.indexOf("youtu.be");
					myApp.shareUri = myApp.shareUri.substring(aPos + 9);
				}
				else if ( myApp.shareUri.indexOf("youtube.googleapis.com") >= 0)
				{
					int aPos = myApp.shareUri.indexOf("youtube.googleapis.com");
					// Skips the 22-character host plus three more characters.
					myApp.shareUri = myApp.shareUri.substring(aPos + 25);
				}
				else
				{
					if ( myApp.shareUri.indexOf("youtube.com/shorts/") >= 0)
					{
						int aPos = myApp.shareUri.indexOf("youtube.com/shorts/");
						// Skips "youtube.com/shorts/", which is 19 characters long.
						myApp.shareUri = myApp.shareUri.substring(aPos + 19);
					}
					else
					{
						// Takes the text after the first '=' up to any '&', so a query such as
						// v=abc123&t=5 gives abc123.
						int aPos = myApp.shareUri.indexOf("=");
						myApp.shareUri = myApp.shareUri.substring(aPos + 1);
						if (myApp.shareUri.indexOf("&") > 0)
						{
							aPos = myApp.shareUri.indexOf("&");
							myApp.shareUri = myApp.shareUri.substring(0, aPos);
						}
					}
				}

				youtube_id = myApp.shareUri;
				// Anything after '?' is cut from the ID.
				if (youtube_id.indexOf("?") > 0)
				{
					int aPos = youtube_id.indexOf("?");
					youtube_id = youtube_id.substring(0, aPos);
				}

				YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
				youTubeView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
				youTubeView.setVisibility(View.VISIBLE);
				// The picture and button boxes are hidden because a video post carries no picture.
				findViewById(R.id.pbox).setVisibility(View.GONE);
				findViewById(R.id.bbox).setVisibility(View.GONE);
				bYoutube = true;

				// Share fields are reset so the same share is not handled again on a later start.
				myApp.fromShare = false;
				myApp.shareAttach = false;
				myApp.shareUri = null;
			}
			else if (myApp.fromShare && myApp.shareAttach) //첨부파일 공유하기
			{
				if (ContextCompat.checkSelfPermission(Writing.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(Writing.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_ATTACH);
				}

				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
						getApplicationContext(),
						"ap-northeast-2:YOUR_IDENTITY_POOL_ID", // 자격 증명 풀 ID
						Regions.AP_NORTHEAST_2
				);

				AmazonS3 s3Client = new AmazonS3Client(credentialsProvider);
				s3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_2));
				s3Client.setEndpoint("s3-ap-northeast-2.amazonaws.com");

				try {
					// The shared value is used directly as a file path for the upload.
					String validatedFile = myApp.shareUri;
					File file = new File(validatedFile);
					if (file.length() <= max_attach_size * 1024 * 1024) {
						handler.sendEmptyMessage(2003);
						String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".")) : "";
						String svr = "appsrvr02.example".substring(8,9);
						uploadfilename = svr + "_" + instituteID + "_" + Math.floor(System.currentTimeMillis() / 100) + ext;
						TransferUtility transferUtility = new TransferUtility(s3Client, getApplicationContext());
						TransferObserver uploadObserver =
								transferUtility.upload("campus-attachments", uploadfilename, file);

						uploadObserver.setTransferListener(new TransferListener() {
							@Override
							public void onStateChanged(int id, TransferState state) {
								if (TransferState.COMPLETED.equals(state)) {
									handler.sendEmptyMessage(2001);
								}
							}

							@Override
							public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
								attach_progress = (int) (bytesCurrent * 100.0 / bytesTotal);
								handler.sendEmptyMessage(2002);
							}

							@Override
							public void onError(int id, Exception ex) {
								handler.sendEmptyMessage(2000);
							}
						});
					}
					else {
						new AlertDialogBuilder(Writing.this)
								.setTitle( getResources().getString(R.string.info))
								.setMessage( getResources().getString(R.string.attachexceedlimit) + " (" + max_attach_size + "MB)")
								.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
					}
				}
				catch (Exception ex) {
					handler.sendEmptyMessage(2000);
				}

				myApp.fromShare = false;
				myApp.shareAttach = false;
				myApp.shareUri = null;
			}
			else if (myApp.fromShare) //멀티 이미지 공유하기
	    	{
	    		deleteFiles();
	    		dataT = new ArrayList<CustomGallery>();
	    		
	    		// Shared image paths arrive joined by a fixed separator; the first path becomes
	    		// the main picture and the rest become extras.
	    		String[] ss = myApp.shareUri.split("_And_Ro_");
	    		
	    		for (int i = 0; i < ss.length; i++)
	      	   	{
	      		   CustomGallery c_data = new CustomGallery();            			   
	      		   c_data.sdcardPath = ss[i];
	      		   dataT.add(c_data);
	      	   	}

	      		if (dataT.size() > 0)
	      		{
	        		morePicCount = dataT.size() - 1;
	        		int fpos = 0;  //프리뷰될 이미지
	        		String path = dataT.get(fpos).sdcardPath;	    			
	    			dataT.remove(fpos);
	    			boolean bPass = createMultiSrcImage(path);
	    			if( bPass )
					{
						bNewWriting = true;
						bSendReady = true;
						if (morePicCount == 0)
						{
							((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
						}
						else
						{
							((Button) findViewById(R.id.btnRotate)).setVisibility(View.INVISIBLE);
						}
					}
	      		}
			
			 	myApp.fromShare = false;
			 	myApp.shareAttach = false;
			 	myApp.shareUri = null;
	    	}	        	
	    	else if (bModifying)
	    	{
				((Button) findViewById(R.id.contents_save)).setVisibility(View.GONE);
				((Button) findViewById(R.id.send)).setBackgroundResource(R.drawable.con_modi);
	    		contentID = intent.getIntExtra("ContentID", -1);
	    		title = intent.getStringExtra("Title");
	    		String fpath = intent.getStringExtra("FileName");
	    		o_fname = intent.getStringExtra("FileName");
	    		cType = intent.getIntExtra("ContentType", 0);
	    		mTitleView.setText(title);
				morePicCount = intent.getIntExtra("MorePicCount", 0);
	    		bNewWriting = false;
				bSendReady = true;
				prev_count = title.length();

				bYoutube = intent.getBooleanExtra("bYoutube", false);
				if (bYoutube) {
					youtube_id = intent.getStringExtra("youtube_id");
					findViewById(R.id.pbox).setVisibility(View.GONE);
					findViewById(R.id.bbox).setVisibility(View.GONE);
					YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
					youTubeView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
					youTubeView.setVisibility(View.VISIBLE);
				}
	    		else if (fpath.startsWith(".."))
	    		{
	    			bSendReady = false;
	    		}	    		
	    		else
	    		{
					if (!bMulti)
                        findViewById(R.id.photoadd_btn).setVisibility(View.VISIBLE);

					// Rebuilds the image URL from the folder layout, using the institute-wide
					// folder for content type 3.
					String url = "";
					if (BulletinListType == 0)
					{
						if (cType == 3)
							url = "http://appsrvr02.example" + "/images/" + instituteID + "/Bulletin/All/" + o_fname;
						else
							url = "http://appsrvr02.example" + "/images/" + instituteID + "/" + studentID + "/" + o_fname;
					}
					else if (BulletinListType == 1)
						url = "http://appsrvr02.example" + "/images/" + instituteID + "/Bulletin/" + divisionID + "/" + o_fname;
					else
						url = "http://appsrvr02.example" + "/images/" + instituteID + "/Bulletin/All/" + o_fname;

                    try {
                        Bitmap _bitmap = Helper.searchImageCache(url, Writing.this);
                        mPhotoImageView.setImageBitmap(_bitmap);
                    } catch (Exception e) { }

					// More than 3 extras shows the overflow count, so 5 extras show "+2".
					if (morePicCount > 3) {
						findViewById(R.id.PicCount).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.PicCount)).setText("+" + (morePicCount - 3));
					} else
						findViewById(R.id.PicCount).setVisibility(View.GONE);
				}
	    	}
	    }

		// Attachment age in whole days from the stored time; up to 19 days shows the key, older
		// shows "expired". A parse failure leaves both dates at now, giving 0 days.
		if (bModifying && (atc.length() > 0)) {
			((TextView) findViewById(R.id.filetext_upload)).setVisibility(View.VISIBLE);

			Date f_d = Calendar.getInstance().getTime();
			Date c_d = Calendar.getInstance().getTime();
			SimpleDateFormat formatSQL_show = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			try {
				f_d = formatSQL_show.parse(t_date_time);
			} catch (Exception e) {
			}
			long diffDay = (c_d.getTime() - f_d.getTime()) / (1000 * 60 * 60 * 24);

			if (diffDay <= 19)
				((TextView) findViewById(R.id.filetext_upload)).setText(getResources().getString(R.string.attach) + ": " + atc);
			else
				((TextView) findViewById(R.id.filetext_upload)).setText(getResources().getString(R.string.attach) + " " + getResources().getString(R.string.attachexpire));
		}

        if (!bModifying)
			((Button) findViewById(R.id.fileattch)).setVisibility(View.VISIBLE);
	    // Only a new single-student post adds the student's name to the header.
	    if (((BulletinListType == 0) && (!bModifying)) && !bMulti)
	    	((TextView) findViewById(R.id.header)).append(" (" + studentName + ")");
	    TextWatcher wt = new TextWatcher()
	    {
	    	@Override
	    	public void afterTextChanged(Editable arg0) {
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    		
	    	}
	    	
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
				// Skips while a draft write is already running.
				if (bTempWriting)
					return;

				// Save a draft once the text length has changed by more than 20 characters.
				int length = s.length();
				// Saves a draft only after a jump of more than 20 characters: from 0, typing to 21
				// saves and sets the mark to 21, and the next save comes at 42, or after deleting
				// back below 1.
				if (((prev_count - length) > 20) || ((length - prev_count) > 20))
				{
					prev_count = length;
					Thread t1 = new Thread( new Runnable()
					{
						public void run()
						{
				    		bTempWriting = true;
					    	String title = mTitleView.getText().toString();
					    	SharedPreferences wPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
					    	SharedPreferences.Editor wEdit = wPref.edit();
					        wEdit.putString("TEMP", title);
					        wEdit.commit();
		        			bTempWriting = false;
						}
			    	} );
			    	t1.start();
			    }
	    	}   	
	    };
	    mTitleView.addTextChangedListener( wt);
	    // Multi-student posts have no save button.
	    if (bMulti)
	    	findViewById(R.id.contents_save).setVisibility(View.INVISIBLE);
	    
	    ((Button) findViewById(R.id.camera_btn)).setOnClickListener( this );
	    ((Button) findViewById(R.id.send)).setOnClickListener( this );
		((Button) findViewById(R.id.contents_save)).setOnClickListener( this );
	    ((Button) findViewById(R.id.album2_btn)).setOnClickListener( this );	    
		((Button) findViewById(R.id.btnRotate)).setOnClickListener( this );
		((Button) findViewById(R.id.history)).setOnClickListener( this );
		((Button) findViewById(R.id.macro)).setOnClickListener( this );
        ((Button) findViewById(R.id.photoadd_btn)).setOnClickListener( this );
        ((Button) findViewById(R.id.fileattch)).setOnClickListener( this );

		((Button) findViewById(R.id.btnRotate)).setVisibility(View.INVISIBLE);
		// Content type 3 also hides bbox.
		if (cType == 3)
			findViewById(R.id.bbox).setVisibility(View.GONE);

		// Users of levels other than 1 and 3 get neither save, history nor macros.
		if ((myApp.iLevel != 1) && (myApp.iLevel != 3)) {
			findViewById(R.id.contents_save).setVisibility(View.GONE);
			findViewById(R.id.history).setVisibility(View.GONE);
			findViewById(R.id.macro).setVisibility(View.GONE);
		}
	}

	/**
	 * The video is cued, not played, so the user starts it.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
	{
		youTubePlayer.setPlayerStateChangeListener(this);
		youTubePlayer.cueVideo(youtube_id);
	}
	/**
	 * Empty player-state callbacks required by the listener interface.
	 */
	public void onLoading() {}
	public void onLoaded(String s) {}
	public void onAdStarted() {}
	public void onVideoStarted() {}
	public void onVideoEnded() {}
	/**
	 * The provider is the youtube_view, used by the base class to retry initialization.
	 */
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider()	{ return (YouTubePlayerView) findViewById(R.id.youtube_view); }

	/**
	 * A player error offers a YouTube app update: the market scheme first, and the web store page
	 * if no app handles that scheme.
	 */
	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		new AlertDialogBuilder(Writing.this)
				.setTitle(getResources().getString(R.string.youtubeupdate))
				.setPositiveButton(getResources().getString(R.string.goupdate), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton( getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Always returns true, so save and send never stop here.
	 */
	public boolean show_agreement() {
		return true;
	}

	/**
	 * Agreement popup: confirming with the box ticked stores bSawAgreement in the preferences and
	 * closes it, and an unticked box shows a notice asking the user to tick it.
	 */
	class AgreementDialog extends Dialog
	{
		private Context context;

		public AgreementDialog(Context context)
		{
			super(context);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.agree_pop);
			((Button) findViewById(R.id.btnConfirm2)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (((CheckBox) AgreementDialog.this.findViewById(R.id.agree_Box)).isChecked())
					{
						SharedPreferences wPref = getSharedPreferences("STUDYII1073", MODE_PRIVATE);
						SharedPreferences.Editor wEdit = wPref.edit();
						wEdit.putBoolean("bSawAgreement", true);
						wEdit.commit();
						AgreementDialog.this.dismiss();
					}
					else
					{
						new AlertDialogBuilder(Writing.this)
								.setTitle("안내")
								.setMessage("약관 동의하기 체크를 해 주세요.")
								.setPositiveButton(getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										}).show();
					}
				}
			});
		}
	}
}
