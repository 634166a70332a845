/*
 * Shows adapter items in a horizontally scrolling row, creating views only for the visible stretch
 * and recycling those that scroll out. A GestureDetector listener turns drags into changes of
 * currentScrollX and flings into Scroller runs. updateScroll then clamps the position, drops
 * children that left the view, adds adapter views on either side, and lays them out shifted by the
 * difference since the last pass. The total scroll range is estimated from the average width of
 * the items measured so far. Adapter changes and scrollToPosition requests are deferred to
 * onLayout, which rebuilds or recentres the list before scrolling.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * HorizontalListView is an {@link AdapterView} that functions like a standard 
 * ListView, only instead of scrolling in a vertical list it will scroll within
 * a horizontal list.
 * 
 * <p>Its {@link View}s are supplied by a {@link ListAdapter}.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{

    /** The adapter used to retrieve Views to put in this list. */
    protected ListAdapter adapter;
    
    /** Keeps track of the previous horizontal scroll value. */
    protected int previousScrollX;
    
    /** Keeps track of the current horizontal scroll value. */
    protected int currentScrollX;
    
    /** An utility object for horizontal list scrolling. */
    protected Scroller scroller;

    private GestureDetector gestureDetector;
    
    /**
     * leftmostIndex is the adapter position just before the first child, so child i shows item
     * leftmostIndex + 1 + i. rightmostIndex is the next position to add on the right.
     */
    private int leftmostIndex = -1, rightmostIndex = 0;
    /**
     * Starts unbounded, so nothing is clamped at the top until updateMaxScroll has an estimate.
     */
    private int maxScrollX = Integer.MAX_VALUE;
    /**
     * X position of the first child, carried across passes and moved as children are removed,
     * added or scrolled.
     */
    private int leftEdge = 0;
    /**
     * Views removed by removeNonVisible, handed back to the adapter as its convertView by the fill
     * methods.
     */
    private Queue<View> recycledViews = new LinkedList<View>();
    /**
     * Set by the data observer so that onLayout rebuilds the children.
     */
    private boolean dataChanged = false;
    /**
     * True from the first onScroll of a gesture until its UP or CANCEL. dispatchTouchEvent uses it
     * to keep events from children.
     */
    private boolean userScrolling = false;
    /**
     * Adapter position to centre on the next layout, or -1 for none.
     */
    private int pendingSelection = -1;
    /**
     * Last measured width for each adapter position, used to compute averageItemWidth.
     */
    private SparseIntArray itemWidths;
    private float averageItemWidth;
    /**
     * Set when the average or the frame may have changed, so updateMaxScroll recomputes.
     */
    private boolean averageDirty;
    private OnItemClickListener itemClickListener;
    private OnItemSelectedListener itemSelectedListener;
    private OnItemLongClickListener itemLongClickListener;
    private int selectedPosition = AdapterView.INVALID_POSITION;
    private boolean scrollbarOnTop = false;
    
    public HorizontalListView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        reset();
    } 

    private void addChildAt(final View view, final int index)
    {
    	// Views without layout params get wrap-content on both axes, so measureChild gives them
    	// their natural size.
    	ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // addViewInLayout attaches the view without requesting a new layout. The child is measured
        // at once so the fill loops can read its width.
        addViewInLayout(view, index, params, true);
        measureChild(view, params);
    }

    private void updateAverageWidth(final int width, final int index)
    {
        // Only a width that differs from the recorded one triggers a full re-average. For example,
        // widths 100, 100 and 160 give 120.
        if (itemWidths.get(index, -1) != width)
        {
            itemWidths.put(index, width);
            float runningSum = 0;
            for (int i = 0; i < itemWidths.size(); i++)
            {
                final int key = itemWidths.keyAt(i);
                runningSum += itemWidths.get(key);
            }
            averageItemWidth = runningSum / (float) itemWidths.size();
            averageDirty = true;
        }
    }
    
    private void updateMaxScroll()
    {
        if ((getCount() != itemWidths.size()) || averageDirty)
        {
            // Average width times item count, minus the view width, rounded up and floored at 0:
            // average 120, 10 items and width 480 give 720. It is recomputed while some items are
            // unmeasured or the average changed.
            int s = (int) Math.ceil((averageItemWidth * (float) getCount()) - getWidth());
            if (s < 0)
                s = 0;

            if (s != maxScrollX)
                maxScrollX = s;
            averageDirty = false;
        }
    }

    private void fillList(final int scrollbarOffset)
    {
        // Children are remeasured first so their widths match their current params before the
        // edges are read.
        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            measureChild(child, child.getLayoutParams());
        }

        // Edges come from the positions of the previous pass. The fill methods add scrollbarOffset
        // to predict where those edges will be after this pass.
        final View rightmostChild = getChildAt(getChildCount() - 1);
        final int rightEdge = (rightmostChild != null ? rightmostChild.getRight() : 0);

        fillRight(rightEdge, scrollbarOffset);

        final View leftChild = getChildAt(0);
        // This local leftEdge shadows the field; fillLeft updates the field itself.
        final int leftEdge = (leftChild != null ? leftChild.getLeft() : 0);

        fillLeft(leftEdge, scrollbarOffset);

        // Update max possible scroll (if possible) a slightly noisy calculation
        updateMaxScroll();
    }

    private void fillLeft(int leftEdge, final int scrollbarOffset)
    {
        // Adds items leftwards while the first child would still start inside the view after the
        // shift. It stops once leftmostIndex falls below 0.
        while ((leftEdge + scrollbarOffset) > 0)
        {
            if (leftmostIndex < 0)
                break;

            final View leftview = adapter.getView(leftmostIndex, recycledViews.poll(), this);
            addChildAt(leftview, 0);
            leftview.setSelected(leftmostIndex == selectedPosition ? true : false);
            leftEdge -= leftview.getMeasuredWidth();

            updateAverageWidth(leftview.getMeasuredWidth(), leftmostIndex);

            leftmostIndex--;
            // The field moves left by the new width so the children already present keep their
            // place.
            this.leftEdge -= leftview.getMeasuredWidth();
        }
    }

    private void fillRight(int rightEdge, final int scrollbarOffset)
    {
        // Appends items until the shifted right edge reaches the view width or the adapter runs
        // out. For example, a 480 px view with 100 px items and no shift gets items 0 to 4, ending
        // at 500.
        while ((rightEdge + scrollbarOffset) < getWidth())
        {
            if (rightmostIndex < adapter.getCount() == false)
                break;

            final View rightview = adapter.getView(rightmostIndex, recycledViews.poll(), this);
            rightview.setSelected(rightmostIndex == selectedPosition);
            addChildAt(rightview, -1);
            rightEdge += rightview.getMeasuredWidth();

            updateAverageWidth(rightview.getMeasuredWidth(), rightmostIndex);

            rightmostIndex++;
        }
    }

    /**
     * Returns scroll, index and width state to an empty list. It does not remove children, so
     * callers that need a clean list also call removeAllViewsInLayout.
     */
    private synchronized void reset()
    {
        leftmostIndex = -1;
        rightmostIndex = 0;
        leftEdge = 0;
        previousScrollX = 0;
        currentScrollX = 0;
        maxScrollX = Integer.MAX_VALUE;

        // The layout editor gets neither a scroller nor a gesture detector.
        if (isInEditMode() == false)
        {
            scroller = new Scroller(getContext());
            gestureDetector = new GestureDetector(getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }
        userScrolling = false;

        averageItemWidth = 0;
        averageDirty = true;
        itemWidths = new SparseIntArray();
        setHorizontalScrollbarOnTop(true);
    }

    private void measureChild(final View child, final ViewGroup.LayoutParams params)
    {
        // Negative params are MATCH_PARENT or WRAP_CONTENT. For these, height is capped at the
        // view's height and width is left unspecified so the item takes its own width; fixed sizes
        // are measured exactly.
        int childHeightSpec;
        if (params.height < 0)
            childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        else
            childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);

        int childWidthSpec;
        if (params.width < 0)
            childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
        else
            childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);

        child.measure(childWidthSpec, childHeightSpec);
    }

    private void positionChildren(final int scrollbarOffset)
    {
        final int childCount = getChildCount();

        if (childCount > 0)
        {
            // The offset is folded into leftEdge here, so this pass's shift becomes the base for
            // the next one.
            leftEdge += scrollbarOffset;
            int childLeft = leftEdge;
            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);
                final int width = child.getMeasuredWidth();
                // Centres each child vertically: a 120 px child in a 200 px view spans 40 to 160.
                int top = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, top, childLeft + width,
                        (getMeasuredHeight() + child.getMeasuredHeight()) / 2);
                childLeft += width;
            }
        }
    }

    //** called from updateScroll()
    private void removeNonVisible(final int scrollbarOffset)
    {
        View child = getChildAt(0);
        // Drops children whose right edge would be at or left of 0 after the shift. leftEdge moves
        // past each one so the rest keep their place, and leftmostIndex advances.
        while((child != null) && ((child.getRight() + scrollbarOffset) <= 0))
        {
            leftEdge += child.getMeasuredWidth();
            recycledViews.offer(child);
            removeViewInLayout(child);
            leftmostIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // On the right, children whose left edge would reach the view width are dropped and
        // rightmostIndex steps back; leftEdge is not affected.
        while((child != null) && ((child.getLeft() + scrollbarOffset) >= getWidth()))
        {
            recycledViews.offer(child);
            removeViewInLayout(child);
            rightmostIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    synchronized private void updateScroll()
    {
        if (adapter != null)
        {
            // A running fling supplies the target; otherwise currentScrollX keeps what onScroll or
            // onLayout set.
            if (scroller.computeScrollOffset())
                currentScrollX = scroller.getCurrX();
    
            // Clamp the scroll position to the valid range
            if (currentScrollX <= 0)
            {
                currentScrollX = 0;
                // Stopping the scroller at either bound also ends the repost loop below.
                scroller.forceFinished(true);
            }
            if (currentScrollX >= maxScrollX)
            {
                currentScrollX = maxScrollX;
                scroller.forceFinished(true);
            }
    
            // The offset is negative when moving towards later items, which shifts content left.
            // Removal and filling read the old child positions, so they must run before
            // positionChildren moves them.
            int scrollbarOffset = previousScrollX - currentScrollX;
            removeNonVisible(scrollbarOffset);
            fillList(scrollbarOffset);
            positionChildren(scrollbarOffset);
    
            // Marks the shift as applied, so the next pass moves only by new scroll.
            previousScrollX = currentScrollX;
    
            // Keep updating while the scroller is still running
            if (scroller.isFinished() == false)
            {
                // Each posted run is one animation step, repeated until the scroller finishes.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateScroll();
                    }
                });
            }
        }

        // Show the scrollbar
        awakenScrollBars();
    }

    /**
     * The scrollbar sees a range of maxScrollX plus one view width, with the view width as thumb:
     * with maxScrollX 720 and width 480, the thumb covers 480 of 1200.
     */
    @Override
    protected int computeHorizontalScrollExtent()
    {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        // previousScrollX is the position already laid out on screen.
        return previousScrollX;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return (maxScrollX + getWidth());
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        final int action = ev.getAction();
        // Read before the detector runs, because onDown stops the scroller.
        final boolean wasScrollerFinished = (userScrolling == false) && scroller.isFinished();
        boolean result = gestureDetector.onTouchEvent(ev);

        // Touch UP or CANCEL
        if ((action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_UP))
            userScrolling = false;

        // Cancel the event for children when the gesture detector consumed it or the user is scrolling
        if ((result || userScrolling) && ((action != MotionEvent.ACTION_DOWN) || (wasScrollerFinished == false)))
        {
            // onDown always reports the DOWN as handled, so a DOWN on an idle list is exempt and
            // still reaches children for pressing. A DOWN that halts a fling, and any later
            // consumed or scrolling event, reaches them as CANCEL.
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        super.dispatchTouchEvent(ev);

        // Always returns true so the list keeps receiving the rest of the gesture.
        return true;
    }
    
    @Override
    public ListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public int getCount()
    {
        if (adapter == null)
            return 0;
        return adapter.getCount();
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }
    
    @Override
    protected synchronized void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (adapter == null)
            return;

        // A changed frame can change the view width, so the scroll range is marked for
        // recomputation.
        if (changed)
            averageDirty = true;
   
        if (dataChanged)
        {
            // After new data, children are rebuilt from item 0 and the old scroll is replayed as a
            // single shift, because reset sets previousScrollX to 0. For example, an old scroll of
            // 300 becomes an offset of -300.
            int oldCurrentX = previousScrollX;
            reset();
            removeAllViewsInLayout();
            currentScrollX = oldCurrentX;
            dataChanged = false;
        }
        else
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);
                // Without new data, only children that asked for layout are remeasured.
                if (child.isLayoutRequested() && (child.getLayoutParams() != null))
                {
                    measureChild(child, child.getLayoutParams());
                }
            }
        }

        updateScroll();
        // Places the item by its share of the estimated range, then centres it. With 10 items,
        // maxScrollX 720, width 480 and average 120, item 5 gets 600 - 240 + 60 = 420, which
        // updateScroll then clamps.
        if ((pendingSelection > -1) && (getCount() > 0))
        {
            // Center selected item upon display
            currentScrollX = (pendingSelection * (maxScrollX + getWidth())) / getCount();
            currentScrollX -= getWidth() / 2;
            currentScrollX += averageItemWidth / 2;
            updateScroll();
            pendingSelection = -1;
        }
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        //** Determines whether the given event happened within the given View's bounds
        private boolean isViewUnderEvent(final MotionEvent event, final View v)
        {
            // Both the view and the touch point are taken in screen coordinates, so parent offsets
            // do not matter.
            Rect hitRect = new Rect();

            int[] childRenderCoords = new int[2];
            v.getLocationOnScreen(childRenderCoords);

            final int left = childRenderCoords[0];
            hitRect.left = left;
            hitRect.right = left + v.getWidth();
            final int top = childRenderCoords[1];
            hitRect.top = top;
            hitRect.bottom = top + v.getHeight();

            // Raw XY = gets XY abs coordinate based off screen
            final int rawX = (int) event.getRawX();
            final int rawY = (int) event.getRawY();
            return hitRect.contains(rawX, rawY);
        }

        @Override
        public boolean onDown(final MotionEvent event) {
            // A new gesture starts as a possible tap, not a scroll.
            userScrolling = false;

            // Update the 'pressed' state of the children accordingly
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setPressed(isViewUnderEvent(event, getChildAt(i)));

            // Stopping the scroller lets a touch catch a running fling.
            boolean superdown = stopScrollerOnDown(event);
            return superdown;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
        {
            // Disable any 'pressed' states on children
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setPressed(false);

            boolean onfling = startFling(e1, e2, velocityX, velocityY);
            return onfling;
        }

        @Override
        public void onLongPress(final MotionEvent event)
        {
            // Child i shows adapter position leftmostIndex + 1 + i, which is how the hit child is
            // mapped to its item and id.
            if (itemLongClickListener != null)
            {
                for (int i = 0; i < getChildCount(); i++)
                {
                    final View child = getChildAt(i);
                    if (isViewUnderEvent(event, child))
                    {
                        itemLongClickListener.onItemLongClick(HorizontalListView.this, child,
                                leftmostIndex + 1 + i, adapter.getItemId(leftmostIndex + 1 + i));
                        break;
                    }
                }
            }
        }

        // Called when a scroll occurs
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
        {
            // Disable any 'pressed' states on children
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setPressed(false);

            userScrolling = true;
            
            synchronized(HorizontalListView.this)
            {
                // distanceX is positive when the finger moves left, which advances towards later
                // items. The lock matches the one held by updateScroll and startFling.
                currentScrollX += (int) distanceX;
                updateScroll();
            }
            previousScrollX = currentScrollX;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event)
        {
            boolean processed = false;
            // Only look for a hit child when a listener is set
            if (itemClickListener != null || itemSelectedListener != null)
            {
                // Both listeners receive the same child, and the search stops at the first child
                // that was hit.
                for (int i = 0; i < getChildCount(); i++)
                {
                    final View child = getChildAt(i);
                    if (isViewUnderEvent(event, child))
                    {
                        if (itemClickListener != null)
                        {
                            itemClickListener.onItemClick(HorizontalListView.this, child, leftmostIndex + 1 + i,
                                    adapter.getItemId(leftmostIndex + 1 + i));
                            processed = true;
                        }

                        if (itemSelectedListener != null)
                        {
                            itemSelectedListener.onItemSelected(HorizontalListView.this, child,
                                    leftmostIndex + 1 + i, adapter.getItemId(leftmostIndex + 1 + i));
                            processed = true;
                        }

                        return processed;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            // Disable any 'pressed' states on children
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setPressed(false);
            // Only clears pressed states; click handling happens in onSingleTapConfirmed.
            return false;
        }

    };

    //* Called on onDown gesture
    protected boolean stopScrollerOnDown(final MotionEvent ev) {
        // Halting the scroller also ends the updateScroll repost loop.
        scroller.forceFinished(true);
        return true;
    }

    /* Called for onFling gesture */
    protected boolean startFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        synchronized (this) {
            // Velocity is negated because scroll X grows as content moves left. The fling is
            // bounded to 0..maxScrollX, and requestLayout starts updateScroll through onLayout.
            scroller.fling(currentScrollX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
        }
        requestLayout();
        return true;
    }

    private DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            synchronized (HorizontalListView.this)
            {
                // Only flags the change; the rebuild waits for onLayout so the scroll position can
                // be kept.
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated()
        {
            // Invalidation drops all children and scroll state at once, so the list returns to its
            // start.
            resetAll();
            invalidate();
            requestLayout();
        }
    };

    @Override
    public void setAdapter(final ListAdapter adapter)
    {
        // The observer is moved from the old adapter to the new one, so only the current adapter
        // triggers rebuilds.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataSetObserver);

        this.adapter = adapter;
        if (this.adapter != null)
            this.adapter.registerDataSetObserver(dataSetObserver);
        resetAll();
    }

    public void setHorizontalScrollbarOnTop(final boolean scrollbarOnTop)
    {
        if (this.scrollbarOnTop != scrollbarOnTop)
        {
            this.scrollbarOnTop = scrollbarOnTop;
            this.awakenScrollBars();
        }
    }
    
    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener listener)
    {
        itemLongClickListener = listener;
    }

    @Override
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener)
    {
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(final int position)
    {
        // Updates the selected flag on attached children only; views added later get it from the
        // fill methods.
        selectedPosition = position;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(((leftmostIndex + i + 1) == selectedPosition));
    }

    private synchronized void resetAll()
    {
        reset();
        removeAllViewsInLayout();
        requestLayout();
        // With no widths recorded, the average is 0, so the estimate comes out as 0 until fillList
        // measures items.
        updateMaxScroll();
    }

    public void scrollToPosition(final int position) {
        // Out-of-range positions are ignored. Centring waits for onLayout, once sizes are known.
        if ((position < 0) || (position >= getCount()))
            return;

        pendingSelection = position;
        requestLayout();
    }

    public boolean scrollingEnabled = true;
}
