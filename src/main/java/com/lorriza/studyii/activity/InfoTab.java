/*
 * Shows two tabs, each hosting an `InfoListView` with a different `InfoType` (2 and 3), and
 * forwards the institute ID and start date to both. Each tab indicator is a full-size button with
 * weight 1, so the buttons share the tab bar width evenly. `onTabChanged` swaps the button images
 * so the selected tab shows its normal drawable and the other shows its `_d` variant.
 */
package com.lorriza.studyii.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lorriza.studyii.R;

public class InfoTab extends TabActivity implements TabHost.OnTabChangeListener {
	TabHost mTab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);
		findViewById(R.id.attend_popup).setVisibility(View.GONE);
		findViewById(R.id.btnSetting).setVisibility(View.GONE);
		mTab = this.getTabHost();    

		Intent intent = getIntent();
		int instituteID = intent.getIntExtra("InstituteID", -1);
		String instituteStartDate = intent.getStringExtra("InstituteStartDate");

		Intent intent1 = new Intent(this, InfoListView.class);	
		
		Button b1 = new Button(this);
	    b1.setBackgroundResource(R.drawable.eduinfo);
	    b1.setText(R.string.eduinfo);
	    b1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    ((LinearLayout.LayoutParams)b1.getLayoutParams()).weight=1;
	    
	    // The type picks the title and images that `InfoListView` shows for this tab.
	    intent1.putExtra("InfoType", 2);
		intent1.putExtra("InstituteID", instituteID);
		intent1.putExtra("InstituteStartDate", instituteStartDate);
	    TabHost.TabSpec spec1 = mTab.newTabSpec(getResources().getString(R.string.eduinfo)).setIndicator(b1).setContent(intent1);
	    mTab.addTab(spec1);
	    
	    
	    
	    Intent intent2 = new Intent(this, InfoListView.class);
		Button b2 = new Button(this);
	    b2.setBackgroundResource(R.drawable.b2news);
	    b2.setText(R.string.b2news);
	    b2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    ((LinearLayout.LayoutParams)b2.getLayoutParams()).weight=1;
	    
	    intent2.putExtra("InfoType", 3);
		intent2.putExtra("InstituteID", instituteID);
		intent2.putExtra("InstituteStartDate", instituteStartDate);
	    // The tab tag is the localized label string, and the button serves as the indicator view.
	    TabHost.TabSpec spec2 = mTab.newTabSpec(getResources().getString(R.string.b2news)).setIndicator(b2).setContent(intent2);//設定內容及頁籤樣式
	    mTab.addTab(spec2);
	    
	    mTab.setOnTabChangedListener(this);
	    
	    mTab.setCurrentTab(0);
	    // Tab 0 became current when the first tab was added, before the listener was set, so this
	    // direct call applies the initial button images.
	    onTabChanged("");
	    
	}
	
	//切換tab時的按鈕圖切換
	@Override
	public void onTabChanged(String arg0) {
		// The tab widget's children are the two indicator buttons, in the order they were added,
		// so index 0 is the first tab's button and index 1 the second's.
		if(mTab.getCurrentTab() == 0){
			Button b1 = (Button)mTab.getTabWidget().getChildAt(0);
			Button b2 = (Button)mTab.getTabWidget().getChildAt(1);
	    	b1.setBackgroundResource(R.drawable.eduinfo);
	    	b2.setBackgroundResource(R.drawable.b2news_d);        	
        }
        else if(mTab.getCurrentTab() == 1){
        	Button b1 = (Button)mTab.getTabWidget().getChildAt(0);
			Button b2 = (Button)mTab.getTabWidget().getChildAt(1);
	    	b1.setBackgroundResource(R.drawable.eduinfo_d);
	    	b2.setBackgroundResource(R.drawable.b2news);
        }
	}
	
	

	
	public void onDestroy(){
		super.onDestroy();
	}
	
	
	
	

}
