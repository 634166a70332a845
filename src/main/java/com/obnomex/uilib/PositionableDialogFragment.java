package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.BaseDialogFragment;

import lib.ui.res.StyleRes;

/**
 * Dialog fragment that can be placed at a requested position, size and gravity.
 *
 * You can call {@link #setRequestedX(int, View)}, {@link #setRequestedY(int, View)},
 * {@link #setRequestedWidth(int)} and {@link #setRequestedGravity(int)}; the values are stored in the
 * arguments and applied in onResume(). If a position, size or gravity was requested but the display
 * frames are not known anymore, the dialog is dismissed in onResume().
 *
 * Return true from {@link #isKeepOpen()} (or override {@link #shouldDismiss()}) to keep the dialog
 * open on a touch outside until {@link #dismiss()} is called. The keep open feature is handled in
 * onResume(), which turns off cancel on touch outside.
 *
 * You may also override {@link #getDialogTheme()} to use another theme.
 */
public abstract class PositionableDialogFragment extends BaseDialogFragment {
    /**
     * Display frames live only in fields, not in the arguments, so they are lost when the fragment
     * is recreated while the requested values survive; onResume then dismisses instead of placing
     * the dialog.
     */
    private Rect displayFrameX;
    private Rect displayFrameY;
    /**
     * Integer.MIN_VALUE marks "not requested" for each of these fields; onResume only touches the
     * window for values that differ from it, so a real request of MIN_VALUE is indistinguishable
     * from none.
     */
    private int requestedX = Integer.MIN_VALUE;
    private int requestedY = Integer.MIN_VALUE;
    private int requestedGravity = Integer.MIN_VALUE;
    private int requestedWidth = Integer.MIN_VALUE;
    private int requestedHeight = Integer.MIN_VALUE;
    /**
     * Returns the arguments bundle, creating and setting it if there is none yet.
     * @return the arguments bundle, never null
     */
    private Bundle getOrCreateArguments() {
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
            setArguments(b);
        }
        return b;
    }

    /**
     * Sets the requested x position of the dialog.
     * @param dialogX the x position; it is stored relative to the left of the visible display frame
     *                of the view's window
     * @param view the view whose window's visible display frame is used
     */
    public void setRequestedX(int dialogX, View view) {
        if (view == null)
            throw new IllegalArgumentException();
        displayFrameX = new Rect();
        view.getWindowVisibleDisplayFrame(displayFrameX); // omits the statusbar
        Rect localDisplayFrameX = new Rect();
        view.getGlobalVisibleRect(localDisplayFrameX);
        // If the view is not fully inside the visible frame, the frame is moved to top 0 keeping
        // its size; only left is read afterwards, so this shift does not change the stored x.
        if (!displayFrameX.contains(localDisplayFrameX)) {
            displayFrameX.offsetTo(displayFrameX.left, 0); // view lies outside the frame, measure from the top
        }
        requestedX = dialogX-displayFrameX.left;
        getOrCreateArguments().putInt("REQUESTED_X", requestedX);
    }

    /**
     * Gravity of the dialog window; top left is used if it is not set.
     * @param gravity a value of the Gravity class, e.g. {@link Gravity#CENTER} or
     *                {@link Gravity#LEFT} with TOP/BOTTOM/CENTER_VERTICAL modifiers
     */
    public void setRequestedGravity(int gravity) {
        this.requestedGravity = gravity;
        getOrCreateArguments().putInt("REQUESTED_GRAVITY", gravity);
    }

    /**
     * Sets the requested y position of the dialog.
     * @param dialogY the y position; it is stored relative to the top of the visible display frame
     *                of the view's window
     * @param view relative view for determining statusbar height. May pass the rootview or
     *             (applied) dialogX view as long as the views top-left corner is unhindered and
     *             starts below the statusbar.
     */
    public void setRequestedY(int dialogY, View view) {
        if (view == null)
            throw new IllegalArgumentException();
        displayFrameY = new Rect();
        view.getWindowVisibleDisplayFrame(displayFrameY); // omits the statusbar
        Rect localDisplayFrameX = new Rect();
        view.getGlobalVisibleRect(localDisplayFrameX);
        // Moving the frame to top 0 makes the stored y equal dialogY, for views whose global rect
        // reaches above the visible frame.
        if (!displayFrameY.contains(localDisplayFrameX)) {
            displayFrameY.offsetTo(displayFrameY.left, 0); // view lies outside the frame, measure from the top
        }
        // Stored relative to the frame top, e.g. dialogY 300 with a frame top of 75 (status bar)
        // stores 225, matching window coordinates below the status bar.
        requestedY = dialogY-displayFrameY.top;
        getOrCreateArguments().putInt("REQUESTED_Y", requestedY);
    }


    /** Sets the requested width of the dialog window. */
    public void setRequestedWidth(int dialogWidth) {
        this.requestedWidth = dialogWidth;
        getOrCreateArguments().putInt("REQUESTED_WIDTH", requestedWidth);
    }

    /**
     * Override this to determine whether the dialog will stay until {@link #dismiss()} is called.
     * By default, the dialog will close on every cancel, e.g. cancel-on-touch-outside.
     * @return true if the popup is supposed to shut down
     */
    public boolean shouldDismiss() {
        // Inverse of isKeepOpen; subclasses may override either, but an override here bypasses
        // isKeepOpen entirely.
        return !isKeepOpen();
    }

    public abstract boolean isKeepOpen();
    @Override
    public void onCancel(DialogInterface dialog) {
        // The super call runs first; a kept-open dialog is simply not dismissed afterwards, so
        // cancel listeners still fire on every cancel.
        super.onCancel(dialog);
        if (shouldDismiss())
            dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style and theme to take
        // effect.
        setStyle(STYLE_NO_FRAME, getDialogTheme());
        Bundle b = getArguments();
        if (b != null) {
            requestedX = b.getInt("REQUESTED_X", Integer.MIN_VALUE);
            requestedY = b.getInt("REQUESTED_Y", Integer.MIN_VALUE);
            requestedWidth = b.getInt("REQUESTED_WIDTH", Integer.MIN_VALUE);
            // No setter stores REQUESTED_HEIGHT, so height is only applied when a caller puts that
            // key into the arguments directly.
            requestedHeight = b.getInt("REQUESTED_HEIGHT", Integer.MIN_VALUE);
            requestedGravity = b.getInt("REQUESTED_GRAVITY", Integer.MIN_VALUE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Re-applied on every resume, so a subclass setting this earlier is overridden here.
            dialog.setCanceledOnTouchOutside(shouldDismiss());
        } else
            return;
        View v = getView();
        if (requestedX != Integer.MIN_VALUE || requestedY != Integer.MIN_VALUE || requestedGravity != Integer.MIN_VALUE
            || requestedWidth != Integer.MIN_VALUE || requestedHeight != Integer.MIN_VALUE) {
            // Reached after recreation, or when width or gravity was requested without both
            // setRequestedX and setRequestedY having been called, since only those two fill the
            // frames.
            if (displayFrameX == null || displayFrameY == null) {
                dismiss();
                // display frames are not known anymore, so close the dialog
                return;
            }
            Window w = getDialog().getWindow();
            // Without a requested gravity, TOP|LEFT is used so that x and y are measured from the
            // top-left corner.
            int presetGravity = requestedGravity == Integer.MIN_VALUE ? Gravity.TOP|Gravity.LEFT : requestedGravity;
            w.setGravity(presetGravity);

            WindowManager.LayoutParams layoutParams = w.getAttributes();

            layoutParams.x = requestedX == Integer.MIN_VALUE ? layoutParams.x : requestedX;
            layoutParams.y = requestedY == Integer.MIN_VALUE ? layoutParams.y : requestedY;
            layoutParams.width = requestedWidth == Integer.MIN_VALUE ? layoutParams.width : requestedWidth;
            layoutParams.height = requestedHeight == Integer.MIN_VALUE ? layoutParams.height : requestedHeight;

            // Space left right of and below the dialog, e.g. frame width 1080 with x 200 gives
            // 880; a negative result if the position lies outside the frame.
            int maxWidth = displayFrameX.right-displayFrameX.left - layoutParams.x;
            int maxHeight = displayFrameY.bottom-displayFrameY.top - layoutParams.y;
            w.setAttributes(layoutParams);
            // fixup for strictbounds
            if (v instanceof StrictBoundsRelativeLayout) {

                StrictBoundsRelativeLayout strictRelativeLayout = (StrictBoundsRelativeLayout) v;
                // AT_MOST caps the layout at the remaining frame space so the dialog does not run
                // past the frame edge.
                strictRelativeLayout.setStrictHeight(View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
                strictRelativeLayout.setStrictWidth(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST));
            }
        }
    }

    protected int getDialogTheme() {
        return StyleRes.PositionableDialogTheme;
    }
}
