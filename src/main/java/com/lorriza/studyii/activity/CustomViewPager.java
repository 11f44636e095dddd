/*
 * A ViewPager whose paging can be switched off and which reports taps to a Handler. The touch
 * position from ACTION_DOWN is compared with the one at ACTION_UP to tell a tap from a swipe.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomViewPager extends ViewPager {
	private boolean enabled = true;
	private Handler handler = null;
	private float downX, downY;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// false while a picture is zoomed (message 5), true again after message 6
	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// a tap without a swipe shows or hides the save and share buttons (message 0)
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// A tap moves less than the system touch slop on both axes. With a slop of 16 px, a
			// lift 5 px right and 3 px down counts as a tap, but one 20 px right does not.
			if (enabled && handler != null && Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop)
				handler.sendEmptyMessage(0);
			break;
		}

		// When disabled, the pager neither intercepts nor handles touches, so they reach the
		// zoomed child view.
		if (!enabled)
			return false;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled)
			return false;
		return super.onTouchEvent(event);
	}
}
