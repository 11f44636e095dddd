package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Listens to its own TabHost for tab switches and handles every strip button through one onClick
 * switch. The inner adapter classes read outer fields such as myApp, myInstituteID and the open
 * dialogs directly, so they only work while bound to an instance of this activity.
 */
public class MainTab extends TabActivity implements
  TabHost.OnTabChangeListener,
  View.OnClickListener {

  /**
   * Request codes for startActivityForResult. onActivityResult switches on them, and a RESULT_OK
   * for SETTING finishes this activity.
   */
  public static final int MODIFY_DIVISION = 0;
  public static final int MODIFY_STUDENT = 1;
  public static final int SETTING = 2;

  /**
   * Set from getTabHost in onCreate. onTabChanged reads it to recolour the four indicator buttons
   * by the current index.
   */
  TabHost mTab;

  /**
   * True while the extra button rows are shown. The btnmor_icon handler flips it after swapping
   * row visibility and the icon, and onCreate resets it with every row hidden.
   */
  boolean bMoreButtons = false;

  /**
   * Number of macros known to exist. getMacro sets it from the fetched list, the add handler
   * raises it after each insert, and delete lowers it. The add button refuses new entries once it
   * reaches 20, so it must stay in step with macrolist.
   */
  private int m_length = 0;
  /**
   * Built anew by showMacroDialog on each open. Handler message 4 and macro row taps reach back
   * into it.
   */
  Dialog macroDialog = null;
  /**
   * Set when Handler message 3 arrives, just before the macro dialog is shown.
   */
  boolean bGotMacro = false;
  EditText macroInput;
  /**
   * Macros shown in the macro dialog. getMacro replaces the list on each non-empty fetch. New
   * entries are inserted at index 0 with ID -1 until the server returns their real ID.
   */
  ArrayList < MacroData > macrolist;

  /**
   * Selected student IDs joined with underscores, for example 12_40_7. The pay-alarm send button
   * and gather_and_test rebuild it, and worker threads that post alarms or attendance read it
   * afterwards.
   */
  String multi_studentID = "";
  /**
   * One progress indicator reference shared by every operation. Each action replaces it with a new
   * instance before starting, and the matching UI callback stops it through this field.
   */
  SnsProgress mSnsProgress = null;

  Dialog feedbackDialog = null;
  /**
   * Row count kept from the latest feedback page. When more than 15 rows come back, another page
   * exists and the count is reduced to 15 before parsing.
   */
  int f_length;
  boolean bHasMoreFeedback = false;
  /**
   * Cursor for the next feedback page: the date-time and content ID of the last kept row. Both are
   * sent with the More request.
   */
  String lastFeedbackDate = "";
  int lastFeedbackContentID = -1;
  /**
   * Adapter over flist, created in showFeedbackDialog. The More handler appends to flist and then
   * notifies this adapter.
   */
  public feedbackListAdapter flistAdapter;
  ArrayList < FeedbackData > flist;

  Dialog writingDialog = null;
  /**
   * Row count of the current writing page, capped at 15 the same way as f_length.
   */
  int w_length;
  boolean bHasMoreWriting = false;
  /**
   * Content ID of the last kept writing row, sent as the paging cursor; -1 until a page with more
   * rows arrives.
   */
  int lastWritingContentID = -1;
  /**
   * Adapter over wlist, created in showWritingDialog and notified after More appends rows.
   */
  public writingListAdapter wlistAdapter;
  ArrayList < WritingData > wlist;

  Dialog surveyDialog = null;
  /**
   * Row count of the current survey page, capped at 15 like the other pages.
   */
  int su_length;
  boolean bHasMoreSurvey = false;
  /**
   * Survey ID of the last kept survey row, sent as the paging cursor for More.
   */
  int lastSurveyContentID = -1;
  /**
   * Adapter over sulist, created in showSurveyDialog and notified after More appends rows.
   */
  public surveyListAdapter sulistAdapter;
  ArrayList < SurveyData > sulist;

  /**
   * List views inside the reply-layout dialogs. The feedback, writing and survey dialogs all
   * inflate the same layout and look up the same R.id.ReplyList.
   */
  ListView flistview = null;
  ListView wlistview = null;
  ListView sulistview = null;

  Dialog qnaDialog = null;
  /**
   * Row count of the current Q&A page, capped at 15 like the others.
   */
  int q_length;
  boolean bHasMoreQna = false;
  /**
   * Message ID of the last kept Q&A row, sent as the paging cursor for More.
   */
  int lastQnaID = -1;
  /**
   * Adapter over qnalist, created in showQnaDialog. More appends to qnalist and notifies it.
   */
  public QnaListAdapter qnalistAdapter;
  ArrayList < QnaData > qnalist;
  ListView qnalistview = null;

  /**
   * Dialog for sending a free-text inquiry with contact details. showAskb2 builds a new one on
   * each open.
   */
  Dialog askb2Dialog = null;
  EditText askb2Input;

  /**
   * Identity of the signed-in institute and manager; -1 means not supplied. On a fresh start the
   * values come from the launching Intent, and after recreation they come from the saved Bundle.
   */
  public int myInstituteID = -1;
  public int myManagerID = -1;
  /**
   * Student cap checked by assignMember. The default 10 applies only when neither the Intent nor
   * the Bundle carries one.
   */
  public int myInstituteLimit = 10;
  public String myInstituteStartDate = "201312";
  /**
   * Roster XML taken from the application object at start and after member or division edits.
   * setList parses it into list.
   */
  String student_data_xml = "";
  /**
   * Division XML whose elements carry the ID at attribute 0 and the name at 1. Every list builder
   * creates one group per element from it.
   */
  String divisionInfo = "";
  /**
   * Created at the end of onCreate. Worker threads post numbered messages here so toasts, alerts
   * and adapter refreshes run on the UI thread.
   */
  Handler handler = null;
  AndromedaApplication myApp = null;

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves this activity's fields together with the application-held access key, level and
    // refresh flags. All of them come back from the same keys in onCreate and
    // onRestoreInstanceState.
    super.onSaveInstanceState(outState);
    outState.putInt("InstituteID", myInstituteID);
    outState.putString("divisionInfo", divisionInfo);
    outState.putInt("InstituteLimit", myInstituteLimit);
    outState.putString("InstituteStartDate", myInstituteStartDate);
    outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
    outState.putInt("ManagerID", myManagerID);
    outState.putInt("iLevel", myApp.iLevel);
    outState.putString("student_data", student_data_xml);

    // The short keys map to application flags: b0c holds b0d_refresh, b1c holds b1d_refresh and
    // b3c holds b3d_refresh, while b0s and b3s keep their own names.
    outState.putBoolean("b0c", myApp.b0d_refresh);
    outState.putBoolean("b1c", myApp.b1d_refresh);
    outState.putBoolean("b3c", myApp.b3d_refresh);
    outState.putBoolean("b0s", myApp.b0s_refresh);
    outState.putBoolean("b3s", myApp.b3s_refresh);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Runs after onCreate has already read this Bundle. It repeats those fields, except the roster
    // XML, and adds the five refresh flags and t_divisionInfo, which onCreate does not set.
    super.onRestoreInstanceState(savedInstanceState);
    myInstituteID = savedInstanceState.getInt("InstituteID", -1);
    divisionInfo = savedInstanceState.getString("divisionInfo");
    // Missing keys fall back to the current value, so an absent limit keeps whatever onCreate
    // read.
    myInstituteLimit = savedInstanceState.getInt("InstituteLimit", myInstituteLimit);
    myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
    myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
    myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
    myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);

    myApp.b0d_refresh = savedInstanceState.getBoolean("b0c", myApp.b0d_refresh);
    myApp.b1d_refresh = savedInstanceState.getBoolean("b1c", myApp.b1d_refresh);
    myApp.b3d_refresh = savedInstanceState.getBoolean("b3c", myApp.b3d_refresh);
    myApp.b0s_refresh = savedInstanceState.getBoolean("b0s", myApp.b0s_refresh);
    myApp.b3s_refresh = savedInstanceState.getBoolean("b3s", myApp.b3s_refresh);

    // Keeps the application's copy of the division XML equal to this screen's, so other screens
    // that read t_divisionInfo see the same divisions.
    myApp.t_divisionInfo = divisionInfo;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Another screen sets btd_refresh after changing divisions. The new XML is taken from the
    // application and the roster is regrouped, then the flag is cleared so the regrouping runs
    // once.
    if (myApp.btd_refresh == true) {
      divisionInfo = myApp.t_divisionInfo;
      myApp.btd_refresh = false;
      setList(student_data_xml);
    }

    // Unread counters in the private preferences choose the badge variant of the reply and chat
    // buttons: any positive count shows the _n drawable and zero shows the plain one. showReply
    // and showQna reset these counters to 0.
    SharedPreferences pref = getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);
    int RP = pref.getInt("NEW_REPLY", 0);
    int QNA = pref.getInt("NEW_QNA", 0);

    if (RP > 0) {
      ((Button) findViewById(R.id.btnReply)).setBackgroundResource(R.drawable.sel_reply_n);
    } else {
      ((Button) findViewById(R.id.btnReply)).setBackgroundResource(R.drawable.sel_reply);
    }

    if (QNA > 0) {
      ((Button) findViewById(R.id.btnChat)).setBackgroundResource(R.drawable.sel_chatting_n);
    } else {
      ((Button) findViewById(R.id.btnChat)).setBackgroundResource(R.drawable.sel_chatting);
    }
  }

  /**
   * Asks the package manager for every MAIN/LAUNCHER activity and returns the first one whose
   * package equals this app's, ignoring case. It returns null when none matches, and setInstBadge
   * then skips the broadcast.
   */
  public static String getLauncherClassName(Context context) {
    final PackageManager pm = context.getPackageManager();
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    final List < ResolveInfo > resolveInfos = pm.queryIntentActivities(intent, 0);
    for (ResolveInfo resolveInfo: resolveInfos) {
      String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
      if (pkgName.equalsIgnoreCase(context.getPackageName())) {
        String className = resolveInfo.activityInfo.name;
        return className;
      }
    }

    return null;
  }

  /**
   * Broadcasts the total unread count, NEW_QNA plus NEW_REPLY, tagged with this package and its
   * launcher class for launchers that listen for that action. For example, 2 unread questions and
   * 3 unread replies send a count of 5, and both zero sends 0.
   */
  public void setInstBadge(SharedPreferences pref) {
    final String launcherClassName = getLauncherClassName(this);
    if (null == launcherClassName) {
      return;
    }

    int QNA = pref.getInt("NEW_QNA", 0);
    int RP = pref.getInt("NEW_REPLY", 0);
    int count = QNA + RP;
    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count_package_name", getPackageName());
    intent.putExtra("badge_count_class_name", launcherClassName);
    intent.putExtra("badge_count", count);
    // Above GINGERBREAD_MR1, this flag lets the broadcast reach packages in the stopped state,
    // which broadcasts skip by default.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
      intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    sendBroadcast(intent);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Reads identity from the Intent on a fresh start or from the Bundle on recreation. It then
    // builds four tabs that each host an activity, wires the button strip, and creates the Handler
    // that worker threads post to.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.maintab_up);

    myApp = (AndromedaApplication) getApplication();

    mTab = getTabHost();

    // A fresh launch takes the roster XML from the application object and the rest from the
    // Intent. Recreation takes everything from the Bundle, including the application's access key
    // and level.
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      if (intent != null) {
        // The roster XML is handed over through the application object, not the Intent, so the
        // launching screen has to store it there before this activity starts.
        student_data_xml = myApp.t_student_data_xml;
        myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
        myInstituteLimit = intent.getIntExtra("InstituteLimit", myInstituteLimit);
        myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
        divisionInfo = intent.getStringExtra("divisionInfo");
        myManagerID = intent.getIntExtra("ManagerID", myManagerID);
      }
    } else {
      student_data_xml = savedInstanceState.getString("student_data");
      myInstituteID = savedInstanceState.getInt("InstituteID", -1);
      divisionInfo = savedInstanceState.getString("divisionInfo");
      myInstituteLimit = savedInstanceState.getInt("InstituteLimit", myInstituteLimit);
      myInstituteStartDate = savedInstanceState.getString("InstituteStartDate");
      myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
      myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
      myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
    }

    Intent iInstitute = getIntent();
    Intent it;
    Button b;
    LinearLayout.LayoutParams lp;

    // Each tab gets its own Intent carrying the identity its hosted activity reads. Only the first
    // tab, Main, also receives the limit and start date.
    it = new Intent(this, Main.class);
    it.putExtra("InstituteID", myInstituteID);
    it.putExtra("InstituteLimit", myInstituteLimit);
    it.putExtra("InstituteStartDate", myInstituteStartDate);
    it.putExtra("divisionInfo", divisionInfo);
    it.putExtra("ManagerID", myManagerID);

    // A plain Button serves as the tab indicator so onTabChanged can swap its background image.
    // Weight 1 is set on the same params object the button already holds.
    b = new Button(this);
    b.setBackgroundResource(R.drawable.inews);
    b.setText("Students");
    lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
    b.setLayoutParams(lp);
    lp.weight = 1;

    mTab.addTab(mTab
      .newTabSpec(getResources().getString(R.string.myphoto))
      .setIndicator(b)
      .setContent(it));

    // Second tab: the group list, with institute, division XML and manager.
    it = new Intent(this, GroupListViewActivity.class);
    it.putExtra("InstituteID", myInstituteID);
    it.putExtra("divisionInfo", divisionInfo);
    it.putExtra("ManagerID", myManagerID);

    b = new Button(this);
    b.setBackgroundResource(R.drawable.bbs2);
    b.setText(R.string.divisionphoto);
    lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
    b.setLayoutParams(lp);
    lp.weight = 1;

    mTab.addTab(mTab
      .newTabSpec(getResources().getString(R.string.divisionphoto))
      .setIndicator(b)
      .setContent(it));

    // The bulletin tab passes list type 2. The menu button in onClick opens the same activity with
    // type 20.
    it = new Intent(this, BulletinListAdmin.class);
    it.putExtra("InstituteID", myInstituteID);
    it.putExtra("BulletinListType", 2);

    b = new Button(this);
    b.setBackgroundResource(R.drawable.bbs2);
    b.setText(R.string.bulletinphoto);
    lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
    b.setLayoutParams(lp);
    lp.weight = 1;

    mTab.addTab(mTab
      .newTabSpec(getResources().getString(R.string.bulletinphoto))
      .setIndicator(b)
      .setContent(it));

    // Fourth tab: multi-select, with institute, division XML and manager.
    it = new Intent(this, MultiSelectActivity.class);
    it.putExtra("InstituteID", myInstituteID);
    it.putExtra("divisionInfo", divisionInfo);
    it.putExtra("ManagerID", myManagerID);

    b = new Button(this);
    b.setBackgroundResource(R.drawable.bbs2);
    b.setText(R.string.selectivephoto);
    lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.FILL_PARENT);
    b.setLayoutParams(lp);
    lp.weight = 1;

    mTab.addTab(mTab
      .newTabSpec(getResources().getString(R.string.selectivephoto))
      .setIndicator(b)
      .setContent(it));

    // The first addTab already made tab 0 current, and setCurrentTab(0) does not notify when the
    // index is unchanged. onTabChanged is therefore called directly to paint the initial
    // selection.
    mTab.setOnTabChangedListener(this);
    mTab.setCurrentTab(0);
    onTabChanged("");

    // The extra rows start hidden, matching bMoreButtons false, and the same onClick handler
    // serves every strip button.
    bMoreButtons = false;
    ((LinearLayout) findViewById(R.id.mor_button)).setVisibility(View.GONE);
    ((LinearLayout) findViewById(R.id.mor_button2)).setVisibility(View.GONE);
    ((LinearLayout) findViewById(R.id.mor_button3)).setVisibility(View.GONE);

    ((Button) findViewById(R.id.btnReply)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnmor_icon)).setOnClickListener(this);

    ((Button) findViewById(R.id.btnAdd)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnMember)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnInfo)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnCheck)).setOnClickListener(this);

    ((Button) findViewById(R.id.btnSub)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnScheduler_new)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnChat)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnSetting)).setOnClickListener(this);

    ((Button) findViewById(R.id.btnAskb2)).setOnClickListener(this);

    ((Button) findViewById(R.id.btnWriting)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnVote)).setOnClickListener(this);

    // Bit 1 of the customization mask hides the chat button. INVISIBLE keeps its space in the
    // strip, so the other buttons do not shift.
    if ((myApp.Customization & 1) > 0) {
      ((Button) findViewById(R.id.btnChat)).setVisibility(View.INVISIBLE);
    }

    ((Button) findViewById(R.id.btnPay)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnPayNew)).setOnClickListener(this);

    // Bit 0x20 shows the menu button and gives it the shared listener, and in onClick it also
    // allows the third extra row. Without the bit, the button stays INVISIBLE and gets no
    // listener.
    if ((myApp.Customization & 0x20) > 0) {
      ((Button) findViewById(R.id.btnMenu)).setVisibility(View.VISIBLE);
      ((Button) findViewById(R.id.btnMenu)).setOnClickListener(this);
    } else {
      ((Button) findViewById(R.id.btnMenu)).setVisibility(View.INVISIBLE);
    }

    // Message codes: 0 and 7 do nothing; 10, 1000, 1001 and 1002 show toasts; 5 shows the
    // network-failure alert; 4 re-enables the macro add button and refreshes the macro list; 3
    // opens the macro dialog; 150 refreshes the expandable list adapter.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
          break;

        case 10:
          Toast.makeText(
            MainTab.this,
            "message " + getResources().getString(R.string.save),
            Toast.LENGTH_SHORT).show();

          break;

        case 1000: // save
          Toast.makeText(
            MainTab.this,
            getResources().getString(R.string.savesuccess),
            Toast.LENGTH_SHORT).show();
          break;

        case 1001: // send
          Toast.makeText(
            MainTab.this,
            getResources().getString(R.string.sendsuccess),
            Toast.LENGTH_SHORT).show();
          break;

        case 1002: // modify
          Toast.makeText(
            MainTab.this,
            getResources().getString(R.string.successtomodify),
            Toast.LENGTH_SHORT).show();
          break;

        case 5:
          AlertDialogBuilder db = new AlertDialogBuilder(MainTab.this);
          db.setTitle("Warning")
            .setMessage(
              getResources().getString(R.string.networkfail))
            .setPositiveButton(
              getResources().getString(R.string.confirm),
              null).show();
          break;

        // Sent when a macro insert finishes, successful or not. It expects macroDialog to still be
        // the dialog whose add button was disabled.
        case 4:
          ((Button) macroDialog.findViewById(R.id.btnAdd))
            .setEnabled(true);
          macrolistAdapter.notifyDataSetChanged();
          break;
        // Sent by getMacro once macrolist has been rebuilt, so the dialog is only built after its
        // data exists.
        case 3:
          bGotMacro = true;
          showMacroDialog();
          break;
        // Refreshes whichever expandable adapter mlistAdapter currently holds; the adapter is
        // given this Handler when it is created.
        case 150:
          mlistAdapter.notifyDataSetChanged();
          break;
        case 7:
          break;
        }
      }
    };
  }

  @Override
  public void onTabChanged(String arg0) {
    // Ignores its argument and reads the current index instead. The selected tab gets its _tap
    // drawable and the other three get _tap_d. Any index above 2 falls to the last branch and is
    // painted as the fourth tab.
    if (mTab.getCurrentTab() == 0) {
      ((Button) mTab.getTabWidget().getChildAt(0))
        .setBackgroundResource(R.drawable.inews_tap);
      ((Button) mTab.getTabWidget().getChildAt(1))
        .setBackgroundResource(R.drawable.bbs2_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(2))
        .setBackgroundResource(R.drawable.notice_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(3))
        .setBackgroundResource(R.drawable.choice_tap_d);
    } else if (mTab.getCurrentTab() == 1) {
      ((Button) mTab.getTabWidget().getChildAt(0))
        .setBackgroundResource(R.drawable.inews_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(1))
        .setBackgroundResource(R.drawable.bbs2_tap);
      ((Button) mTab.getTabWidget().getChildAt(2))
        .setBackgroundResource(R.drawable.notice_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(3))
        .setBackgroundResource(R.drawable.choice_tap_d);
    } else if (mTab.getCurrentTab() == 2) {
      ((Button) mTab.getTabWidget().getChildAt(0))
        .setBackgroundResource(R.drawable.inews_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(1))
        .setBackgroundResource(R.drawable.bbs2_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(2))
        .setBackgroundResource(R.drawable.notice_tap);
      ((Button) mTab.getTabWidget().getChildAt(3))
        .setBackgroundResource(R.drawable.choice_tap_d);
    } else { // fourth tab
      ((Button) mTab.getTabWidget().getChildAt(0))
        .setBackgroundResource(R.drawable.inews_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(1))
        .setBackgroundResource(R.drawable.bbs2_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(2))
        .setBackgroundResource(R.drawable.notice_tap_d);
      ((Button) mTab.getTabWidget().getChildAt(3))
        .setBackgroundResource(R.drawable.choice_tap);
    }
  }

  /**
   * Starts Helper.manageCache on a separate thread before the superclass teardown. The Runnable
   * holds this activity as its Context while it runs.
   */
  @Override
  public void onDestroy() {
    (new Thread(clean)).start();
    super.onDestroy();
  }

  public Runnable clean = new Runnable() {
    @Override
    public void run() {
      Helper.manageCache(MainTab.this);
    }
  };

  /**
   * Dispatches every strip button by view ID. Level 3 users get a no-privilege alert instead of
   * writing, payment, sub-manager and division-add actions. The other buttons open dialogs built
   * further down this class or start activities with identity extras.
   */
  public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
    case R.id.btnChat:
      showQna();
      break;
    case R.id.btnReply:
      showReply();
      break;
    case R.id.btnVote:
      showSurveyList();
      break;
    case R.id.btnWriting:
      // Level 3 gets the no-privilege alert instead of the list. showWritingList itself only
      // queries the server for level 1.
      if (myApp.iLevel == 3) {
        AlertDialogBuilder db = new AlertDialogBuilder(MainTab.this);
        db.setTitle(getResources().getString(R.string.info))
          .setMessage(getResources().getString(R.string.nopriv))
          .setPositiveButton(
            getResources().getString(R.string.confirm),
            null).show();
      } else
        showWritingList();
      break;
    case R.id.btnMenu:
      {
        // Menu button: bulletin list with type 20. It only has a listener when bit 0x20 is set.
        Intent it = new Intent(MainTab.this, BulletinListAdmin.class);
        it.putExtra("InstituteID", myInstituteID);
        it.putExtra("BulletinListType", 20);
        startActivity(it);
      }
      break;
    case R.id.btnSetting:
      // Started for a result so that a RESULT_OK from settings finishes this screen in
      // onActivityResult.
      intent = new Intent(MainTab.this, SettingViewActivity.class);
      intent.putExtra("InstituteID", myInstituteID);
      startActivityForResult(intent, SETTING);
      break;
    case R.id.btnmor_icon:
      // Toggles the extra rows. The third row is shown only with bit 0x20 but is hidden on
      // collapse regardless, and the icon switches between the open and close images.
      if (bMoreButtons == true) {
        ((LinearLayout) findViewById(R.id.mor_button)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.mor_button2)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.mor_button3)).setVisibility(View.GONE);
        v.setBackgroundResource(R.drawable.mor_icon);
      } else {
        ((LinearLayout) findViewById(R.id.mor_button)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.mor_button2)).setVisibility(View.VISIBLE);
        if ((myApp.Customization & 0x20) > 0) {
          ((LinearLayout) findViewById(R.id.mor_button3)).setVisibility(View.VISIBLE);
        }
        v.setBackgroundResource(R.drawable.clo_icon);
      }
      // Same as negating the flag; it runs after the visibility change, so the branch above tests
      // the old state.
      bMoreButtons = (bMoreButtons == true) ? false : true;
      break;

    case R.id.btnAskb2:
      showAskb2();
      break;
    case R.id.btnPay:

      // Payment menu: level 3 is refused and returns before any dialog is built.
      if (myApp.iLevel == 3) {
        AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
        a.setTitle(
          getResources().getString(R.string.info))
          .setMessage(
            getResources().getString(R.string.nopriv))
          .setPositiveButton(
            getResources().getString(R.string.confirm), null).show();
        return;
      }

      String[] item;

      // Bit 0x40 adds a sixth item whose position 5 matches case 5 below. Item order and case
      // numbers must stay in step, because the click handler switches on the position.
      if ((myApp.Customization & 0x40) > 0) {
        item = new String[] {
          getResources().getString(R.string.payment),
          getResources().getString(R.string.payalarm),
          getResources().getString(R.string.paydate),
          getResources().getString(R.string.payamount),
          getResources().getString(R.string.paymessage),
          "결제자 정보 설정"
        };
      } else {
        item = new String[] {
          getResources().getString(R.string.payment),
          getResources().getString(R.string.payalarm),
          getResources().getString(R.string.paydate),
          getResources().getString(R.string.payamount),
          getResources().getString(R.string.paymessage)
        };
      }

      new AlertDialogBuilder(MainTab.this)
        .setTitle(getResources().getString(R.string.paymenu))
        .setItems(item, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String url;
            Intent it;
            switch (which) {
            case 0://payment
              // Calendar.MONTH is zero-based, so the URL gets mon + 1. In January MONTH is 0 and
              // the page receives month=1.
              java.util.Calendar aCal = java.util.Calendar.getInstance();
              int year = aCal.get(java.util.Calendar.YEAR);
              int mon = aCal.get(java.util.Calendar.MONTH);
              // Relative page path plus access key, institute, level and manager, with iname left
              // empty. InfoView receives the whole string as its URL extra.
              url = "m/paymentmanage.php?showtitle=0&k=" + myApp.myInstituteAccessKey +
                "&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel +
                "&mid=" + myManagerID + "&year=" + String.valueOf(year) + "&month=" + String.valueOf(mon + 1) + "&iname=";
              it = new Intent(MainTab.this, InfoView.class);
              it.putExtra("URL", url);

              startActivity(it);

              break;
            case 1: // payalarm
              // The pay alarm is built natively by showPayAlarm, while the other items open web
              // pages in InfoView.
              showPayAlarm();
              break;
            case 2: // paydate
              // Payment-date page, using the same query parameters as the payment page but without
              // year and month.
              url = "m/paydatemanage.php?showtitle=0&k=" + myApp.myInstituteAccessKey +
                "&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel +
                "&mid=" + myManagerID + "&iname=";
              it = new Intent(MainTab.this, InfoView.class);
              it.putExtra("URL", url);

              startActivity(it);

              break;
            case 3:
              // Payment-amount page with the same parameters.
              url = "m/payamountmanage.php?showtitle=0&k=" + myApp.myInstituteAccessKey +
                "&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel +
                "&mid=" + myManagerID + "&iname=";
              it = new Intent(MainTab.this, InfoView.class);
              it.putExtra("URL", url);

              startActivity(it);

              break;

            case 4: // 결재메시지
              url = "m/paymessage.php?showtitle=0&k=" + myApp.myInstituteAccessKey +
                "&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel +
                "&mid=" + myManagerID + "&iname=";
              it = new Intent(MainTab.this, InfoView.class);
              it.putExtra("URL", url);
              startActivity(it);
              break;

            case 5: // 결제자 정보 설정
              url = "m/payerinfo.php?showtitle=0&k=" + myApp.myInstituteAccessKey +
                "&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel +
                "&mid=" + myManagerID + "&iname=";
              it = new Intent(MainTab.this, InfoView.class);
              it.putExtra("URL", url);
              startActivity(it);
              break;

            default:
              break;
            }
          }
        }).setNegativeButton(
          getResources().getString(R.string.cancel), null).show();
      break;
    case R.id.btnPayNew:
      // Without bit 0x80, a dialog offers an application form that opens in the browser through
      // ACTION_VIEW. With the bit set, the payment page loads in InfoView with the access key and
      // a hideback flag.
      if ((myApp.Customization & 0x80) == 0) {
        new AlertDialogBuilder(MainTab.this)
          .setTitle(getResources().getString(R.string.info))
          .setMessage("베타서비스 중입니다.\n신청서를 작성하시겠습니까?")
          .setPositiveButton(
            "작성",
            new DialogInterface.OnClickListener() {
              public void onClick(
                DialogInterface dialog,
                int which) {
                String url;
                Intent it;
                url =
                  "https://forms.gle/FORM_ID";
                it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(it);
                dialog.dismiss();
              }
            }
          ).setNegativeButton(
            getResources().getString(R.string.cancel),
            null
          ).show();
      } else {
        String url;
        Intent it;

        url = "../paysystem/payment/paysystem.php?hideback=1&key=" +
          myApp.myInstituteAccessKey + "&returnUrl=";

        it = new Intent(MainTab.this, InfoView.class);
        it.putExtra("URL", url);

        startActivity(it);
      }
      break;
    case R.id.btnScheduler_new:
      {
        String url;
        Intent it;
        // Calendar page opened editable in mobile mode. The institute name is appended as it
        // stands and td is left empty, and InfoView also receives InfoType 0 and ForceBack true.
        url = "calendarviewall.php?isEditable=1&isMobile=1&isReturnable=0&returnUrl=&iid=" +
          myInstituteID +
          "&ilevel=" + myApp.iLevel + "&k=" + myApp.myInstituteAccessKey +
          "&mid=" + myManagerID + "&iname=" + myApp.myInstituteName + "&td=";

        it = new Intent(MainTab.this, InfoView.class);
        it.putExtra("InfoType", 0);
        it.putExtra("URL", url);
        it.putExtra("ForceBack", true);
        startActivity(it);
      }
      break;
    case R.id.btnCheck:
      // Opens the attendance dialog; its data is fetched first, in the background.
      showCSDialog();
      break;
    case R.id.btnInfo:
      // The server address string is tested for a marker. When it matches, an external page opens
      // in the browser; otherwise InfoTab opens with the institute ID and start date.
      if (("http://db.example").contains("server8")) {
        Intent ktalk = new Intent(Intent.ACTION_VIEW, Uri.parse("http://story.example/set"));
        startActivity(ktalk);
      } else {
        Intent i = new Intent(MainTab.this, InfoTab.class);
        i.putExtra("InstituteID", myInstituteID);
        i.putExtra("InstituteStartDate", myInstituteStartDate);
        startActivity(i);
      }

      break;
    case R.id.btnSub:
      if (myApp.iLevel == 3) {
        AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
        a.setTitle(getResources().getString(R.string.info))
          .setMessage(getResources().getString(R.string.nopriv))
          .setPositiveButton(getResources().getString(R.string.confirm), null).show();
        return;
      }

      // Sub-manager management receives the institute ID and the division XML.
      intent = new Intent(MainTab.this, ManagerManageActivity.class);
      intent.putExtra("InstituteID", myInstituteID);
      intent.putExtra("divisionInfo", divisionInfo);
      startActivity(intent);
      break;
    case R.id.btnMember:
      // assignMember checks the student count against the limit before opening MemberAssign.
      assignMember();
      break;
    case R.id.btnAdd:
      if (myApp.iLevel == 3) {
        AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
        a.setTitle(getResources().getString(R.string.info))
          .setMessage(getResources().getString(R.string.nopriv))
          .setPositiveButton(getResources().getString(R.string.confirm), null).show();
        return;
      }
      // Started for MODIFY_DIVISION. On RESULT_OK, onActivityResult reloads the divisions and
      // raises every refresh flag.
      Intent iGroup = new Intent(this, GroupAdd.class);
      iGroup.putExtra("InstituteID", myInstituteID);
      iGroup.putExtra("divisionInfo", divisionInfo);
      iGroup.putExtra("ManagerID", myManagerID);
      startActivityForResult(iGroup, MODIFY_DIVISION);
      break;
    }
  }

  /**
   * Builds a dialog with message and contact fields. Send shows progress and joins contact and
   * message with a newline; on a worker it URL-encodes that text and an agent string of platform,
   * level, institute and manager, then calls DBHandler.SendAskb2. The UI thread then stops
   * progress and closes the dialog.
   */
  void showAskb2() {
    // Skips building anything when the activity is finishing, since a dialog would have no live
    // window to attach to.
    if (isFinishing())
      return;

    LayoutInflater li = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.askb2, null);

    Button b = (Button) v.findViewById(R.id.btnClose);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        askb2Dialog.dismiss();
      }
    });

    askb2Input = (EditText) v.findViewById(R.id.askb2Input);

    EditText caskb2Input = (EditText) v.findViewById(R.id.askb2Contact);

    b = (Button) v.findViewById(R.id.btnSendb2);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSnsProgress = new SnsProgress(MainTab.this);
        mSnsProgress.start();

        // Read on the UI thread before the worker starts, so the worker sends a fixed copy of both
        // fields.
        final String f_report = caskb2Input.getText().toString() + "\n"
          + askb2Input.getText().toString();

        Thread t = new Thread(new Runnable() {

          @Override
          public void run() {
            // For a level-1 user of institute 57 with no manager, the agent is android 1 57 -1
            // before encoding. URLEncoder turns each space into a plus sign.
            String agent = "android " + myApp.iLevel + " " + myInstituteID + " " + myManagerID;
            try {
              // UTF-8 is a charset every Java runtime must support, so the empty catch only
              // satisfies the checked exception.
              agent = URLEncoder.encode(agent, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            String rep = f_report;
            try {
              rep = URLEncoder.encode(rep, "UTF-8");
            } catch (UnsupportedEncodingException e){
            }

            DBHandler.SendAskb2("http://db.example", agent, rep);

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mSnsProgress.stop();
                askb2Dialog.dismiss();
              }
            });
          }
        });
        t.start();
      }
    });

    // Attributes are copied from the new window before show() and written back after it. The
    // transparent background leaves only the inflated layout visible, and the same sequence closes
    // every dialog builder in this class.
    askb2Dialog = new Dialog(this);
    askb2Dialog.setContentView(v);

    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
    lparams.copyFrom(askb2Dialog.getWindow().getAttributes());

    askb2Dialog.show();

    Window window = askb2Dialog.getWindow();
    window.setAttributes(lparams);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Clears the unread Q&A counter first, updating the launcher badge only if it was nonzero, and
   * resets the chat button image. A worker then fetches the first page, by institute ID for level
   * 1 or by manager ID for level 3, asking for 16 rows. An empty response means network failure
   * and an empty node list means no contents; otherwise up to 15 rows become qnalist and
   * showQnaDialog runs on the UI thread.
   */
  void showQna() {
    SharedPreferences pref =
      getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);
    SharedPreferences.Editor e = pref.edit();
    boolean bNewQna = pref.getInt("NEW_QNA", 0) > 0 ? true : false;
    // commit() writes synchronously, so setInstBadge reads the cleared value and the badge then
    // counts only unread replies.
    e.putInt("NEW_QNA", 0);
    e.commit();
    if (bNewQna == true) {
      setInstBadge(pref);
    }

    ((Button) findViewById(R.id.btnChat)).setBackgroundResource(R.drawable.sel_chatting);

    mSnsProgress = new SnsProgress(this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        String result = "";
        // Any level other than 1 or 3 leaves result empty and ends in the network-failure alert.
        if (myApp.iLevel == 1) {
          result = DBHandler.SelectQnaList("http://db.example",
            myInstituteID, true, -1, 16, myApp.iLevel);
        } else if (myApp.iLevel == 3) {
          result = DBHandler.SelectQnaList("http://db.example",
            myManagerID, true, -1, 16, myApp.iLevel);
        }
        if (result.length() == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(R.string.networkfail))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
          return;
        }

        try {
          // Parse errors and non-numeric attributes throw into the catch at the end, which shows
          // the no-contents alert.
          NodeList nl = Helper.getXMLNodeList(result);
          if (nl == null || nl.getLength() == 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mSnsProgress.stop();
                AlertDialogBuilder db =
                  new AlertDialogBuilder(MainTab.this);
                db.setTitle("Warning").setMessage(
                  getResources().getString(
                    R.string.nocontents))
                  .setPositiveButton(
                    getResources().getString(
                      R.string.confirm), null)
                  .show();
              }
            });
            return;
          }

          q_length = nl.getLength();

          // Of the 16 rows requested, a 16th row only signals that another page exists. For
          // example, 16 returned rows show 15 with bHasMoreQna true, while 9 rows show all 9 and
          // the dialog hides its More button.
          if (q_length > 15) {
            bHasMoreQna = true;
            q_length--;
          } else {
            bHasMoreQna = false;
          }

          qnalist = new ArrayList < QnaData > ();

          for (int i = 0; i < q_length; i++) {
            // Attributes are read by position 0 to 9 in QnaData constructor order. Positions 0, 2,
            // 4 and 9 must parse as integers, or the whole page falls into the catch.
            NamedNodeMap node = nl.item(i).getAttributes();

            int id = Integer.parseInt(node.item(0).getNodeValue());
            String ms = node.item(1).getNodeValue();
            int sen = Integer.parseInt(node.item(2).getNodeValue());
            String sender = node.item(3).getNodeValue();
            int stu = Integer.parseInt(node.item(4).getNodeValue());
            String student = node.item(5).getNodeValue();
            String dt = node.item(6).getNodeValue();
            String re = node.item(7).getNodeValue();
            String rt = node.item(8).getNodeValue();
            int cnt = Integer.parseInt(node.item(9).getNodeValue());

            QnaData qdata = new QnaData(
              id, ms, sen, sender, stu, student, dt, re, rt, cnt);
            qnalist.add(qdata);
          }

          if (bHasMoreQna == true) {
            // The last kept row, not the dropped 16th, becomes the cursor, so the next request
            // starts right after what is on screen.
            lastQnaID = qnalist.get(qnalist.size() - 1).messageID;
          }

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              showQnaDialog();
            }
          });
        } catch (Exception e) {
          // The progress indicator is stopped before the alert, so any parse or format failure
          // still leaves the screen usable.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();

              bHasMoreFeedback = false;
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(R.string.nocontents))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
        }
      }
    });
    t.start();
  }

  /**
   * Builds the Q&A dialog over qnalist. When bHasMoreQna is set, More fetches the page after
   * lastQnaID on a worker, appends up to 15 rows and notifies the adapter. An empty, short or
   * failed page hides the button.
   */
  void showQnaDialog() {
    if (isFinishing())
      return;

    LayoutInflater li = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.chatting, null);

    Button b = (Button) v.findViewById(R.id.btnClose);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        qnaDialog.dismiss();
      }
    });

    // More is wired only when the first page reported another one; otherwise the button is removed
    // from the layout.
    if (bHasMoreQna == true) {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.VISIBLE);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSnsProgress = new SnsProgress(MainTab.this);
          mSnsProgress.start();

          Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
              String result = "";
              // The level decides whether paging runs by institute or by manager, matching the
              // first request in showQna.
              if (myApp.iLevel == 1) {
                result = DBHandler.SelectQnaList("http://db.example",
                  myInstituteID, false, lastQnaID, 16, myApp.iLevel);
              } else if (myApp.iLevel == 3) {
                result = DBHandler.SelectQnaList("http://db.example",
                  myManagerID, false, lastQnaID, 16, myApp.iLevel);
              }
              if (result.length() == 0) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    // Here v is the clicked More button itself, and findViewById on a view returns
                    // that view when its own ID matches.
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
                return;
              }

              try {
                NodeList nl = Helper.getXMLNodeList(result);
                if (nl == null || nl.getLength() == 0) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      mSnsProgress.stop();
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.GONE);
                    }
                  });
                  return;
                }

                q_length = nl.getLength();

                // Same 16-versus-15 rule as the first page. A short page makes More INVISIBLE, so
                // no further requests can be made.
                if (q_length > 15) {
                  bHasMoreQna = true;
                  q_length--;
                } else {
                  bHasMoreQna = false;

                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.INVISIBLE);
                    }
                  });
                }

                // Rows are collected in a separate list and appended on the UI thread, so the
                // adapter's list only changes on the thread that draws it.
                final ArrayList < QnaData > more = new ArrayList < QnaData > ();
                for (int i = 0; i < q_length; i++) {
                  NamedNodeMap node = nl.item(i).getAttributes();

                  int id = Integer.parseInt(node.item(0).getNodeValue());
                  String ms = node.item(1).getNodeValue();
                  int sen = Integer.parseInt(node.item(2).getNodeValue());
                  String sender = node.item(3).getNodeValue();
                  int stu = Integer.parseInt(node.item(4).getNodeValue());
                  String student = node.item(5).getNodeValue();
                  String dt = node.item(6).getNodeValue();
                  String re = node.item(7).getNodeValue();
                  String rt = node.item(8).getNodeValue();
                  int cnt = Integer.parseInt(node.item(9).getNodeValue());

                  QnaData qdata = new QnaData(
                    id, ms, sen, sender, stu, student, dt, re, rt, cnt);
                  more.add(qdata);
                }

                // The cursor only advances while another page exists; otherwise the button is
                // already hidden.
                if (bHasMoreQna == true) {
                  lastQnaID = more.get(more.size() - 1).messageID;
                }

                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    qnalist.addAll(more);
                    qnalistAdapter.notifyDataSetChanged();
                  }
                });
              } catch (Exception e) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();

                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
              }
            }
          });
          t.start();
        }
      });
    } else {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.GONE);
    }

    // The adapter wraps qnalist itself, so later appends need only notifyDataSetChanged.
    qnalistAdapter = new QnaListAdapter(MainTab.this, qnalist);
    qnalistview = (ListView) v.findViewById(R.id.ChattingList);
    qnalistview.setAdapter(qnalistAdapter);

    qnaDialog = new Dialog(MainTab.this);
    qnaDialog.setContentView(v);

    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
    lparams.copyFrom(qnaDialog.getWindow().getAttributes());

    qnaDialog.show();

    Window window = qnaDialog.getWindow();
    window.setAttributes(lparams);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Fetches the first survey page for the institute, asking for 16 rows with cursor -1. An empty
   * response gives the network-failure alert and no rows gives a no-history alert with an extra
   * line of text. Otherwise up to 15 SurveyData rows fill sulist before showSurveyDialog runs on
   * the UI thread.
   */
  void showSurveyList() {
    mSnsProgress = new SnsProgress(this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        String result = DBHandler.SelectSurveyList("http://db.example",
          myInstituteID, true, 16, -1);
        if (result.length() == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(R.string.networkfail))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
          return;
        }

        try {
          NodeList nl = Helper.getXMLNodeList(result);
          if (nl == null || nl.getLength() == 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mSnsProgress.stop();
                AlertDialogBuilder db =
                  new AlertDialogBuilder(MainTab.this);
                db.setTitle(
                  getResources().getString(R.string.info))
                  .setMessage(getResources().getString(R.string.nohistory)
                    + "\nPC에서 작성 가능합니다.")
                  .setPositiveButton(
                    getResources().getString(R.string.confirm),
                    null).show();
              }
            });
            return;
          }

          su_length = nl.getLength();

          // More than 15 rows means another page: 16 rows keep 15 and set bHasMoreSurvey, while 15
          // or fewer keep every row and clear it.
          if (su_length > 15) {
            bHasMoreSurvey = true;
            su_length--;
          } else {
            bHasMoreSurvey = false;
          }

          sulist = new ArrayList < SurveyData > ();

          for (int i = 0; i < su_length; i++) {
            // Positions 0 and 1 are the integer ID and approval status, and 2 and 3 are the title
            // and date strings.
            NamedNodeMap node = nl.item(i).getAttributes();
            int surveyID =
              Integer.parseInt(node.item(0).getNodeValue());
            int cApprovedStatus =
              Integer.parseInt(node.item(1).getNodeValue());
            String title = node.item(2).getNodeValue();
            String surveyDate = node.item(3).getNodeValue();

            SurveyData sdata = new SurveyData(surveyID, cApprovedStatus,
              title, surveyDate);
            sulist.add(sdata);
          }

          if (bHasMoreSurvey == true) {
            // The ID of the fifteenth kept survey becomes the cursor for the next page.
            lastSurveyContentID = sulist
              .get(sulist.size() - 1).surveyID;
          }

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              showSurveyDialog();
            }
          });
        } catch (Exception e) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();

              bHasMoreWriting = false;
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(
                    R.string.nohistory))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
        }
      }
    });
    t.start();
  }

  /**
   * Same flow as the survey list, but for writings. Only level 1 queries the server, passing the
   * access key; other levels keep an empty result and fall into the network-failure alert.
   */
  void showWritingList() {
    mSnsProgress = new SnsProgress(this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        String result = "";
        if (myApp.iLevel == 1) {
          result = DBHandler.SelectWritingList("http://db.example",
            myInstituteID, true, 16, -1, myApp.myInstituteAccessKey);
        }
        if (result.length() == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(R.string.networkfail))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
          return;
        }

        try {
          NodeList nl = Helper.getXMLNodeList(result);
          if (nl == null || nl.getLength() == 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mSnsProgress.stop();
                AlertDialogBuilder db =
                  new AlertDialogBuilder(MainTab.this);
                db.setTitle("Warning")
                  .setMessage(
                    getResources().getString(
                      R.string.nohistory))
                  .setPositiveButton(
                    getResources().getString(
                      R.string.confirm), null)
                  .show();
              }
            });
            return;
          }

          w_length = nl.getLength();

          // Again 16 requested rows with the 16th kept only as a has-more signal.
          if (w_length > 15) {
            bHasMoreWriting = true;
            w_length--;
          } else {
            bHasMoreWriting = false;
          }

          wlist = new ArrayList < WritingData > ();

          // Sixteen attributes at positions 0 to 15 are read in WritingData constructor order.
          // Positions 1, 2, 5, 6, 7, 10 and 11 must parse as integers.
          for (int i = 0; i < w_length; i++) {
            NamedNodeMap node = nl.item(i).getAttributes();
            String ct = node.item(0).getNodeValue();
            int ai = Integer.parseInt(node.item(1).getNodeValue());
            int rt = Integer.parseInt(node.item(2).getNodeValue());
            String rct = node.item(3).getNodeValue();
            String contents = node.item(4).getNodeValue();
            int st = Integer.parseInt(node.item(5).getNodeValue());
            int ss = Integer.parseInt(node.item(6).getNodeValue());
            int lt = Integer.parseInt(node.item(7).getNodeValue());
            String lct = node.item(8).getNodeValue();
            String gn = node.item(9).getNodeValue();
            int sc = Integer.parseInt(node.item(10).getNodeValue());
            int cc = Integer.parseInt(node.item(11).getNodeValue());
            String sd = node.item(12).getNodeValue();
            String n = node.item(13).getNodeValue();// filename
            String atcs = node.item(14).getNodeValue();
            String atcp = node.item(15).getNodeValue();

            WritingData wdata = new WritingData(
              ct, ai, rt, rct, contents,
              st, ss, lt,
              lct, gn, sc, cc,
              sd, n, atcs, atcp);
            wlist.add(wdata);
          }

          if (bHasMoreWriting == true) {
            // The content ID of the last kept writing is the cursor sent by More.
            lastWritingContentID = wlist
              .get(wlist.size() - 1).contentID;
          }

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              showWritingDialog();
            }
          });
        } catch (Exception e) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();

              bHasMoreWriting = false;
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(
                    R.string.nohistory))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
        }
      }
    });
    t.start();
  }

  /**
   * Clears the unread reply counter and badge the same way showQna does, then fetches the first
   * feedback page. Level 1 queries by institute and level 3 by manager, both with the access key,
   * an empty date and content ID -1 as the starting cursor.
   */
  void showReply() {
    SharedPreferences pref =
      getSharedPreferences("STUDYII1073", Activity.MODE_PRIVATE);
    SharedPreferences.Editor e = pref.edit();
    boolean bReply = pref.getInt("NEW_REPLY", 0) > 0 ? true : false;
    e.putInt("NEW_REPLY", 0);
    e.commit();
    if (bReply == true) {
      setInstBadge(pref);
    }

    ((Button) findViewById(R.id.btnReply)).setBackgroundResource(R.drawable.sel_reply);

    mSnsProgress = new SnsProgress(this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        String result = "";
        if (myApp.iLevel == 1) {
          result = DBHandler.SelectFeedbackWithSecurity("http://db.example",
            myInstituteID, true, 16, "", -1, myApp.myInstituteAccessKey);
        } else if (myApp.iLevel == 3) {
          result = DBHandler.SelectFeedbackByManagerWithSecurity("http://db.example",
            myManagerID, true, 16, "", -1, myApp.myInstituteAccessKey);
        }
        if (result.length() == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(R.string.networkfail))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
          return;
        }

        try {
          NodeList nl = Helper.getXMLNodeList(result);
          if (nl == null || nl.getLength() == 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                mSnsProgress.stop();
                AlertDialogBuilder db =
                  new AlertDialogBuilder(MainTab.this);
                db.setTitle("Warning").setMessage(
                  getResources().getString(R.string.nofeedback))
                  .setPositiveButton(
                    getResources().getString(R.string.confirm),
                    null).show();
              }
            });
            return;
          }

          f_length = nl.getLength();

          // The 16-row request and 15-row cap match the other lists.
          if (f_length > 15) {
            bHasMoreFeedback = true;
            f_length--;
          } else {
            bHasMoreFeedback = false;
          }

          flist = new ArrayList < FeedbackData > ();

          // Positions 0 to 12 and 15 are read, and 13 and 14 are skipped. Positions 1, 3, 4, 5, 8
          // and 9 must parse as integers.
          for (int i = 0; i < f_length; i++) {
            NamedNodeMap node = nl.item(i).getAttributes();
            String fdt = node.item(0).getNodeValue();
            int si = Integer.parseInt(node.item(1).getNodeValue());
            String sn = node.item(2).getNodeValue();
            int ci = Integer.parseInt(node.item(3).getNodeValue());
            int gi = Integer.parseInt(node.item(4).getNodeValue());
            int ct = Integer.parseInt(node.item(5).getNodeValue());
            String dt = node.item(6).getNodeValue();
            String f = node.item(7).getNodeValue();
            int ti = Integer.parseInt(node.item(8).getNodeValue());
            int lt = Integer.parseInt(node.item(9).getNodeValue());
            String gn = node.item(10).getNodeValue();
            String f2 = node.item(11).getNodeValue();
            String f3 = node.item(12).getNodeValue();
            String atc = node.item(15).getNodeValue();

            FeedbackData fdata = new FeedbackData(
              fdt, si, sn, ci, gi, ct,
              dt, f, ti,
              lt, gn, f2, f3, atc);
            flist.add(fdata);
          }

          // Feedback pages are keyed by both the last row's date-time and its content ID, and both
          // go back with the next request.
          if (bHasMoreFeedback == true) {
            lastFeedbackDate = flist.get(flist.size() - 1).datetime;
            lastFeedbackContentID =
              flist.get(flist.size() - 1).contentID;
          }
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              showFeedbackDialog();
            }
          });
        } catch (Exception e) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mSnsProgress.stop();
              bHasMoreFeedback = false;
              AlertDialogBuilder db =
                new AlertDialogBuilder(MainTab.this);
              db.setTitle("Warning")
                .setMessage(
                  getResources().getString(
                    R.string.nofeedback))
                .setPositiveButton(
                  getResources().getString(R.string.confirm),
                  null).show();
            }
          });
        }
      }
    });
    t.start();
  }

  /**
   * Created by showMacroDialog over macrolist. Handler message 4 and the row buttons refresh it.
   */
  public macroListAdapter macrolistAdapter;

  /**
   * Lists saved macros with an input for adding one. Add inserts a placeholder with ID -1 at the
   * top, disables the add button, and on a worker inserts the text, reads back the newest ID and
   * stores it in that placeholder. Handler message 4 then re-enables the button and redraws. Edit
   * state is cleared on every open.
   */
  void showMacroDialog() {
    LayoutInflater li = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.macro, null);

    macroInput = (EditText) v.findViewById(R.id.macroInput);
    Button b = (Button) v.findViewById(R.id.btnAdd);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // At most 20 macros. m_length counts them, so this check depends on m_length matching the
        // list.
        if (m_length >= 20) {
          AlertDialogBuilder db = new AlertDialogBuilder(MainTab.this);
          db.setTitle("Warning")
            .setMessage(
              getResources().getString(R.string.nomoreregistration))
            .setPositiveButton(
              getResources().getString(R.string.confirm), null).show();
          return;
        }

        final String _macro = macroInput.getText().toString();
        MacroData mdata = new MacroData(_macro, -1);

        // The input is cleared and the new row shown before the server call, so the list updates
        // at once.
        macroInput.setText("");

        // ID -1 keeps the row's modify, save and delete buttons disabled in the adapter until the
        // real ID arrives.
        macrolist.add(0, mdata);
        macrolistAdapter.notifyDataSetChanged();
        ((Button) v).setEnabled(false);

        Thread t = new Thread(new Runnable() {

          @Override
          public void run() {
            // Single quotes and backslashes are each doubled before URL encoding, and neither
            // replacement adds the other's character. Example: it's becomes it''s, then it%27%27s
            // after encoding.
            String msg = _macro.replace("'", "''").replace("\\", "\\\\");
            try {
              msg = URLEncoder.encode(msg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            DBHandler.InsertMacro("http://db.example",
              msg, myInstituteID);

            m_length++;

            String result = DBHandler.GetMacroIDByInstituteID("http://db.example",
              myInstituteID);
            // A failed ID lookup still sends 4, so the add button comes back, followed by the
            // network-failure alert. The placeholder keeps ID -1 and stays disabled.
            if (result.length() == 0) {
              handler.sendEmptyMessage(4);
              handler.sendEmptyMessage(5);
              return;
            }
            // The response ends with one extra character that is cut before parsing; a reply of 88
            // followed by that character gives ID 88.
            int id =
              Integer.parseInt(result.substring(0, result
                .length() - 1));

            // Expects the placeholder to still be at index 0; the add button stays disabled until
            // message 4, so no second insert can get in front of it.
            MacroData m = macrolist.get(0);
            m.macroID = id;

            handler.sendEmptyMessage(4);
          }
        });
        t.start();
      }
    });

    b = (Button) v.findViewById(R.id.btnClose);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        macroDialog.dismiss();
      }
    });

    // Listeners are attached before this check, but nothing is shown while the activity is
    // finishing.
    if (isFinishing())
      return;

    // Every row reopens in view mode, even one that was left mid-edit when the dialog last closed.
    for (int i = 0; i < macrolist.size(); i++) {
      MacroData mdt = macrolist.get(i);
      mdt.bModifyOn = false;
    }

    macrolistAdapter = new macroListAdapter(this, macrolist);
    ((ListView) v.findViewById(R.id.macroList)).setAdapter(macrolistAdapter);

    macroDialog = new Dialog(MainTab.this);
    macroDialog.setContentView(v);

    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
    lparams.copyFrom(macroDialog.getWindow().getAttributes());

    macroDialog.show();

    Window window = macroDialog.getWindow();
    window.setAttributes(lparams);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Marked daemon so the fetch does not hold up VM shutdown; the result reaches the UI only
   * through the Handler.
   */
  public void startMacroThread() {
    Thread t = new Thread(getMacro);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Fetches the institute's macros. An empty response sends 0 and the network-failure alert 5 and
   * leaves macrolist as it was. Otherwise macrolist is replaced, m_length is set to the row count,
   * and message 3 opens the dialog. After a parse failure, m_length is 0 and message 3 is still
   * sent. The trailing message 0 does nothing.
   */
  public Runnable getMacro = new Runnable() {

    @Override
    public void run() {
      String result = DBHandler.SelectMacroByInstituteID("http://db.example",
        myInstituteID);
      if (result.length() == 0) {
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(5);
        return;
      }

      // Replaced only after a non-empty response, so the dialog built for message 3 shows this
      // fetch's rows.
      macrolist = new ArrayList < MacroData > ();

      try {
        NodeList nl = Helper.getXMLNodeList(result);
        if (nl == null || nl.getLength() == 0) {
          m_length = 0;
          handler.sendEmptyMessage(3);
        } else {
          m_length = nl.getLength();

          for (int i = 0; i < m_length; i++) {
            NamedNodeMap node = nl.item(i).getAttributes();
            // Each macro element carries an integer ID at position 0 and the text at position 1.
            int id =
              Integer.parseInt(node.item(0).getNodeValue());
            String tname = node.item(1).getNodeValue();

            MacroData mdata = new MacroData(tname, id);
            macrolist.add(mdata);
          }

          handler.sendEmptyMessage(3);
        }
      } catch (Exception e) {
        m_length = 0;
        handler.sendEmptyMessage(3);
      }

      handler.sendEmptyMessage(0);
    }
  };

  /**
   * Survey dialog over sulist, using the reply layout with a survey header image. More fetches the
   * rows after lastSurveyContentID and appends them, and hides itself on an empty, short or failed
   * page.
   */
  void showSurveyDialog() {
    if (isFinishing())
      return;

    LayoutInflater li = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.reply, null);

    ((ImageView) (v.findViewById(R.id.headerImage)))
      .setBackgroundResource(R.drawable.retitle_v);

    Button b = (Button) v.findViewById(R.id.btnClose);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        surveyDialog.dismiss();
      }
    });

    if (bHasMoreSurvey == true) {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.VISIBLE);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSnsProgress = new SnsProgress(MainTab.this);
          mSnsProgress.start();

          Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
              // false plus the cursor asks for the page after the last kept survey; 16 rows again
              // signal that another page exists.
              String result = DBHandler.SelectSurveyList("http://db.example",
                myInstituteID, false, 16,
                lastSurveyContentID);
              if (result.length() == 0) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
                return;
              }

              try {
                NodeList nl = Helper.getXMLNodeList(result);
                if (nl == null || nl.getLength() == 0) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      mSnsProgress.stop();
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.GONE);
                    }
                  });
                  return;
                }

                su_length = nl.getLength();

                if (su_length > 15) {
                  bHasMoreSurvey = true;
                  su_length--;
                } else {
                  bHasMoreSurvey = false;
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.INVISIBLE);
                    }
                  });
                }

                // New rows are appended to sulist from the worker thread, and the adapter is
                // notified afterwards on the UI thread.
                for (int i = 0; i < su_length; i++) {
                  NamedNodeMap node = nl.item(i).getAttributes();
                  int surveyID = Integer.parseInt(node.item(0).getNodeValue());
                  int cApprovedStatus = Integer.parseInt(node.item(1).getNodeValue());
                  String title = node.item(2).getNodeValue();
                  String surveyDate = node.item(3).getNodeValue();
                  SurveyData sdata = new SurveyData(surveyID, cApprovedStatus,
                    title, surveyDate);
                  sulist.add(sdata);
                }

                if (bHasMoreSurvey == true) {
                  lastSurveyContentID = sulist
                    .get(sulist.size() - 1).surveyID;
                }
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    sulistAdapter.notifyDataSetChanged();
                  }
                });
              } catch (Exception e) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
              }
            }
          });
          t.start();
        }
      });
    } else {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.GONE);
    }

    sulistAdapter = new surveyListAdapter(this, sulist);
    sulistview = (ListView) v.findViewById(R.id.ReplyList);
    sulistview.setAdapter(sulistAdapter);

    surveyDialog = new Dialog(this);
    surveyDialog.setContentView(v);

    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
    lparams.copyFrom(surveyDialog.getWindow().getAttributes());

    surveyDialog.show();

    Window window = surveyDialog.getWindow();
    window.setAttributes(lparams);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Writing dialog over wlist with its own header image. More pages after lastWritingContentID and
   * appends rows the same way as the survey dialog.
   */
  void showWritingDialog() {
    if (isFinishing())
      return;

    LayoutInflater li = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.reply, null);

    ((ImageView) (v.findViewById(R.id.headerImage)))
      .setBackgroundResource(R.drawable.retitle_i);

    Button b = (Button) v.findViewById(R.id.btnClose);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        writingDialog.dismiss();
      }
    });

    if (bHasMoreWriting == true) {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.VISIBLE);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSnsProgress = new SnsProgress(MainTab.this);
          mSnsProgress.start();

          Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
              String result = "";
              // Only level 1 pages further. For other levels result stays empty and the More
              // button is hidden.
              if (myApp.iLevel == 1) {
                result = DBHandler.SelectWritingList("http://db.example",
                  myInstituteID, false, 16,
                  lastWritingContentID, myApp.myInstituteAccessKey);
              }
              if (result.length() == 0) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
                return;
              }

              try {
                NodeList nl = Helper.getXMLNodeList(result);
                if (nl == null || nl.getLength() == 0) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      mSnsProgress.stop();
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.GONE);
                    }
                  });
                  return;
                }

                w_length = nl.getLength();

                if (w_length > 15) {
                  bHasMoreWriting = true;
                  w_length--;
                } else {
                  bHasMoreWriting = false;
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.INVISIBLE);
                    }
                  });
                }

                // Same sixteen positional attributes as the first page in showWritingList.
                for (int i = 0; i < w_length; i++) {
                  NamedNodeMap node = nl.item(i).getAttributes();
                  String ct = node.item(0).getNodeValue();
                  int ai = Integer.parseInt(node.item(1).getNodeValue());
                  int rt = Integer.parseInt(node.item(2).getNodeValue());
                  String rct = node.item(3).getNodeValue();
                  String contents = node.item(4).getNodeValue();
                  int st = Integer.parseInt(node.item(5).getNodeValue());
                  int ss = Integer.parseInt(node.item(6).getNodeValue());
                  int lt = Integer.parseInt(node.item(7).getNodeValue());
                  String lct = node.item(8).getNodeValue();
                  String gn = node.item(9).getNodeValue();
                  int sc = Integer.parseInt(node.item(10).getNodeValue());
                  int cc = Integer.parseInt(node.item(11).getNodeValue());
                  String sd = node.item(12).getNodeValue();
                  String n = node.item(13).getNodeValue();// filename
                  String atcs = node.item(14).getNodeValue();
                  String atcp = node.item(15).getNodeValue();

                  WritingData wdata = new WritingData(
                    ct, ai, rt, rct, contents,
                    st, ss, lt,
                    lct, gn, sc, cc,
                    sd, n, atcs, atcp);
                  wlist.add(wdata);
                }

                if (bHasMoreWriting == true) {
                  lastWritingContentID = wlist
                    .get(wlist.size() - 1).contentID;
                }
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    wlistAdapter.notifyDataSetChanged();
                  }
                });
              } catch (Exception e) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
              }
            }
          });
          t.start();
        }
      });
    } else {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.GONE);
    }

    wlistAdapter = new writingListAdapter(this, wlist);
    wlistview = (ListView) v.findViewById(R.id.ReplyList);
    wlistview.setAdapter(wlistAdapter);

    writingDialog = new Dialog(this);
    writingDialog.setContentView(v);

    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
    lparams.copyFrom(writingDialog.getWindow().getAttributes());

    writingDialog.show();

    Window window = writingDialog.getWindow();
    window.setAttributes(lparams);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Feedback dialog over flist. More sends the date and content ID cursor, appends the next rows,
   * and hides the button when a page is empty, short or fails to parse.
   */
  void showFeedbackDialog() {
    if (isFinishing())
      return;

    LayoutInflater li = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(R.layout.reply, null);

    Button b = (Button) v.findViewById(R.id.btnClose);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        feedbackDialog.dismiss();
      }
    });

    if (bHasMoreFeedback == true) {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.VISIBLE);
      b.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSnsProgress = new SnsProgress(MainTab.this);
          mSnsProgress.start();

          Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
              String result = "";
              // The level decides whether the cursor query runs by institute or by manager,
              // matching the first page in showReply.
              if (myApp.iLevel == 1) {
                result = DBHandler.SelectFeedbackWithSecurity("http://db.example", myInstituteID,
                  false, 16, lastFeedbackDate,
                  lastFeedbackContentID, myApp.myInstituteAccessKey);
              } else if (myApp.iLevel == 3) {
                result = DBHandler.SelectFeedbackByManagerWithSecurity("http://db.example", myManagerID,
                  false, 16, lastFeedbackDate,
                  lastFeedbackContentID, myApp.myInstituteAccessKey);
              }
              if (result.length() == 0) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
                return;
              }

              try {
                NodeList nl = Helper.getXMLNodeList(result);
                if (nl == null || nl.getLength() == 0) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      mSnsProgress.stop();
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.GONE);
                    }
                  });
                  return;
                }

                f_length = nl.getLength();

                if (f_length > 15) {
                  bHasMoreFeedback = true;
                  f_length--;
                } else {
                  bHasMoreFeedback = false;
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Button b = (Button) v
                        .findViewById(R.id.btnMore);
                      b.setVisibility(View.INVISIBLE);
                    }
                  });
                }

                // Same attribute positions as the first page, skipping 13 and 14.
                for (int i = 0; i < f_length; i++) {
                  NamedNodeMap node = nl.item(i).getAttributes();
                  String fdt = node.item(0).getNodeValue();
                  int si = Integer.parseInt(node.item(1).getNodeValue());
                  String sn = node.item(2).getNodeValue();
                  int ci = Integer.parseInt(node.item(3).getNodeValue());
                  int gi = Integer.parseInt(node.item(4).getNodeValue());
                  int ct = Integer.parseInt(node.item(5).getNodeValue());
                  String dt = node.item(6).getNodeValue();
                  String f = node.item(7).getNodeValue();
                  int ti = Integer.parseInt(node.item(8).getNodeValue());
                  int lt = Integer.parseInt(node.item(9).getNodeValue());
                  String gn = node.item(10).getNodeValue();
                  String f2 = node.item(11).getNodeValue();
                  String f3 = node.item(12).getNodeValue();
                  String atc = node.item(15).getNodeValue();

                  FeedbackData fdata = new FeedbackData(
                    fdt, si, sn, ci, gi, ct,
                    dt, f, ti,
                    lt, gn, f2, f3, atc);
                  flist.add(fdata);
                }

                if (bHasMoreFeedback == true) {
                  lastFeedbackDate = flist.get(
                    flist.size() - 1).datetime;
                  lastFeedbackContentID = flist.get(
                    flist.size() - 1).contentID;
                }
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    flistAdapter.notifyDataSetChanged();
                  }
                });
              } catch (Exception e) {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();
                    Button b = (Button) v
                      .findViewById(R.id.btnMore);
                    b.setVisibility(View.GONE);
                  }
                });
              }
            }
          });
          t.start();
        }
      });
    } else {
      b = (Button) v.findViewById(R.id.btnMore);
      b.setVisibility(View.GONE);
    }

    flistAdapter = new feedbackListAdapter(this, flist);
    flistview = (ListView) v.findViewById(R.id.ReplyList);
    flistview.setAdapter(flistAdapter);

    feedbackDialog = new Dialog(this);
    feedbackDialog.setContentView(v);

    WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
    lparams.copyFrom(feedbackDialog.getWindow().getAttributes());

    feedbackDialog.show();

    Window window = feedbackDialog.getWindow();
    window.setAttributes(lparams);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Holds whichever of the pay-alarm or attendance dialogs was opened last. Macro rows and the
   * pay-alarm send read its macroInput field.
   */
  Dialog multiDialog = null;
  /**
   * Rebuilt for each new cslist, with the previous adapter passed to the constructor. Handler
   * message 150 calls notifyDataSetChanged on it.
   */
  BaseExpandableListAdapter mlistAdapter = null;
  /**
   * Reset to false whenever the pay-alarm or attendance dialog closes.
   */
  boolean bSending = false;
  /**
   * Full roster grouped by division, built by setList from student_data_xml; assignMember reads it
   * to count students.
   */
  public ArrayList < DivisionData > list = null;
  /**
   * Short-lived grouped list for the pay-alarm and attendance dialogs. setDdayList or setShortList
   * builds it, and it is set to null when those dialogs are dismissed or cancelled.
   */
  public ArrayList < DivisionData > cslist = null;

  /**
   * Fetches institute student data, honouring the name-sort setting, groups it into cslist with
   * D-day and tuition, and opens the pay-alarm dialog with nothing selected. Its buttons select by
   * D-day, pick a message macro, close, or send alarms to the selected students after
   * confirmation.
   */
  void showPayAlarm() {
    mSnsProgress = new SnsProgress(this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        String result = DBHandler.SelectInstitutesInfoData("http://db.example",
          myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

        setDdayList(result);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Every student starts unselected before the dialog is built.
            for (int i = 0; i < cslist.size(); i++) {
              DivisionData Ddata = cslist.get(i);

              for (int j = 0; j < Ddata.mDetail.size(); j++) {
                StudentData Cdata = Ddata.mDetail.get(j);
                Cdata.bSelected = false;
              }
            }

            LayoutInflater li = (LayoutInflater)
              getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.payalarm, null);

            ((Button) v.findViewById(R.id.btnAlarm))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Selected students are joined in group order with underscores, and their
                  // tuitions the same way, so position k of each string belongs to the same
                  // student. IDs 12 and 40 with tuitions 150 and 200 give 12_40 and 150_200.
                  multi_studentID = "";
                  int nSelected = 0;
                  String multi_payamount = "";
                  for (int i = 0; i < cslist.size(); i++) {
                    DivisionData Ddata = cslist.get(i);
                    for (int j = 0; j < Ddata.mDetail.size(); j++) {
                      StudentData Cdata = Ddata.mDetail.get(j);
                      if (Cdata.bSelected == true) {
                        if (multi_studentID == "")
                          multi_studentID += Cdata.studentID;
                        else
                          multi_studentID += "_" + Cdata.studentID;

                        if (multi_payamount == "")
                          multi_payamount += Cdata.tuition;
                        else
                          multi_payamount += "_" + Cdata.tuition;
                        nSelected++;
                      }
                    }
                  }

                  // No selection shows one warning and more than 150 shows another; only 1 to 150
                  // selected students reach the confirmation.
                  if (multi_studentID == "") {
                    AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                    a.setTitle("Warning")
                      .setMessage(
                        getResources()
                          .getString(
                            R.string.choosemorethanone))
                      .setPositiveButton(
                        getResources().getString(R.string.confirm),
                        null)
                      .show();
                    return;
                  } else if (nSelected > 150) {
                    AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                    a.setTitle("Warning")
                      .setMessage(
                        getResources()
                          .getString(R.string.nomorethan150))
                      .setPositiveButton(
                        getResources().getString(R.string.confirm),
                        null)
                      .show();
                    return;
                  }

                  // A final copy for the inner class; multi_studentID is a field and is read
                  // directly.
                  final String f_multi_payamount =
                    multi_payamount;
                  AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                  a.setTitle(
                    getResources().getString(R.string.info))
                    .setMessage(
                      getResources().getString(R.string.askpayalarm))
                    .setPositiveButton(
                      getResources()
                        .getString(R.string.confirm),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          // Dismissing runs the dismiss listener, which sets cslist to null. The
                          // send thread below uses only the joined strings built earlier and the
                          // dialog's macroInput text.
                          if (multiDialog != null)
                            multiDialog.dismiss();

                          Thread t = new Thread(new Runnable() {

                            @Override
                            public void run() {
                              // The message text comes from the dismissed dialog's view and is
                              // escaped and URL-encoded the same way as macros.
                              String msg = ((EditText) multiDialog.findViewById(R.id.macroInput))
                                .getText().toString()
                                .replace("'", "''")
                                .replace("\\", "\\\\");
                              try {
                                msg =
                                  URLEncoder.encode(msg, "UTF-8");
                              } catch (UnsupportedEncodingException e) {
                              }

                              // Bit 0x40 selects the variant that also sends the customer ID and
                              // key from the application object.
                              if ((myApp.Customization & 0x40) > 0) {
                                DBHandler.InsertPayalarms2("http://db.example",
                                  multi_studentID,
                                  f_multi_payamount,
                                  myInstituteID,
                                  msg, myApp.custId,
                                  myApp.custKey);
                              } else {
                                DBHandler.InsertPayalarms("http://db.example",
                                  multi_studentID,
                                  f_multi_payamount,
                                  myInstituteID,
                                  msg);
                              }

                              // After the alarms are stored, a push goes to the same student IDs,
                              // and Handler message 1001 shows the send-success toast.
                              DBHandler.dopush("http://db.example", 3, "4",
                                msg, multi_studentID);

                              handler.sendMessage(handler
                                .obtainMessage(1001,
                                  null));

                              cslist = null;
                            }
                          });
                          t.start();
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(
                        R.string.cancel),
                      null).show();
                }
              });

            ((Button) v.findViewById(R.id.btnSelect))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // The chosen item's position is the D-day number, so picking the fourth item,
                  // position 3, selects every student whose day_diff is 3 and expands their group.
                  // Earlier selections stay, so picks add up.
                  final String[] item = {
                    "D-day 0",
                    "D-day 1",
                    "D-day 2",
                    "D-day 3",
                    "D-day 4",
                    "D-day 5",
                    "D-day 6",
                    "D-day 7"
                  };
                  new AlertDialogBuilder(MainTab.this)
                    .setTitle(getResources().getString(R.string.payremain))
                    .setItems(
                      item,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int day) {
                          ExpandableListView selectiveList
                            = (ExpandableListView) v.findViewById(R.id.checkList);
                          for (int i = 0; i < cslist.size(); i++) {
                            DivisionData Ddata = cslist.get(i);
                            for (int j = 0; j < Ddata.mDetail.size(); j++) {
                              StudentData Cdata = Ddata.mDetail.get(j);
                              if (Cdata.day_diff == day) {
                                Cdata.bSelected = true;
                                selectiveList.expandGroup(i);
                              }
                            }
                          }
                          mlistAdapter.notifyDataSetChanged();
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(R.string.cancel),
                      null).show();
                }
              });

            ((Button) v.findViewById(R.id.btnClose))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Closing clears cslist; the dismiss listener below clears it as well.
                  bSending = false;
                  multiDialog.dismiss();
                  cslist = null;
                }
              });

            ((Button) v.findViewById(R.id.btnMacro))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Loads macros in the background. Handler message 3 then opens the macro dialog,
                  // and tapping a macro row fills this dialog's macroInput.
                  startMacroThread();
                }
              });

            // Progress stops before the finishing check, so it is not left on screen when the
            // dialog is skipped.
            mSnsProgress.stop();

            if (isFinishing())
              return;

            // The adapter receives cslist itself, the same StudentData objects that the send and
            // D-day buttons read and change.
            mlistAdapter = new GeneralExpandableListAdapter(
              MainTab.this, cslist, mlistAdapter, handler, false);

            ExpandableListView selectiveList = (ExpandableListView)
              v.findViewById(R.id.checkList);
            selectiveList.setAdapter(mlistAdapter);

            multiDialog = new Dialog(MainTab.this);
            multiDialog.setContentView(v);

            WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
            lparams.copyFrom(
              multiDialog.getWindow().getAttributes());

            // Both dismiss and cancel clear cslist and bSending, so every way of closing drops the
            // fetched data.
            multiDialog
              .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  bSending = false;
                  cslist = null;
                  dialog.dismiss();
                }
              });

            multiDialog
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  bSending = false;
                  cslist = null;
                  dialog.dismiss();
                }
              });

            multiDialog.show();

            Window window = multiDialog.getWindow();
            window.setAttributes(lparams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          }
        });
      }
    });

    t.start();
  }

  /**
   * Rebuilds multi_studentID from the selected students in cslist and checks the count. No
   * selection shows a warning and returns false, more than 150 shows another warning and returns
   * false, and 1 to 150 returns true. The attendance buttons call it before asking for
   * confirmation.
   */
  boolean gather_and_test() {
    multi_studentID = "";
    int nSelected = 0;

    for (int i = 0; i < cslist.size(); i++) {
      DivisionData Ddata = cslist.get(i);
      for (int j = 0; j < Ddata.mDetail.size(); j++) {
        StudentData Cdata = Ddata.mDetail.get(j);
        if (Cdata.bSelected == true) {
          if (multi_studentID == "")
            multi_studentID += Cdata.studentID;
          else
            multi_studentID += "_" + Cdata.studentID;

          nSelected++;
        }
      }
    }

    if (multi_studentID == "") {
      AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
      a.setTitle("Warning")
        .setMessage(
          getResources().getString(R.string.choosemorethanone))
        .setPositiveButton(
          getResources().getString(R.string.confirm), null)
        .show();
      return false;
    } else if (nSelected > 150) {
      AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
      a.setTitle("Warning")
        .setMessage(
          getResources().getString(R.string.nomorethan150))
        .setPositiveButton(
          getResources().getString(R.string.confirm), null)
        .show();
      return false;
    }

    return true;
  }

  /**
   * Fetches attendance state for the institute, groups it with setShortList and opens the check
   * dialog. Each status button validates the selection with gather_and_test, then asks for
   * confirmation. The positive choice records and pushes (codes 0 to 4), and the negative choice
   * records without a push (codes 10 to 14).
   */
  void showCSDialog() {
    mSnsProgress = new SnsProgress(this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        String result =
          DBHandler.SelectInstitutesInfoDataForAttendance("http://db.example",
            myInstituteID, myApp.myInstituteAccessKey, myApp.iLevel);
        setShortList(result);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Every student starts unselected, as in the pay-alarm dialog.
            for (int i = 0; i < cslist.size(); i++) {
              DivisionData Ddata = cslist.get(i);

              for (int j = 0; j < Ddata.mDetail.size(); j++) {
                StudentData Cdata = Ddata.mDetail.get(j);
                Cdata.bSelected = false;
              }
            }

            LayoutInflater li = (LayoutInflater)
              getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.check, null);

            // 등원체크
            ((Button) v.findViewById(R.id.child_go))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (gather_and_test() == false)
                    return;

                  AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                  a.setTitle(
                    getResources().getString(R.string.info))
                    .setMessage(
                      getResources().getString(R.string.askattendancemessage_new))
                    .setPositiveButton(
                      getResources().getString(R.string.attendanceconfirm),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(0);
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(R.string.attendancecancel),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(10);
                        }
                      })
                    .show();
                }
              });

            // 하원체크
            ((Button) v.findViewById(R.id.child_end))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (gather_and_test() == false)
                    return;

                  AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                  a.setTitle(
                    getResources().getString(R.string.info))
                    .setMessage(
                      getResources().getString(R.string.askdetendencemessage_new))
                    .setPositiveButton(
                      getResources().getString(R.string.attendanceconfirm),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(1);
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(R.string.attendancecancel),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(11);
                        }
                      })
                    .show();
                }
              });

            ((Button) v.findViewById(R.id.btnClose))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  bSending = false;
                  multiDialog.dismiss();
                  cslist = null;
                }
              });

            ((Button) v.findViewById(R.id.child_cal))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  String url;
                  Intent it;
                  // Monthly attendance page for the current month, again raising the zero-based
                  // MONTH by one.
                  java.util.Calendar cCal = java.util.Calendar.getInstance();
                  int year = cCal.get(java.util.Calendar.YEAR);
                  int mon = cCal.get(java.util.Calendar.MONTH);
                  url = "m/monthlyview_get.php?showtitle=0&k=" + myApp.myInstituteAccessKey +
                    "&iid=" + myInstituteID + "&ilevel=" + myApp.iLevel +
                    "&mid=" + myManagerID + "&year=" + String.valueOf(year) +
                    "&month=" + String.valueOf(mon + 1) + "&iname=";
                  it = new Intent(MainTab.this, InfoView.class);
                  it.putExtra("URL", url);
                  it.putExtra("ForceBack", true);
                  startActivity(it);
                }
              });

            ((Button) v.findViewById(R.id.child_absence))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (gather_and_test() == false)
                    return;

                  AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                  a.setTitle(
                    getResources().getString(R.string.info))
                    .setMessage(
                      getResources().getString(R.string.askabsencemessage_new))
                    .setPositiveButton(
                      getResources().getString(R.string.attendanceconfirm),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(2);
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(R.string.attendancecancel),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(12);
                        }
                      })
                    .show();
                }
              });

            ((Button) v.findViewById(R.id.child_late))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (gather_and_test() == false)
                    return;

                  AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                  a.setTitle(
                    getResources().getString(R.string.info))
                    .setMessage(
                      getResources().getString(R.string.asklatemessage_new))
                    .setPositiveButton(
                      getResources().getString(R.string.attendanceconfirm),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(3);
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(R.string.attendancecancel),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(13);
                        }
                      })
                    .show();
                }
              });

            ((Button) v.findViewById(
              R.id.child_earlyleave))
              .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (gather_and_test() == false)
                    return;

                  AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                  a.setTitle(
                    getResources().getString(R.string.info))
                    .setMessage(
                      getResources().getString(R.string.askearlyleavemessage_new))
                    .setPositiveButton(
                      getResources().getString(R.string.attendanceconfirm),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(4);
                        }
                      })
                    .setNegativeButton(
                      getResources().getString(R.string.attendancecancel),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          sendCSmessage(14);
                        }
                      })
                    .show();
                }
              });

            mSnsProgress.stop();

            if (isFinishing()) return;

            // The adapter receives the freshly built cslist and the previous adapter, like the
            // pay-alarm dialog.
            mlistAdapter = new GeneralExpandableListAdapter(
              MainTab.this, cslist, mlistAdapter, handler, false);

            ExpandableListView elv = (ExpandableListView)
              v.findViewById(R.id.checkList);
            elv.setAdapter(mlistAdapter);

            multiDialog = new Dialog(MainTab.this);
            multiDialog.setContentView(v);

            WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
            lparams.copyFrom(multiDialog.getWindow().getAttributes());

            // As in the pay-alarm dialog, both ways of closing clear cslist and bSending.
            multiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                bSending = false;
                cslist = null;
                dialog.dismiss();
              }
            });

            multiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                bSending = false;
                cslist = null;
                dialog.dismiss();
              }
            });

            multiDialog.show();

            Window window = multiDialog.getWindow();
            window.setAttributes(lparams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          }
        });
      }
    });
    t.start();
  }

  /**
   * Records one attendance status for every student in multi_studentID with the current date and
   * time, in some cases after a push. It then refetches attendance, rebuilds cslist and redraws
   * the open check dialog. Codes 0 to 4 push a message and record statuses 1, 0, 2, 3 and 4; codes
   * 10 to 14 record the same statuses without a push.
   */
  void sendCSmessage(final int ty) {
    mSnsProgress = new SnsProgress(MainTab.this);
    mSnsProgress.start();

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        if (ty == 0) {

          String msg = "";
          // The push text is a status string followed by Helper.GetTime(), URL-encoded before
          // sending.
          msg += getResources().getString(R.string.attence)
            + Helper.GetTime();
          try {
            msg = URLEncoder.encode(msg, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }

          DBHandler.dopush("http://db.example", 3, "50",
            msg, multi_studentID);

          // The yyyy-MM-dd HH:mm:ss pattern puts the date in characters 0 to 9 and a space at
          // index 10, so substring(0, 10) gives the date and substring(11) gives the time.
          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 1, savetime);

        } else if (ty == 1) // 하원
        {
          String msg = "";
          msg += getResources().getString(R.string.dettence)
            + Helper.GetTime();

          try {
            msg = URLEncoder.encode(msg, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }

          DBHandler.dopush("http://db.example", 3, "50",
            msg, multi_studentID);

          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 0, savetime);

        } else if (ty == 2) // 결석
        {
          String msg = "";
          msg += getResources().getString(R.string.absence);

          try {
            msg = URLEncoder.encode(msg, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }

          DBHandler.dopush("http://db.example", 3, "50",
            msg, multi_studentID);

          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          // Status 2 is stored with an empty time, unlike the other statuses.
          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 2, "");

        } else if (ty == 3) // 지각
        {
          String msg = "";
          msg += getResources().getString(R.string.late)
            + Helper.GetTime();

          try {
            msg = URLEncoder.encode(msg, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }

          DBHandler.dopush("http://db.example", 3, "50",
            msg, multi_studentID);

          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 3, savetime);

        } else if (ty == 4) // 조퇴
        {
          String msg = "";
          msg += getResources().getString(R.string.earlyleave)
            + Helper.GetTime();

          try {
            msg = URLEncoder.encode(msg, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }

          DBHandler.dopush("http://db.example", 3, "50",
            msg, multi_studentID);

          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 4, savetime);

        } else if (ty == 10) // 등원 (푸시 없이)
        {

          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 1, savetime);

        } else if (ty == 11) // 하원 (푸시 없이)
        {
          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 0, savetime);

        } else if (ty == 12) // 결석 (푸시 없이)
        {
          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 2, "");

        } else if (ty == 13) // 지각 (푸시 없이)
        {
          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 3, savetime);

        } else if (ty == 14) // 조퇴 (푸시 없이)
        {
          SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String savedatetime = dateformat.format(new java.util.Date());

          String savedate = savedatetime.substring(0, 10);
          String savetime = savedatetime.substring(11);

          DBHandler.InsertAttendanceWithDate("http://db.example", multi_studentID,
            myInstituteID, savedate, 4, savetime);

        }

        // Every code ends in the same refetch, so the dialog shows the status just stored.
        String result = DBHandler.SelectInstitutesInfoDataForAttendance("http://db.example",
          myInstituteID, myApp.myInstituteAccessKey, myApp.iLevel);
        setShortList(result);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(MainTab.this,
              getResources().getString(R.string.savesuccess),
              Toast.LENGTH_SHORT).show();

            // Selections are cleared so the next action starts with nothing selected.
            for (int i = 0; i < cslist.size(); i++) {
              DivisionData Ddata = cslist.get(i);

              for (int j = 0; j < Ddata.mDetail.size(); j++) {
                StudentData Cdata = Ddata.mDetail.get(j);
                Cdata.bSelected = false;
              }
            }
            // multiDialog here is the attendance dialog opened by showCSDialog, and its list
            // receives the new adapter.
            mlistAdapter = new GeneralExpandableListAdapter(
              MainTab.this, cslist, mlistAdapter, handler, false);

            ExpandableListView elv = (ExpandableListView)
              multiDialog.findViewById(R.id.checkList);

            // keep the expanded groups across the adapter swap
            int[] n = new int[elv.getCount()];
            // setAdapter resets which groups are open, so each position's state is recorded first
            // and the open ones are expanded again afterwards.
            for (int i = 0; i < elv.getCount(); i++)
              n[i] = (elv.isGroupExpanded(i) == true) ? 1 : 0;
            elv.setAdapter(mlistAdapter);
            for (int i = 0; i < elv.getCount(); i++)
              if (n[i] == 1)
                elv.expandGroup(i);

            mSnsProgress.stop();
          }
        });
      }
    });
    t.start();
  }

  /**
   * Counts current students and opens MemberAssign only while adding one more stays within
   * myInstituteLimit and at least one division exists. Level 1 counts distinct student IDs in
   * list, so a student in two divisions counts once. Other levels ask the server, and a failed
   * reply leaves the count at 0.
   */
  void assignMember() {
    // list is built from the roster XML on first use; it stays null only if setList does not
    // complete.
    if (list == null)
      setList(student_data_xml);

    if (list != null) {
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          int nStudent = 0;
          if (myApp.iLevel == 1) {
            // A HashSet drops repeated IDs, so a student listed under several divisions is counted
            // once.
            Set < Integer > ids = new HashSet < Integer > ();
            for (int i = 0; i < list.size(); i++) {
              DivisionData d = list.get(i);
              for (int j = 0; j < d.mDetail.size(); j++) {
                int id = d.mDetail.get(j).studentID;
                ids.add(id);
              }
            }

            nStudent = ids.size();
          } else {
            try {
              String ret =
                DBHandler.GetStudentCaountByManagerKey(
                  "http://db.example", myInstituteID,
                  myApp.myInstituteAccessKey);
              // The reply's last character is cut before parsing, as with macro IDs.
              nStudent =
                Integer.parseInt(ret.substring(0,
                  ret.length() - 1));
            } catch (Exception e) {
            }
          }

          final int f_nStudents = nStudent;

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // With the default limit 10, 10 existing students give 10 + 1 > 10 and the screen is
              // blocked; with 9 students it opens.
              if (f_nStudents + 1 > myInstituteLimit) {
                AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                a.setTitle(
                  getResources().getString(R.string.info))
                  .setMessage(
                    getResources().getString(R.string.exceedlimit))
                  .setPositiveButton(
                    getResources().getString(R.string.confirm),
                    null).show();
                return;
              }

              // An empty division list means students have nowhere to go, so the
              // create-a-group-first alert is shown instead.
              if (list.size() > 0) {
                Intent intent = new Intent(MainTab.this,
                  MemberAssign.class);
                intent.putExtra("InstituteID", myInstituteID);
                intent.putExtra("ManagerID", myManagerID);
                intent.putExtra("Limit", myInstituteLimit);
                intent.putExtra("Count", f_nStudents);
                intent.putExtra("divisionInfo", divisionInfo);
                // Started for MODIFY_STUDENT so that onActivityResult can reload the roster
                // afterwards.
                startActivityForResult(intent, MODIFY_STUDENT);
              } else {
                AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
                a.setTitle(
                  getResources().getString(R.string.info))
                  .setMessage(
                    getResources().getString(R.string.groupcreatefirst))
                  .setPositiveButton(
                    getResources().getString(R.string.confirm),
                    null).show();
              }
            }
          });
        }
      });
      t.start();
    } else {
      AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
      a.setTitle(getResources().getString(R.string.info))
        .setMessage(getResources().getString(R.string.groupcreatefirst))
        .setPositiveButton(getResources().getString(R.string.confirm), null)
        .show();
    }
  }

  /**
   * Acts only on RESULT_OK. A division change takes the new division XML from the result, reloads
   * the roster from the application, regroups list and sets every refresh flag including bRefresh.
   * A student change does the same without bRefresh and writes the roster back to the application.
   * A settings result finishes this screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (resultCode) {
    case RESULT_OK: {
      switch (requestCode) {
      case MODIFY_DIVISION: {
        // A RESULT_OK from these screens carries divisionInfo in its data, while the roster itself
        // comes from the application object.
        divisionInfo = data.getStringExtra("divisionInfo");
        student_data_xml = myApp.t_student_data_xml;
        setList(student_data_xml);

        myApp.t_divisionInfo = divisionInfo;
        myApp.bRefresh = true;
        myApp.b0d_refresh = true;
        myApp.b1d_refresh = true;
        myApp.b3d_refresh = true;
        myApp.b0s_refresh = true;
        myApp.b3s_refresh = true;

        break;
      }
      case MODIFY_STUDENT: {
        divisionInfo = data.getStringExtra("divisionInfo");
        student_data_xml = myApp.t_student_data_xml;

        myApp.t_divisionInfo = divisionInfo;
        myApp.t_student_data_xml = student_data_xml;
        myApp.b0d_refresh = true;
        myApp.b1d_refresh = true;
        myApp.b3d_refresh = true;
        myApp.b0s_refresh = true;
        myApp.b3s_refresh = true;
        setList(student_data_xml);

        break;
      }
      case SETTING: {
        finish();
        break;
      }
      default: {
        break;
      }
      }

      break;
    }
    case RESULT_CANCELED: {
      break;
    }
    default: {
      break;
    }
    }
  }

  /**
   * Builds cslist in two passes. The first creates one empty group per division element; the
   * second creates one StudentData per student element and appends it to the first group with a
   * matching division ID. Students whose division is not listed are dropped, and a null node list
   * skips that pass.
   */
  public void setDdayList(String result) {
    cslist = new ArrayList < DivisionData > ();

    NodeList nlg = Helper.getXMLNodeList(divisionInfo);
    if (nlg != null) {
      if (nlg.getLength() == 0) {
      } else {
        for (int i = 0; i < nlg.getLength(); i++) {
          NamedNodeMap node = nlg.item(i).getAttributes();
          Node DivisionID = node.item(0);
          Node DivisionName = node.item(1);

          DivisionData Ddata = new DivisionData();
          Ddata.divisionID = Integer.parseInt(DivisionID
            .getNodeValue());
          Ddata.divisionName = DivisionName.getNodeValue();
          Ddata.mDetail = new ArrayList < StudentData > ();
          cslist.add(Ddata);
        }
      }
    }

    NodeList nl = Helper.getXMLNodeList(result);
    if (nl != null) {
      if (nl.getLength() == 0) {
      } else {
        List < StudentData > studentIDs = new ArrayList < StudentData > ();
        for (int i = 0; i < nl.getLength(); i++) {
          NamedNodeMap node = nl.item(i).getAttributes();
          // Positions 0, 1, 2, 4, 11, 12 and 13 feed the name, ID, access key, division ID, D_day,
          // date_detail and tuition values; the other positions are not read.
          Node StudentName = node.item(0);
          Node StudentID = node.item(1);
          Node AccessKey = node.item(2);
          Node DivisionID = node.item(4);

          Node D_day = node.item(11);
          Node date_detail = node.item(12);
          Node tuition = node.item(13);

          StudentData Cdata = new StudentData();

          int study_day = Integer.parseInt(D_day.getNodeValue());

          // The D-day number is prefixed to the displayed name, so D_day 3 shows as (D-day-3)
          // followed by a space and the name.
          Cdata.studentName =
            "(D-day-" + study_day + ") "
              + StudentName.getNodeValue();
          Cdata.studentID = Integer.parseInt(StudentID
            .getNodeValue());
          Cdata.divisionID = Integer.parseInt(DivisionID
            .getNodeValue());
          Cdata.accessKey = AccessKey.getNodeValue();
          Cdata.day_diff = study_day;
          Cdata.bSelected = false;
          int dt = Integer.parseInt(date_detail.getNodeValue());
          // A positive date_detail gives bRead -1, and zero or less gives 0.
          if (dt > 0)
            Cdata.bRead = -1;
          else
            Cdata.bRead = 0;

          Cdata.tuition = Integer.parseInt(tuition.getNodeValue());

          studentIDs.add(Cdata);
        }

        // Linear search for each student. The break keeps each student in one group even if a
        // division ID repeats.
        for (int j = 0; j < studentIDs.size(); j++) {
          for (int i = 0; i < cslist.size(); i++) {
            DivisionData Ddata = cslist.get(i); // list 내의 각
            // division별로,
            if (Ddata.divisionID == studentIDs
              .get(j).divisionID) {
              Ddata.mDetail.add(studentIDs.get(j));
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Same two-pass grouping as setDdayList for attendance rows, which carry name, ID, access key,
   * division ID at position 3, a read flag, and in and out times at positions 4 to 6.
   */
  public void setShortList(String result) {
    cslist = new ArrayList < DivisionData > ();

    NodeList nlg = Helper.getXMLNodeList(divisionInfo);
    if (nlg != null) {
      if (nlg.getLength() == 0) {
      } else {
        for (int i = 0; i < nlg.getLength(); i++) {
          NamedNodeMap node = nlg.item(i).getAttributes();
          Node DivisionID = node.item(0);
          Node DivisionName = node.item(1);

          DivisionData Ddata = new DivisionData();
          Ddata.divisionID = Integer.parseInt(DivisionID
            .getNodeValue());
          Ddata.divisionName = DivisionName.getNodeValue();
          Ddata.mDetail = new ArrayList < StudentData > ();
          cslist.add(Ddata);
        }
      }
    }

    NodeList nl = Helper.getXMLNodeList(result);
    if (nl != null) {
      if (nl.getLength() == 0) {
      } else {
        List < StudentData > studentIDs = new ArrayList < StudentData > ();
        for (int i = 0; i < nl.getLength(); i++) {
          NamedNodeMap node = nl.item(i).getAttributes();
          Node StudentName = node.item(0);
          Node StudentID = node.item(1);
          Node AccessKey = node.item(2);
          Node DivisionID = node.item(3);
          Node bRead = node.item(4);
          Node timein = node.item(5);
          Node timeout = node.item(6);

          StudentData Cdata = new StudentData();
          Cdata.studentName = StudentName.getNodeValue();
          Cdata.studentID = Integer.parseInt(StudentID
            .getNodeValue());
          Cdata.divisionID = Integer.parseInt(DivisionID
            .getNodeValue());
          Cdata.accessKey = AccessKey.getNodeValue();
          // bRead is taken directly from the server here, while setDdayList derives it from
          // date_detail.
          Cdata.bRead = Integer.parseInt(bRead
            .getNodeValue());
          Cdata.bSelected = false;
          Cdata.in_time = timein.getNodeValue();
          Cdata.out_time = timeout.getNodeValue();

          studentIDs.add(Cdata);
        }

        for (int j = 0; j < studentIDs.size(); j++) {
          for (int i = 0; i < cslist.size(); i++) {
            DivisionData Ddata = cslist.get(i); // list 내의 각
            // division별로,
            if (Ddata.divisionID == studentIDs
              .get(j).divisionID) {
              Ddata.mDetail.add(studentIDs.get(j));
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Groups the full roster into list the same way, reading ten attributes per student. The
   * contents count is at position 7 and the last feedback time at 8, the reverse of the local
   * variable order.
   */
  public void setList(String result) {
    list = new ArrayList < DivisionData > ();

    NodeList nl1 = Helper.getXMLNodeList(divisionInfo);
    if (nl1 != null) {
      if (nl1.getLength() == 0) {
      } else {
        for (int i = 0; i < nl1.getLength(); i++) {
          NamedNodeMap node = nl1.item(i).getAttributes();
          Node DivisionID = node.item(0);
          Node DivisionName = node.item(1);

          DivisionData Ddata = new DivisionData();
          Ddata.divisionID = Integer.parseInt(DivisionID
            .getNodeValue());
          Ddata.divisionName = DivisionName.getNodeValue();
          Ddata.mDetail = new ArrayList < StudentData > ();
          list.add(Ddata);
        }
      }
    }

    NodeList nl2 = Helper.getXMLNodeList(result);
    if (nl2 != null) {
      if (nl2.getLength() == 0) {
      } else {
        List < StudentData > studentIDs = new ArrayList < StudentData > ();
        for (int i = 0; i < nl2.getLength(); i++) {
          NamedNodeMap node = nl2.item(i).getAttributes();
          Node StudentName = node.item(0);
          Node StudentID = node.item(1);
          Node AccessKey = node.item(2);
          Node DivisionName = node.item(3);
          Node DivisionID = node.item(4);
          Node AttendTime = node.item(5);
          Node bReadContent = node.item(6);
          Node ReadTime = node.item(8);
          Node contentsCount = node.item(7);
          Node saveCount = node.item(9);

          StudentData Cdata = new StudentData();
          Cdata.studentName = StudentName.getNodeValue();
          Cdata.studentID = Integer.parseInt(StudentID
            .getNodeValue());
          Cdata.divisionID = Integer.parseInt(DivisionID
            .getNodeValue());
          Cdata.divisionName = DivisionName.getNodeValue();
          Cdata.accessKey = AccessKey.getNodeValue();
          Cdata.LastDateTime = AttendTime.getNodeValue();
          Cdata.bRead = Integer.parseInt(bReadContent
            .getNodeValue());
          Cdata.contentsCount = Integer.parseInt(contentsCount
            .getNodeValue());
          Cdata.LastFeedbackDateTime = ReadTime.getNodeValue();
          Cdata.saveCount = Integer.parseInt(saveCount
            .getNodeValue());
          Cdata.bSelected = false;

          studentIDs.add(Cdata);
        }

        for (int j = 0; j < studentIDs.size(); j++) {
          for (int i = 0; i < list.size(); i++) {
            DivisionData Ddata = list.get(i); // list 내의 각
            // division별로,
            if (Ddata.divisionID == studentIDs
              .get(j).divisionID) {
              Ddata.mDetail.add(studentIDs.get(j));
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Renders one Q&A thread per row. Rows with bToInstitute 0 use the Chat1 block with an optional
   * Reply1, and the others use Chat2 with an optional Reply2. Lifting a touch opens
   * QnaListActivity for that student.
   */
  public class QnaListAdapter extends ArrayAdapter {
    public LayoutInflater mLi = null;
    public ArrayList < QnaData > mItem;

    /**
     * Resource ID 0 is passed because getView inflates its own layout. The list reference is kept,
     * so appends to the outer list appear after notifyDataSetChanged.
     */
    public QnaListAdapter(Activity context, ArrayList < QnaData > arrays) {
      super(context, 0, arrays);

      mLi = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mItem = arrays;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      final QnaData dt = mItem.get(pos);

      View v = null;

      // Recycled rows keep the previous row's state, so every block and marker visibility below is
      // set explicitly on each call.
      if (convertView == null) {
        v = mLi.inflate(R.layout.chatting_item, parent, false);
      } else {
        v = convertView;
      }

      // In both blocks, date-times are split by position: characters 0 to 9 are the date and 11 to
      // 15 the hour and minute, which expects a yyyy-MM-dd HH:mm style string.
      if (dt.bToInstitute == 0) {
        v.findViewById(R.id.Chat1).setVisibility(View.VISIBLE);
        v.findViewById(R.id.Chat2).setVisibility(View.GONE);

        {
          String msg = dt.message;
          // The marker and everything after it are cut, along with the one character before the
          // marker. For line1, a newline and then the marker, only line1 remains.
          int msgidx = msg.indexOf("!----------!");
          if (msgidx >= 0) {
            msg = msg.substring(0, msgidx - 1);
          }

          ((TextView) v.findViewById(R.id.textChat1)).setText(msg);
          ((TextView) v.findViewById(R.id.textChatDate1))
            .setText(dt.messagedatetime.substring(0, 10));
          ((TextView) v.findViewById(R.id.textChatTime1))
            .setText(dt.messagedatetime.substring(11, 16));
          ((TextView) v.findViewById(R.id.textChatName1))
            .setText(dt.studentname);

          // An empty sender name shows the institute name with a fixed suffix; otherwise the row
          // shows the sender name plus the teacher string.
          if (dt.sendername.length() == 0) {
            ((TextView) v.findViewById(R.id.task))
              .setText(myApp.myInstituteName + "에서");
          } else {
            ((TextView) v.findViewById(R.id.task))
              .setText(dt.sendername + " "
                + getResources().getString(R.string.teacher));
          }

          // counts above 0 shows the read marker, and 0 shows the unread one.
          if (dt.counts > 0) {
            v.findViewById(R.id.read).setVisibility(
              View.VISIBLE);
            v.findViewById(R.id.unread)
              .setVisibility(View.GONE);
          } else {
            v.findViewById(R.id.read).setVisibility(View.GONE);
            v.findViewById(R.id.unread).setVisibility(
              View.VISIBLE);
          }

          // An empty reply hides the reply block; otherwise it is filled with the student name,
          // reply text and reply date and time.
          if (dt.reply.length() == 0) {
            v.findViewById(R.id.Reply1).setVisibility(View.GONE);
          } else {
            v.findViewById(R.id.Reply1).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.textChatName2))
              .setText(dt.studentname);
            ((TextView) v.findViewById(R.id.textChat2))
              .setText(dt.reply);
            ((TextView) v.findViewById(R.id.textChatDate2))
              .setText(dt.replydatetime.substring(0, 10));
            ((TextView) v.findViewById(R.id.textChatTime2))
              .setText(dt.replydatetime.substring(11, 16));
          }
        }
      } else {
        v.findViewById(R.id.Chat1).setVisibility(View.GONE);
        v.findViewById(R.id.Chat2).setVisibility(View.VISIBLE);

        ((TextView) v.findViewById(R.id.textChat3))
          .setText(dt.message);
        ((TextView) v.findViewById(R.id.textChatDate3))
          .setText(dt.messagedatetime.substring(0, 10));
        ((TextView) v.findViewById(R.id.textChatTime3))
          .setText(dt.messagedatetime.substring(11, 16));
        ((TextView) v.findViewById(R.id.textChatName3))
          .setText(dt.studentname);

        // In the Chat2 block, the sender line and read markers belong to the reply, so they are
        // only set when a reply exists.
        if (dt.reply.length() == 0) {
          v.findViewById(R.id.Reply2).setVisibility(View.GONE);
        } else {
          if (dt.sendername.length() == 0) {
            ((TextView) v.findViewById(R.id.tanswer))
              .setText(myApp.myInstituteName + "에서");
          } else {
            ((TextView) v.findViewById(R.id.tanswer))
              .setText(dt.sendername + " "
                + getResources().getString(R.string.teacher));
          }
          v.findViewById(R.id.Reply2).setVisibility(View.VISIBLE);
          ((TextView) v.findViewById(R.id.textChatName4))
            .setText(dt.studentname);
          ((TextView) v.findViewById(R.id.textChat4))
            .setText(dt.reply);
          ((TextView) v.findViewById(R.id.textChatDate4))
            .setText(dt.replydatetime.substring(0, 10));
          ((TextView) v.findViewById(R.id.textChatTime4))
            .setText(dt.replydatetime.substring(11, 16));

          if (dt.counts > 0) {
            v.findViewById(R.id.read4).setVisibility(
              View.VISIBLE);
            v.findViewById(R.id.unread4).setVisibility(
              View.GONE);
          } else {
            v.findViewById(R.id.read4).setVisibility(
              View.GONE);
            v.findViewById(R.id.unread4).setVisibility(
              View.VISIBLE);
          }
        }
      }

      // A new listener is attached on every bind, replacing the recycled row's old one so it
      // captures this row's data.
      v.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            break;
          case MotionEvent.ACTION_MOVE:
            break;
          case MotionEvent.ACTION_UP:
            Intent i = new Intent(MainTab.this,
              QnaListActivity.class);
            i.putExtra("StudentName", dt.studentname);
            i.putExtra("StudentKey", "");
            i.putExtra("StudentID", dt.studentID);
            i.putExtra("InstituteID", myInstituteID);
            // The manager ID is passed when positive; otherwise -2 is sent.
            if (myManagerID > 0) {
              i.putExtra("ManagerID", myManagerID);
            } else {
              i.putExtra("ManagerID", -2);
            }

            startActivity(i);
            break;
          case MotionEvent.ACTION_CANCEL:
          default:
            break;
          }

          // Returning true for every action keeps the row receiving the gesture through to
          // ACTION_UP.
          return true;
        }
      });

      return v;
    }
  }; // 어댑터 종료

  /**
   * Renders feedback rows in the shared reply_item layout. The third text line is always hidden,
   * and the division label follows customization bit 0x10. Lifting a touch fetches the content's
   * title, extra picture count and bPar on a worker, then opens Contents read-only with those
   * values and the row's own fields.
   */
  public class feedbackListAdapter extends ArrayAdapter {
    public LayoutInflater mLi = null;
    public ArrayList < FeedbackData > mItem;

    public feedbackListAdapter(Activity context,
      ArrayList < FeedbackData > arrays) {
      super(context, 0, arrays);

      mLi = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mItem = arrays;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      final FeedbackData dt = mItem.get(pos);

      View v = null;

      if (convertView == null) {
        v = mLi.inflate(R.layout.reply_item, parent, false);
      } else {
        v = convertView;
      }

      ((TextView) v.findViewById(R.id.textReply)).setText(dt.feedback);
      ((TextView) v.findViewById(R.id.textReply2))
        .setText(dt.feedback2);
      v.findViewById(R.id.textReply3).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.textReplyDate))
        .setText(dt.datetime);
      ((TextView) v.findViewById(R.id.textReplyName))
        .setText(dt.studentname);

      TextView t = (TextView) v.findViewById(R.id.textReplyGroup);
      t.setText(dt.divisionname);

      // Bit 0x10 hides the division label; without it the label is shown again, which matters for
      // recycled rows.
      if ((myApp.Customization & 0x10) > 0) {
        t.setVisibility(View.GONE);
      } else {
        t.setVisibility(View.VISIBLE);
      }
      v.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            break;
          case MotionEvent.ACTION_MOVE:
            break;
          case MotionEvent.ACTION_UP:
            mSnsProgress = new SnsProgress(MainTab.this);
            mSnsProgress.start();

            Thread t = new Thread(new Runnable() {

              @Override
              public void run() {
                String result =
                  DBHandler.SelectContentByContentID("http://db.example",
                    dt.contentID);

                String title = "";
                int mpc = 0, bPar = 0;

                try {
                  NodeList nl = Helper.getXMLNodeList(result);
                  // If the lookup fails or is empty, title stays empty and both counts stay 0, and
                  // Contents still opens.
                  if (nl != null && nl.getLength() != 0) {
                    NamedNodeMap node = nl.item(0).getAttributes();
                    title = node.item(0).getNodeValue();
                    mpc = Integer.parseInt(node.item(1).getNodeValue());
                    bPar = Integer.parseInt(node.item(2).getNodeValue());
                  }
                } catch (Exception e) {
                }

                final String f_title = title;
                final int f_mpc = mpc;
                final int f_bPar = bPar;

                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();

                    Intent intent = new Intent(MainTab.this,
                      Contents.class);
                    // The row's fields supply the identity and text, and the fetched values supply
                    // the title and picture data.
                    intent.putExtra("ContentID", dt.contentID);
                    intent.putExtra("StudentID", dt.studentID);
                    intent.putExtra("InstituteID", myInstituteID);
                    intent.putExtra("Title", f_title);
                    intent.putExtra("Date_Time", dt.datetime);
                    intent.putExtra("FileName", dt.filename);
                    intent.putExtra("ContentType",
                      dt.contenttype);
                    intent.putExtra("Feedback", dt.feedback);
                    intent.putExtra("Feedback2", dt.feedback2);
                    intent.putExtra("MorePicCount", f_mpc);
                    intent.putExtra("bPar", f_bPar);
                    intent.putExtra("ReadOnly", 1000);
                    intent.putExtra("Atc", dt.atc);
                    startActivity(intent);
                  }
                });
              }
            });
            t.start();

            break;
          case MotionEvent.ACTION_CANCEL:
          default:
            break;
          }

          return true;
        }
      });

      return v;
    }
  }; // 어댑터 종료

  /**
   * Writing rows use the same layout. The title is cut at the marker, the third line shows
   * feedback2, the date line adds the sender, and the name line adds cnt - 1 between two strings
   * when cnt exceeds 1. A touch opens Contents the same way as a feedback row.
   */
  public class writingListAdapter extends ArrayAdapter {
    public LayoutInflater mLi = null;
    public ArrayList < WritingData > mItem;

    public writingListAdapter(Activity context,
      ArrayList < WritingData > arrays) {
      super(context, 0, arrays);

      mLi = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mItem = arrays;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      final WritingData dt = mItem.get(pos);

      View v = null;

      if (convertView == null) {
        v = mLi.inflate(R.layout.reply_item, parent, false);
      } else {
        v = convertView;
      }

      {
        TextView c2 = (TextView) v.findViewById(R.id.textReply);
        // Everything from one character before the marker onward is dropped, as in the Q&A
        // message.
        if (dt.title.indexOf("!----------!") >= 0) {
          String second_title = dt.title.substring(0,
            dt.title.indexOf("!----------!") - 1);
          c2.setText(second_title);
        } else {
          c2.setText(dt.title);
        }
      }

      ((TextView) v.findViewById(R.id.textReply2)).setText(dt.feedback);

      TextView tv_feedback =
        (TextView) v.findViewById(R.id.textReply3);
      // Made visible here because the layout is shared with rows that hide this line.
      tv_feedback.setVisibility(View.VISIBLE);
      tv_feedback.setText(dt.feedback2);

      ((TextView) v.findViewById(R.id.textReplyDate))
        .setText(dt.datetime + " " + dt.sender);

      TextView c = (TextView) v.findViewById(R.id.textReplyName);
      // For cnt 3, the name is followed by writinglist1, a space, 2 and writinglist2; a cnt of 1
      // or less shows only the name.
      if (dt.cnt > 1)
        c.setText(dt.studentname +
          getResources().getString(R.string.writinglist1) +
          " " + (dt.cnt - 1) +
          getResources().getString(R.string.writinglist2));
      else
        c.setText(dt.studentname);

      ((TextView) v.findViewById(R.id.textReplyGroup))
        .setVisibility(View.GONE);

      v.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            break;
          case MotionEvent.ACTION_MOVE:
            break;
          case MotionEvent.ACTION_UP:
            mSnsProgress = new SnsProgress(MainTab.this);
            mSnsProgress.start();

            Thread t = new Thread(new Runnable() {

              @Override
              public void run() {
                String result =
                  DBHandler.SelectContentByContentID("http://db.example",
                    dt.contentID);

                String title = "";
                int mpc = 0, bPar = 0;

                try {
                  NodeList nl = Helper.getXMLNodeList(result);
                  if (nl != null && nl.getLength() != 0) {
                    NamedNodeMap node = nl.item(0).getAttributes();
                    title = node.item(0).getNodeValue();
                    mpc = Integer.parseInt(node.item(1).getNodeValue());
                    bPar = Integer.parseInt(node.item(2).getNodeValue());
                  }
                } catch (Exception e) {
                }

                final String f_title = title;
                final int f_mpc = mpc;
                final int f_bPar = bPar;

                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    mSnsProgress.stop();

                    Intent intent = new Intent(MainTab.this,
                      Contents.class);
                    intent.putExtra("ContentID", dt.contentID);
                    intent.putExtra("StudentID", dt.studentID);
                    intent.putExtra("InstituteID", myInstituteID);
                    intent.putExtra("Title", f_title);
                    intent.putExtra("Date_Time", dt.datetime);
                    intent.putExtra("FileName", dt.filename);
                    intent.putExtra("ContentType",
                      dt.contenttype);
                    intent.putExtra("Feedback", dt.feedback);
                    intent.putExtra("Feedback2", dt.feedback2);
                    intent.putExtra("MorePicCount", f_mpc);
                    intent.putExtra("bPar", f_bPar);
                    intent.putExtra("ReadOnly", 1000);
                    intent.putExtra("Atc", dt.atc);
                    startActivity(intent);
                  }
                });
              }
            });
            t.start();

            break;
          case MotionEvent.ACTION_CANCEL:
          default:
            break;
          }

          return true;
        }
      });

      return v;
    }
  }; // 어댑터 종료

  /**
   * Survey rows show only the date and the title, and the other text lines are hidden. A touch
   * opens SurveyContents with the survey ID passed under the MorePicCount extra key.
   */
  public class surveyListAdapter extends ArrayAdapter {
    public LayoutInflater mLi = null;
    public ArrayList < SurveyData > mItem;

    public surveyListAdapter(Activity context,
      ArrayList < SurveyData > arrays) {
      super(context, 0, arrays);

      mLi = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mItem = arrays;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      final SurveyData dt = mItem.get(pos);

      View v = null;

      if (convertView == null) {
        v = mLi.inflate(R.layout.reply_item, parent, false);
      } else {
        v = convertView;
      }

      {
        ((TextView) v.findViewById(R.id.textReplyDate))
          .setText(dt.surveyDate);
        ((TextView) v.findViewById(R.id.textReplyName)).
          setText(dt.title);

        v.findViewById(R.id.textReply).setVisibility(View.GONE);
        v.findViewById(R.id.textReplyGroup).setVisibility(View.GONE);
        v.findViewById(R.id.textReply2).setVisibility(View.GONE);
        v.findViewById(R.id.textReply3).setVisibility(View.GONE);

      }

      v.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            break;
          case MotionEvent.ACTION_MOVE:
            break;
          case MotionEvent.ACTION_UP:
            Intent intent = new Intent(
              MainTab.this,
              SurveyContents.class);
            intent.putExtra("InstituteID", myInstituteID);
            intent.putExtra("MorePicCount", dt.surveyID);
            startActivity(intent);

            break;
          case MotionEvent.ACTION_CANCEL:
          default:
            break;
          }

          return true;
        }
      });

      return v;
    }
  }; // 어댑터 종료

  /**
   * Each macro row switches between view mode (text, modify, delete) and edit mode (field, save,
   * cancel) according to its bModifyOn flag. Rows still waiting for a server ID (-1) have their
   * buttons disabled. Tapping a row in view mode copies its text into multiDialog's macroInput and
   * closes the macro dialog.
   */
  class macroListAdapter extends ArrayAdapter {
    public LayoutInflater mLi = null;
    public ArrayList < MacroData > mItem;

    public macroListAdapter(Activity context,
      ArrayList < MacroData > arrays) {
      super(context, 0, arrays);

      mLi = (LayoutInflater) context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mItem = arrays;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
      final MacroData dt = mItem.get(pos);

      final View v;
      if (convertView == null) {
        v = mLi.inflate(R.layout.macro_item, parent, false);
      } else {
        v = convertView;
      }

      final EditText ed = (EditText) v.findViewById(R.id.macroModify);
      final Button bs = (Button) v.findViewById(R.id.btn_macro_save);
      final Button bm = (Button) v.findViewById(R.id.btn_macro_modify);
      final Button bd = (Button) v.findViewById(R.id.btn_macro_delete);
      final Button bc = (Button) v.findViewById(R.id.btn_macro_cancel);

      final TextView t = (TextView) v.findViewById(R.id.textTier);
      t.setText(dt.macro);
      // The edit field is reset from the stored text on every bind, so cancelling discards typed
      // changes.
      ed.setText(dt.macro);

      if (dt.bModifyOn == true) {
        ed.setVisibility(View.VISIBLE);
        bs.setVisibility(View.VISIBLE);
        bc.setVisibility(View.VISIBLE);
        t.setVisibility(View.GONE);
        bm.setVisibility(View.GONE);
        bd.setVisibility(View.GONE);
      } else {
        ed.setVisibility(View.GONE);
        bs.setVisibility(View.GONE);
        bc.setVisibility(View.GONE);
        t.setVisibility(View.VISIBLE);
        bm.setVisibility(View.VISIBLE);
        bd.setVisibility(View.VISIBLE);
      }

      // -1 is the placeholder ID set by the add button until the server's ID is stored.
      if (dt.macroID == -1) {
        bd.setEnabled(false);
        bm.setEnabled(false);
        bs.setEnabled(false);
      } else {
        bd.setEnabled(true);
        bm.setEnabled(true);
        bs.setEnabled(true);
      }

      v.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            break;
          case MotionEvent.ACTION_MOVE:
            break;
          case MotionEvent.ACTION_UP:
            // Only in view mode does a tap pick the macro; in edit mode taps are consumed without
            // action.
            if (dt.bModifyOn == false) {
              EditText tv =
                (EditText) multiDialog.findViewById(R.id.macroInput);
              tv.setText(dt.macro);
              macroDialog.dismiss();
            }
            break;
          case MotionEvent.ACTION_CANCEL:
          default:
            break;
          }
          return true;
        }
      });

      bs.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The new text is stored locally and the row leaves edit mode at once. The update goes
          // out on a worker with the same quote and backslash escaping as inserts.
          dt.macro = ((EditText) v.findViewById(R.id.macroModify))
            .getText().toString();

          Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
              String msg = dt.macro
                .replace("'", "''")
                .replace("\\", "\\\\");
              try {
                msg =
                  URLEncoder.encode(msg, "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }

              DBHandler.UpdateMacro("http://db.example",
                msg, dt.macroID);
            }
          });
          t.start();
          dt.bModifyOn = false;
          macrolistAdapter.notifyDataSetChanged();
        }
      });

      bm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Entering edit mode only flips the flag; the redraw then swaps the row's views.
          dt.bModifyOn = true;
          macrolistAdapter.notifyDataSetChanged();
        }
      });

      bd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AlertDialogBuilder a = new AlertDialogBuilder(MainTab.this);
          a.setTitle(getResources().getString(R.string.askdelete))
            .setPositiveButton(
              getResources().getString(R.string.confirm),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                  int which) {
                  // The server delete runs in the background, while the row is removed at its
                  // bind-time position and m_length is lowered, keeping the 20-entry limit in
                  // step.
                  Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                      DBHandler.DeleteMacro(
                        "http://db.example",
                        dt.macroID);
                    }
                  });
                  t.start();
                  macrolist.remove(pos);
                  m_length--;
                  macrolistAdapter
                    .notifyDataSetChanged();
                }
              }).setNegativeButton(
                getResources().getString(R.string.cancel),
                null).show();
        }
      });

      bc.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Leaves edit mode without saving; the next bind restores the field from dt.macro.
          dt.bModifyOn = false;
          macrolistAdapter.notifyDataSetChanged();
        }
      });

      return v;
    }
  }; // 어댑터 종료
}
