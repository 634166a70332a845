/*
 * Pages through children laid out side by side at their measured widths, with the first child
 * placed so its right edge meets the pager's right edge. Screen n is shown by scrolling to the
 * summed widths of children 1 to n, which lines up child n's right edge with the pager's.
 * scrollToScreen stores a target in nextScreen and starts the scroller, and computeScroll later
 * commits that target and notifies the listener.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

/**
 * Customized HorizontalPager
 * <br/><br/>
 *
 * View pagination along the horizontal axis. Children are measured at most
 * as wide as the pager and may be narrower.
 * 
 */
public final class HBSpecHorizontalPager extends HorizontalPager
{

    public HBSpecHorizontalPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Moves to a neighbour screen only when the drag from the current screen's offset passes a
     * quarter of the pager width, and not past the first or last screen. For example, with width
     * 400 a deltaX of 120 exceeds 100, so the next screen is chosen.
     */
    @Override
    protected void snapToNearestScreen()
    {
        final int width = getWidth();
        final int scrollX = getScrollX();
        int whichScreen = currentScreen;
        int deltaX = scrollX - getScreenOffset(currentScreen); 

        if ((deltaX < 0) && ((currentScreen != 0) && ((width / 4) < -deltaX)))
            whichScreen--;
        else if ((deltaX > 0) && (currentScreen + 1 == getChildCount()) == false)
        {
            if ((width / 4) < (deltaX))
                whichScreen++;
        }

        setCurrentScreen(whichScreen);
    }

    @Override
    public void computeScroll()
    {
        // While the scroller runs, each frame applies its position and posts another redraw, which
        // calls this method again.
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        else if (nextScreen != -1)
        {
            // Reached once the scroller has finished. The target is clamped again because the
            // child count may have changed since it was set.
            currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));
            if (screenListener != null)
            {
                // Any Throwable from the listener is swallowed, so the pending target is still
                // cleared below.
                try
                {
                    screenListener.onScreenChanged(currentScreen);
                }
                catch (Throwable t)
                {
                }
            }
            // -1 means no screen change is pending, so later idle calls do nothing.
            nextScreen = -1;
        }
    }
    
    @Override
    protected void scrollToScreen(final int whichScreen, final int duration)
    {
        nextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        final int delta = getScreenOffset(nextScreen) - getScrollX();
        // A negative duration is turned into 500 ms per pager width of travel: a 200 px move on a
        // 400 px pager takes 250 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, duration < 0 ? (int) (((float) Math.abs(delta) / (float) getWidth()) * 500) : duration);
        invalidate();
    }
    
    protected int getScreenX(final int whichScreen)
    {
        int screenLeft = getZeroScreenX();
        for (int i = 1; i <= whichScreen && i < getChildCount(); i++)
            screenLeft += getChildAt(i).getMeasuredWidth();
        return (screenLeft);
    }
    
    protected int getScreenOffset(final int whichScreen)
    {
        // Child 0 adds nothing because it already shows at scroll 0. With child widths 300, 200
        // and 250, screen 2 gives 200 + 250 = 450.
        int screenOffset = 0;
        for (int i = 1; i <= whichScreen && i < getChildCount(); i++)
            screenOffset += getChildAt(i).getMeasuredWidth();
        return (screenOffset);
    }
    
    protected int getZeroScreenX()
    {
        if (getChildCount() < 1) // Guard against children not added yet
            return (0);
        // With a 400 px pager and a 300 px first child, the first child starts at x 100.
        return (getMeasuredWidth() - getChildAt(0).getMeasuredWidth());
    }
    
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        if (isInEditMode())
            return;
        
        int zeroScreenX = getZeroScreenX();
        int childLeft = zeroScreenX;
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
            {
                final int childWidth = child.getMeasuredWidth();
                // GONE children take no space, so the next visible child starts where the previous
                // visible one ended.
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        if (isInEditMode())
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        // Children are measured at most as wide as the pager, with the pager's height spec
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");

        setMeasuredDimension(width, height);
        
        final int count = getChildCount();
        // Because children can be narrower than the pager, screen offsets are summed from measured
        // widths rather than taken as multiples of the pager width.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        for (int i = 0; i < count; i++)
            getChildAt(i).measure(childWidthMeasureSpec, heightMeasureSpec);
        
        if (firstLayout)
        {
            // On first layout the view jumps straight to the current screen, and the zero-length
            // startScroll keeps the scroller's position in step.
            final int offset = getScreenOffset(currentScreen);
            scrollTo(offset, 0);
            scroller.startScroll(offset, 0, 0, 0);
        }
        else if (width != lastWidth)
        {
            int screenWidth = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            // After a width change, the offsets are recomputed by a zero-duration scroll to the
            // current screen; computeScroll then commits it.
            nextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
            final int delta = getScreenOffset(nextScreen) - getScrollX();
            scroller.startScroll(getScrollX(), 0, delta, 0, 0);
        }
        lastWidth = width;
    }
}
