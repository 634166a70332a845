/*
 * Shows a full-screen dialog for the app-wide AudioPlayer. It fills title, subtitle, section/date,
 * author and cover from the player's current item and switches play and pause buttons by media
 * session state. onCreateView wires the views and attaches the layout's playerControl view to the
 * player, and onDestroyView detaches it. onResume redraws from the player, registers for five
 * named events and applies the activity's current playback state, after which uiEvent routes each
 * event to setupPlayerState, onPlaybackStateChanged or updatePlaybackRate. Play and pause go
 * through the activity's MediaControllerCompat transport controls, while previous, next, rewind
 * and forward relay clicks to controls inside the layout.
 */
package com.obnomex.baseapp.podcast.model.player.ui;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.baseapp.BaseDialogFragment;
import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;
import com.obnomex.baseapp.podcast.model.player.media.PlayableItem;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.thumbs.ThumbsManager;

import de.rponline.smartphone.R;

import java.util.ArrayList;
import java.util.List;

public class FullScreenPlayerFragment extends BaseDialogFragment implements View.OnClickListener, EventReceiver, ViewTreeObserver.OnGlobalLayoutListener {
    protected View mRootView;

    protected TextView mPlayerTitle, mPlayerSubtitle, mPlayerIssue,mPlayerRessort,mPlayerAuthor;
    protected ImageView mPlayerCoverImageView;

    protected View mPlayerCloseBtn;
    protected View mPlayerPlayBtn, mPlayerPauseBtn;

    private View mPrevBtn, mNextBtn;
    private View mRewindBtn, mForwardBtn;

    protected ImageView mRateButton;
    protected MediaRouteButton mDevicesButton;
    protected ImageView mShuffleButton;
    protected View mMoreButton;

    /**
     * Holds the item last drawn by setupPlayerState, so text and cover are rebuilt only when the
     * current item differs by equals. It is cleared when the player has no item, so the next item
     * found is always drawn.
     */
    private PlayableItem mLastItem = null;

    public FullScreenPlayerFragment() {
    }

    @Override
    public void onClick(View view) {
        if (view == mPlayerCloseBtn) {
            dismiss();
        } else if (view == mPlayerPlayBtn) {
            // A paused session resumes with play() at its position. Otherwise the current item is
            // started by its guid, with a bundle built from the current playlist, index 0 and the
            // parent object. With no activity, or with no current item and no paused state, the
            // click does nothing.
            if(getActivity()!=null&&getMainActivity().getPlaybackState()!=null&&getMainActivity().getPlaybackState().getState()== PlaybackStateCompat.STATE_PAUSED){
             MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();

            }else if (getActivity() != null&& BaseApp.getInstance().getAudioPlayer().getCurrentItem()!=null) {
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(BaseApp.getInstance().getAudioPlayer().getCurrentItem().getGuid(), AudioPlayer.createPlaybackBundle(BaseApp.getInstance().getAudioPlayer().getCurrentPlaylist(),0,BaseApp.getInstance().getAudioPlayer().getParentObject()));
            }
        } else if (view == mPlayerPauseBtn) {
            if (getActivity() != null) {
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
            }
        } else if (view == mDevicesButton) {
            mDevicesButton.showDialog();
        } else if (view == mPrevBtn) {
            // These buttons click the exo_ controls inside the attached playerControl view, which
            // carry out the skip and seek.
            mRootView.findViewById(R.id.exo_prev).performClick();
        } else if (view == mNextBtn) {
            mRootView.findViewById(R.id.exo_next).performClick();
        } else if (view == mRewindBtn) {
            mRootView.findViewById(R.id.exo_rew).performClick();
        } else if (view == mForwardBtn) {
            mRootView.findViewById(R.id.exo_ffwd).performClick();
        } else if (view == mPlayerSubtitle) {
            // Any max-lines value of 2 or less counts as collapsed, so a click then expands the
            // subtitle to 100 lines; otherwise it collapses back to 2.
            if (mPlayerSubtitle.getMaxLines() <= 2) {
                mPlayerSubtitle.setMaxLines(100);
            } else {
                mPlayerSubtitle.setMaxLines(2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fullscreen_player_fragment, container, false);

        mPlayerCloseBtn = mRootView.findViewById(R.id.playerCloseBtn);
        mPlayerCloseBtn.setOnClickListener(this);
        mPlayerTitle = (TextView) mRootView.findViewById(R.id.playerTitle);
        mPlayerSubtitle = (TextView) mRootView.findViewById(R.id.playerSubtitle);
        mPlayerIssue = (TextView) mRootView.findViewById(R.id.playerIssue);
        mPlayerRessort = (TextView) mRootView.findViewById(R.id.playerRessort);
        mPlayerAuthor = (TextView) mRootView.findViewById(R.id.playerAuthor);
        mPlayerCoverImageView = (ImageView) mRootView.findViewById(R.id.explayerCover);
        mPlayerSubtitle.setOnClickListener(this);
        // Reruns updateSubtitleClickable after each layout pass, since whether the text is cut off
        // is known only once the TextView has a Layout.
        mPlayerSubtitle.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mPlayerPlayBtn = mRootView.findViewById(R.id.playerPlayButtonEx);
        mPlayerPlayBtn.setOnClickListener(this);
        mPlayerPauseBtn = mRootView.findViewById(R.id.playerPauseButtonEx);
        mPlayerPauseBtn.setOnClickListener(this);

        mPrevBtn = mRootView.findViewById(R.id.playerPrev);
        mPrevBtn.setOnClickListener(this);

        mNextBtn = mRootView.findViewById(R.id.playerNext);
        mNextBtn.setOnClickListener(this);

        mRewindBtn = mRootView.findViewById(R.id.playerRewind);
        mRewindBtn.setOnClickListener(this);

        mForwardBtn = mRootView.findViewById(R.id.playerForward);
        mForwardBtn.setOnClickListener(this);

        mRateButton = (ImageView) mRootView.findViewById(R.id.playbackRateButton);
        // These three buttons are hidden but still used: mRateButton is enabled and disabled in
        // onPlaybackStateChanged and mShuffleButton is activated in updatePlaybackRate, so the
        // layout must provide them.
        mRateButton.setVisibility(View.GONE);

        mDevicesButton = (MediaRouteButton) mRootView.findViewById(R.id.playbackOutputButton);
        // Only the route button is null-checked; every other view found here is used without a
        // check and must exist in the layout.
        if (mDevicesButton != null) {
            mDevicesButton.setRouteSelector(getMainActivity().getMediaRouteSelector());
            mDevicesButton.setDialogFactory(new MediaRouteDialogFactory());
            mDevicesButton.setOnClickListener(this);
        }

        mShuffleButton = (ImageView) mRootView.findViewById(R.id.playbackShuffleButton);
        mShuffleButton.setVisibility(View.GONE);

        mMoreButton = mRootView.findViewById(R.id.playerMoreButton);
        mMoreButton.setVisibility(View.GONE);

        // The same playerControl view is passed to detachUi in onDestroyView, before super tears
        // the view down.
        BaseApp.getInstance().getAudioPlayer().attachUi(mRootView.findViewById(R.id.playerControl));

        mRootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.d("DEBUG","onFocusChange");
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        BaseApp.getInstance().getAudioPlayer().detachUi(mRootView.findViewById(R.id.playerControl));
        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout() {
        updateSubtitleClickable();
    }

    @Override
    public void onResume() {
        // Drawing the current item before registering makes the screen correct even if no event
        // arrives; the last call then sets play and pause from the activity's last known playback
        // state.
        setupPlayerState(BaseApp.getInstance().getAudioPlayer(), false);
        super.onResume();
        EventPoster.register("evAudioPlayerStateChanged", this);
        EventPoster.register("evAudioPlayerItemChanged", this);
        EventPoster.register("evAudioPlayerError", this);
        EventPoster.register("evAudioPlayerPlaybackChanged", this);
        EventPoster.register("mediaSessionPlaybackStateChanged", this);
        onPlaybackStateChanged(getMainActivity().getPlaybackState());
    }

    private void setupPlayerState(AudioPlayer player, boolean keepPlaying) {
        PlayableItem item = player.getCurrentItem();
        if (item == null) {
            mLastItem = null;
            return;
        }
        // True on first draw or when the item changed; for the same item only the shuffle state
        // and subtitle clickability below are refreshed.
        if (mLastItem == null || (mLastItem!=null&&!mLastItem.equals(item))) {
            mPlayerTitle.setText(item.getTitle());
            mPlayerSubtitle.setText(item.getSubtitle());
            // A new item always starts with its subtitle collapsed.
            mPlayerSubtitle.setMaxLines(2);
            // Ressort text is cleared here and not set again, so its check below makes it GONE for
            // each new item.
            mPlayerRessort.setText(null);
            // Joins the non-empty section and date strings with a katakana middle dot: section
            // "Sport" and date "D" give "Sport・D", only one gives that value alone, and neither
            // gives empty text, which hides the issue view.
            List items = new ArrayList<String>();
            String section = item.getSectionName();
            if(section!=null&&section.length()>0) {
                items.add(section);
            }
            String date = item.getReleaseDateString();
            if(date!=null&&date.length()>0) {
                items.add(date);
            }

            mPlayerIssue.setText(TextUtils.join( "\u30fb",items ));
            mPlayerAuthor.setText(item.getAuthor());

            // Each text view is VISIBLE only with non-empty text; GONE removes it from layout so
            // an empty field leaves no gap.
            if (mPlayerRessort.getText()!=null&&mPlayerRessort.getText().length()>0)
            {
                mPlayerRessort.setVisibility(View.VISIBLE);
            } else {
                mPlayerRessort.setVisibility(View.GONE);
            }


            if (mPlayerIssue.getText()!=null&&mPlayerIssue.getText().length()>0)
            {
                mPlayerIssue.setVisibility(View.VISIBLE);
            } else {
                mPlayerIssue.setVisibility(View.GONE);
            }

            if (mPlayerTitle.getText()!=null&&mPlayerTitle.getText().length()>0)
            {
                mPlayerTitle.setVisibility(View.VISIBLE);
            } else {
                mPlayerTitle.setVisibility(View.GONE);
            }

            if (mPlayerSubtitle.getText()!=null&&mPlayerSubtitle.getText().length()>0)
            {
                mPlayerSubtitle.setVisibility(View.VISIBLE);
            } else {
                mPlayerSubtitle.setVisibility(View.GONE);
            }

            if (mPlayerAuthor.getText()!=null&&mPlayerAuthor.getText().length()>0)
            {
                mPlayerAuthor.setVisibility(View.VISIBLE);
            } else {
                mPlayerAuthor.setVisibility(View.GONE);
            }

            String cover = item.getArtworkUrl();

            // The image tag remembers the URL last requested, so the same artwork is not loaded
            // twice. On a change the old image is cleared first so it does not linger, and a null
            // or empty URL leaves the cover blank.
            if (mPlayerCoverImageView.getTag() == null || !mPlayerCoverImageView.getTag().equals(cover)) {
                mPlayerCoverImageView.setTag(cover);
                mPlayerCoverImageView.setImageDrawable(null);
                if (cover != null&&cover.length()>0)
                    ThumbsManager.getInstance().loadImageFragment(this, cover, cover, mPlayerCoverImageView);
            }

            mLastItem = item;
        }

        // Runs on every call, including repeats for the same item, so shuffle state and subtitle
        // clickability follow each event.
        updatePlaybackRate(player.getPlaybackRate());
        updateSubtitleClickable();
    }

    @Override
    public boolean uiEvent(String id, Object data) {
        // Events reaching a fragment that is being removed or is not added are ignored and
        // reported as unhandled with false. Every other id returns true, including ones with no
        // branch here, such as evAudioPlayerError.
        if (isRemoving() || !isAdded())
            return false;
        if (id.equals("evAudioPlayerStateChanged") || id.equals("evAudioPlayerItemChanged")) {
            setupPlayerState((AudioPlayer) data, true);
        } else if (id.equals("mediaSessionPlaybackStateChanged") && (data == null || data instanceof PlaybackStateCompat)) {
            onPlaybackStateChanged((PlaybackStateCompat) data);
        } else if (id.equals("evAudioPlayerPlaybackChanged")) {
            updatePlaybackRate(((AudioPlayer) data).getPlaybackRate());
        }

        return true;
    }

    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        // With no state the play button shows, pause hides and the rate button is disabled.
        // INVISIBLE, unlike GONE, keeps the hidden button's space in the layout.
        if (state == null) {
            mPlayerPlayBtn.setVisibility(View.VISIBLE);
            mPlayerPauseBtn.setVisibility(View.INVISIBLE);
            mRateButton.setEnabled(false);
        } else {
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    mPlayerPlayBtn.setVisibility(View.INVISIBLE);
                    mPlayerPauseBtn.setVisibility(View.VISIBLE);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                    mPlayerPlayBtn.setVisibility(View.VISIBLE);
                    mPlayerPauseBtn.setVisibility(View.INVISIBLE);
                    break;
                // Buffering, and any state not listed, keeps whichever button was already showing.
                case PlaybackStateCompat.STATE_BUFFERING:
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    mPlayerPlayBtn.setVisibility(View.VISIBLE);
                    mPlayerPauseBtn.setVisibility(View.INVISIBLE);
                    break;
            }

            updatePlaybackRate(BaseApp.getInstance().getAudioPlayer().getPlaybackRate());
            mRateButton.setEnabled(true);
        }
    }

    /**
     * Sets mShuffleButton's activated state from the player's shuffle mode; it is reached from
     * setup, from the playback-changed event and from each non-null playback state.
     */
    private void updatePlaybackRate(float rate) {
        mShuffleButton.setActivated(BaseApp.getInstance().getAudioPlayer().getShuffleModeEnabled());
    }

    // The subtitle is clickable when it is expanded or when its text is cut off by the layout
    private void updateSubtitleClickable() {
        // Expanded means more than 2 lines. When collapsed, the Layout's text is compared with the
        // TextView's text, ignoring case, and any difference makes the subtitle clickable; before
        // the first layout getLayout is null and it stays not clickable.
        boolean clickable = (mPlayerSubtitle.getMaxLines() > 2);
        if (!clickable && mPlayerSubtitle.getLayout() != null)
            clickable = ! mPlayerSubtitle.getLayout().getText().toString().equalsIgnoreCase(mPlayerSubtitle.getText().toString());
        // Flags are written only on a change, so the many layout passes that reach here do not
        // reset them each time.
        if (clickable != mPlayerSubtitle.isClickable()) {
            mPlayerSubtitle.setClickable(clickable);
            mPlayerSubtitle.setFocusable(clickable);
        }
    }
}
