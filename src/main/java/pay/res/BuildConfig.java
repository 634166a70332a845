package pay.res;

/** Layouts of the library's screens; DEFAULT_STAGE is the in-app message layout used unless the app sets one. */
public final class BuildConfig {
	public static final int layoutInappBrowser = R.layout.d_inapp_browser;
	public static final int helloFullScreenLayout = R.layout.hello_message_dialog_fullscreen;
	public static final int inappFullScreenLayout = R.layout.in_app_message_dialog_fullscreen;
	public static final int DEFAULT_STAGE = R.layout.in_app_message_dialog_fullscreen;
	public static final int html5Layout = R.layout.d_pdf_html5;
	public static final int articleViewLayout = R.layout.d_pdf_article_view;
	public static final int pageIndicatorItemLayout = R.layout.d_pdf_page_indicator_item;
	public static final int pageItemLayoutResId = R.layout.d_pdf_page_item;

	private BuildConfig() {
	}
}
