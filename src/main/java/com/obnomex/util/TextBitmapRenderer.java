/*
 * Renders a string into an ARGB_8888 bitmap by laying out an inflated TextView off screen.
 * createFactory records the layout resource, Factory.build creates the container FrameLayout and
 * inflates that layout into it, and renderText then sets the text, measures and lays out the
 * container, and draws the TextView onto a bitmap of its laid-out size. build must run before
 * setWidth or renderText, since both need the container and the TextView.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import pay.res.R;

public class TextBitmapRenderer
{
    public static Factory createFactory(int layoutResId)
    {
        Factory f = new Factory();
        f.renderer = new TextBitmapRenderer();
        f.renderer.layoutResId = layoutResId;
        return f;
    }

    /**
     * -1 means no fixed size: the container wraps its content and is measured UNSPECIFIED in that
     * direction.
     */
    int width = -1;
    int height = -1;

    int layoutResId;

    protected int widthSpec;
    protected int heightSpec;
    protected FrameLayout container;
    protected TextView textView;

    protected void layoutView()
    {
        // E.g. width 300 and height -1 give an EXACTLY 300 width and an UNSPECIFIED height, so the
        // text wraps at 300 px and the height grows to fit it.
        widthSpec = View.MeasureSpec.makeMeasureSpec(width < 0 ? 0 : width, (width < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        heightSpec = View.MeasureSpec.makeMeasureSpec(height < 0 ? 0 : height, (height < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        container.setLayoutParams(new FrameLayout.LayoutParams(width < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : width, height < 0 ? FrameLayout.LayoutParams.WRAP_CONTENT : height));
        container.measure(widthSpec, heightSpec);
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
    }

    public Bitmap renderText(String text)
    {
        textView.setText(text);
        layoutView();
        // Uses the TextView's size from the layout just done; createBitmap throws if the width or
        // height is 0.
        Bitmap bm = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        textView.draw(canvas);
        return bm;
    }

    public void setWidth(int width)
    {
        int oldWidth = this.width;
        this.width = width;
        // Lays out again only when the width actually changes.
        if (oldWidth != width)
        {
            layoutView();
        }
    }

    public static class Factory
    {
        TextBitmapRenderer renderer;

        public TextBitmapRenderer build()
        {
            // The container uses the application context while the layout is inflated through
            // PdfReaderActivity's instance; this first layoutView runs on the empty container, and
            // renderText lays it out again once text is set.
            renderer.container = new FrameLayout(App.getInstance());
            renderer.layoutView();
            LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.getInstance());
            View v = inflater.inflate(renderer.layoutResId, renderer.container);
            renderer.textView = (TextView) v.findViewById(R.id.rendered_text);
            return renderer;
        }
    }
}
