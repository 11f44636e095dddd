/*
 * A popup menu shown under an anchor view. Each addActionItem stores the item and inflates a row
 * into the track; clicking a row reports its position and action id to the item listener and
 * closes the window. show places the window and points its arrow at the anchor. Every dismissal,
 * whether by a click, an outside touch or the back key, is passed through onDismiss to the
 * optional dismiss listener.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorriza.studyii.R;

import java.util.ArrayList;

class QuickAction implements PopupWindow.OnDismissListener {
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRootView;
	private ViewGroup mTrack;
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener = null;
	private OnDismissListener mDismissListener = null;

	public QuickAction(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

		// The last argument makes the window focusable, so it receives the back key and touches
		// while it is open.
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside or the back key close the menu
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(this);
	}

	public void addActionItem(ActionItem action) {
		// The position is taken before the add, so the first item gets 0 and the second 1,
		// matching the index of getActionItem.
		final int pos = actionItems.size();
		final int actionId = action.actionId;
		actionItems.add(action);

		View container = mInflater.inflate(R.layout.action_item, mTrack, false);
		((ImageView) container.findViewById(R.id.iv_icon)).setImageDrawable(action.icon);
		((TextView) container.findViewById(R.id.tv_title)).setText(action.title);
		container.setFocusable(true);
		container.setClickable(true);
		// mItemClickListener is read at click time, so a listener set after the items were added
		// still receives clicks.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				// Closes the menu after each click, with or without a listener.
				mWindow.dismiss();
			}
		});

		mTrack.addView(container);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position not yet added.
	 */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);

		// the arrow points at the anchor: up when the menu is below it, down when above
		boolean above = mWindow.isAboveAnchor();
		// Read after showAsDropDown, because the window knows its placement only once shown; it
		// lands above when there is no room below.
		mRootView.findViewById(R.id.arrow_up).setVisibility(above ? View.GONE : View.VISIBLE);
		mRootView.findViewById(R.id.arrow_down).setVisibility(above ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
