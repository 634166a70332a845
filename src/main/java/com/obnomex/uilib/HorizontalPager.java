package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages through its children along the horizontal axis, one screen per child, each as wide as
 * the pager. A drag moves the screens with the finger; on release a fling goes one screen
 * further, otherwise the pager snaps to the nearest screen. The listener hears of each new
 * current screen once its scroll has ended.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenChanged(int screen);
	}

	/** Fling speed (pixels per second) above which a release moves on one screen. */
	private static final int SNAP_VELOCITY = 1000;

	protected int currentScreen = 0;
	/** Screen the running scroll goes to, -1 while no screen change is pending. */
	protected int nextScreen = -1;
	protected Scroller scroller;
	protected OnScreenSwitchListener screenListener;
	/** True until the pager first gets its size; until then the current screen is taken at once. */
	protected boolean firstLayout = true;
	protected int lastWidth = -1;

	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private float lastMotionX;
	private boolean dragging;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		screenListener = listener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Before the first layout the screen is taken at once; afterwards the pager scrolls to it.
	 */
	public void setCurrentScreen(int whichScreen) {
		if (firstLayout) {
			currentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
			requestLayout();
		} else {
			scrollToScreen(whichScreen, -1);
		}
	}

	/** Scroll offset at which the screen shows. */
	protected int getScreenOffset(int whichScreen) {
		return whichScreen * getWidth();
	}

	protected void snapToNearestScreen() {
		final int width = getWidth();
		setCurrentScreen(width <= 0 ? currentScreen : (getScrollX() + width / 2) / width);
	}

	/**
	 * Scrolls to the screen; a negative duration takes 500 ms per pager width of distance.
	 */
	protected void scrollToScreen(final int whichScreen, final int duration) {
		nextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int delta = getScreenOffset(nextScreen) - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, duration < 0 ? (int) (((float) Math.abs(delta) / (float) Math.max(1, getWidth())) * 500) : duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (nextScreen != -1) {
			currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));
			nextScreen = -1;
			if (screenListener != null) screenListener.onScreenChanged(currentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		if (firstLayout || width != lastWidth) {
			scrollTo(currentScreen * width, 0);
			scroller.startScroll(currentScreen * width, 0, 0, 0, 0);
		}
		lastWidth = width;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the first measure has placed the pager on its screen; later screen changes scroll
		firstLayout = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastMotionX = ev.getX();
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
					dragging = true;
					lastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) scroller.abortAnimation();
				lastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				final int deltaX = (int) (lastMotionX - ev.getX());
				lastMotionX = ev.getX();
				final int maxScroll = getScreenOffset(getChildCount() - 1);
				scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxScroll)), 0);
				break;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				final int velocityX = (int) velocityTracker.getXVelocity();
				if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
					scrollToScreen(currentScreen - 1, -1);
				} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
					scrollToScreen(currentScreen + 1, -1);
				} else {
					snapToNearestScreen();
				}
				// fall through: the gesture is over
			case MotionEvent.ACTION_CANCEL:
				if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) snapToNearestScreen();
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
		}
		return true;
	}
}
