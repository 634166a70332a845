package com.obnomex.baseapp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public class DisplayUtil {

	public static int dpToPx(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/** The soft keyboard counts as shown when it covers more than a quarter of the window's root view. */
	public static boolean isKeyboardVisible(Activity activity) {
		View root = activity.getWindow().getDecorView().getRootView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		int height = root.getHeight();
		return height > 0 && height - visible.bottom > height / 4;
	}
}
