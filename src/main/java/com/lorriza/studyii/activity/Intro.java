/*
 * Starts the app: records any share passed in, then either shows the key entry screen or, with a
 * key saved in preferences, logs in at once. startLogin runs the server lookups on a worker thread
 * and hands the first matching row to loginStaff or loginParent. Those fill this activity's fields
 * and the application object, save the key on a first login and post a message to mMainHandler. On
 * the main thread the handler stops the progress, shows an error dialog or starts the home screen
 * for the level, then finishes this activity.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Launcher: logs in with the access key (typed once, then saved) and opens the home screen of the user.
 */
public class Intro extends Activity {

	/**
	 * Base address handed to every DBHandler call in this activity.
	 */
	private static final String HOST = "http://dbserver.example";

	/**
	 * Codes posted by the login thread and handled in mMainHandler; each case stops the progress,
	 * if one is shown, before acting.
	 */
	private static final int WRONG_KEY = 1;
	private static final int SERVER_UNAVAILABLE = 2;
	private static final int GO_MAINTAB = 3;
	private static final int GO_MAINLISTTAB = 4;

	AndromedaApplication myApp = null;
	SnsProgress mSnsProgress = null;
	private Handler mMainHandler = null;
	/**
	 * True when the key came from preferences: login then leaves the saved entries alone, a wrong
	 * key erases them, and the server-unavailable dialog closes the activity.
	 */
	boolean bSavedKey = false;

	// what the login found
	String studentKey = "";
	/**
	 * Results of the login, copied into the extras of the home screen's intent by mMainHandler;
	 * the staff fields are set by loginStaff, the student fields by loginParent.
	 */
	int myInstituteID = -1;
	int myInstituteLimit = 10;
	String myInstituteStartDate = "201312";
	String divisionInfo = "";
	int myManagerID = -1;
	int studentID = -1;
	String studentName = "";
	int divisionID = -1;
	String divisionName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (AndromedaApplication)getApplication();

		// The preferences hold the saved key, its level and, for parents, the student's details;
		// the name sort setting is loaded here so loginStaff fetches the student list in that
		// order.
		SharedPreferences pref = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);
		myApp.bNameSort = pref.getBoolean("bNameSort", true);

		// Created in onCreate, so it is bound to the main thread: the login thread posts to it,
		// and the dialogs and startActivity calls then run on the UI thread.
		mMainHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case WRONG_KEY:
					if (mSnsProgress != null) mSnsProgress.stop();
					// For a typed key nothing was saved, so only the dialog appears and the entry
					// screen stays for another try.
					if (bSavedKey) {
						// the saved key is no longer valid: forget it and ask for a key
						SharedPreferences.Editor editor = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE).edit();
						// Removes every entry that either login writes, so the next start asks for
						// a key again.
						editor.remove("iLevel");
						editor.remove("myAccessKey");
						editor.remove("myStudentName");
						editor.remove("myStudentID");
						editor.remove("myDivisionID");
						editor.remove("myInstituteID");
						editor.commit();
						bSavedKey = false;
						showKeyInput();
					}
					new AlertDialogBuilder(Intro.this).setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.wrongkeytryagain))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					break;
				case SERVER_UNAVAILABLE:
					if (mSnsProgress != null) mSnsProgress.stop();
					// With a saved key there is no entry screen to go back to, so confirming
					// closes the activity; with a typed key the button only closes the dialog.
					new AlertDialogBuilder(Intro.this).setTitle("Warning").setMessage(getResources().getString(R.string.serverunavailable))
					.setPositiveButton(getResources().getString(R.string.confirm),
							bSavedKey ? new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							} : null).show();
					break;
				case GO_MAINTAB:
					if (mSnsProgress != null) mSnsProgress.stop();

					Intent intentMain = new Intent(Intro.this, MainTab.class);
					// CLEAR_TOP with SINGLE_TOP: when the home screen already runs in the task,
					// the screens above it are closed and that instance gets the intent through
					// onNewIntent instead of a new copy being made.
					intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intentMain.putExtra("InstituteID", myInstituteID);
					intentMain.putExtra("InstituteLimit", myInstituteLimit);
					intentMain.putExtra("InstituteStartDate", myInstituteStartDate);
					intentMain.putExtra("divisionInfo", divisionInfo);
					intentMain.putExtra("ManagerID", myManagerID);
					startActivity(intentMain);
					// Finishing Intro keeps Back on the home screen from returning here.
					finish();
					break;
				case GO_MAINLISTTAB:
					if (mSnsProgress != null) mSnsProgress.stop();

					// The intent that started Intro; a tapped notification puts its tab choice and
					// push details in it.
					Intent intent = getIntent();
					Intent intenttab = new Intent(Intro.this, MainListTab.class);
					intenttab.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intenttab.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intenttab.putExtra("StudentName", studentName);
					intenttab.putExtra("StudentKey", studentKey);
					intenttab.putExtra("StudentID", studentID);
					intenttab.putExtra("DivisionID", divisionID);
					intenttab.putExtra("DivisionName", divisionName);
					intenttab.putExtra("InstituteID", myInstituteID);
					// a notification names the tab to open
					intenttab.putExtra("bQna", intent.getBooleanExtra("bQna", false));
					intenttab.putExtra("bTabBulletin", intent.getBooleanExtra("bTabBulletin", false));
					intenttab.putExtra("ToALL", intent.getBooleanExtra("ToALL", false));
					// Only a launch from a push forwards ct and aid and asks the home to refresh.
					if (intent.getBooleanExtra("bFromPush", false)) {
						intenttab.putExtra("Refresh", true);
						intenttab.putExtra("bFromPush", true);
						intenttab.putExtra("ct", intent.getStringExtra("ct"));
						intenttab.putExtra("aid", intent.getStringExtra("aid"));
					}
					startActivity(intenttab);
					finish();
					break;
				}
			}
		};

		// Runs before the key check, so a share is kept even on a first start; without a key,
		// fromShare only adds a toast asking to register first.
		takeShare(getIntent());

		String key = pref.getString("myAccessKey", "");
		if (key.length() == 0) {
			if (myApp.fromShare)
				Toast.makeText(Intro.this, getResources().getString(R.string.registerfirst), Toast.LENGTH_LONG).show();
			showKeyInput();
		} else {
			setContentView(R.layout.intro);
			bSavedKey = true;
			// Only the level saved with the key is queried; a missing level reads as 0, and then
			// all three levels are tried.
			startLogin(key, pref.getInt("iLevel", 0));
		}
	}

	/**
	 * Shows the entry layout; the OK button checks the typed key and starts a login at level 0.
	 */
	void showKeyInput() {
		setContentView(R.layout.intro_sn);

		final EditText keyinput = (EditText)findViewById(R.id.keyinput);
		((Button)findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so surrounding spaces never reach the server.
				String key = keyinput.getText().toString().trim();
				if (key.length() == 0) {
					Toast.makeText(Intro.this, getResources().getString(R.string.accesskey), Toast.LENGTH_SHORT).show();
					return;
				}
				// For example, "abc" is refused here and "abcd" goes on.
				if (key.length() < 4) {
					Toast.makeText(Intro.this, getResources().getString(R.string.lessthanfour), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Encoded for use in a query. The saved key keeps this encoded form, so a
					// later saved-key login sends identical text. UTF-8 is required on every Java
					// platform, so the exception does not occur.
					key = URLEncoder.encode(key, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				// The progress is made only on this path; on the saved-key path mSnsProgress stays
				// null, which is why each handler case checks it.
				mSnsProgress = new SnsProgress(Intro.this);
				mSnsProgress.start();

				startLogin(key, 0);
			}
		});
	}

	/**
	 * level 0: a typed key, tried as administrator (1), manager (3), then parent (2) key.
	 * Otherwise the saved key is tried as the saved level only.
	 */
	void startLogin(final String key, final int level) {
		// A worker thread, because Android refuses network calls on the main thread; every result
		// comes back through mMainHandler.
		new Thread(new Runnable() {
			public void run() {
				// For example, level 0 queries 1, then 3, then 2 and stops at the first level with
				// a row; a saved level 2 queries only 2.
				int[] levels = (level == 0) ? new int[]{1, 3, 2} : new int[]{level};
				for (int l : levels) {
					String xml = selectByKey(l, key);
					// An empty reply means the server did not answer; the search ends here instead
					// of trying the next level.
					if ("".equals(xml)) {
						mMainHandler.sendEmptyMessage(SERVER_UNAVAILABLE);
						return;
					}
					NodeList list = Helper.getXMLNodeList(xml);
					// A reply without rows means the key is not of this level, so the loop goes
					// on.
					if (list != null && list.getLength() > 0) {
						NamedNodeMap map = list.item(0).getAttributes();
						// Levels 1 and 3 are staff; a parent logs in with the text before the
						// first underscore, e.g. "ABCD_2" becomes "ABCD".
						if (l == 1 || l == 3)
							loginStaff(key, l, map);
						else
							loginParent(key.split("_")[0], l, map);
						return;
					}
				}
				// Reached only when every level tried answered with no rows.
				mMainHandler.sendEmptyMessage(WRONG_KEY);
			}
		}).start();
	}

	/**
	 * Each level has two queries; the second runs only when the first returns "", and its reply,
	 * which may still be "", is what startLogin checks.
	 */
	String selectByKey(int level, String key) {
		String xml = "";
		if (level == 1) {
			xml = DBHandler.SelectInstituteInfoByKeyQ(HOST, key, 5);
			if ("".equals(xml))
				xml = DBHandler.SelectInstituteInfoByKey(HOST, key, 5);
		} else if (level == 3) {
			xml = DBHandler.SelectInstituteInfoByManagerKeyQ(HOST, key, 5);
			if ("".equals(xml))
				xml = DBHandler.SelectInstituteInfoByManagerKey(HOST, key, 5);
		} else {
			// Same split as in startLogin, so the lookup and the saved parent key use the same
			// text.
			String firstKey = key.split("_")[0];
			xml = DBHandler.SelectStudentInfoByKeyQ(HOST, firstKey, 5);
			if ("".equals(xml))
				xml = DBHandler.SelectStudentInfoByKey(HOST, firstKey, 5);
		}
		return xml;
	}

	// row of type 14: institute id, name, limit, start date (yyyyMM), customization, custId, custKey;
	// type 114 adds: manager id, manager name
	void loginStaff(String key, int level, NamedNodeMap map) {
		// Attributes are read by position, in the order listed above.
		myInstituteID = Integer.parseInt(map.item(0).getNodeValue());
		myApp.myInstituteName = map.item(1).getNodeValue();
		myInstituteLimit = Integer.parseInt(map.item(2).getNodeValue());
		myInstituteStartDate = map.item(3).getNodeValue();
		myApp.Customization = Integer.parseInt(map.item(4).getNodeValue());
		myApp.custId = map.item(5).getNodeValue();
		myApp.custKey = map.item(6).getNodeValue();

		// A manager gets only the divisions of its manager id; an administrator gets all of the
		// institute's divisions.
		if (level == 3) {
			myManagerID = Integer.parseInt(map.item(7).getNodeValue());
			myApp.ManagerName = map.item(8).getNodeValue();
			divisionInfo = DBHandler.SelectDivisionInfoByManager(HOST, myManagerID, level);
		} else {
			myManagerID = -1;
			myApp.ManagerName = "";
			divisionInfo = DBHandler.SelectDivisionInfoByInstitute(HOST, myInstituteID, level);
		}

		// Set before GO_MAINTAB is posted, so the admin screens find these values on the
		// application object once they open.
		myApp.iLevel = level;
		myApp.myInstituteAccessKey = key;
		myApp.t_divisionInfo = divisionInfo;
		// The student list is fetched here, in the sort order loaded in onCreate.
		myApp.t_student_data_xml = DBHandler.SelectInstitutesInfoData(HOST, myInstituteID, myApp.bNameSort, key, level);

		// Only a login from a typed key writes preferences; a saved-key login keeps the entries it
		// started from.
		if (!bSavedKey) {
			SharedPreferences.Editor editor = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE).edit();
			editor.putInt("iLevel", level);
			editor.putString("myAccessKey", key);
			editor.commit();
		}

		// Posted last, after all network work, so the handler only switches screens.
		mMainHandler.sendEmptyMessage(GO_MAINTAB);
	}

	// row of type 10: student id, student name, division id, division name, institute id
	void loginParent(String key, int level, NamedNodeMap map) {
		// The key is already the part before the first underscore, and that part is what gets
		// saved as myAccessKey.
		studentKey = key;
		studentID = Integer.parseInt(map.item(0).getNodeValue());
		studentName = map.item(1).getNodeValue();
		divisionID = Integer.parseInt(map.item(2).getNodeValue());
		divisionName = map.item(3).getNodeValue();
		myInstituteID = Integer.parseInt(map.item(4).getNodeValue());

		// The ids are saved as strings, unlike iLevel, which is saved as an int.
		if (!bSavedKey) {
			SharedPreferences.Editor editor = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE).edit();
			editor.putInt("iLevel", level);
			editor.putString("myAccessKey", key);
			editor.putString("myStudentName", studentName);
			editor.putString("myStudentID", "" + studentID);
			editor.putString("myDivisionID", "" + divisionID);
			editor.putString("myInstituteID", "" + myInstituteID);
			editor.commit();
		}

		myApp.iLevel = level;

		// row of type 1441: institute id, name, information, customization
		NodeList list = Helper.getXMLNodeList(DBHandler.SelectInstituteInfoOnlyByID(HOST, myInstituteID, 5));
		// Customization keeps its earlier value when this lookup returns no row.
		if (list != null && list.getLength() > 0)
			myApp.Customization = Integer.parseInt(list.item(0).getAttributes().item(3).getNodeValue());

		// Registration finishes on its own; the home screen opens without waiting for it.
		registerPush(studentID, divisionID, myInstituteID);

		mMainHandler.sendEmptyMessage(GO_MAINLISTTAB);
	}

	void registerPush(final int sid, final int did, final int iid) {
		// Firebase hands the token to the success listener on the main thread, so the upload runs
		// on a new thread; only a success listener is added, so a failure sends nothing.
		FirebaseInstanceId.getInstance().getInstanceId()
		.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				final String regId = instanceIdResult.getToken();
				// An empty token is not sent.
				if (!"".equals(regId)) {
					new Thread(new Runnable() {
						public void run() {
							String tmpRegID = regId;
							try {
								// Encoded for the query; if encoding fails, the raw token is sent.
								tmpRegID = URLEncoder.encode(regId, "UTF-8");
							} catch (UnsupportedEncodingException e) {}
							DBHandler.InsertPushItem(HOST, tmpRegID, sid, did, iid);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * A share from another app: a YouTube link, one picture or file, or several pictures.
	 * Writing reads it from myApp once the home screen of the user is open.
	 */
	void takeShare(Intent intent) {
		// Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled; any other action, or a missing
		// type, leaves myApp untouched.
		String action = intent.getAction();
		String type = intent.getType();
		if (type == null)
			return;

		if (Intent.ACTION_SEND.equals(action)) {
			if (type.startsWith("text/")) {
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (text != null && (text.indexOf("youtube.com") > 0 || text.indexOf("youtu.be") > 0 || text.indexOf("youtube.googleapis.com") > 0)) {
					myApp.shareUri = text;
					myApp.shareAttach = false;
					myApp.fromShare = true;
				}
			} else {
				// A picture is shared as an image; any other type becomes an attachment, which
				// shareAttach marks.
				boolean bImage = type.startsWith("image/");
				String path = sharedFilePath((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
				if (path == null) {
					// The toast names pictures or files to match the shared type.
					Toast.makeText(Intro.this, getResources().getString(bImage ? R.string.onlysavedimages : R.string.onlysavedfiles), Toast.LENGTH_LONG).show();
					return;
				}
				myApp.shareUri = path;
				myApp.shareAttach = !bImage;
				myApp.fromShare = true;
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (!type.startsWith("image/")) {
				Toast.makeText(Intro.this, getResources().getString(R.string.onlyimageformultiple), Toast.LENGTH_LONG).show();
				return;
			}
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// A missing or empty list is ignored without a toast.
			if (uris == null || uris.size() == 0)
				return;
			// Paths are joined with "_And_Ro_", e.g. "/a.jpg" and "/b.jpg" give
			// "/a.jpg_And_Ro_/b.jpg".
			String paths = "";
			for (Uri uri : uris) {
				String path = sharedFilePath(uri);
				// One unreadable entry drops the whole share; copies made for earlier entries stay
				// in the cache folder.
				if (path == null) {
					Toast.makeText(Intro.this, getResources().getString(R.string.onlysavedimages), Toast.LENGTH_LONG).show();
					return;
				}
				if (paths.length() > 0)
					paths += "_And_Ro_";
				paths += path;
			}
			myApp.shareUri = paths;
			myApp.shareAttach = false;
			myApp.fromShare = true;
		}
	}

	// A file path for a shared Uri; content is copied into the cache folder "share".
	String sharedFilePath(Uri uri) {
		// A null Uri, and any failure below, give null, which the callers turn into a toast.
		if (uri == null)
			return null;
		// A file Uri already names a path, so nothing is copied.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		try {
			String name = null;
			// The display name becomes the copy's file name; a null cursor or an empty result
			// falls back to the last path segment.
			Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					name = c.getString(0);
				c.close();
			}
			if (name == null)
				name = uri.getLastPathSegment();

			File dir = new File(getCacheDir(), "share");
			dir.mkdirs();
			// getName keeps only the last part of the name, so the copy stays inside the share
			// folder; a later share with the same name overwrites the earlier copy.
			File file = new File(dir, new File(name).getName());

			try (InputStream in = getContentResolver().openInputStream(uri);
					FileOutputStream out = new FileOutputStream(file)) {
				// Copies through the two streams, which try-with-resources closes even when the
				// copy throws.
				Helper.imageCopy(in, out);
				out.flush();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
