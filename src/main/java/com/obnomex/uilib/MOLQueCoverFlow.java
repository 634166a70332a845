/*
 * Lays out the covers supplied by a provider around a selected index, driven by one float offset
 * in which each cover takes 100 units, so cover i rests at offset i*100. Touch events go to a
 * GestureDetector: a scroll moves the offset directly, a fling hands it to a Scroller, and lifting
 * the finger snaps it to the selected slot. onDraw advances the scroller and derives the selected
 * index from the offset. It then applies pivot, rotation, translation, scale and alpha to covers
 * within two of the selected one. Offset and selection changes reach the controller through
 * Runnables posted to the view's message queue. Layout parameters are read from the controller
 * during onLayout, and orientation and size are read in onMeasure.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 
 * Cover flow view that arranges the covers supplied by a provider around the
 * selected one and lets the user scroll through them.
 * 
 */
public class MOLQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	/**
	 * 
	 * A controller has to be supplied to the cover flow. It provides the
	 * layout parameters and is informed via callback about scrolls, taps on
	 * elements and selection changes.
	 * 
	 * 
	 */
	public static abstract class Controller {
		/**
		 * Called when the user scrolls through the coverflow. Will inform the
		 * controller about the current offset of scrolling
		 * 
		 * @param offset
		 *            the scroll offset
		 */
		public void onOffsetChange(float offset) {
		};

		/**
		 * Called when another cover becomes the selected one
		 * 
		 * @param position
		 *            the view position of the selected item
		 * @param animating
		 *            flag indicating whether the selection is animated or not
		 */
		public void onSelected(int position, boolean animating) {
		};

		/**
		 * Called when the user taps a view item of a cover.
		 * 
		 * @param coverPos
		 *            the cover position of the tapped view
		 * @param position
		 *            the position of the tapped view
		 * @param view
		 *            the tapped view
		 */
		public void onViewTapped(int coverPos, int position, View view) {
		};

		/**
		 * Returns the value of a float layout parameter.
		 * 
		 * @param param
		 *            the requested parameter
		 */
		public abstract float getFloatParam(LayoutParam param);

		/**
		 * Returns the value of an int layout parameter.
		 * 
		 * @param param
		 *            the requested parameter
		 */
		public abstract int getIntParam(LayoutParam param);
	}

	/**
	 * Set the controller that handles the coverflow events The controller is
	 * called upon taps on items, scroll events, and tap events
	 * 
	 * @param controller
	 */
	public void setController(Controller controller) {
		// Only stores the reference. The controller's layout parameters are read on the next
		// updateLayout call, which onLayout makes when the bounds change or container is still
		// null.
		this.controller = controller;
	}

	/***
	 * 
	 * Used to notify the controller about an offset change. It sends the
	 * notification on the next loop iteration.
	 * 
	 * 
	 */
	class OffsetNotifier implements Runnable {
		/**
		 * Captured when the runnable is created, so the controller receives the delta computed at
		 * posting time rather than a later value.
		 */
		private float offset;

		public OffsetNotifier(float offset) {
			this.offset = offset;
		}

		@Override
		public void run() {
			// Anything the controller throws is swallowed, so a failing callback does not escape
			// the posted runnable.
			try {

				if (controller != null) {
					controller.onOffsetChange(offset);
				}

			} catch (Throwable e) {

			}
		}
	}

	/***
	 * 
	 * Used to notify the controller when the user has selected another cover.
	 * It sends all notifications on the next loop iteration.
	 * 
	 * 
	 */
	class SelectionNotifier implements Runnable {
		/**
		 * Fixed at construction, like the offset notifier, so queued notifications keep the order
		 * and values they were posted with.
		 */
		private int position;
		private boolean animate;

		public SelectionNotifier(int position, boolean animate) {
			this.position = position;
			this.animate = animate;
		}

		@Override
		public void run() {
			try {

				if (controller != null) {
					controller.onSelected(position, animate);
				}

			} catch (Throwable e) {

			}
		}
	}

	/**
	 * Chosen in onMeasure from the device configuration. It decides which touch axis scroll and
	 * fling read and which transform branch onDraw applies.
	 */
	public enum Orientation {
		PORTRAIT, LANDSCAPE
	}

	protected ViewProvider provider;
	protected Controller controller;

	/**
	 * True while the Scroller drives the offset after a fling or a snap. onDraw reads the scroller
	 * only while this is set, and snapToSelected does nothing while it is set.
	 */
	protected boolean scrolling;
	/**
	 * Bounds enforced by clampOffset on every offset update, including the extremes of a fling.
	 */
	protected float maxOffset;
	protected float minOffset;
	/**
	 * Index of the cover nearest to the offset. It is recomputed in every onDraw and clamped to be
	 * no lower than 0.
	 */
	protected int selectedIndex = 0;

	protected Orientation orientation;
	protected FrameLayout container;
	protected RectF coverRect;
	protected Rect clipRect;
	protected Paint paint;
	protected int viewWidth;
	protected int viewHeight;

	/**
	 * Scroll position where each cover takes 100 units. For example, 250 lies halfway between
	 * cover 2 and cover 3.
	 */
	protected float offset;
	/**
	 * Last delta posted to the controller. Only its sign matters to postOffsetChange, and an
	 * animated selection resets it to 0.
	 */
	protected float lastOffsetChange;

	/**
	 * Taps are accepted only inside this rectangle, and its origin is the reference point for hit
	 * testing the selected cover. In edit mode it is outlined in red.
	 */
	protected RectF touchBounds;
	protected RectF leftRect;
	protected RectF rightRect;
	Paint debugPaint;

	protected Matrix frontMatrix;
	protected Matrix backMatrix;

	/**
	 * Portrait paddings, used only in the portrait alpha calculation.
	 */
	protected float paddingLeft;
	protected float paddingTop;
	protected float paddingRight;
	protected float paddingBottom;

	/**
	 * Landscape paddings, used for the vertical fit, the Y shift and the landscape alpha.
	 */
	protected float landPaddingLeft;
	protected float landPaddingTop;
	protected float landPaddingRight;
	protected float landPaddingBottom;

	protected float frontScale;
	protected float backScalePort;
	protected float backScaleLand;
	protected float frontScaleLand;
	/**
	 * Base alpha of every cover, before the padding-dependent term is applied.
	 */
	protected float backAlpha;

	protected float frontSizePort;
	protected float frontSizeLand;

	/**
	 * Multiplier applied both to scroll distances and to fling velocity.
	 */
	protected float scrollSpeed;

	/**
	 * Written by both onMeasure (4 in portrait, 6 in landscape) and updateLayout, so whichever
	 * runs last wins.
	 */
	protected int maxVisibleItems;
	protected int maxNavItems;

	protected GestureDetector gestureDetector;
	protected Scroller scroller;

	public MOLQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MOLQueCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		container = null;
		coverRect = new RectF();
		clipRect = new Rect();
		paint = new Paint();
		offset = 0;
		lastOffsetChange = 0;
		touchBounds = new RectF();
		leftRect = new RectF();
		rightRect = new RectF();
		debugPaint = new Paint();
		frontMatrix = new Matrix();
		backMatrix = new Matrix();

		paddingLeft = 0.f;
		paddingTop = 0.f;
		paddingRight = 0.f;
		paddingBottom = 0.f;

		landPaddingLeft = 0.f;
		landPaddingTop = 0.f;
		landPaddingRight = 0.f;
		landPaddingBottom = 0.f;

		frontScale = 1.f;
		backScalePort = 0.94f;
		backScaleLand = 0.65f;
		frontScaleLand = 1f;
		backAlpha = 0.56f;

		frontSizePort = 0.4f;
		frontSizeLand = 0.8f;

		scrollSpeed = .5f;

		maxVisibleItems = 4;
		maxNavItems = 20;

		// Left null in edit mode.
		gestureDetector = isInEditMode() ? null : new GestureDetector(
				getContext(), this);
		scroller = new Scroller(getContext());
	}

	/**
	 * Searches nested groups first, with coordinates shifted into each child's frame, so a deeper
	 * clickable view wins over its parent. For example, point (50,30) with a child group at left
	 * 40 and top 20 recurses with (10,10). Direct children are then tested with strict bounds, and
	 * the first visible, clickable, enabled one gets performClick and true is returned.
	 */
	public boolean hitTestClick(ViewGroup cover, float x, float y) {
		for (int i = 0; i < cover.getChildCount(); ++i) {
			View child = cover.getChildAt(i);
			if (child instanceof ViewGroup) {
				if (hitTestClick((ViewGroup) child, x - child.getLeft(), y
						- child.getTop())) {
					return true;
				}
			}
		}
		for (int i = 0; i < cover.getChildCount(); ++i) {
			View child = cover.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child.isClickable()
					&& child.isEnabled() && child.getLeft() < x
					&& child.getRight() > x && child.getTop() < y
					&& child.getBottom() > y) {
				child.performClick();
				return true;
			}
		}

		return false;
	}

	protected float clampOffset(float offset) {
		if (offset < minOffset)
			return minOffset;

		if (offset > maxOffset)
			return maxOffset;

		return offset;
	}

	/**
	 * Only a change of direction is posted. After +5 has been posted, a following +3 is dropped; a
	 * -2 is posted and becomes the new last value.
	 */
	protected synchronized void postOffsetChange(float offset) {
		// changes with the same sign as the last posted one are not posted again
		if (lastOffsetChange < 0 && offset < 0)
			return;
		if (lastOffsetChange > 0 && offset > 0)
			return;

		lastOffsetChange = offset;
		post(new OffsetNotifier(offset));
	}

	/**
	 * Resetting the last delta after an animated selection means the next scroll in either
	 * direction is reported again.
	 */
	protected synchronized void postSelectionChange(int position,
			boolean animate) {
		if (animate)
			lastOffsetChange = 0;
		post(new SelectionNotifier(position, animate));
	}

	/**
	 * Duration in milliseconds for the Scroller. The argument is a signed distance, so d=300 gives
	 * 1500 while d=-300 gives 500.
	 */
	protected int scrollDuration(int offset) {
		if (offset <= 100)
			return 500;
		else
			return 1500;
	}

	protected void scheduleRedraw() {
		// About 50 redraws per second while the scroller is running.
		postInvalidateDelayed(20);
	}

	/**
	 * Does nothing without a controller, so the constructor defaults stay. The back scale and
	 * alpha are stored as 1 minus the controller value, so a controller value of 0.06 gives
	 * backScalePort 0.94.
	 */
	protected void updateLayout() {
		if (controller != null) {

			paddingLeft = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_PORT_LEFT);
			paddingTop = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_PORT_TOP);
			paddingRight = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_PORT_RIGHT);
			paddingBottom = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_PORT_BOTTOM);

			landPaddingLeft = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_LAND_LEFT);
			landPaddingTop = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_LAND_TOP);
			landPaddingRight = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_LAND_RIGHT);
			landPaddingBottom = controller
					.getFloatParam(LayoutParam.FLOAT_PADDING_LAND_BOTTOM);

			frontScale = 1.f;
			backScalePort = 1.f - controller
					.getFloatParam(LayoutParam.FLOAT_BACK_SCALE_PORT);
			backScaleLand = 1.f - controller
					.getFloatParam(LayoutParam.FLOAT_BACK_SCALE_LAND);
			frontScaleLand = 1.f;
			backAlpha = 1.f - controller
					.getFloatParam(LayoutParam.FLOAT_BACK_ALPHA);

			frontSizePort = controller
					.getFloatParam(LayoutParam.FLOAT_FRONT_SIZE_W_PORT);
			frontSizeLand = controller
					.getFloatParam(LayoutParam.FLOAT_FRONT_SIZE_W_LAND);

			scrollSpeed = controller
					.getFloatParam(LayoutParam.FLOAT_SCROLL_SPEED_MULT);

			maxVisibleItems = controller
					.getIntParam(LayoutParam.INT_MAX_VISIBLE_ITEMS_COUNT);
			maxNavItems = controller
					.getIntParam(LayoutParam.INT_MAX_VISIBLE_NAV_ITEMS_COUNT);

		}
	}

	public Controller getController() {
		return controller;
	}

	protected int getSelected() {
		return selectedIndex;
	}

	protected void snapToSelected() {
		if (scrolling)
			return;

		// Example: selectedIndex 2 and offset 187.6 give k=200, m=188 and d=12, so a 500 ms scroll
		// starts from 188. With d 0, the offset is set exactly onto the slot.
		float curOffset = selectedIndex * 100.f;
		int k = (int) curOffset;
		int m = Math.round(offset);
		int d = k - m;

		if (d == 0) {
			scrolling = false;
			offset = curOffset;
		} else {
			scrolling = true;
			scroller.startScroll(m, 0, d, 0, scrollDuration(d));
		}

		// The redraw lets onDraw start pulling positions from the scroller.
		postInvalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.
	 * MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true keeps the GestureDetector delivering scroll, fling and tap events for
		// this gesture.
		return true;
	}

	/**
	 * Advances the scroll state, updates the selected cover and positions the
	 * covers around it. In edit mode only the layout rectangles are drawn.
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Without a provider no cover is positioned. In the layout editor only the touch and side
		// rectangles are outlined.
		if (provider == null) {
			// editor drawing happens here
			if (isInEditMode()) {
				debugPaint.setStyle(Paint.Style.STROKE);
				debugPaint.setStrokeWidth(3f);
				debugPaint.setColor(0xff00ff00); // gr
				canvas.drawRect(rightRect, debugPaint);

				debugPaint.setStrokeWidth(2f);
				debugPaint.setColor(0xff0000ff); // bl
				canvas.drawRect(leftRect, debugPaint);

				debugPaint.setColor(0xffff0000); // rd
				canvas.drawRect(touchBounds, debugPaint);

			}

			return;
		}

		boolean finishedAnimation = false;
		// True when the offset rests on a cover slot (within 0.001). It is sent to the controller
		// as the animating flag.
		if (Math.abs(offset % 100.f) < 0.001f) {
			finishedAnimation = true;
		}

		float offsetStep = 0;

		if (scrolling) {

			// Advances the scroller and requests another frame while it is still moving.
			if (scroller.computeScrollOffset()) {
				scheduleRedraw();
			}

			offset = scroller.getCurrX();
			offset = clampOffset(offset);

			if (scroller.isFinished()) {
				scrolling = false;
				finishedAnimation = Math.abs(offset % 100.f) < 0.001f;
				// ceil(x-0.5) rounds half down: 249 gives 2, 250 gives 2 and 251 gives 3. If the
				// scroller stopped between slots, a snap animation starts instead of a
				// notification.
				selectedIndex = (int) Math.ceil(offset / 100.f - 0.5f);
				if (finishedAnimation)
					postSelectionChange(selectedIndex, finishedAnimation);
				else {
					snapToSelected();
				}
			}
		}

		offset = clampOffset(offset);

		// Same rounding as above: 260 has floor 2 and fraction 0.6, so step is 3, while 250 has
		// fraction 0.5, which is not above 0.5, so step is 2.
		float offNormalized = offset / 100.0f;
		float floorVal = (float) Math.floor(offNormalized);
		offNormalized = offNormalized - floorVal;
		offsetStep = offNormalized > 0.5 ? 1 : 0;

		int step = (int) (offsetStep + floorVal);
		// The controller is told about the unclamped step before selectedIndex is updated and
		// clamped.
		if (selectedIndex != step) {
			postSelectionChange(step, finishedAnimation);
		}
		selectedIndex = step;

		if (selectedIndex < 0)
			selectedIndex = 0;

		// Adding 100 before the second modulo keeps the value in [0,100) for negative offsets, so
		// -30 becomes 70. positionNorm then spans 0 to 2 and positionAlpha spans -1 to 1. For
		// example, offset 230 gives 30, 0.6 and -0.4.
		float offsetMod = ((offset % 100.f) + 100.f) % 100.f;
		float positionNorm = offsetMod / 50.f;
		float positionAlpha = positionNorm - 1.f;

		if (provider instanceof MOLCoverProvider) {
			((MOLCoverProvider) provider).beforeViewLayout(this);
		}

		// Position every cover around the selected one.
		for (int i = selectedIndex - 2; i <= selectedIndex + 2; ++i) {

			// Only indices within two of the selection that fall inside [0, count) are
			// transformed. Other views keep whatever transforms they last received.
			if (i < 0 || i >= provider.getCount())
				continue;

			ViewGroup layout = (ViewGroup) provider.getView(i, selectedIndex);
			// A null view ends the whole draw, so later covers in the loop are not updated this
			// frame.
			if (layout == null)
				return;

			float p = i * 100.f;
			// Distance of this cover from the scroll position. For example, cover 3 at offset 230
			// gives 70.
			float position = p - offset;

			float highlightOffsetX = MathUtils.lerp(0, position, position,
					positionNorm);
			float highlightOffsetY = MathUtils.lerp(0, position, 0,
					positionAlpha);

			float highlightCoverScale = MathUtils.lerp(1, frontScale,
					backScalePort, Math.abs(positionAlpha));

			if (orientation == Orientation.LANDSCAPE) {

				highlightCoverScale = MathUtils.lerp(1, frontScaleLand,
						backScaleLand, Math.abs(positionAlpha));

				// This local shadows the paddingTop field. It is half the unused height: height
				// 1000, zero paddings and frontSizeLand 0.8 give 100.
				float paddingTop = (viewHeight - landPaddingBottom - landPaddingTop)
						* (1f - frontSizeLand) * 0.5f;

				float root = viewHeight - paddingTop - landPaddingBottom;
				// Pixels the cover loses at this scale. For example, root 900 at scale 0.65 gives
				// 315.
				float x = root - highlightCoverScale * root;

				highlightOffsetY = MathUtils.lerp(0, position, 0,
						positionAlpha * -x);
			}

			float pt = highlightOffsetX
					+ MathUtils.lerp(-0.5f, position, 0, highlightOffsetX);

			if (orientation == Orientation.PORTRAIT) {

				// ---------- pivot --------------
				layout.setPivotX(pt);
				// Pivots 100 px above the bottom edge of the cover.
				layout.setPivotY(layout.getHeight() - 100);

				// The tag records which rotation limit applied: 0 for none, -1 for the -75 limit
				// and 1 for the 50 limit.
				layout.setTag(0);

				// ---------- rotate --------------
				if (positionAlpha < 0) {
					// Example: cover 3 at offset 230 gives 55*(3-2-2.3) = -71.5, which is kept.
					// Cover 1 gives -181.5, which is clamped to -75. Rotation applies only while
					// positionAlpha is negative, that is, in the first half between slots.
					float backRotation = 55 * (i - 2 - offset / 100);
					if (backRotation < -75) {
						backRotation = -75;
						layout.setTag(-1);
					}

					if (backRotation > 50) {
						backRotation = 50;
						layout.setTag(1);
					}

					layout.setRotationY(backRotation);

				} else
					layout.setRotationY(0);

				// ---------- translate --------------
				layout.setTranslationX(100 + i * 100 + highlightOffsetX
						- offset);
				layout.setTranslationY(-highlightOffsetY);

				// ---------- scale --------------
				float scaleX = highlightCoverScale;
				float scaleY = highlightCoverScale;

				layout.setScaleX(scaleX);
				layout.setScaleY(scaleY);

				// ---------- alpha --------------
				layout.setAlpha((float) MathUtils.clamp(paddingTop + paddingBottom == 0 ? backAlpha : backAlpha
						- paddingBottom * Math.abs(highlightOffsetY)
						* (i - Math.round(offset / 100))
						/ (paddingTop + paddingBottom), 0, 1.f));

			} else { // landscape

				// ---------- pivot and tilt --------------
				layout.setPivotX(layout.getWidth() * 0.5f);
				layout.setPivotY(highlightOffsetX);
				// Covers whose index parity matches the selection stay flat. With selection 2,
				// covers 0, 2 and 4 stay flat while 1 and 3 may tilt.
				if ((i & 1) == selectedIndex % 2)
					layout.setRotationX(0);
				else {
					// Example: cover 3 at offset 230 gives 70*(-1.3) = -91, which is clamped to
					// -75.
					float tiltX = 70 * (i - 2 - offset / 100);

					if (positionAlpha < 0) {
						if (tiltX < -75) {
							tiltX = -75;
						}

						if (tiltX > 75) {
							tiltX = 75;
						}

						layout.setRotationX(tiltX);
					} else
						layout.setRotationX(0);

				}

				// These are ratios of padding to size, not pixels. For example, 40/800 gives 0.05.
				float leftPad = landPaddingLeft / viewWidth;
				float bottomPad = landPaddingBottom
						/ (viewHeight - landPaddingTop);

				// ---------- translate --------------
				layout.setTranslationX((highlightOffsetX));
				// Landscape covers are spaced 100 units along Y. Cover 3 at offset 230 sits at 170
				// minus the two ratios.
				layout.setTranslationY(100 - offset + i * 100 - leftPad
						- bottomPad);

				// ---------- scale --------------
				float scale = (1.f) * 1;
				layout.setScaleX(scale);
				layout.setScaleY(scale);
				// ---------- alpha --------------
				layout.setAlpha(MathUtils.clamp(
						backAlpha - landPaddingTop * Math.abs(highlightOffsetY)
								* (i - Math.round(offset / 100))
								/ (landPaddingLeft + landPaddingRight), 0, 1.f));
			}

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int startX = Math.round(offset);

		// Portrait flings read vertical velocity and landscape flings read horizontal velocity,
		// both scaled by scrollSpeed.
		int velocity = Math.round(orientation == Orientation.PORTRAIT ? scrollSpeed
				* velocityY
				: scrollSpeed * velocityX);

		// Clamping the integer extremes yields minOffset and maxOffset, which become the
		// scroller's bounds.
		int minX = Math.round(clampOffset(Integer.MIN_VALUE));
		int maxX = Math.round(clampOffset(Integer.MAX_VALUE));

		scroller.fling(startX, 0, velocity, 0, minX, maxX, 0, 0);

		// onDraw now pulls positions from the scroller. When it finishes, onDraw either selects
		// the slot or starts a snap.
		scrolling = true;
		postInvalidate();

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed || container == null) {
			updateLayout();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onLongPress(android.view
	 * .MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// Orientation comes from the device configuration, not from the view's own aspect ratio.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.orientation = Orientation.LANDSCAPE;
			maxVisibleItems = 6;
		} else {
			this.orientation = Orientation.PORTRAIT;
			maxVisibleItems = 4;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent
	 * , android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Leaves scroller mode so the finger owns the offset. The scroller is not aborted; it is
		// simply no longer read.
		scrolling = false;

		float oldOff, newOff;
		if (orientation == Orientation.PORTRAIT) {
			oldOff = offset;
			// GestureDetector distances are the previous position minus the current one. Dragging
			// down 20 px at speed 0.5 gives distanceY -20, which raises the offset by 10.
			newOff = offset -= distanceY * scrollSpeed;
			newOff = offset = clampOffset(offset);
			// When clamping leaves the offset unchanged at a bound, neither a notification nor a
			// redraw happens.
			if (oldOff != newOff)
				postOffsetChange(newOff - oldOff);
			else
				return true;
		} else {
			oldOff = offset;
			newOff = offset -= distanceX * scrollSpeed;
			newOff = offset = clampOffset(offset);
			if (oldOff != newOff)
				postOffsetChange(newOff - oldOff);
			else
				return true;
		}

		postInvalidate();

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onShowPress(android.view
	 * .MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view
	 * .MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// check if the touch event was inside the touch area
		if (touchBounds.contains(event.getX(), event.getY())) {
			// Without a controller, the tap is consumed with no hit test.
			if (controller == null)
				return true;

			// Only the selected cover is hit-tested, with coordinates relative to the origin of
			// touchBounds.
			ViewGroup v = provider == null ? null : (ViewGroup) provider
					.getView(selectedIndex, selectedIndex);

			if (v != null
					&& hitTestClick(v, event.getX() - touchBounds.left,
							event.getY() - touchBounds.top)) {
				return true;
			}

			// The reported position is the id of the focused view, or the selected index when the
			// cover has no focused descendant.
			View focused = v == null ? null : v.findFocus();
			controller.onViewTapped(
					selectedIndex,
					focused == null ? selectedIndex : focused
							.getId(), focused);
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// GestureDetector handles ACTION_UP before the switch, so a fling sets scrolling first.
		// The snap below then returns early and the fling runs.
		boolean result = gestureDetector.onTouchEvent(event);

		// Snapping happens only on single-pointer release, cancel or outside events.
		if (event.getPointerCount() == 1) {
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				snapToSelected();
				break;
			}
		}

		return result;
	}

	/**
	 * Supplies cover views by index. Callers cast every returned view to ViewGroup, and getCount
	 * bounds the indices onDraw visits.
	 */
	abstract class ViewProvider {
		public abstract View getView(int position, int selected);

		public abstract int getCount();

	}

	/**
	 * Keys that updateLayout passes to the controller's getFloatParam and getIntParam.
	 */
	public static enum LayoutParam {
		FLOAT_PADDING_PORT_LEFT, FLOAT_PADDING_PORT_TOP, FLOAT_PADDING_PORT_RIGHT, FLOAT_PADDING_PORT_BOTTOM, FLOAT_PADDING_LAND_LEFT, FLOAT_PADDING_LAND_TOP, FLOAT_PADDING_LAND_RIGHT, FLOAT_PADDING_LAND_BOTTOM,

		FLOAT_FRONT_SIZE_W_PORT, FLOAT_FRONT_SIZE_H_PORT, FLOAT_FRONT_SIZE_W_LAND, FLOAT_FRONT_SIZE_H_LAND,

		FLOAT_BACK_SCALE_PORT, FLOAT_BACK_SCALE_LAND,

		FLOAT_BACK_ALPHA,

		INT_MAX_VISIBLE_ITEMS_COUNT, INT_MAX_VISIBLE_NAV_ITEMS_COUNT,

		FLOAT_SCROLL_SPEED_MULT
	}

}
