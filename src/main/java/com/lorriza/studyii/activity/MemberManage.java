/*
 * Shows and edits one member of an institute. The member's name, key, divisions and phone numbers
 * come from intent extras and from server calls made through DBHandler. Every server call runs on
 * a worker thread and reports back through mMainHandler using integer message codes. Messages 0
 * and 1 store the refreshed student_data_xml on the application object, put divisionInfo and
 * change flags into the result intent, and finish the screen. Two sets of division arrays drive
 * the division UI: divisionIDs holds every division parsed from divisionInfo, and cur_divisionIDs
 * holds the divisions the member already belongs to. Their difference is the list of divisions the
 * member can still join or move to.
 */
package com.lorriza.studyii.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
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

/**
 * Reads the extras InstituteID, StudentName, StudentKey, StudentID, DivisionID, ManagerID and
 * divisionInfo in onCreate. Every click listener below uses the values read there.
 */
public class MemberManage extends Activity implements View.OnClickListener{

	public TextView tvname;
	public TextView tvkey;
	/**
	 * These are parallel arrays of all selectable divisions, so divisionIDs[i] and
	 * divisionNames[i] describe the same division. onCreate fills them from divisionInfo, and they
	 * stay null when the activity has no intent.
	 */
	public int[] divisionIDs = null;
	public String[] divisionNames = null;
	public int divisionCount = 0;
	
	/**
	 * These are the divisions the member currently belongs to, filled by the loading thread in
	 * onCreate. The array starts empty, so until loading finishes the free-division loops treat
	 * every division as free.
	 */
	public int[] cur_divisionIDs = new int[0];
	public String[] cur_divisionNames = null;
	public int cur_divisionCount = 0;

	/**
	 * Both IDs use -1 as "not supplied". onCreate overwrites them only when the matching intent
	 * extra exists.
	 */
	public int myInstituteID = -1;
	public int myManagerID = -1;
	/**
	 * mSelect is an index into divisionIDs/divisionNames. Message 0 reports the division at this
	 * index back to the caller. It starts as the index of dID and changes to the target index
	 * after a move.
	 */
	public int mSelect = 0;
	/**
	 * cur_mSelect is the index in cur_divisionIDs whose ID equals dID, or 0 when there is no
	 * match.
	 */
	public int cur_mSelect = 0;
	public String sName = "";
	public String sKey = "";
	public int sID = -1;
	public int dID = -1;
	/**
	 * Both flags travel back to the caller in the result intent. They become true only just before
	 * finish in messages 0 and 1.
	 */
	public boolean bDelete = false;
	public boolean bModified = false;

	AndromedaApplication myApp = null;
	/**
	 * p_length is the number of push-item nodes returned for this member, and message 5 displays
	 * it. xml is reused by the loading thread for two different responses in turn.
	 */
	public int p_length = 0;
	public String xml = "";
	/**
	 * checkerCount holds the first attribute of the last node in the additional-info response.
	 * Message 6 shows it.
	 */
	public String checkerCount = "";

	private Handler mMainHandler = null;
	/**
	 * isWorking is set only by message 4 and cleared by each result message (0, 1, 2, 3, 7, 200).
	 * Rename and full delete check it so they do not start a second request while one is running.
	 */
	boolean isWorking = false;
	/**
	 * Message 4 and some listeners replace this progress object. Stop calls always act on
	 * whichever instance the field references at that moment.
	 */
	SnsProgress mSnsProgress = null;
	public String student_data_xml;
	/**
	 * divisionInfo is the division list XML. It is read in onCreate, refreshed after each
	 * successful server change, and returned to the caller on every exit path.
	 */
	public String divisionInfo = "";

	/**
	 * This request code links the contacts permission request in the phone-add dialog to
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_CONTACTS = 1000;

	/**
	 * The filter tests each inserted chunk of text against the pattern in Helper.str. When the
	 * whole chunk matches, returning "" discards the insertion and a toast explains why. Returning
	 * null keeps the text as typed. Because matches() needs the entire chunk to match, pasted text
	 * is judged as one string, not character by character.
	 */
	public InputFilter filterAlphaNum = new InputFilter() { 
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			// The pattern is compiled again on every call, so each keystroke pays for one compile.
			Pattern ps = Pattern.compile(Helper.str);
			Matcher ms = ps.matcher(source);

			boolean result = ms.matches(); 
			if(result){ 
				//has special characters
				Toast.makeText(MemberManage.this, getResources().getString(R.string.nospecialcharacters) , Toast.LENGTH_SHORT).show();
				return "";
			}

			//it is OK to input
			return null;
		} 
	}; 

	/**
	 * Saves the level, manager ID, division XML and institute name so that onRestoreInstanceState
	 * can put them back on the application object and this activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("iLevel", myApp.iLevel);
		savedInstanceState.putInt("ManagerID", myManagerID);
		savedInstanceState.putString("divisionInfo", divisionInfo);
		savedInstanceState.putString("myInstituteName", myApp.myInstituteName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
		// The int reads fall back to the current values. The string reads have no default, so a
		// bundle without those keys sets them to null.
		myApp.iLevel = instanceState.getInt("iLevel", myApp.iLevel);
		myManagerID = instanceState.getInt("ManagerID", myManagerID);
		divisionInfo = instanceState.getString("divisionInfo");
		myApp.myInstituteName = instanceState.getString("myInstituteName");
	}

	/**
	 * Dispatches by view ID. onCreate registers this listener on every button handled here.
	 */
	public void onClick(View view){
		switch (view.getId()){
		case R.id.btnAttModify:
			// Builds a relative address that carries the access key, institute ID, level and
			// manager ID, with iname left empty. InfoView receives it as the "URL" extra.
			String addr ="m/changeattendancekey.php?showtitle=0&"
					+ "k=" + myApp.myInstituteAccessKey + "&iid=" + myInstituteID
					+ "&ilevel=" + myApp.iLevel + "&mid=" + myManagerID + "&iname=";
	
			Intent in = new Intent(this, InfoView.class);
			in.putExtra("URL", addr);
			startActivity(in);
			break;
		case R.id.btnModify:

			//따옴표 수정 불가
			if(tvname.getText().toString().indexOf("'")>=0||tvname.getText().toString().indexOf("\"")>=0||tvname.getText().toString().indexOf("\\")>=0) {
				new AlertDialogBuilder(this)
						.setTitle(getResources().getString(R.string.info))
						.setMessage(getResources().getString(R.string.noquotationmark))
						.setPositiveButton(getResources().getString(R.string.confirm), null)
						.show();	
				return;
			}

			// Returns when an earlier rename or delete has not yet finished.
			if (isWorking) return;

			// Message 4 shows the progress and sets isWorking. That happens only when the main
			// thread processes the message, not at this line.
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable(){
				@Override
				public void run() {
					// The name is read on the worker thread and URL-encoded with UTF-8; for
					// example "Kim Lee" becomes "Kim+Lee". If encoding throws, the raw text is
					// sent.
					String hname = tvname.getText().toString();
					try {
						hname = URLEncoder.encode(hname, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}

					// The server reports success with a response starting with "ok". Any other
					// response sends message 2, the rename-failure dialog.
					String xmls=DBHandler.UpdateStudentName("http://db.example", hname ,sID);

					if (xmls.startsWith("ok")) {
						// After the change, the full student list is fetched again. Divisions are
						// re-read per institute for level 1 or per manager for level 3; any other
						// level keeps the old divisionInfo.
						student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

						if(myApp.iLevel == 1) {
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
						} else if(myApp.iLevel == 3) {
							divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
						}
						
						// Message 0 returns the new name and the division at mSelect, then closes
						// the screen.
						mMainHandler.sendEmptyMessage(0);
					} else {
						mMainHandler.sendEmptyMessage(2);
					}
				}
			}).start();
			break;
		case R.id.btnDelete :
			// Deletion needs two confirmations. In the second dialog, confirm sits on the negative
			// button and cancel on the positive one.
			new AlertDialogBuilder(this)
			.setMessage(getResources().getString(R.string.askstrongdelete))

			.setPositiveButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					new AlertDialogBuilder(MemberManage.this)
					.setTitle("Warning")
					.setMessage(sName + getResources().getString(R.string.askstrongdelete2))

					.setNegativeButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							//one more check
							if (isWorking) return;

							mMainHandler.sendEmptyMessage(4);
							new Thread(new Runnable(){
								@Override
								public void run() {

									// This local xml hides the field of the same name. A response
									// starting with "false" sends 200 (deletion refused), "ok"
									// refreshes the data and sends 1, and anything else sends 3.
									String xml = DBHandler.DeleteStudentWithKey("http://db.example", sID, sKey);

									if(xml.startsWith("false")){
										mMainHandler.sendEmptyMessage(200);


									}else if(xml.startsWith("ok")){
										student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

										if(myApp.iLevel == 1) {
											divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
										} else if(myApp.iLevel == 3) {
											divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
										}

										mMainHandler.sendEmptyMessage(1);
									}
									else{
										mMainHandler.sendEmptyMessage(3);


									}
								}
							}).start();
						}				
					})

					.setPositiveButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}				
					})
					.show();
				}

			})
			.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();

			break;
		case R.id.btnKeycopy:
			// The key goes to the system clipboard through setClipboard, which picks the API by
			// platform version.
			setClipboard(getApplicationContext(),sKey);
			Toast.makeText(this,getResources().getString(R.string.copytoclipboard), Toast.LENGTH_SHORT).show();
			break;
		case R.id.btnCopy:
			// Builds an invitation that names the institute and the member and includes the
			// member's key. The first branch assembles it from string resources. The else branch
			// writes a fixed Korean text with a Play Store link built from this package name and
			// an App Store link built from app_id, then tells the reader they can log in with the
			// key without signing up.
			String str = null;
			if("http://db.example".contains("dbserver8")) {
					if(!getPackageName().contains("mudostory")) {
				str = getResources().getString(R.string.hello) + "? " + myApp.myInstituteName + getResources().getString(R.string.smsinfo2) +
						getResources().getString(R.string.mudo1) + sName + getResources().getString(R.string.mudo2) + sKey + 
						getResources().getString(R.string.mudomaster2) + myApp.myInstituteName + getResources().getString(R.string.mudomaster3) + getPackageName() + getResources().getString(R.string.mudomaster4);
					}else {
						str = getResources().getString(R.string.hello) + "? " + myApp.myInstituteName + getResources().getString(R.string.smsinfo2) +
						getResources().getString(R.string.mudo1) + sName + getResources().getString(R.string.mudo2) + sKey + getResources().getString(R.string.mudo3);
					}
			} else {
				// app_id starts at its default. The server-address check or an institute name
				// containing the given text replaces it.
				String app_id = "idAPP_STORE_ID_DEFAULT";
				if("http://db.example".contains("dbserver8")) {
					app_id = "idAPP_STORE_ID_DBSERVER8";
				}
				else if(myApp.myInstituteName.contains("씨앤씨")) {
					app_id= "idAPP_STORE_ID_CNC";
				}
		
				str ="안녕하세요.\n"
				+ myApp.myInstituteName + "입니다. ^^\n\n"

				+ myApp.myInstituteName + " 소식과 개별 소식을 전달하는 어플을 안내드립니다.\n"
				+ "원활한 소식 전달을 위해 앱 설치를 부탁드립니다.\n\n"
	
				+ "설치 화면 바로 가기\n(핸드폰 기종에 맞는 링크를 터치해 주세요.)\n\n"
	
				+ "삼성, LG 폰 등 (안드로이드)\nhttps://play.google.com/store/apps/details?id=" + getPackageName()
				+ "\n\n아이폰 (iOS)\nhttps://apps.apple.com/app/" + app_id + "\n\n"
	
				+ "설치 후 회원가입 절차 없이\n아래 인증키로 로그인 가능합니다.\n\n"
				+ sName + " 인증키 : " + sKey + "\n\n"

				+ "아이폰 앱에서 이름 란은\n입력하지 않으셔도 됩니다.\n\n감사합니다.^^\n";
			}
			// Sends the text as a plain-text share through the system chooser, so the user picks
			// the messaging app.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, str);
			this.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.choosetosend)));


			break;
		case R.id.btnPush:
			// After confirmation, the push is sent on a background thread. Its response is not
			// read, no progress is shown and isWorking is not involved.
			new AlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.askpushagain))

			.setPositiveButton(getResources().getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new Thread(new Runnable(){
						@Override
						public void run() {
							// sID + "" turns the member ID into the string argument dopush takes.
							DBHandler.dopush("http://db.example", 0, "0", "", sID + "");
						}
					}).start();

					dialog.dismiss();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();

			break;
		case R.id.btnMember_add:
			// Collects the divisions the member is not yet in, the set difference of divisionIDs
			// minus cur_divisionIDs. Example: divisionIDs {3,5,8} and cur_divisionIDs {5} give
			// freeIDs {3,8} and nFree 2. This loop needs divisionIDs to be non-null, which holds
			// only when onCreate read an intent.
			String[] freeNames = new String[divisionIDs.length];
			int[] freeIDs = new int[divisionIDs.length];
			int nFree = 0;

			for(int i=0; i < divisionIDs.length; ++i){  
				boolean bAssigned = false;
				for(int j=0; j < cur_divisionIDs.length; ++j){
					if(divisionIDs[i] == cur_divisionIDs[j]){
						bAssigned = true;
						break;
					}
				}

				if(bAssigned == false){
					freeNames[nFree] = divisionNames[i];
					freeIDs[nFree] = divisionIDs[i];
					nFree++;
				}
			}

			// Copies to arrays of exact length nFree, so the item dialog gets no null trailing
			// entries from the oversized temporary arrays.
			String[] itemNames = new String[nFree];
			final int[] itemIDs = new int[nFree];
			for(int i=0; i < nFree; ++i){
				itemNames[i] = freeNames[i];
				itemIDs[i] = freeIDs[i];
			}

			new AlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.chooseone))
			.setItems(itemNames,  new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// which is the position in the shown list. itemIDs turns it into the division
					// ID, so with free IDs {3,8}, tapping the second item selects 8.
					final int lSelect = itemIDs[which];

					mMainHandler.sendEmptyMessage(4);
					new Thread(new Runnable(){
						@Override
						public void run() {
							
							// Adds the member to the chosen division while keeping the existing
							// ones. "ok" refreshes the data and sends message 1, so the caller
							// sees bDelete set to true. Any other response sends message 7.
							String kxml=DBHandler.AddStudentNewDivision("http://db.example", lSelect, sID);
																			
							if (kxml.startsWith("ok")) {
								student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

								if(myApp.iLevel == 1) {
									divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
								} else if(myApp.iLevel == 3) {
									divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
								}
								mMainHandler.sendEmptyMessage(1);
							} else {
								mMainHandler.sendEmptyMessage(7);
							}
						}
					}).start();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel),null)
			.show();	

			break;
		case R.id.btnPhone_add:

			// Offers two ways to add a phone: type it in, or pick it from contacts.
			final String[] addinputcategory = new String[]{
					getResources().getString(R.string.directinput),
					getResources().getString(R.string.fromcontact)
			};

			new AlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.chooseone))
			.setItems(addinputcategory,  new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){

					switch(which) {
					case 0 :
						// phoneadd_dialog supplies et_content for the name and et_content2 for the
						// number. The same layout is used when a contact is picked.
						final LinearLayout linear = (LinearLayout) View.inflate(MemberManage.this, R.layout.phoneadd_dialog, null);
						new AlertDialogBuilder(MemberManage.this)
						.setTitle(getResources().getString(R.string.phoneadd))
						.setView(linear)
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();

								EditText add_et = (EditText) linear.findViewById(R.id.et_content);
								EditText add_et2 = (EditText) linear.findViewById(R.id.et_content2);
								String hname = add_et.getText().toString();
								String hnumber = add_et2.getText().toString();
								
								try {
									// Both fields are URL-encoded before the emptiness check. An
									// empty field encodes to an empty string, so blank input still
									// reaches the error dialog.
									hname = URLEncoder.encode(hname, "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
								
								try {
									hnumber = URLEncoder.encode(hnumber, "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
								
								if(hname.length() == 0 || hnumber.length() == 0){
									new AlertDialogBuilder(MemberManage.this)
									.setTitle(getResources().getString(R.string.wrong))
									.setMessage(getResources().getString(R.string.fillhoneinfo))
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.show();
								}
								else{
									// The worker inserts the number, then on the UI thread stops
									// the progress, shows a success toast and finishes without
									// setting a result.
									mSnsProgress = new SnsProgress(MemberManage.this);
									final String PNumber = hnumber;
									final String NumberName = hname;
									new Thread(new Runnable() {
										@Override
										public void run() {
											DBHandler.InsertPNumber("http://db.example", myInstituteID, sID, PNumber, NumberName);
											runOnUiThread(new Thread(new Runnable() {
												public void run() {
													mSnsProgress.stop();
													Toast.makeText(MemberManage.this, getResources().getString(R.string.addsuccess), Toast.LENGTH_SHORT).show();
													finish();
												}
											}));
										}
									}).start();
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();

						break;
					case 1 :
						// Without the contacts permission, the request is made and this handler
						// returns. onRequestPermissionsResult launches the picker when permission
						// is granted.
						if(ContextCompat.checkSelfPermission(MemberManage.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
							// not granted yet, request permission
							ActivityCompat.requestPermissions(MemberManage.this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_CONTACTS);
							return;
						}

						// Opens the phone-number picker with request code 0. onActivityResult
						// handles the chosen contact.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
						startActivityForResult(intent, 0);

						break;
					default : break;
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.show();

			break;

		}
	}

	/**
	 * Called from the loading thread in onCreate. The network fetch runs on the calling thread,
	 * and building the rows is posted to the UI thread. Each node's attributes are read by
	 * position: 0 is the number, 1 the name and 2 the phone ID. A parse exception ends parsing but
	 * keeps the rows already collected.
	 */
	protected void processPhoneInfo(){

		final String pxml = DBHandler.SelectPNumber("http://db.example", myInstituteID, sID);
		runOnUiThread(new Thread(new Runnable() {
			public void run() {
				ArrayList<PhoneData> pns = new ArrayList<PhoneData>();
				NodeList list = null;

				try {
					list = Helper.getXMLNodeList(pxml);

					// With no nodes, pns stays empty and no phone rows are added.
					if (list == null || list.getLength() == 0) {
					} else{
						for (int i = 0; i < list.getLength(); i++) {
							Node nd = list.item(i);
							NamedNodeMap attrList = nd.getAttributes();
							PhoneData md = new PhoneData();
							md.pID = Integer.parseInt(attrList.item(2).getNodeValue());
							md.pName = attrList.item(1).getNodeValue();
							md.pNumber = attrList.item(0).getNodeValue();
							pns.add(md);
						}
					}
				} catch (Exception e) {
					
				}   
				
				LinearLayout mutiphone = (LinearLayout) findViewById(R.id.multiphone);
				for(int i=0; i < pns.size(); ++i){
					LinearLayout ll = new LinearLayout(MemberManage.this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					TextView tv1 = new TextView(MemberManage.this);
					tv1.setText(pns.get(i).pName);
					tv1.setGravity(Gravity.LEFT);
					float density = getResources().getDisplayMetrics().density;
					// Converts 10dp to pixels with rounding. Density 2.0 gives 20.5, truncated to
					// 20; density 1.5 gives 15.5, truncated to 15.
					int pixels = (int) (10 * density + 0.5f);
					tv1.setPadding(pixels, 0, 0, 0);
					tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					tv1.setTextColor(Color.parseColor("#6e6e6f"));
					// With weight 1.0 on both text views, the name and the number share the width
					// left beside the delete button equally.
					tv1.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					TextView tv2 = new TextView(MemberManage.this);
					tv2.setText(pns.get(i).pNumber);
					tv2.setGravity(Gravity.LEFT);
					tv2.setPadding(pixels, 0, 0, 0);
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					tv2.setTextColor(Color.parseColor("#6e6e6f"));
					tv2.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					Button dbtn = new Button(MemberManage.this);
					dbtn.setBackgroundResource(R.drawable.sel_number_delete);
					dbtn.setText("Delete");
					dbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					// Each row's button captures its own phone ID, so deleting one row never
					// affects the others.
					final int phoneId  = pns.get(i).pID;
					dbtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							// Deletes on a worker thread, then hides the row (the button's parent)
							// on the UI thread instead of reloading the list. The server response
							// is not inspected.
							mSnsProgress = new SnsProgress(MemberManage.this);
							mSnsProgress.start();
							final View f = v;
							new Thread(new Runnable() {
								@Override
								public void run() {
									DBHandler.DeletePNumber("http://db.example", myInstituteID, sID, phoneId);
									runOnUiThread(new Thread(new Runnable() {
										public void run() {
											View pp = (View)f.getParent();
											pp.setVisibility(View.GONE);
											mSnsProgress.stop();
										}
									}));
								}
							}).start();
						}
					});
					ll.addView(tv1);
					ll.addView(tv2);
					ll.addView(dbtn);
					mutiphone.addView(ll);
				}
			}
		}));
	}

	/**
	 * The order matters. Views and intent fields are set up first so the division arrays exist
	 * before any click. The loading thread starts next. The handler is created after it, and the
	 * name filter comes last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membermanage);

		myApp = (AndromedaApplication) getApplication();		

		tvname = (TextView) findViewById(R.id.memberName);
		// Both text views are cleared first. If the intent is missing, they stay empty.
		tvname.setText("");
		tvname.clearFocus();

		// memberName is editable, so the soft keyboard is kept hidden when the screen opens, and
		// hidden explicitly if some view already has focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		tvkey = (TextView) findViewById(R.id.memberKey);
		tvkey.setText("");

		mSelect = 0;
		Intent intent = getIntent();
		if (intent != null) {
			// Int extras fall back to the current field values. Missing string extras become null.
			myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
			sName = intent.getStringExtra("StudentName");
			sKey = intent.getStringExtra("StudentKey");
			sID = intent.getIntExtra("StudentID", sID);
			dID = intent.getIntExtra("DivisionID", dID);
			myManagerID = intent.getIntExtra("ManagerID", myManagerID);
			divisionInfo = intent.getStringExtra("divisionInfo");

			tvname = (TextView) findViewById(R.id.memberName);
			tvname.setText(sName);
			tvkey = (TextView) findViewById(R.id.memberKey);
			tvkey.setText(sKey);

			ArrayList<DivisionData> divisionDatas = new ArrayList<DivisionData>();
			NodeList list = null;

			try {
				// Each division node's attribute 0 is its ID and attribute 1 its name, read by
				// position. On an exception, parsing stops and the divisions collected so far are
				// kept.
				list = Helper.getXMLNodeList(divisionInfo);

				if (list == null || list.getLength() == 0) {
				} else{
					for (int i = 0; i < list.getLength(); i++) {
						Node nd = list.item(i);
						NamedNodeMap attrList = nd.getAttributes();

						Node nd1 = attrList.item(0);
						Node nd2 = attrList.item(1);

						DivisionData md = new DivisionData();

						md.divisionID = Integer.parseInt(nd1.getNodeValue());
						md.divisionName = nd2.getNodeValue();
						divisionDatas.add(md);
					}
				}

			} catch (Exception e) {
			}   

			// Copies the parsed list into the parallel arrays and sets mSelect to the position of
			// dID. For example, IDs {3,5,8} with dID 8 give mSelect 2. When no ID matches, mSelect
			// stays 0.
			divisionCount = divisionDatas.size();
			divisionIDs = new int[divisionCount];
			divisionNames = new String[divisionCount];

			mSelect = 0;
			for (int i = 0; i < divisionCount; ++i) {
				divisionIDs[i] = divisionDatas.get(i).divisionID;
				divisionNames[i] = divisionDatas.get(i).divisionName;
				if (divisionIDs[i] == dID) mSelect = i;
			}
		}
		
		// Bit 0x10 of Customization shows the Add button here and adds a Remove button to each
		// division row later. When the bit is clear, a move also updates the push items' division.
		if ( (myApp.Customization & 0x10) > 0) {
			findViewById(R.id.btnMember_add).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnMember_add).setVisibility(View.GONE);
		}

		Button btnPush = (Button) this.findViewById(R.id.btnPush);
		btnPush.setOnClickListener(this);

		Button btnCopy = (Button) this.findViewById(R.id.btnCopy);
		btnCopy.setOnClickListener(this);

		Button btnkey = (Button)this.findViewById(R.id.btnKeycopy);
		btnkey.setOnClickListener(this); 

		Button btnModi = (Button) this.findViewById(R.id.btnModify);
		btnModi.setOnClickListener(this);

		Button btnDelete = (Button)this.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
		Button btnMemberAdd = (Button)this.findViewById(R.id.btnMember_add);
		btnMemberAdd.setOnClickListener(this);
		
		Button btnattModi = (Button) this.findViewById(R.id.btnAttModify);
		btnattModi.setOnClickListener(this);
		
		
		// The attendance-key button is shown only at level 1.
		if(myApp.iLevel != 1){
			this.findViewById(R.id.btnAttModify).setVisibility(View.GONE);
		}
		else {
			this.findViewById(R.id.btnAttModify).setVisibility(View.VISIBLE);
		}

		Button btnPhoneAdd = (Button)this.findViewById(R.id.btnPhone_add);
		btnPhoneAdd.setOnClickListener(this);

		// The progress started here is stopped by message 6 or by the division-row builder,
		// whichever runs later.
		this.mSnsProgress = new SnsProgress(this);

		mSnsProgress.start();

		// The loading sequence runs on this thread. It fetches push items and counts them for
		// message 5, loads the phone list, then loads the member's current divisions and checker
		// count. It posts the division rows to the UI thread and finally sends message 6.
		new Thread(new Runnable() {
			@Override
			public void run() {
				xml = DBHandler.SelectPushItemsByStudentID("http://db.example", sID);

				NodeList list = null;
				p_length = 0;
				try {
					list = Helper.getXMLNodeList(xml);

					// An empty or unparsable response leaves p_length at 0, which displays as a
					// zero count.
					if (list == null || list.getLength() == 0) {
					} else{
						p_length = list.getLength();
					}

				} catch (Exception e) {
				}   

				mMainHandler.sendEmptyMessage(5);
				processPhoneInfo();

				// The second response replaces xml. It is read by position: attribute 0 is the
				// checker count, 1 the division ID and 2 the division name.
				xml = DBHandler.SelectAdditionalStudentInfo("http://db.example", sID, sKey);

				list = null;


				try {
					list = Helper.getXMLNodeList(xml);

					if (list == null || list.getLength() == 0) {
					} else{
						cur_divisionCount = list.getLength();
						cur_divisionIDs = new int[cur_divisionCount];
						cur_divisionNames = new String[cur_divisionCount];

						int divisionID = -1;
						String divisionName = "";

						for (int i = 0; i < cur_divisionCount; ++i) {

							Node nd = list.item(i);
							NamedNodeMap attrList = nd.getAttributes();

							Node nd0 = attrList.item(0);
							Node nd1 = attrList.item(1);
							Node nd2 = attrList.item(2);

							// checkerCount is overwritten for every node, so the last node's value
							// is the one shown.
							checkerCount = nd0.getNodeValue();

							divisionID = Integer.parseInt(nd1.getNodeValue());
							divisionName = nd2.getNodeValue();
							cur_divisionIDs[i] = divisionID;
							cur_divisionNames[i] = divisionName;
							if(cur_divisionIDs[i] ==dID){
								cur_mSelect = i;
							}
						}
						
						// Builds one row per current division on the UI thread. cur counts the
						// divisions still free, using the same set difference as the Add button,
						// to decide whether Add is enabled.
						runOnUiThread(new Thread(new Runnable() {
							public void run() {
								//still available division
								int cur = 0;
								for(int i=0; i < divisionIDs.length; ++i) {
									boolean bAssigned = false;
									for(int j=0; j < cur_divisionIDs.length; ++j) {
										if(divisionIDs[i] == cur_divisionIDs[j]) {
											bAssigned = true;
											break;
										}
									}

									if(bAssigned == false) cur++;
								}
								
								LinearLayout mutidivision = (LinearLayout) findViewById(R.id.multidivision);
								for(int i = 0; i < cur_divisionIDs.length; ++i){
									// Each row captures its own division ID, which Move uses as
									// the old ID and Remove as the ID to delete.
									final int curDivisionID  = cur_divisionIDs[i];
									LinearLayout ll = new LinearLayout(MemberManage.this);
									ll.setOrientation(LinearLayout.HORIZONTAL);
									ll.setGravity(Gravity.CENTER_VERTICAL);
									ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
									TextView tv1 = new TextView(MemberManage.this);
									tv1.setText(cur_divisionNames[i]);
									tv1.setGravity(Gravity.LEFT);
									float density = getResources().getDisplayMetrics().density;
									int pixels = (int) (10 * density + 0.5f);
									tv1.setPadding(pixels, 0, 0, 0);
									tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
									tv1.setTextColor(Color.parseColor("#6e6e6f"));
									tv1.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
									// Move offers the free divisions. Choosing one replaces this
									// row's division with the chosen one, so the member leaves the
									// old division and joins the new one.
									Button mbtn = new Button(MemberManage.this);
									mbtn.setBackgroundResource(R.drawable.sel_member_move);
									mbtn.setText("Move");
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									params.setMargins(pixels, 0, 0, 0);
									mbtn.setLayoutParams(params);
									mbtn.setOnClickListener(new View.OnClickListener() {						
										@Override
										public void onClick(View v) {
											// The free list is rebuilt on each click from the
											// current arrays, so it matches the Add button's list.
											String[] freeNames = new String[divisionIDs.length];
											int[] freeIDs = new int[divisionIDs.length];
											int nFree = 0;
			
											for(int i=0; i < divisionIDs.length; ++i){  
												boolean bAssigned = false;
												for(int j=0; j < cur_divisionIDs.length; ++j){
													if(divisionIDs[i] == cur_divisionIDs[j]){
														bAssigned = true;
														break;
													}
												}
				
												if(bAssigned == false){
													freeNames[nFree] = divisionNames[i];
													freeIDs[nFree] = divisionIDs[i];
													nFree++;
												}
											}
			
											String[] itemNames = new String[nFree];
											final int[] itemIDs = new int[nFree];
											for(int i=0; i < nFree; ++i){
												itemNames[i] = freeNames[i];
												itemIDs[i] = freeIDs[i];
											}
			
											new AlertDialogBuilder(MemberManage.this)
											.setTitle(getResources().getString(R.string.chooseone))
											.setItems(itemNames,  new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog, int which){
													final int lSelect = itemIDs[which];
			
													mMainHandler.sendEmptyMessage(4);
			
													final int oldDid = curDivisionID;
													final int newDid = lSelect;
													new Thread(new Runnable(){
														@Override
														public void run() {
																															
															// "ok" optionally moves push items (bit 0x10 clear)
															// and points mSelect at the new division. It then
															// refreshes the data and sends message 0, which
															// returns that division's name and ID. Any other
															// response sends message 2.
															String kxml=DBHandler.UpdateStudentDivision("http://db.example", oldDid, newDid, sID);
															
															if (kxml.startsWith("ok")) {
																if ( (myApp.Customization & 0x10) == 0) {
																	// 중복반 허용이 아닐 때만
																	DBHandler.UpdatePushItemsDivision("http://db.example", newDid, sID);
															}
															// This is a linear search over the arrays from
															// onCreate. If newDid is not found, mSelect keeps
															// its earlier value.
															for (int i = 0; i < divisionCount; ++i)
																if (divisionIDs[i] == newDid) mSelect = i;
															
															student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
															
															if(myApp.iLevel == 1) {
																divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
															} else if(myApp.iLevel == 3) {
																divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
															}
															
															mMainHandler.sendEmptyMessage(0);
															} else {
																mMainHandler.sendEmptyMessage(2);
															}
														}
													}).start();
												}
											})
											.setNegativeButton(getResources().getString(R.string.cancel),null)
											.show();	
										};
									});
									
									// Remove takes the member out of only this division. It is
									// disabled when the member has fewer than two divisions, so
									// the last one cannot be removed. The button is shown only
									// when bit 0x10 is set.
									Button dbtn = new Button(MemberManage.this);
									dbtn.setBackgroundResource(R.drawable.sel_member_delete);
									dbtn.setText("Remove");
									LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									// Converts 5dp to pixels with the same rounding as the 10dp
									// padding.
									int left = (int) (5 * density + 0.5f);
									deleteParams.setMargins(left, 0, 0, 0);
									dbtn.setLayoutParams(deleteParams);
									if(cur_divisionIDs.length < 2) {
										dbtn.setEnabled(false);
									}
									dbtn.setOnClickListener(new View.OnClickListener() {						
									@Override
									public void onClick(View v) {										
										new AlertDialogBuilder(MemberManage.this)
											.setTitle(getResources().getString(R.string.askdelete))
											.setPositiveButton(getResources().getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													
													final int delDid  = curDivisionID;
													mMainHandler.sendEmptyMessage(4);
													new Thread(new Runnable() {
														@Override
														public void run() {
														    // Sends the key and the single division ID. "ok"
														    // refreshes the data and sends message 1; anything
														    // else sends message 3.
														    String xxml=DBHandler.DeleteStudentWithKeySingle("http://db.example", sID, sKey, delDid);

														    if(xxml.startsWith("ok")){
														    
														    	student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
	
																if(myApp.iLevel == 1) {
																	divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
																} else if(myApp.iLevel == 3) {
																	divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);
																}
																		    	
														    	mMainHandler.sendEmptyMessage(1);
														    }
														else{
														    	mMainHandler.sendEmptyMessage(3);
														    }
													     }
												    }).start();
											}				
										}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
									};
								});
									ll.addView(tv1);
									ll.addView(mbtn);
									if ( (myApp.Customization & 0x10) > 0) {
										ll.addView(dbtn);
									}
									mutidivision.addView(ll);
								}
								

								// Add is disabled when every division is already assigned.
								if(cur ==0)
								((Button)findViewById(R.id.btnMember_add)).setEnabled(false);
								else
									((Button)findViewById(R.id.btnMember_add)).setEnabled(true);
								
								mSnsProgress.stop();
							}
						}));
					}
				} catch (Exception e) {
				}
				// Message 6 is sent whether parsing succeeded or not. It shows checkerCount and
				// stops the progress started in onCreate.
				mMainHandler.sendEmptyMessage(6);								
			}
		}).start();

		isWorking = false;
		// Created on the main thread, so each case runs there and may touch views. The codes are:
		// 4 start busy; 0 success returning name and division; 1 success returning deletion; 2, 3,
		// 7 and 200 failures; 5 and 6 counts.
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 4:
					isWorking = true;
					mSnsProgress = new SnsProgress(MemberManage.this);
					mSnsProgress.start();
					break;
				// The refreshed student XML is handed over through the application object's
				// t_student_data_xml field, not as an extra. The name, divisionInfo and the
				// division at mSelect go in the intent.
				case 0:
					mSnsProgress.stop();
					isWorking = false;
					bDelete = false;
					bModified = true;
					Intent intent = new Intent();
					((AndromedaApplication)getApplication()).t_student_data_xml = student_data_xml;
					intent.putExtra("bDelete", bDelete);
					intent.putExtra("bModified", bModified);
					intent.putExtra("studentName", tvname.getText().toString());
					intent.putExtra("divisionInfo", divisionInfo);
					// mSelect indexes the arrays built in onCreate, not the divisionInfo just
					// refreshed.
					intent.putExtra("divisionName", divisionNames[mSelect]);
					intent.putExtra("divisionID" , divisionIDs[mSelect]);
					setResult(RESULT_OK, intent);
					finish();
					break;
				// Reached after a full delete, after adding a division and after removing one
				// division. All three report bDelete true.
				case 1:
					mSnsProgress.stop();
					isWorking = false;
					bDelete = true;
					bModified = true;
					intent = new Intent();
					((AndromedaApplication)getApplication()).t_student_data_xml = student_data_xml;
					intent.putExtra("divisionInfo", divisionInfo);
					intent.putExtra("bDelete", bDelete);
					intent.putExtra("bModified", bModified);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 2:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(MemberManage.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.failtomemberinfomodify))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					break;

				// The server refused the full delete. The fixed Korean message says deletion is
				// not possible because the billing menu holds payment-request or unpaid records.
				case 200 :
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(MemberManage.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage("수납관리 메뉴에 납부 요청/미납 데이터가 있어서 학생삭제가 불가능합니다.")
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					break;

				case 3:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(MemberManage.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.failtodelete))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					break;
				case 7:
					mSnsProgress.stop();
					isWorking = false;
					new AlertDialogBuilder(MemberManage.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.failtoadd))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					break;
				// Shows the push-item count followed by a suffix resource; for example p_length 3
				// shows "3" plus that suffix.
				case 5:
					TextView tvcount = (TextView) findViewById(R.id.installCount);
					tvcount.setText(p_length + getResources().getString(R.string.person));
					break;
				case 6:
					TextView ctvcount = (TextView) findViewById(R.id.checkerCount);
					ctvcount.setText(checkerCount);
					mSnsProgress.stop();
					break;
				default:
					break;
				}
			}
		};

		// Level 3 hides Delete with INVISIBLE, which keeps its space in the layout.
		if(myApp.iLevel == 3){
			Button button = (Button)this.findViewById(R.id.btnDelete);
			button.setVisibility(View.INVISIBLE);
		}

		// memberName is treated as an EditText here so the filter can be attached. Renames
		// therefore go through both this filter and the quote check.
		InputFilter[] filters = { filterAlphaNum };
		EditText et = (EditText) findViewById(R.id.memberName);
		et.setFilters(filters);
	}

	/**
	 * When permission is granted, this opens the same phone picker as the direct path. When it is
	 * denied, a dialog asks the user to allow it.
	 */
	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_CONTACTS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				startActivityForResult(intent, 0);
			} else{
				new AlertDialogBuilder(this)
						.setTitle(getResources().getString(R.string.info))
						.setMessage(getResources().getString(R.string.allowpermission))				
						.setPositiveButton(getResources().getString(R.string.confirm), null)
						.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Always returns RESULT_OK with the current flags and divisionInfo. student_data_xml is still
	 * null unless a refresh has happened, and that null value is written to the application field.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		((AndromedaApplication)getApplication()).t_student_data_xml = student_data_xml;
		intent.putExtra("bModified", bModified);
		intent.putExtra("divisionInfo", divisionInfo);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Below Honeycomb, the text-only clipboard service is used. Otherwise a labeled plain-text
	 * ClipData becomes the primary clip.
	 */
	@SuppressLint("NewApi")
	public void setClipboard(Context context, String text) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);               
			clipboard.setText(text);               
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			ClipData clip = ClipData.newPlainText("Copied Text", text); 
			clipboard.setPrimaryClip(clip);                
		}
	}

	/**
	 * Any RESULT_OK is treated as a contact pick, whatever the request code. The first row's
	 * display name and number prefill the phone-add dialog, and confirm follows the same encode,
	 * check and insert flow as direct input.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			Cursor cursor = getContentResolver().query(data.getData(), new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
			cursor.moveToFirst();

			final LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.phoneadd_dialog, null);
			EditText add_et = (EditText) linear.findViewById(R.id.et_content);
			EditText add_et2 = (EditText) linear.findViewById(R.id.et_content2);

			add_et.setText(cursor.getString(0));
			add_et2.setText(cursor.getString(1));

			new AlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.phoneadd))
			.setView(linear)
			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();

					EditText add_et = (EditText) linear.findViewById(R.id.et_content);
					EditText add_et2 = (EditText) linear.findViewById(R.id.et_content2);
					String hname = add_et.getText().toString();
					String hnumber = add_et2.getText().toString();
					
					try {
						hname = URLEncoder.encode(hname, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					
					try {
						hnumber = URLEncoder.encode(hnumber, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					
					if(hname.length() == 0 || hnumber.length() == 0){
						new AlertDialogBuilder(MemberManage.this)
						.setTitle(getResources().getString(R.string.wrong))
						.setMessage(getResources().getString(R.string.fillhoneinfo))
						.setPositiveButton(getResources().getString(R.string.confirm), null)
						.show();
					}
					else{
						mSnsProgress = new SnsProgress(MemberManage.this);
						final String PNumber = hnumber;
						final String NumberName = hname;
						new Thread(new Runnable() {
							@Override
							public void run() {
								DBHandler.InsertPNumber("http://db.example", myInstituteID, sID, PNumber, NumberName);
								runOnUiThread(new Thread(new Runnable() {
									public void run() {
										mSnsProgress.stop();
										Toast.makeText(MemberManage.this, getResources().getString(R.string.addsuccess), Toast.LENGTH_SHORT).show();
										finish();
									}									
								}));
							}
						}).start();
					}
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();

			// The cursor is closed once its two strings are copied into the fields. The dialog
			// keeps working because it uses only the field text.
			cursor.close();
		}
		// super runs for every result, including cancelled ones that skip the block above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
