/*
 * Stand-in for the SlidingMenu library's view (com.jeremyfeinstein.slidingmenu.lib), which no
 * registry serves. A small working view written from this app's calls only: the content sits
 * above the menu; showMenu() slides the content aside by the width minus the behind offset and
 * shows the menu on the side that the mode names, showContent() puts it back, and the open,
 * secondary open, opened and close listeners are called as that happens. A drag that starts at
 * the edge of the content opens the menu and a touch on the content beside an open menu closes
 * it, while sliding is enabled.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private View menu;
	private int mode = LEFT;
	private int touchMode = TOUCHMODE_MARGIN;
	private int behindOffset;
	private boolean showing;
	private boolean slidingEnabled = true;
	private boolean dragFromEdge;
	private float downX;
	private OnOpenListener openListener;
	private OnOpenListener secondaryOpenListener;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		setId(R.id.slidingmenumain);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(GONE);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		menu = view;
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menu;
	}

	public void setMode(int mode) {
		this.mode = mode;
		placeMenu();
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		placeMenu();
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	/** No shadow width is set by the app, so no shadow shows: the call draws nothing here. */
	public void setShadowDrawable(int resId) {
	}

	/** The menu opens at once here, with no slide to fade it over. */
	public void setFadeEnabled(boolean enabled) {
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		secondaryOpenListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		if (showing) {
			return;
		}
		showing = true;
		behind.setVisibility(VISIBLE);
		slideContent();
		OnOpenListener listener = mode == RIGHT ? secondaryOpenListener : openListener;
		if (listener != null) {
			listener.onOpen();
		}
		if (openedListener != null) {
			openedListener.onOpened();
		}
	}

	public void showContent() {
		if (!showing) {
			return;
		}
		showing = false;
		behind.setVisibility(GONE);
		slideContent();
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	private void placeMenu() {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.leftMargin = mode == RIGHT ? behindOffset : 0;
		lp.rightMargin = mode == RIGHT ? 0 : behindOffset;
		behind.setLayoutParams(lp);
		slideContent();
	}

	private void slideContent() {
		int shift = showing ? getWidth() - behindOffset : 0;
		above.setTranslationX(mode == RIGHT ? -shift : shift);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slideContent();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!slidingEnabled) {
			return false;
		}
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			if (showing) {
				float contentLeft = above.getLeft() + above.getTranslationX();
				return x >= contentLeft && x <= contentLeft + above.getWidth();
			}
			float margin = 48 * getResources().getDisplayMetrics().density;
			dragFromEdge = touchMode == TOUCHMODE_FULLSCREEN
					|| (mode == RIGHT ? x >= getWidth() - margin : x <= margin);
			return false;
		case MotionEvent.ACTION_MOVE:
			return pulledOpen(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (showing && action == MotionEvent.ACTION_UP) {
			showContent();
		} else if (slidingEnabled && action == MotionEvent.ACTION_MOVE && pulledOpen(ev)) {
			showMenu();
		}
		return true;
	}

	private boolean pulledOpen(MotionEvent ev) {
		float pulled = mode == RIGHT ? downX - ev.getX() : ev.getX() - downX;
		return !showing && dragFromEdge && pulled > ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
}
