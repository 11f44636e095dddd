/*
 * Shows a month grid of per-day memos for one institute and division, read from and written to a
 * remote server through DBHandler on background threads. calendarUpdater fetches the month and
 * marks which grid cells hold a schedule in adapter.positionStatus and adapter.positionId. Tapping
 * a day, changing month or pressing back first saves the memo of the selected day, choosing
 * insert, update or delete from the cell's status and whether the memo is empty. After a write it
 * re-reads the day, and if the server text differs it shows that text instead. Workers reach the
 * UI through mMainHandler: 0 shows progress, 1 stops it, 2 finishes, 3 redraws the grid, 4 and 5
 * change month. The selection and memo fields are shared between the UI thread and these workers.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.studyii.DBHandler;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomScheduleView extends Activity {
	/**
	 * Base address passed as the first argument of every DBHandler call in this class.
	 */
	private static final String SERVER_URL = "http://api.example";

	/**
	 * Each message 0 creates a new indicator and message 1 stops the latest one, so every worker
	 * sends 0 before it sends 1.
	 */
	SnsProgress mSnsProgress = null;
	private Handler mMainHandler = null;
	public GregorianCalendar month;
    public ScheduleAdapter adapter;
    public Handler handler;
    
    /**
     * Both ids stay -1 until onCreate reads them from the intent or the saved bundle; every server
     * query and write is scoped by them.
     */
    public int myInstituteID=-1;
    public int myDivisionID=-1;
    public String studentName="";
    
    EditText et = null;
    
    /**
     * Set by the text watcher whenever the editor text differs from memo_org; it decides whether a
     * save runs before the selection or month changes.
     */
    boolean bChanged = false;
    /**
     * Grid index of the selected day, or -1 when none; calendarUpdater resets it on every month
     * load.
     */
    int cur_position = -1;
    /**
     * memo_org is the text as last read from or confirmed by the server; memo_cur mirrors the
     * editor on every keystroke.
     */
    String memo_org = "";
    String memo_cur = "";
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    { 
    	super.onSaveInstanceState(outState);
    	// Only the ids and name are kept, so a recreated activity opens on the current month with
    	// no day selected.
    	outState.putInt("InstituteID", myInstituteID);
    	outState.putInt("DivisionID", myDivisionID);
    	outState.putString("StudentName", studentName);
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { 
    	super.onRestoreInstanceState(savedInstanceState);

    	// Restore UI state from the savedInstanceState.
    	// This bundle has also been passed to onCreate.
    	myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
    	myDivisionID = savedInstanceState.getInt("DivisionID", myDivisionID);
    	// getString without a default gives null when the key is absent, unlike the two getInt
    	// calls above.
    	studentName = savedInstanceState.getString("StudentName");
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        // A fresh launch takes the ids from the intent; a recreation takes them from the bundle
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
			Intent intent = getIntent();

			if (intent != null) {
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				myDivisionID = intent.getIntExtra("DivisionID", myDivisionID);
				studentName = intent.getStringExtra("StudentName");
			}
		} else {
			myInstituteID = savedInstanceState.getInt("InstituteID",
					myInstituteID);
			myDivisionID = savedInstanceState
					.getInt("DivisionID", myDivisionID);
			studentName = savedInstanceState.getString("StudentName");
		}
        
        // This changes the default locale for the whole process, which the title format below then
        // follows.
        Locale.setDefault( Locale.KOREA );
        // month is the one calendar that the adapter reads and that setNextMonth and
        // setPreviousMonth change in place.
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        adapter = new ScheduleAdapter(this, month);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        TextView title  = (TextView) findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        TextView name_title  = (TextView) findViewById(R.id.name_title);
        name_title.setText("Schedule");
        
        // Created on the UI thread, so handleMessage runs there; worker threads post these codes
        // instead of touching views directly.
        mMainHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 0:
                	mSnsProgress = new SnsProgress(CustomScheduleView.this);
                	mSnsProgress.start();
                    break;
                case 1:
                	// Relies on an earlier message 0 having created the indicator.
                	mSnsProgress.stop();
                    break;
                case 2:
                	finish();
                    break;
                case 3:
                	adapter.notifyDataSetChanged();
                    break;
                case 4:
            		// Codes 4 and 5 come from changeUpdate as op + 4, after any pending save has
            		// finished.
            		setPreviousMonth();
            		refreshCalendar();
                    break;
                case 5:
            		setNextMonth();
            		refreshCalendar();
                    break;
                default:
                    break;
                }
            }
        };
        
        // Started only after mMainHandler is set, because the runnable sends message 0 at once.
        new Thread(calendarUpdater).start();
        
        RelativeLayout previous  = (RelativeLayout) findViewById(R.id.previous);

        previous.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// op 0 becomes message 4, the previous month; the next button passes 1, giving
            	// message 5.
            	changeUpdate(0);
            }
        });

        RelativeLayout next  = (RelativeLayout) findViewById(R.id.next);
        next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	changeUpdate(1);
            }
        });

        et = (EditText) findViewById(R.id.memo);
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps a memo at 1024 characters before it is encoded and sent.
        FilterArray[0] = new InputFilter.LengthFilter(1024);
        et.setFilters(FilterArray);

        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	bChanged = !s.toString().equals(memo_org);	// typed and put back (or cleared on an empty day): nothing to save
            	// Workers read memo_cur rather than the view, so they always see the latest typed
            	// text without touching the widget.
            	memo_cur = s.toString();
            }
        };
		et.addTextChangedListener(textWatcher);

		// The editor stays hidden until a day is chosen; refreshCalendar hides it again on each
		// month change.
		et.setVisibility(View.INVISIBLE);
		
        gridview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v,final int position, long id) {
            	// The third dash-separated field is the day; leading zeros are stripped before
            	// parsing, so "07" becomes 7.
            	int day = Integer.parseInt(adapter.dayString.get(position).split("-")[2].replaceFirst("^0*", ""));
            	// Ignore days of the previous and next month shown in the grid
            	if (day>10) {
            		// A day above 10 in the first row belongs to the previous month, e.g. day 30
            		// at position 3; a day below 7 past position 28 belongs to the next month,
            		// e.g. day 2 at position 33.
            		if (position<8) return;
            	}
            	if (day<7) {
            		if (position>28) return;
            	}
            	
            	// Tapping the selected day again does nothing, so its memo is not reloaded over
            	// the text being edited.
            	if (cur_position == position) return;

				// The save and the load both call the server, so they run off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mMainHandler.sendEmptyMessage(0);
						
						// Save first
						if (bChanged) {
							// Status 0 means no schedule is known for the cell, so the edited text
							// is inserted as a new one.
							if (adapter.positionStatus[cur_position]==0)
							{
								// Inverts the index formula of calendarUpdater: with firstDay 3,
								// position 5 gives day 5 - 3 + 2 = 4. Months are zero-based, hence
								// + 1, and no part is zero-padded.
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);

								String encodedString = memo_cur;
								// Memo text is URL-encoded before it reaches DBHandler.
								try {
									encodedString = URLEncoder.encode(
											encodedString, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									// UTF-8 is always supported
								}

								DBHandler
										.InsertScheduleWithDate(
												SERVER_URL,
												myDivisionID, myInstituteID,
												date, encodedString);
								
								// Reads the day back after writing; the first attribute of the
								// first node is compared with what was sent.
								NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
											SERVER_URL,
											myDivisionID,
											myInstituteID,
											month.get(GregorianCalendar.YEAR),
											month.get(GregorianCalendar.MONTH) + 1,
											cur_position - adapter.firstDay + 2));
								if (nodelist!=null && nodelist.getLength()!=0)
								{
									Node node = nodelist.item(0);
									NamedNodeMap attr = node.getAttributes();
									// When the server text differs, it replaces both memo_cur and
									// memo_org so the editor shows the stored version.
									if (attr.item(0).getNodeValue().compareTo(memo_cur)!=0) {
										memo_cur = attr.item(0).getNodeValue();
										memo_org = memo_cur;

										// The dialog and setText must run on the UI thread;
										// setText fires onTextChanged, which sees text equal to
										// memo_org, and bChanged is cleared again after it.
										runOnUiThread(new Runnable() {
											// Change memo field and confirm that data is conflicted
											@Override
											public void run() {
												new AlertDialogBuilder(CustomScheduleView.this)
														.setTitle(getResources().getString(R.string.info))
														.setMessage(
																getResources().getString(R.string.scheduleconflict))
														.setPositiveButton(getResources().getString(R.string.confirm), null)
												        .show();

												et.setText(memo_cur);
												bChanged = false;
											}
										});

										// In the per-day result the second attribute holds the
										// schedule id, whereas the month result in calendarUpdater
										// puts the id first.
										adapter.positionId[cur_position] = Integer.parseInt(attr.item(1).getNodeValue());
										adapter.positionStatus[cur_position] = 1;
										
										mMainHandler.sendEmptyMessage(1);
										// Returns before cur_position moves, so the old day stays
										// selected with the server text and the tapped day is not
										// opened.
										return;
									}
								}
								
								// No conflict: the cell now counts as stored, but positionId stays
								// -1, so its next update or delete goes by date.
								adapter.positionStatus[cur_position] = 1;
							}
							else
							{
								// An emptied memo on a stored day means delete; the original text
								// is sent with the request.
								if (memo_cur.length()==0)
								{
									String encodedString = memo_org;
									try {
										encodedString = URLEncoder
												.encode(encodedString,
														"UTF-8");
									} catch (UnsupportedEncodingException e) {
										// UTF-8 is always supported
									}
									
									// positionId is 0 or more only when an id came from the
									// server; otherwise the row is found by date.
									if (adapter.positionId[cur_position]>=0)
										DBHandler.DeleteSchedule(
												SERVER_URL, 
												adapter.positionId[cur_position],
												myDivisionID, myInstituteID,
												encodedString);
									else
									{
										String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
										DBHandler.DeleteScheduleByDate(
												SERVER_URL, 
												date, 
												myDivisionID, myInstituteID,
												encodedString);
									}
									
									// Back to status 0, so the next non-empty save on this cell
									// inserts.
									adapter.positionStatus[cur_position] = 0;
								}
								else
								{
									// Update sends both the new text and the text it replaces.
									String encodedString = memo_cur;
									String encodedString_org = memo_org;
	
									try {
										encodedString = URLEncoder
												.encode(encodedString, "UTF-8");
										encodedString_org = URLEncoder.encode(
												encodedString_org, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										// UTF-8 is always supported
									}
	
									if (adapter.positionId[cur_position]>=0)
										DBHandler
											.UpdateSchedule(
													SERVER_URL,
													adapter.positionId[cur_position],
													encodedString,
													encodedString_org);
									else
									{
										String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
										DBHandler
												.UpdateScheduleByDate(
														SERVER_URL,
														date, 
														encodedString,
														encodedString_org);
									}

									NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
											SERVER_URL,
											myDivisionID,
											myInstituteID,
											month.get(GregorianCalendar.YEAR),
											month.get(GregorianCalendar.MONTH) + 1,
											cur_position - adapter.firstDay + 2));
									// After an update the day is read back; a mismatch is treated
									// as a conflict just as after an insert.
									if (nodelist!=null && nodelist.getLength()!=0)
									{
										Node node = nodelist.item(0);
										NamedNodeMap attr = node.getAttributes();
										if (attr.item(0).getNodeValue().compareTo(memo_cur)!=0) {
											memo_cur = attr.item(0).getNodeValue();
											memo_org = memo_cur;

											runOnUiThread(new Runnable() {
												// Change memo field and confirm that data is conflicted
												@Override
												public void run() {
													new AlertDialogBuilder(CustomScheduleView.this)
															.setTitle(getResources().getString(R.string.info))
															.setMessage(
																	getResources().getString(R.string.scheduleconflict))
															.setPositiveButton(getResources().getString(R.string.confirm), null)
													        .show();
													
													et.setText(memo_cur);
													bChanged = false;
												}
											});										
											
											mMainHandler.sendEmptyMessage(1);
											return;
										}
									} else
									{
										// 아직 DB에 반영되지 않음
										String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);

										DBHandler.InsertScheduleWithDate(
												SERVER_URL,
												myDivisionID, myInstituteID,
												date, encodedString);
									}
								}
							}
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
				        		// Marks the tapped cell's view and reveals the editor for the
				        		// newly selected day.
				        		v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
							
								et.setVisibility(View.VISIBLE);
							}
						});
						
						// The pending edit has been saved, so the flag is cleared before the
						// selection switches.
						bChanged = false;
						// Moved only after the save, since every save above indexes the adapter
						// arrays with the previous cur_position.
						cur_position = position;

						// Only cells marked by calendarUpdater or a save are fetched; any other
						// cell starts with an empty editor and memo_org "".
						if (adapter.positionStatus[position]>0) {
							NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
										SERVER_URL,
										myDivisionID,
										myInstituteID,
										month.get(GregorianCalendar.YEAR),
										month.get(GregorianCalendar.MONTH) + 1,
										position - adapter.firstDay + 2));
							if (nodelist!=null && nodelist.getLength()!=0)
							{
								Node node = nodelist.item(0);
								NamedNodeMap attr = node.getAttributes();
								final String memo = attr.item(0).getNodeValue();
								memo_org = memo;
	
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										et.setText(memo);
										bChanged = false;
									}
								});
							}
						} else
						{
							memo_org = "";
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									et.setText("");
									bChanged = false;
								}
							});
						}

						// Stops the progress indicator, then redraws the grid so status changes
						// from the save appear.
						mMainHandler.sendEmptyMessage(1);

						mMainHandler.sendEmptyMessage(3);
					}
				}).start();
            }
        });
    }
    
    /**
     * From the last month it moves to the first month of the next year on day 1; otherwise only
     * the month field is raised and the day of month is kept.
     */
    protected void setNextMonth()
    {
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1),
                    month.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) + 1);
        }    	
    }
    
    /**
     * Mirror of setNextMonth: from the first month it goes to the last month of the previous year
     * on day 1.
     */
    protected void setPreviousMonth()
    {
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) - 1),
                    month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }    	
    }

    public void refreshCalendar()
    {
        TextView title  = (TextView) findViewById(R.id.title);

        // Hides the editor because the month change clears the selection; adapter days are
        // recomputed before the reload thread reads firstDay.
        et.setVisibility(View.INVISIBLE);

        adapter.refreshDays();
        new Thread(calendarUpdater).start();
        title.setText(DateFormat.format("MMMM yyyy", month));
    }    

    /**
     * Year and zero-based month of the grid last loaded, captured by calendarUpdater; saves use
     * them to build date strings.
     */
    int cur_year;
    int cur_month;
    
    /**
     * Each run is started on a new thread by onCreate or refreshCalendar.
     */
    public Runnable calendarUpdater = new Runnable() {

        @Override
        public void run() 
        {
        	mMainHandler.sendEmptyMessage(0); 
        	
        	// Clears the selection and the change flag, since the grid is being rebuilt for
        	// another month.
        	cur_position = -1;
			cur_year = month.get(GregorianCalendar.YEAR);
			cur_month = month.get(GregorianCalendar.MONTH);
        	
			bChanged = false;

			// Every one of the first 45 cells is reset to empty with id -1 before the month's
			// schedules are marked.
			for (int i=0; i<45; i++) {
				adapter.positionStatus[i] = 0;
				adapter.positionId[i] = -1;
			}

			NodeList nodelist = Helper
					.getXMLNodeList(DBHandler
							.SelectScheduleByDivisionIDandInstituteIDandYearMonth(
									SERVER_URL,
									myDivisionID,
									myInstituteID,
									month.get(GregorianCalendar.YEAR),
									month.get(GregorianCalendar.MONTH) + 1));
			if (nodelist != null) {
				// counting the number of element
				int count = nodelist.getLength();

				if (count != 0) {
					for (int i = 0; i < count; i++) {
						Node node = nodelist.item(i);
						NamedNodeMap attr = node.getAttributes();
						// In the month result the first attribute is the id and the second the
						// date.
						ScheduleData sd = new ScheduleData(Integer.parseInt(attr.item(0).getNodeValue()), attr.item(1).getNodeValue());

						// substring(8, 10) takes the day from a "yyyy-MM-dd" value, and the index
						// is day - 2 + firstDay; with firstDay 3, day 15 lands at index 16.
						int index = Integer.parseInt(sd.date.substring(8, 10)) - 2 + adapter.firstDay;
						adapter.positionId[index] = sd.scheduleID;
						adapter.positionStatus[index] = 1;
					}
				}
			}

            // The Thread is never started; it serves only as a Runnable, so runOnUiThread runs
            // notifyDataSetChanged on the UI thread.
            Thread t  = new Thread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            runOnUiThread(t);
            
            mMainHandler.sendEmptyMessage(1);
            
            // Message 3 redraws the grid again through the handler after the progress indicator
            // stops.
            mMainHandler.sendEmptyMessage(3);
        }
    };
    
    /**
     * Saves any pending edit with the same rules as a day change, then sends op + 4 to move back
     * (0) or forward (1).
     */
    public void changeUpdate(final int op)
    {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// With no edit, the month changes at once with no progress indicator.
				if (bChanged) {
					mMainHandler.sendEmptyMessage(0);
				
					// Save first
					if (adapter.positionStatus[cur_position]==0)
					{
						String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);

						String encodedString = memo_cur;
						try {
							encodedString = URLEncoder.encode(
									encodedString, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// UTF-8 is always supported
						}

						DBHandler
								.InsertScheduleWithDate(
										SERVER_URL,
										myDivisionID, myInstituteID,
										date, encodedString);
						
						NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
									SERVER_URL,
									myDivisionID,
									myInstituteID,
									month.get(GregorianCalendar.YEAR),
									month.get(GregorianCalendar.MONTH) + 1,
									cur_position - adapter.firstDay + 2));
						if (nodelist!=null && nodelist.getLength()!=0)
						{
							Node node = nodelist.item(0);
							NamedNodeMap attr = node.getAttributes();
							if (attr.item(0).getNodeValue().compareTo(memo_cur)!=0) {
								memo_cur = attr.item(0).getNodeValue();
								memo_org = memo_cur;

								runOnUiThread(new Runnable() {
									// Change memo field and confirm that data is conflicted
									@Override
									public void run() {
										new AlertDialogBuilder(CustomScheduleView.this)
												.setTitle(getResources().getString(R.string.info))
												.setMessage(
														getResources().getString(R.string.scheduleconflict))
												.setPositiveButton(getResources().getString(R.string.confirm), null)
										        .show();

										et.setText(memo_cur);
										bChanged = false;
									}
								});

								adapter.positionId[cur_position] = Integer.parseInt(attr.item(1).getNodeValue());
								adapter.positionStatus[cur_position] = 1;
								
								mMainHandler.sendEmptyMessage(1);
								// On conflict the month does not change; the selected day shows
								// the server text and the user must press again.
								return;
							}
						}
					}
					else
					{
						// An empty memo on a stored day deletes it, by id when known and otherwise
						// by date.
						if (memo_cur.length()==0)
						{
							String encodedString = memo_org;
							try {
								encodedString = URLEncoder
										.encode(encodedString,
												"UTF-8");
							} catch (UnsupportedEncodingException e) {
								// UTF-8 is always supported
							}
							
							if (adapter.positionId[cur_position]>=0)
								DBHandler.DeleteSchedule(
										SERVER_URL, 
										adapter.positionId[cur_position],
										myDivisionID, myInstituteID,
										encodedString);
							else
							{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.DeleteScheduleByDate(
										SERVER_URL, 
										date, 
										myDivisionID, myInstituteID,
										encodedString);
							}
						}
						else
						{
							String encodedString = memo_cur;
							String encodedString_org = memo_org;

							try {
								encodedString = URLEncoder
										.encode(encodedString, "UTF-8");
								encodedString_org = URLEncoder.encode(
										encodedString_org, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								// UTF-8 is always supported
							}

							if (adapter.positionId[cur_position]>=0)
								DBHandler
									.UpdateSchedule(
											SERVER_URL,
											adapter.positionId[cur_position],
											encodedString,
											encodedString_org);
							else
							{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler
										.UpdateScheduleByDate(
												SERVER_URL,
												date, 
												encodedString,
												encodedString_org);
							}

							// Read-back after update: a differing text is a conflict, and no row
							// at all leads to an insert.
							NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
									SERVER_URL,
									myDivisionID,
									myInstituteID,
									month.get(GregorianCalendar.YEAR),
									month.get(GregorianCalendar.MONTH) + 1,
									cur_position - adapter.firstDay + 2));
							if (nodelist!=null && nodelist.getLength()!=0)
							{
								Node node = nodelist.item(0);
								NamedNodeMap attr = node.getAttributes();
								if (attr.item(0).getNodeValue().compareTo(memo_cur)!=0) {
									memo_cur = attr.item(0).getNodeValue();
									memo_org = memo_cur;

									runOnUiThread(new Runnable() {
										// Change memo field and confirm that data is conflicted
										@Override
										public void run() {
											new AlertDialogBuilder(CustomScheduleView.this)
													.setTitle(getResources().getString(R.string.info))
													.setMessage(
															getResources().getString(R.string.scheduleconflict))
													.setPositiveButton(getResources().getString(R.string.confirm), null)
											        .show();
											
											et.setText(memo_cur);
											bChanged = false;
										}
									});										
									
									mMainHandler.sendEmptyMessage(1);
									return;
								}
							} else
							{
								// 아직 DB에 반영되지 않음
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);

								DBHandler.InsertScheduleWithDate(
										SERVER_URL,
										myDivisionID, myInstituteID,
										date, encodedString);
							}
						}
					}
					
					/* Remember that cur_position is used in background thread */
					
					mMainHandler.sendEmptyMessage(1);
				}
				
				// 4: previous month, 5: next month
				mMainHandler.sendEmptyMessage(op + 4);
			}
		}).start();
	}    
    
	/**
	 * With an unsaved edit, the memo is saved on a worker and message 2 finishes the activity;
	 * without one, the default back action runs.
	 */
	@Override
	public void onBackPressed() {
		if (bChanged) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mMainHandler.sendEmptyMessage(0);
				
					// Save first
					if (adapter.positionStatus[cur_position]==0)
					{
						String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);

						String encodedString = memo_cur;
						try {
							encodedString = URLEncoder.encode(
									encodedString, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// UTF-8 is always supported
						}

						DBHandler
								.InsertScheduleWithDate(
										SERVER_URL,
										myDivisionID, myInstituteID,
										date, encodedString);
						
						NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
									SERVER_URL,
									myDivisionID,
									myInstituteID,
									month.get(GregorianCalendar.YEAR),
									month.get(GregorianCalendar.MONTH) + 1,
									cur_position - adapter.firstDay + 2));
						// Same conflict check as elsewhere, with the null and empty tests nested.
						if (nodelist!=null)
						{
							int count = nodelist.getLength();
							
							if (count!=0)
							{
								Node node = nodelist.item(0);
								NamedNodeMap attr = node.getAttributes();

								if (attr.item(0).getNodeValue().compareTo(memo_cur)!=0) {
									memo_cur = attr.item(0).getNodeValue();
									memo_org = memo_cur;

									runOnUiThread(new Runnable() {
										// Change memo field and confirm that data is conflicted
										@Override
										public void run() {
											new AlertDialogBuilder(CustomScheduleView.this)
													.setTitle(getResources().getString(R.string.info))
													.setMessage(
															getResources().getString(R.string.scheduleconflict))
													.setPositiveButton(getResources().getString(R.string.confirm), null)
											        .show();

											et.setText(memo_cur);
											bChanged = false;
										}
									});

									adapter.positionId[cur_position] = Integer.parseInt(attr.item(1).getNodeValue());
									adapter.positionStatus[cur_position] = 1;
									
									mMainHandler.sendEmptyMessage(1);
									// On conflict it returns before message 2, so the screen stays
									// open showing the server text.
									return;
								}
							}
						}
					}
					else
					{
						if (memo_cur.length()==0)
						{
							String encodedString = memo_org;
							try {
								encodedString = URLEncoder
										.encode(encodedString,
												"UTF-8");
							} catch (UnsupportedEncodingException e) {
								// UTF-8 is always supported
							}
							
							// An emptied memo deletes the stored schedule before the activity
							// closes.
							if (adapter.positionId[cur_position]>=0)
								DBHandler.DeleteSchedule(
										SERVER_URL, 
										adapter.positionId[cur_position],
										myDivisionID, myInstituteID,
										encodedString);
							else
							{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.DeleteScheduleByDate(
										SERVER_URL, 
										date, 
										myDivisionID, myInstituteID,
										encodedString);
							}
						}
						else
						{
							String encodedString = memo_cur;
							String encodedString_org = memo_org;

							try {
								encodedString = URLEncoder
										.encode(encodedString, "UTF-8");
								encodedString_org = URLEncoder.encode(
										encodedString_org, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								// UTF-8 is always supported
							}

							if (adapter.positionId[cur_position]>=0)
								DBHandler
									.UpdateSchedule(
											SERVER_URL,
											adapter.positionId[cur_position],
											encodedString,
											encodedString_org);
							else
							{
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler
										.UpdateScheduleByDate(
												SERVER_URL,
												date, 
												encodedString,
												encodedString_org);
							}

							// The day is read back so a differing server text stops the exit and
							// is shown instead.
							NodeList nodelist = Helper.getXMLNodeList(DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(
									SERVER_URL,
									myDivisionID,
									myInstituteID,
									month.get(GregorianCalendar.YEAR),
									month.get(GregorianCalendar.MONTH) + 1,
									cur_position - adapter.firstDay + 2));
							if (nodelist!=null && nodelist.getLength()!=0)
							{
								Node node = nodelist.item(0);
								NamedNodeMap attr = node.getAttributes();
								if (attr.item(0).getNodeValue().compareTo(memo_cur)!=0) {
									memo_cur = attr.item(0).getNodeValue();
									memo_org = memo_cur;

									runOnUiThread(new Runnable() {
										// Change memo field and confirm that data is conflicted
										@Override
										public void run() {
											new AlertDialogBuilder(CustomScheduleView.this)
													.setTitle(getResources().getString(R.string.info))
													.setMessage(
															getResources().getString(R.string.scheduleconflict))
													.setPositiveButton(getResources().getString(R.string.confirm), null)
											        .show();
											
											et.setText(memo_cur);
											bChanged = false;
										}
									});
									
									
									mMainHandler.sendEmptyMessage(1);
									return;
								}
							} else
							{
								// 아직 DB에 반영되지 않음
								String date = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);

								DBHandler.InsertScheduleWithDate(
										SERVER_URL,
										myDivisionID, myInstituteID,
										date, encodedString);
							}
						}
					}
					
					/* Remember that cur_position is used in background thread */
					
					mMainHandler.sendEmptyMessage(1);
					
					// Finishing is posted only after the save has completed without a conflict.
					mMainHandler.sendEmptyMessage(2);
				}
			}).start();
		} else
			super.onBackPressed();
	}    
}

