/*
 * Rescales view sizes, padding, margins and text size by the ratio between the current screen size
 * and a reference screen size chosen by orientation. create reads the reference sizes, plus flag
 * sets that choose width or height scaling for each kind of value. Each of the other methods
 * scales one kind of value through scale or scaleFloat. Without reference sizes or display data,
 * every scaling method returns its input unchanged.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pay.res.ArrayIds;
import app.pay.res.Styleable;

public class DimenScaler {

    /***
     * Create an instance of {@link DimenScaler} from given AttributeSet.<br/>
     * <br/>
     * The optional attribute <strong>scale_widths</strong> holds the flags of values scaled by width.<br/>
     * The optional attribute <strong>scale_heights</strong> holds the flags of values scaled by height.<br/>
     * <br/>
     * Flags: 1 width, 2 height, 4/8/16/32 padding left/top/right/bottom,
     * 64/128/256/512 margin left/top/right/bottom, 1024 text size.<br/>
     * <br/>
     * The optional attribute <strong>src_array_id</strong> contains the resource id of an integer array containing reference sizes (in pixels, width-port, height-port, width-land and height-land) for scaling.
     * Without it the default reference array is used.<br/>
     * */
    public static DimenScaler create(Context ctx, View container, AttributeSet attrs) {

        DimenScaler result = new DimenScaler();
        // The default width flags set every flag bit, so without attributes all values scale by
        // width; the height flags stay 0.
        result.scaleByWidthFlags = 0xFFFFFF;

        int [] src = null;
        int resId = 0;

        Resources res = ctx.getResources();

        // The default reference array is loaded first, and an empty array counts as absent.
        src = res.getIntArray(ArrayIds.dimen_scaler_reference_sizes);

        if (src.length==0)
            src = null;

        if (attrs!=null) {

            TypedArray a = ctx.getTheme().obtainStyledAttributes(
                    attrs,
                    Styleable.DimenScaler,
                    0, 0
            );

            // A src_array_id attribute replaces the default array, again treating an empty array
            // as absent.
            resId = a.getResourceId(Styleable.DimenScaler_src_array_id, 0);
            if (resId!=0)  {
                src = res.getIntArray(resId);
                if (src.length==0)
                    src = null;
            }

            // Attributes missing from the set keep the same defaults as above: every bit scales by
            // width and none by height.
            result.scaleByWidthFlags = a.getInteger(Styleable.DimenScaler_scale_widths, 0xFFFFFF);
            result.scaleByHeightFlags = a.getInteger(Styleable.DimenScaler_scale_heights, 0);

            a.recycle();

        }


        // With no reference array, displayMetrics and configuration stay null, so every scaling
        // method returns its input.
        if (src==null)
            return result;

        result.displayMetrics = res.getDisplayMetrics();
        result.configuration = res.getConfiguration();

        // The array needs at least four entries, in the order width-port, height-port, width-land,
        // height-land.
        result.srcWidthPort = src[0];
        result.srcHeightPort = src[1];
        result.srcWidthLand = src[2];
        result.srcHeightLand = src[3];

        return result;

    }

    protected int srcWidthPort;
    protected int srcHeightPort;
    protected int srcWidthLand;
    protected int srcHeightLand;
    protected DisplayMetrics displayMetrics;
    protected Configuration configuration;
    protected int scaleByWidthFlags;
    protected int scaleByHeightFlags;

    /**
     * Holds the original margins, captured on the first scaleMargins call.
     */
    int [] margins;

    /**
     * Any orientation other than landscape uses the portrait reference. Multiplying before
     * dividing keeps integer precision: with reference height 1280 and screen 1920, t 30 gives
     * 30*1920/1280 = 45. The result is truncated toward zero; the float variant below keeps
     * fractions.
     */
    public int scaleHeight(int t) {
        if (configuration==null || displayMetrics==null)
            return t;

        int m;

        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            m = t * displayMetrics.heightPixels / srcHeightPort;
        }
        else {
            m = t * displayMetrics.heightPixels / srcHeightLand;
        }

        return m;
    }

    public float scaleHeightFloat(float t) {
        if (configuration==null || displayMetrics==null)
            return t;

        float m;

        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            m = t * displayMetrics.heightPixels / srcHeightPort;
        }
        else {
            m = t * displayMetrics.heightPixels / srcHeightLand;
        }

        return m;
    }

    /**
     * Works like scaleHeight but with widths. With reference 720 and screen 1080, t 7 gives
     * 7560/720 = 10, and the 0.5 is dropped.
     */
    public int scaleWidth(int t) {
        if (configuration==null || displayMetrics==null)
            return t;

        int m;

        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            m = t * displayMetrics.widthPixels / srcWidthPort;
        }
        else {
            m = t * displayMetrics.widthPixels / srcWidthLand;
        }

        return m;
    }

    public float scaleWidthFloat(float t) {
        if (configuration==null || displayMetrics==null)
            return t;

        float m;

        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            m = t * displayMetrics.widthPixels / srcWidthPort;
        }
        else {
            m = t * displayMetrics.widthPixels / srcWidthLand;
        }

        return m;
    }

    /**
     * flagsIf counts only when all of its bits are set. Height scaling wins when flagsIf is in
     * both sets, and with neither set t comes back unchanged. With the defaults, flag 2 is only in
     * the width flags, so it scales by width. scaleFloat follows the same rule.
     */
    public int scale(int t, int flagsIf) {
        int m = t;

        if ((scaleByHeightFlags & flagsIf) == flagsIf)
            m = scaleHeight(m);
        else
        if ((scaleByWidthFlags & flagsIf) == flagsIf)
            m = scaleWidth(m);

        return m;
    }

    public float scaleFloat(float t, int flagsIf) {
        float m = t;

        if ((scaleByHeightFlags & flagsIf) == flagsIf)
            m = scaleHeightFloat(m);
        else
        if ((scaleByWidthFlags & flagsIf) == flagsIf)
            m = scaleWidthFloat(m);

        return m;
    }

    /**
     * Only fixed sizes are scaled; MATCH_PARENT and WRAP_CONTENT heights return the spec
     * unchanged. The measure mode is kept, and a new spec is built only when the size changed. The
     * view must have layout params set.
     */
    public int measureHeightSpec(View c, int t) {
        int m = t;

        int height = t;

        if (c.getLayoutParams().height!= ViewGroup.LayoutParams.MATCH_PARENT &&
                c.getLayoutParams().height!= ViewGroup.LayoutParams.WRAP_CONTENT) {

            int mode = View.MeasureSpec.getMode(height);
            height = View.MeasureSpec.getSize(height);

            // 2: height flag
            int nh = scale(height, 2);

            if (nh != height ) {
                m = View.MeasureSpec.makeMeasureSpec(nh, mode);
            }
        }

        return m;

    }

    /**
     * Views without margin layout params are left alone. Scaling starts from the cached originals,
     * so repeated calls do not compound, and the cache ties this instance to one view.
     */
    public void scaleMargins(View twc) {

        if (twc.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) twc.getLayoutParams();

            if (margins==null) {
                margins = new int[4];
                margins[0] = mlp.leftMargin;
                margins[1] = mlp.topMargin;
                margins[2] = mlp.rightMargin;
                margins[3] = mlp.bottomMargin;
            }

            mlp.setMargins(
                    scale(margins[0], 64),
                    scale(margins[1], 128),
                    scale(margins[2], 256),
                    scale(margins[3], 512)
            );


        }


    }

    /**
     * Padding is read from the view on each call, so each call scales the current values. When
     * padding is relative on API 17 and up, start and end replace left and right under the same
     * flags.
     */
    public void scalePadding(View c) {

        int l = scale(c.getPaddingLeft(), 4);
        int t = scale(c.getPaddingTop(), 8);
        int r = scale(c.getPaddingRight(), 16);
        int b = scale(c.getPaddingBottom(), 32);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && c.isPaddingRelative()) {
            l = scale(c.getPaddingStart(), 4);
            r = scale(c.getPaddingEnd(), 16);

            c.setPaddingRelative(l,t,r,b);
        }
        else c.setPadding(l, t, r, b);
    }

    /**
     * getTextSize returns pixels, and the result is set with the pixel unit so no further density
     * conversion is applied.
     */
    public void scaleTextSize(TextView c) {
        // 1024: text size flag
        c.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(c.getTextSize(), 1024));

    }

    /**
     * Width counterpart of measureHeightSpec, using flag 1.
     */
    public int measureWidthSpec(View c, int t) {
        int m = t;

        int width = t;
        if (c.getLayoutParams().width!= ViewGroup.LayoutParams.MATCH_PARENT &&
                c.getLayoutParams().width!= ViewGroup.LayoutParams.WRAP_CONTENT) {

            int mode = View.MeasureSpec.getMode(width);
            width = View.MeasureSpec.getSize(width);

            // 1: width flag
            int nw = scale(width, 1);
            if (nw != width)
                m = View.MeasureSpec.makeMeasureSpec(nw, mode);
        }


        return m;
    }

    /**
     * Replaces the display data. Once both values are non-null, the scaling methods divide by the
     * stored reference sizes.
     */
    public void setDisplay(DisplayMetrics d, Configuration cc) {
        displayMetrics = d;
        configuration = cc;
    }

    @Override
    public String toString() {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + srcWidthPort +
                ", mSrcDevHeightPort=" + srcHeightPort +
                ", mSrcDevWidthLand=" + srcWidthLand +
                ", mSrcDevHeightLand=" + srcHeightLand +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleByWidthFlags +
                ", mScaleByHeightFlags=" + scaleByHeightFlags +
                '}';
    }
}
