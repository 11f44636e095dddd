/*
 * Builds and shows a title-less Dialog from the popup_basic layout, with chained setters shaped
 * like AlertDialog.Builder's. The constructor hides the title, message and both buttons. Each
 * setter fills one part, makes it visible and returns the builder, so only configured parts
 * appear. show() displays the dialog, and button or list-item taps call the given listener and
 * then dismiss it.
 */
package com.lorriza.studyii.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.studyii.R;

public class AlertDialogBuilder{

	private Context context;
	/**
	 * The single Dialog every setter configures; it is created in the constructor, so each builder
	 * drives one dialog.
	 */
	Dialog dlg;

	public AlertDialogBuilder(Context context){

		this.context = context;
		dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.popup_basic);
		

		dlg.findViewById(R.id.txtPop1).setVisibility(View.GONE);
		dlg.findViewById(R.id.txtPop2).setVisibility(View.GONE);
		dlg.findViewById(R.id.popup_yes).setVisibility(View.GONE);
		dlg.findViewById(R.id.popup_no).setVisibility(View.GONE);

		// Removes the default window background so only the layout's content is drawn.
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);            

	}


	public AlertDialogBuilder setTitle(String title){

		TextView txtPop1 = (TextView)dlg.findViewById(R.id.txtPop1);
		txtPop1.setText(title);
		txtPop1.setVisibility(View.VISIBLE);	

		return this;

	}
	public AlertDialogBuilder setMessage(String message){

		TextView txtPop2 = (TextView)dlg.findViewById(R.id.txtPop2);
		txtPop2.setText(message);
		txtPop2.setVisibility(View.VISIBLE);

		return this;

	}
	public AlertDialogBuilder setIcon(int iconId){


		return this;

	}

	/**
	 * The listener receives which = 0, unlike setNegativeButton's BUTTON_NEGATIVE. isShowing is
	 * checked because the listener may already have dismissed the dialog. With a null listener the
	 * button just dismisses.
	 */
	public AlertDialogBuilder setPositiveButton(String label, final DialogInterface.OnClickListener _listner){

		Button popup_yes = (Button)dlg.findViewById(R.id.popup_yes);
		popup_yes.setText(label);
		popup_yes.setVisibility(View.VISIBLE);
		if(_listner != null){
			popup_yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					_listner.onClick(dlg, 0);
					if(dlg.isShowing())dlg.dismiss();

				}
			});
		}
		else{
			popup_yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					dlg.dismiss();

				}
			});
		}
		return this;

	}

	/**
	 * Reports BUTTON_NEGATIVE to the listener, then dismisses in the same way as the positive
	 * button.
	 */
	public AlertDialogBuilder setNegativeButton(String label, final DialogInterface.OnClickListener _listner){

		Button popup_no = (Button)dlg.findViewById(R.id.popup_no);
		popup_no.setText(label);
		popup_no.setVisibility(View.VISIBLE);
		if(_listner != null){
			popup_no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					_listner.onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
					if(dlg.isShowing())dlg.dismiss();

				}
			});
		}
		else{
			popup_no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dlg.dismiss();

				}
			});
		}
		return this;

	}

	/**
	 * Appends the view to the container, so calling this twice stacks both views.
	 */
	public AlertDialogBuilder setView(LinearLayout view){

		LinearLayout viewcontainer = (LinearLayout)dlg.findViewById(R.id.view);
		viewcontainer.addView(view);	
		viewcontainer.setVisibility(View.VISIBLE);

		return this;

	}

	/**
	 * Fills the list with one row per string. Each row turns orange on press and white on move,
	 * outside or any other action. On release it calls the listener with the row's position and
	 * dismisses the dialog. Returning true consumes every touch, so the ListView's own item-click
	 * handling does not run.
	 */
	public AlertDialogBuilder setItems(String[] items, final DialogInterface.OnClickListener _listner){

		class listadapter extends ArrayAdapter<String> {
			public LayoutInflater mLi=null;
			public String[] mItem;
			public listadapter(Context context, String[] items) {
				super(context,0, items);
				mLi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mItem = items;

			}

			/**
			 * Reuses a recycled row when given one; each call sets a new touch listener, so the
			 * position reported always matches the row's current item.
			 */
			public View getView(final int _position, View view, ViewGroup parent) {
				String str = mItem[_position];
				if (view == null) {	// if it's not recycled, initialize some attributes
					view = mLi.inflate(R.layout.popup_list_item, parent, false);
				}
				TextView txtView = (TextView)view.findViewById(R.id.textTier);
				txtView.setText(str);

				view.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(final View v, MotionEvent event) {

						if(event.getAction() == MotionEvent.ACTION_DOWN)
							v.setBackgroundColor(Color.argb(255, 255, 165, 0));
						else if(event.getAction() == MotionEvent.ACTION_MOVE)
							v.setBackgroundColor(Color.WHITE);
						else if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
							v.setBackgroundColor(Color.WHITE);
						else if(event.getAction() == MotionEvent.ACTION_UP)
						{


							_listner.onClick(dlg, _position);
							dlg.dismiss();



						}
						else
							v.setBackgroundColor(Color.WHITE);

						return true;


					}
				});

				return view;
			}
		}

		listadapter aa = new listadapter(context, items);

		ListView list = (ListView)dlg.findViewById(R.id.txtPop4);;
		list.setVisibility(View.VISIBLE);
		list.setAdapter(aa);
		return this;
	}

	public AlertDialogBuilder setSingleChoiceItems(String[] items, int defualtselect, final DialogInterface.OnClickListener _listner){

		return this;
	} 


	public AlertDialogBuilder show() {

		dlg.show();

		return this;


	}


	/**
	 * Delegates to the Dialog; false stops the back key from cancelling it.
	 */
	public AlertDialogBuilder setCancelable(boolean val) {

		dlg.setCancelable(val);

		return this;
	}

	public AlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener val) {

		dlg.setOnKeyListener(val);

		return this;

	}
}
