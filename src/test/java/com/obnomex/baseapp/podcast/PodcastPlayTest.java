package com.obnomex.baseapp.podcast;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.DemoServerCase;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.NewsAppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.rponline.smartphone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the news app's start: Audio lists the podcast, a tap plays its newest episode in the full-screen
 * player, next and pause act on it. Saves target/podcast-list.png and target/podcast-player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodcastPlayTest extends DemoServerCase {

    @Test
    public void audioListPlaysEpisodeInPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
        MainActivity activity = NewsAppStart.startMainActivity();
        waitFor(() -> activity.findViewById(R.id.navigationBarAppAudioBtn).isShown());

        activity.findViewById(R.id.navigationBarAppAudioBtn).performClick();
        waitFor(() -> activity.findViewById(R.id.podcasts_list) != null);
        RecyclerView list = activity.findViewById(R.id.podcasts_list);
        waitFor(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0).findViewById(R.id.podcast_title)).length() > 0);
        TextView row = list.getChildAt(0).findViewById(R.id.podcast_title);
        assertEquals("Der Morgen: Radweg und Hafen", row.getText().toString());
        NewsAppStart.screenshot(activity.getWindow().getDecorView(), "podcast-list.png");

        list.getChildAt(0).performClick();
        waitFor(() -> activity.getPlaybackState() != null && activity.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        DialogFragment player = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("playerDialog");
        View screen = player.requireView();
        TextView title = screen.findViewById(R.id.playerTitle);
        assertEquals("Der Morgen: Radweg und Hafen", title.getText().toString());
        NewsAppStart.screenshot(player.getDialog().getWindow().getDecorView(), "podcast-player.png");

        screen.findViewById(R.id.playerNext).performClick();
        waitFor(() -> title.getText().toString().equals("Der Morgen: Museum")
                && activity.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        screen.findViewById(R.id.playerPauseButtonEx).performClick();
        waitFor(() -> activity.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertTrue("play shown", screen.findViewById(R.id.playerPlayButtonEx).getVisibility() == View.VISIBLE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("reached in 30 s", done.getAsBoolean());
    }
}
