/*
 * Reads an optional tint list once at construction, then recomputes the color filter from the
 * current drawable state whenever that state changes; with no list set the image stays untinted.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import pay.ui.res.Attrs;

// Image view that tints its drawable with a state-dependent color list taken from its attributes
public class TintableImageView extends AppCompatImageView {

    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The TypedArray is recycled right after the one read, as styled attribute arrays must be.
        TypedArray a = context.obtainStyledAttributes(attrs, Attrs.TINT_STYLEABLE, defStyleAttr, 0);
        tintList = a.getColorStateList(Attrs.TINT_COLOR);
        a.recycle();
        if (tintList != null) applyTint();
    }

    private void applyTint() {
        // A state with no matching entry gives color 0.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can yield a different color, so other lists skip the recompute.
        if (tintList != null && tintList.isStateful()) applyTint();
    }
}
