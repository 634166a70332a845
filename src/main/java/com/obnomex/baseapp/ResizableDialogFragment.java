/*
 * Frameless dialog fragment whose window can be placed at a chosen position and gravity. The
 * setters store the wanted values before showing, and onResume applies them to the window.
 */
package com.obnomex.baseapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.BaseDialogFragment;

public class ResizableDialogFragment extends BaseDialogFragment {
    /**
     * Integer.MIN_VALUE means not set; the window's current value is kept for that field.
     */
    private int posX = Integer.MIN_VALUE;
    private int posY = Integer.MIN_VALUE;
    private int gravity = Integer.MIN_VALUE;
    private int width = Integer.MIN_VALUE;
    private int height = Integer.MIN_VALUE;

    /**
     * Only on phones does a cancel also dismiss the fragment.
     */
    public boolean canDismiss() {
        return BaseApp.getInstance().isPhone();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (canDismiss()) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog d = getDialog();
        if (d != null) {
            d.setCanceledOnTouchOutside(true);
            // The window layout is changed only if at least one value was set. Without a set
            // gravity the window is anchored top-left, so setPosX(100) alone places the dialog 100
            // pixels from the left edge and leaves y as it was.
            if (posX != Integer.MIN_VALUE || posY != Integer.MIN_VALUE || gravity != Integer.MIN_VALUE || width != Integer.MIN_VALUE || height != Integer.MIN_VALUE) {
                Window w = getDialog().getWindow();
                w.setGravity(gravity != Integer.MIN_VALUE ? gravity : Gravity.TOP | Gravity.LEFT);
                WindowManager.LayoutParams params = w.getAttributes();
                params.x = posX == Integer.MIN_VALUE ? params.x : posX;
                params.y = posY == Integer.MIN_VALUE ? params.y : posY;
                params.width = width == Integer.MIN_VALUE ? params.width : width;
                params.height = height == Integer.MIN_VALUE ? params.height : height;
                w.setAttributes(params);
            }
        }
    }
}
