package com.obnomex.baseapp.podcast.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.p4p.TestApp;
import com.obnomex.util.thumbs.ThumbsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The podcast list shows the feeds it is given, also when their number changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PodcastAdapterTest {

    static AudioFeed feed(String title) {
        return new AudioFeed(title, null, null, new ArrayList<Item>(), null);
    }

    static List<AudioFeed> feeds(String... titles) {
        List<AudioFeed> l = new ArrayList<>();
        for (String t : titles) l.add(feed(t));
        return l;
    }

    RecyclerView list;
    PodcastAdapter adapter = new PodcastAdapter();

    void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            ThumbsManager.getInstance();
        } catch (IllegalStateException notYet) {
            ThumbsManager.init(activity.getApplicationContext(), activity.getCacheDir());
        }
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        layout();
    }

    void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstFeedsAppearAndAShorterListReplacesThem() {
        showList();
        adapter.setItems(feeds("A", "B"));
        layout();
        assertEquals(2, list.getChildCount());
        adapter.setItems(feeds("C"));
        layout();
        assertEquals(1, list.getChildCount());
    }
}
