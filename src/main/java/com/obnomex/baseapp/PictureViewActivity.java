package com.obnomex.baseapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.compat.P4PActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import de.rponline.smartphone.R;

public class PictureViewActivity extends P4PActivityBase {

    protected ViewPager viewPager;
    View backButton;
    PictureAdapter pictureAdapter;
    UrlPagerAdapter urlAdapter;
    protected String pictureUrl;
    protected String baseDirUrl;

    /**
     * onCreate fills this once for local pictures. PictureFragment reads it by index through the
     * host activity. In the remote case it stays empty.
     */
    List<PictureItem> pictures = new ArrayList<PictureItem>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.picture_view);
            backButton = findViewById(R.id.picViewBackBtn);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            pictureAdapter = new PictureAdapter(getSupportFragmentManager());

            viewPager = (ViewPager)findViewById(R.id.pictureViewPager);
            // With saving disabled, the pager does not store its own state, such as the current
            // page.
            viewPager.setSaveEnabled(false);
            // The extra is required. If it is null, startsWith throws, and the catch below
            // finishes the activity.
            pictureUrl = getIntent().getStringExtra("extraPictureUrl");
            if (pictureUrl.startsWith("http://") || pictureUrl.startsWith("https://")) {
                // Remote URLs are shown as a single web page
                urlAdapter = new UrlPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(urlAdapter);
                urlAdapter.notifyDataSetChanged();

            } else {
                viewPager.setAdapter(pictureAdapter);

                baseDirUrl = "file://"  +  getIntent().getStringExtra("extraBaseDirUrl");
                String[] pca = pictureUrl.split("openimage://");
                for (String pct2 : pca) {
                    if (pct2.length() > 0) {

                        String desc = "";
                        String url;
                        // Everything after the first "?description=" is the caption, and
                        // everything before it is the URL. In the example, a.jpg gets the caption
                        // "Hi there" and b.jpg gets "".
                        int descIdx = pct2.indexOf("?description=");
                        if (descIdx >= 0) {
                            desc = pct2.substring(descIdx + "?description=".length());
                            try {
                                // If decoding throws, desc keeps the raw encoded text.
                                desc = URLDecoder.decode(desc, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                            }
                            url = pct2.substring(0, descIdx);
                        } else {
                            url = pct2;
                        }
                        pictures.add(new PictureItem(url, desc));
                    }
                }
                pictureAdapter.notifyDataSetChanged();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Makes one PictureFragment per entry in pictures. The page count follows the list size, so
     * notifyDataSetChanged must run after the list is filled.
     */
    protected class PictureAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public PictureAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return PictureViewActivity.this.pictureFragment(i);
        }

        @Override
        public int getCount() {
            return PictureViewActivity.this.pictures.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

    }

    /**
     * The index travels in the fragment arguments under fragmentIdxARG. newPictureFragment
     * supplies the instance, so a subclass can return a different PictureFragment type.
     */
    public PictureFragment pictureFragment(int idx) {
        PictureFragment fr = newPictureFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentIdxARG", idx);
        fr.setArguments(args);
        return fr;
    }

    public PictureFragment newPictureFragment() {
        return new PictureFragment();
    }

    /**
     * Shows one picture in a zoomable WebView, with an optional caption toggled by single taps.
     * Its position is kept in pictureIndex.
     */
    public static class PictureFragment extends Fragment implements View.OnTouchListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A saved index takes priority over the arguments. onCreateView applies the same rule
            // again.
            if (savedInstanceState != null) {
                pictureIndex = savedInstanceState.getInt("fragmentIdxARG");
            }

        }

        WebView webView;
        TextView descriptionView;
        String imageUrl;
        String description;
        GestureDetector gestureDetector;

        /**
         * Only switches between VISIBLE and INVISIBLE. A caption that is GONE, because there is no
         * description, is never shown by a tap.
         */
        class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (descriptionView.getVisibility() == View.VISIBLE) {
                    descriptionView.setVisibility(View.INVISIBLE);
                } else if (descriptionView.getVisibility() == View.INVISIBLE){
                    descriptionView.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.picture_view_webview, null);
            descriptionView = (TextView)v.findViewById(R.id.picViewDescription);
            PictureViewActivity activity = (PictureViewActivity)getActivity();
            gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());
            // The index must fall within the host activity's pictures list, and the host must be a
            // PictureViewActivity.
            Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
            pictureIndex = args.getInt("fragmentIdxARG");
            PictureItem item = activity.pictures.get(pictureIndex);
            if (item.description.length() > 0) {
                descriptionView.setVisibility(View.VISIBLE);
                imageUrl = item.url;
                description = item.description;
                descriptionView.setText(description);
            } else {
                descriptionView.setVisibility(View.GONE);
                imageUrl = item.url;
            }

            if (!activity.baseDirUrl.endsWith("/")) {
                activity.baseDirUrl = activity.baseDirUrl + "/";
            }

            webView = (WebView)v.findViewById(R.id.picViewWebView);
            webView.setBackgroundColor(getContext().getResources().getColor(R.color.black));

            // A black full-size container centres the image, and max-width and max-height scale it
            // down to fit without cropping.
            String contentHtml =  "<html>\n" +
                    "<head>\n" +
                    "<style type='text/css'>\n" +
                    ".container {\n" +
                    "width: 100%;\n" +
                    "height: 100%;\n" +
                    "position: absolute;    \n" +
                    "margin:auto;\n" +
                    "top:0;\n" +
                    "bottom:0;\n" +
                    "left:0;\n" +
                    "right:0;\n" +
                    "background-color: #000000;\n" +
                    "}\n" +
                    "\n" +
                    "img {\n" +
                    "max-width: 100%;\n" +
                    "max-height: 100%;  \n" +
                    "position: absolute;\n" +
                    "margin:auto;\n" +
                    "top:0;\n" +
                    "bottom:0;\n" +
                    "left:0;\n" +
                    "right:0;\n" +
                    "}\n" +
                    "</style>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<div class=\"container\">\n" +
                    "<img src=\"{{img}}\"/>\n" +
                    "</div>\n" +
                    "</body>\n" +
                    "</html>";
            // HTML-encoding keeps quotes or ampersands in the URL from breaking out of the src
            // attribute.
            contentHtml = contentHtml.replace("{{img}}", TextUtils.htmlEncode(imageUrl));
            // The base URL is what lets relative image paths load from the picture directory.
            webView.loadDataWithBaseURL(activity.baseDirUrl, contentHtml, "text/html", "utf-8", null);

            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            // Touches go to the gesture detector through onTouch, which returns false so the
            // WebView still handles zoom and scrolling.
            webView.setOnTouchListener(this);
            return v;
        }

        protected int pictureIndex = 0;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stored under the same key as the arguments, so a recreated fragment gets its page
            // back.
            outState.putInt("fragmentIdxARG", pictureIndex);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }

    }

    public UrlWebFragment newUrlFragment() {
        return new UrlWebFragment();
    }

    /**
     * Loads the activity's remote pictureUrl in a WebView, with the caption hidden and a top
     * margin taken from videoGalleryTopMargin.
     */
    public static class UrlWebFragment extends Fragment {

        WebView webView;
        TextView descriptionView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.picture_view_webview, null);
            descriptionView = (TextView)v.findViewById(R.id.picViewDescription);
            descriptionView.setVisibility(View.GONE);
            PictureViewActivity activity = (PictureViewActivity)getActivity();

            webView = (WebView)v.findViewById(R.id.picViewWebView);
            // This cast requires the WebView's layout parameters in picture_view_webview to be
            // margin-capable.
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            margin.topMargin = getResources().getDimensionPixelSize(R.dimen.videoGalleryTopMargin);
            webView.setLayoutParams(margin);
            webView.setBackgroundColor(getContext().getResources().getColor(R.color.black));

            // JavaScript is on and file access is off. A plain WebViewClient keeps link navigation
            // inside this WebView.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(activity.pictureUrl);
            return v;
        }
    }

    /**
     * Always exactly one page, which shows the remote URL.
     */
    protected class UrlPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public UrlPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return newUrlFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

    }

    /**
     * Holds one parsed picture. description is "" when the URL had no ?description= part, which is
     * how PictureFragment decides whether to show a caption.
     */
    protected class PictureItem {
        public PictureItem(String url, String description) {
            this.url = url;
            this.description = description;
        }

        String url;
        String description;

    }
}
