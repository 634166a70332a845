/*
 * Speaks a whole text through the Android TextToSpeech engine as one utterance, cutting texts of
 * 3000 or more characters into pieces that are queued one after another. initEngine creates the
 * engine with this object as its init listener, and onInit sets the language and posts
 * evTtsInitDone. speak only builds a LegacyUtterance after stopping any current one; play must
 * then be called on it to start audio. Start and stop are reported through EventPoster, and the
 * speaking flag is shared by the speaker and its utterances.
 */
package com.obnomex.util.speech;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EventPoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LegacyTtsSpeaker extends TtsSpeaker implements TextToSpeech.OnInitListener {

	public static final String TAG = LegacyTtsSpeaker.class.getSimpleName();

	protected TextToSpeech tts;
	/**
	 * Set to this in initEngine so onInit can post the speaker itself.
	 */
	protected LegacyTtsSpeaker instance;
	/**
	 * Shared by every utterance of this speaker; play sets it, and stop, an error, or completion
	 * of the last piece clears it.
	 */
	protected boolean speaking = false;

	/**
	 * Utterance that speaks the whole text, split into chunks of about 3000 characters if needed
	 */
	protected class LegacyUtterance extends Utterance {

		protected LegacyUtterance(String utteranceId, String text) {
			super(utteranceId, text);
		}

		// Id of the last queued chunk, or the plain id when the text is not split.
		protected String lastChunkId;

		protected UtteranceProgressListener progressListener = new UtteranceProgressListener() {

			@Override
			public void onStart(String arg0) {
				EventPoster.post("evTtsSynthetizerPlaybackStarted", LegacyUtterance.this);
			}

			@Override
			public void onError(String arg0) {
				speaking = false;
				EventPoster.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);

			}

			@Override
			public void onDone(String arg0) {
				// Each chunk reports done on its own, so only the id of the last chunk ends
				// playback. For example, with ids u-0, u-1 and u-2, playback stops only on u-2.
				if (lastChunkId != null && !lastChunkId.equals(arg0)) {
					return;
				}
				speaking = false;
				EventPoster.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);
			}
		};

		protected TextToSpeech.OnUtteranceCompletedListener completionListener = new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				speaking = false;
				EventPoster.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);
			}
		};

		@Override
		public boolean isSpeaking() {
			return speaking;
		}

		@Override
		public boolean pause() {
			// Pausing is not supported here: callers get false and the engine keeps speaking.
			return false;
		}

		@Override
		public boolean play() {

			// Both listeners are set on every play because the engine keeps one listener of each
			// kind, and the utterance being played must be the one receiving callbacks.
			tts.setOnUtteranceCompletedListener(completionListener);
			tts.setOnUtteranceProgressListener(progressListener);
			if (getText().length() >= 3000) {
				String text = getText();
				int l = text.length();
				List<String> texts = new ArrayList<String>();
				// The chunk count is the number of 3000-character blocks rounded up. For example,
				// 7500 characters gives 2 + 1 = 3, and the loop adds exactly that many pieces.
				int count = l / 3000 + (l % 3000 == 0 ? 0 : 1);
				int i = 1;
				// The first cut falls at the first space at or after index 3000, so a word is not
				// split across pieces.
				int lastIndex = getText().indexOf(" ", 3000);
				if (lastIndex < 0) {
					lastIndex = l;
				}
				int beginIndex = 0;
				// cut the text at the first space after each 3000 characters
				while (i <= count) {
					texts.add(getText().substring(beginIndex, lastIndex));
					// dummy keeps the end of the piece just added, which becomes the start of the
					// next one. For 7500 characters with spaces at 3005 and 6010, the pieces are
					// [0,3005), [3005,6010) and [6010,7500), since 9010 is past the end.
					int dummy = lastIndex;
					lastIndex = lastIndex + 3000;
					int indexOfDot = lastIndex < l ? getText().indexOf(" ", lastIndex) : l;
					lastIndex = indexOfDot >= 0 ? indexOfDot : l;
					i++;
					beginIndex = dummy;
				}
				// Piece ids are the utterance id plus '-' and the piece index; onDone compares
				// finished ids against this last one.
				lastChunkId = getUtteranceId() + "-" + (texts.size() - 1);
				for (int y = 0; y < texts.size(); y++) {
					// Before API 21 the id goes in the params map under the utteranceId key; from
					// API 21 the four-argument speak takes it directly.
					if (Build.VERSION.SDK_INT < 21) {
						HashMap<String, String> hash = new HashMap<String, String>();
						hash.put("utteranceId", getUtteranceId() + "-" + y);
						// QUEUE_ADD plays the pieces in order without clearing what is already
						// queued.
						tts.speak(texts.get(y), TextToSpeech.QUEUE_ADD, hash);
					} else {
						tts.speak(texts.get(y), TextToSpeech.QUEUE_ADD, null, getUtteranceId() + "-" + y);
					}
				}
			} else {
				// For short text, QUEUE_FLUSH drops anything still queued, and the plain id is
				// what onDone must match.
				lastChunkId = getUtteranceId();
				if (Build.VERSION.SDK_INT < 21) {
					HashMap<String, String> hash = new HashMap<String, String>();
					hash.put("utteranceId", getUtteranceId());
					tts.speak(getText(), TextToSpeech.QUEUE_FLUSH, hash);
				} else {
					tts.speak(getText(), TextToSpeech.QUEUE_FLUSH, null, getUtteranceId());
				}
			}
			// The started event is posted as soon as the text is queued; onStart posts it again
			// when each piece actually begins.
			speaking = true;
			EventPoster.post("evTtsSynthetizerPlaybackStarted", LegacyUtterance.this);
			return true;
		}

		@Override
		public boolean stop() {
			tts.stop();
			speaking = false;
			EventPoster.post("evTtsSynthetizerPlaybackStopped", LegacyUtterance.this);
			return true;
		}

	}

	@Override
	protected void initEngine() {
		instance = this;
		// The third argument selects the Google engine package; initialization completes
		// asynchronously in onInit.
		tts = new TextToSpeech(context, this, "com.google.android.tts");
	}

	@Override
	public Utterance speak(String text, String utteranceId) {

		// Only one utterance is current, so the previous one is stopped first, which halts the
		// engine and posts a stopped event.
		if (currentUtterance != null) {
			stopSpeaking();
		}

		currentUtterance = new LegacyUtterance(utteranceId, text);

		return currentUtterance;

	}

	@Override
	public boolean shutdown() {
		tts.stop();
		tts.shutdown();
		return true;
	}

	@Override
	public boolean stopSpeaking() {

		if (currentUtterance == null)
			return false;

		currentUtterance.stop();
		currentUtterance = null;

		return true;

	}

	@Override
	public void onInit(int status) {

		boolean initSuccessful = false;

		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(new Locale(getLanguage()));
			// Missing language data opens the system installer and counts as failure, and an
			// unsupported language also fails. Any other result counts as success.
			if (result == TextToSpeech.LANG_MISSING_DATA) {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				context.startActivity(installIntent);
			} else if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
				initSuccessful = true;
			}

		}

		// Receivers get this speaker on success and null on failure.
		EventPoster.post("evTtsInitDone", initSuccessful ? instance : null);

	}

}
