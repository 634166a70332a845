/*
 * Speaks text sentence by sentence. speak splits the text with TextSplitter and builds a
 * QueueUtterance, and play queues each sentence from the last started one under ids made of the
 * utterance id, '-', and the index. The engine's progress callbacks then record which sentence
 * started and which finished. Because progress is kept in startIndex, pause stops the engine and a
 * later play resumes at the interrupted sentence, while stop resets to the beginning. Calling
 * speak again with the current id returns the current utterance unchanged.
 */
package com.obnomex.util.speech;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EventPoster;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueueTtsSpeaker extends TtsSpeaker implements TextToSpeech.OnInitListener {

	public static final String TAG = QueueTtsSpeaker.class.getSimpleName();

	protected TextToSpeech tts;
	/**
	 * Set to this in initEngine so onInit can post the speaker.
	 */
	protected QueueTtsSpeaker instance;
	protected boolean speaking = false;
	protected float speechRate = 1;

	/**
	 * Utterance class for handling queue TTS
	 */
	protected class QueueUtterance extends Utterance {

		/**
		 * Indexes of the sentence most recently started and finished by the engine; they are -1
		 * until a callback reports one, and again after stop.
		 */
		protected int startIndex = -1, doneIndex = -1;

		protected QueueUtterance(String utteranceId, String text, List<String> sentences) {
			super(utteranceId, text, sentences);
		}

		protected UtteranceProgressListener progressListener = new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				speaking = true;
				// parseIndex reads the trailing number of the id, so an id ending in -4 gives 4;
				// an id without digits leaves startIndex as it was.
				int i = parseIndex(utteranceId);
				if (i != -1){
					startIndex = i;
				}
				EventPoster.post("evTtsSynthetizerPlaybackStarted", QueueUtterance.this);
			}

			@Override
			public void onError(String s) {
				speaking = false;
				EventPoster.post("evTtsSynthetizerPlaybackStopped", QueueUtterance.this);

			}

			@Override
			public void onDone(String utteranceId ) {

				// This local shadows the field, and the check below uses the parsed value. With an
				// empty sentence list, size() - 1 is -1, so an id without digits counts as the
				// last one.
				int doneIndex = parseIndex(utteranceId);

				if (doneIndex != -1){
					QueueUtterance.this.doneIndex = doneIndex;
				}

				// Posted for every finished sentence, before the end check, so listeners can
				// follow progress.
				EventPoster.post("evTtsSynthetizerPlaybackFinishedUtterance", QueueUtterance.this);

				// Only the last sentence ends playback; with 5 sentences, that is the id ending in
				// -4.
				if (doneIndex == sentences.size() - 1) {
					speaking = false;
					EventPoster.post("evTtsSynthetizerPlaybackStopped", QueueUtterance.this);
				}

				// onStop is only delivered from API 23, so on older versions a pending replay is
				// started here once the current sentence finishes.
				if (Build.VERSION.SDK_INT < 23) {
					if (pending) {
						pending = false;
						play();
					}
				}

			}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				// An interruption while pending leads to a requeue from startIndex through play;
				// any other interruption ends playback.
				if (pending && interrupted) {
					EventPoster.post("evTtsSynthetizerPlaybackFinishedUtterance", QueueUtterance.this);
					pending = false;
					play();
				}
				else if (interrupted) {
					speaking = false;
					EventPoster.post("evTtsSynthetizerPlaybackStopped", QueueUtterance.this);
				}
			}

		};

		protected TextToSpeech.OnUtteranceCompletedListener completionListener = new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				speaking = false;
				EventPoster.post("evTtsSynthetizerPlaybackStopped", QueueUtterance.this);
			}
		};

		@Override
		public boolean isSpeaking() {
			return speaking;
		}

		@Override
		public boolean pause() {
			// startIndex is kept, so the next play resumes at the interrupted sentence and repeats
			// it from its start.
			tts.stop();
			speaking = false;
			EventPoster.post("evTtsSynthetizerPlaybackStopped", QueueUtterance.this);
			return true;
		}

		/**
		 * When true, the next interrupted stop (or, before API 23, the next finished sentence)
		 * clears it and calls play again.
		 */
		boolean pending = false;

		@Override
		public boolean play() {

			tts.setOnUtteranceCompletedListener(completionListener);
			tts.setOnUtteranceProgressListener(progressListener);

			if (sentences.size() > 0) {

				// resume from the last started sentence
				int startI = startIndex >= 0 ? startIndex : 0;

				// Each sentence is queued with QUEUE_ADD and its index in the id, such as ch1-0
				// and ch1-1, so callbacks map back to it.
				for (int i = startI; i < sentences.size(); i++) {
					if (Build.VERSION.SDK_INT < 21) {
						HashMap<String, String> hash = new HashMap<String, String>();
						hash.put("utteranceId", getUtteranceId() + "-" + i);
						tts.speak(sentences.get(i), TextToSpeech.QUEUE_ADD, hash);
					} else {
						tts.speak(sentences.get(i), TextToSpeech.QUEUE_ADD, null, getUtteranceId() + "-" + i);
					}
				}
			} else {
				// With no sentences, an empty text is submitted under the plain id with
				// QUEUE_FLUSH, which clears the engine's queue.
				if (Build.VERSION.SDK_INT < 21) {
					HashMap<String, String> hash = new HashMap<String, String>();
					hash.put("utteranceId", getUtteranceId());
					tts.speak("", TextToSpeech.QUEUE_FLUSH, hash);
				} else {
					tts.speak("", TextToSpeech.QUEUE_FLUSH, null, getUtteranceId());
				}
			}
			speaking = true;
			EventPoster.post("evTtsSynthetizerPlaybackStarted", QueueUtterance.this);
			return true;
		}

		@Override
		public boolean stop() {
			// Resetting both indexes makes the next play start again from the first sentence.
			startIndex = -1;
			doneIndex = -1;
			tts.stop();
			speaking = false;
			EventPoster.post("evTtsSynthetizerPlaybackStopped", QueueUtterance.this);
			return true;
		}

	}

	@Override
	protected void initEngine() {
		instance = this;
		tts = new TextToSpeech(context, this, "com.google.android.tts");
	}

	@Override
	public Utterance speak(String text, String utteranceId) {

		Utterance utterance = null;

		// A different id stops the current utterance first. The same id returns the current
		// utterance unchanged, which keeps its progress and ignores the new text.
		if (currentUtterance != null && !currentUtterance.getUtteranceId().equals(utteranceId)) {
			stopSpeaking();
		} else if (currentUtterance != null && currentUtterance.getUtteranceId().equals(utteranceId)) {
			utterance = currentUtterance; // if we're reading the same fragment
			return utterance;
		}

		// A null text gives an empty sentence list, which play handles with the empty-text branch.
		currentUtterance = new QueueUtterance(utteranceId, text, TextSplitter.split(text));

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
			// Missing data opens the installer and fails, and an unsupported language fails; any
			// other result succeeds.
			int result = tts.setLanguage(new Locale(getLanguage()));
			if (result == TextToSpeech.LANG_MISSING_DATA) {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				context.startActivity(installIntent);
			} else if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
				initSuccessful = true;
			}
		}

		EventPoster.post("evTtsInitDone", initSuccessful ? instance : null);

	}

	/**
	 * Returns the last number in the utterance id (the sentence index), or -1
	 */
	private int parseIndex(String utteranceId) {
		// The lookahead accepts only a digit run with no digit after it, so a1-23 yields 23; the
		// loop keeps the last match found.
		Pattern intsOnly = Pattern.compile("(\\d+)(?!.*\\d)");
		Matcher makeMatch = intsOnly.matcher(utteranceId);
		String inputInt = null;

		while (makeMatch.find()) {
			inputInt = makeMatch.group(0);

		}

		// Integer.valueOf throws NumberFormatException if the digit run is beyond int range.
		return inputInt != null ? Integer.valueOf(inputInt) : -1;
	}


}
