package app.res.common;

import de.rponline.smartphone.R;

/**
 * View ids of the in-app message dialog layout.
 */
public final class IdRes {
	public static final int HelloMessageDialog_TopLayout = R.id.HelloMessageDialog_TopLayout;
	public static final int HelloMessageDialog_CloseButton = R.id.HelloMessageDialog_CloseButton;
	public static final int HelloMessageDialog_HelloButton = R.id.HelloMessageDialog_HelloButton;
	public static final int HelloMessageDialog_UpdateButton = R.id.HelloMessageDialog_UpdateButton;
	public static final int HelloMessageDialog_EOLButton = R.id.HelloMessageDialog_EOLButton;
	public static final int HelloMessageDialog_HelloWebView = R.id.HelloMessageDialog_HelloWebView;
	public static final int HelloMessageDialog_UpdateWebView = R.id.HelloMessageDialog_UpdateWebView;
	public static final int HelloMessageDialog_EOLWebView = R.id.HelloMessageDialog_EOLWebView;
	public static final int InAppMsgToolbarLayout = R.id.InAppMsgToolbarLayout;
	public static final int InAppMsgToolbarBtnLeft = R.id.InAppMsgToolbarBtnLeft;
	public static final int InAppMsgToolbarBtnRight = R.id.InAppMsgToolbarBtnRight;
	public static final int InAppMsgToolbarCountTxt = R.id.InAppMsgToolbarCountTxt;
	public static final int inAppMsgTxt = R.id.inAppMsgTxt;
}
