/*
 * Turns the horizontal ViewPager into a vertical one: touch events have their axes swapped before
 * the base class sees them, and a page transformer cancels the horizontal slide and moves pages
 * vertically instead.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    private int pageOffset = 0;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPageTransform();
    }

    private void setupPageTransform() {
        setPageTransformer(true, new FadeSlideTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private class FadeSlideTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Pages more than one page away are hidden; the negated upper test also catches a NaN
            // position.
            if (position < -1 || !(position <= 1)) {
                view.setAlpha(0);
            } else {
                view.setAlpha(1);
                // At position 0.5 on a 1080x1920 page, translationX -540 cancels the pager's shift
                // and translationY 960 moves the page down half its height.
                view.setTranslationX(view.getWidth() * -position);
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);
            }
        }
    }

    // Swaps the x and y coordinates so the horizontal pager logic handles vertical drags
    private MotionEvent swapAxes(MotionEvent ev) {
        final float width = getWidth();
        final float height = getHeight();
        // Scales as well as swaps: on a 1080x1920 view, touch (540, 480) becomes (270, 960),
        // keeping the relative position.
        final float swappedX = (ev.getY() / height) * width;
        final float swappedY = (ev.getX() / width) * height;
        ev.setLocation(swappedX, swappedY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        // Swaps back because the same event then goes on to child views, which expect real
        // coordinates.
        swapAxes(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapAxes(ev));
    }
}
