/*
 * Wraps a non-cancelable progress dialog with a transparent background, which start shows at most
 * once and stop closes. stop dismisses it through a Handler created on the thread that called
 * start.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.lorriza.studyii.R;

public class SnsProgress {
	 private Activity activity;
	 private Handler progressHandler;
	 /**
	  * Null until start first shows the dialog; callers write percentage text into it.
	  */
	 public TextView tv;
	
	 public SnsProgress(Activity ac) {
	  activity = ac;
	  progressHandler = null;
	 }
	
	 private Handler showProgress() {
	  final Dialog progress = new Dialog(activity);
	  progress.setContentView(R.layout.dialog_progress);
	  tv = ((TextView)progress.findViewById(R.id.loading_num));
	  progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	  progress.setCancelable(false);
	  progress.show();
	  return new Handler() {
	   public void handleMessage(Message msg) {
	    if (progress != null)
	     progress.dismiss();
	   }
	  };
	 };
	 
	 public void start() {
	  // A second start before stop does nothing, so each instance has only one open dialog.
	  if (progressHandler == null)
	   progressHandler = showProgress();
	 }
	
	 public void stop() {
	  if (progressHandler != null) {
	   progressHandler.sendEmptyMessage(0);
	   progressHandler = null;
	  }
	 }
	}
