package com.obnomex.uilib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionableDialogFragmentTest {
    @Test
    public void keptOpenDialogStaysOnTouchOutside() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        KeptOpen fragment = new KeptOpen();
        fragment.show(activity.getSupportFragmentManager(), "popup");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = fragment.getDialog();

        long now = SystemClock.uptimeMillis();
        dialog.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        assertTrue(fragment.isAdded());
    }

    public static class KeptOpen extends PositionableDialogFragment {
        @Override
        public boolean isKeepOpen() {
            return true;
        }
    }
}
