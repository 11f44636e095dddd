/*
 * Lists bulletin boards: a fixed first entry for the whole institute, then one entry per division
 * parsed from the division XML. The institute id, manager id and division XML come from the
 * launching intent, or from the saved state when the activity is recreated, and
 * onSaveInstanceState stores them again. Tapping an entry opens BulletinListAdmin for that board.
 * When the shared b1d_refresh flag is set, onResume takes the new division XML from the
 * application and rebuilds the list.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.studyii.AndromedaApplication;
import com.lorriza.studyii.Helper;
import com.lorriza.studyii.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

// tab 1 of MainTab: the bulletin boards, one for each division and one for all
public class GroupListViewActivity extends Activity {

	/**
	 * -1 means no institute id was passed.
	 */
	public int myInstituteID = -1;
	int myManagerID = -1;
	String divisionInfo = "";
	AndromedaApplication myApp = null;

	ArrayList<DivisionData> list = null;
	GroupListAdapter listAdapter = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("ManagerID", myManagerID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupnews);

		myApp = (AndromedaApplication)getApplication();

		if(savedInstanceState == null){
			Intent intent = this.getIntent();
			if(intent != null){
				myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
				// A missing extra leaves divisionInfo null; setList then shows only the
				// whole-institute entry.
				divisionInfo = intent.getStringExtra("divisionInfo");
				myManagerID = intent.getIntExtra("ManagerID", myManagerID);
			}
		}else{
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		}

		list = new ArrayList<DivisionData>();
		listAdapter = new GroupListAdapter(this, list);

		ListView listView = (ListView)findViewById(R.id.root);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DivisionData data = list.get(position);
				Intent intent = new Intent(GroupListViewActivity.this, BulletinListAdmin.class);
				intent.putExtra("InstituteID", myInstituteID);
				// The whole-institute entry, with id -1, opens list type 2 without a division; any
				// other entry opens type 1 with that division's id and name.
				if(data.divisionID == -1) {
					intent.putExtra("BulletinListType", 2);
				}else{
					intent.putExtra("BulletinListType", 1);
					intent.putExtra("DivisionID", data.divisionID);
					intent.putExtra("DivisionName", data.divisionName);
				}
				startActivity(intent);
			}
		});

		setList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(myApp.b1d_refresh){
			divisionInfo = myApp.t_divisionInfo;
			// The flag is cleared so the list is rebuilt once per change, not on every resume.
			myApp.b1d_refresh = false;
			setList();
		}
	}

	public void setList() {
		// Clearing first keeps a rebuild from adding the entries a second time.
		list.clear();

		// the board of the whole institute first, then one for each division
		DivisionData all = new DivisionData(getResources().getString(R.string.bulletinall));
		// The id -1 marks this entry for the click handler.
		all.divisionID = -1;
		list.add(all);

		NodeList node_list = Helper.getXMLNodeList(divisionInfo);
		if(node_list != null && node_list.getLength() != 0) {
			for(int i=0; i<node_list.getLength(); i++) {
				NamedNodeMap attrs = node_list.item(i).getAttributes();
				DivisionData data = new DivisionData();
				// The first attribute the parser returns is taken as the id and the second as the
				// name. The first must be an integer or parseInt throws, and a row with fewer than
				// two attributes fails as well.
				data.divisionID = Integer.parseInt(attrs.item(0).getNodeValue());
				data.divisionName = attrs.item(1).getNodeValue();
				list.add(data);
			}
		}

		// The adapter wraps this same list object, so notifying it is enough to redraw.
		listAdapter.notifyDataSetChanged();
	}

	public class GroupListAdapter extends ArrayAdapter<DivisionData> {
		private LayoutInflater mLi = null;

		public GroupListAdapter(Activity activity, ArrayList<DivisionData> arrayList) {
			super(activity, 0, arrayList);
			mLi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused when the list offers one.
			if(v == null)
				v = mLi.inflate(R.layout.groupnews_item, parent, false);

			((TextView)v.findViewById(R.id.groupName)).setText(getItem(position).divisionName);

			return v;
		}
	}

	@Override
	public void onBackPressed() {
		new AlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.quit))
		.setMessage(getResources().getString(R.string.askexit))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On confirm, the default back action runs, all of this app's notifications are
				// cancelled and the activity finishes.
				GroupListViewActivity.super.onBackPressed();
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.cancelAll();
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();
	}
}
