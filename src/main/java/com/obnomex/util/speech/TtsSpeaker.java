package com.obnomex.util.speech;

import android.content.Context;

import java.util.List;

public abstract class TtsSpeaker {

	/**
	 * Speaks the whole text, split only into chunks of about 3000 characters
	 */
	public static final int LEGACY_ALGORITHM = 1;
	/**
	 * Splits the text into sentences and queues them one by one
	 */
	public static final int QUEUE_ALGORITHM = 2;
	/**
	 * Set this to one of the const algorithms for this class
	 */
	public static int mode = LEGACY_ALGORITHM;

	/**
	 * Creates the speaker implementation selected by 'mode'
	 */
	public static class SpeakerHolder {

		protected TtsSpeaker speaker;

		protected SpeakerHolder(Context context, String lang) {
			switch (mode) {

				case LEGACY_ALGORITHM:
					speaker = new LegacyTtsSpeaker();
					break;
				case QUEUE_ALGORITHM:
					speaker = new QueueTtsSpeaker();
					break;
				// Unknown modes fall back to the legacy speaker.
				default:
					speaker = new LegacyTtsSpeaker();
					break;

			}
			// Context and language are set here, after construction and before initEngine, which
			// needs both.
			speaker.context = context;
			speaker.language = lang;
		}

		/**
		 * Initialization must be done in this method
		 * After initialization the event 'evTtsInitDone' is posted (with null if it failed)
		 */
		public void initialize() {
			speaker.initEngine();
		}

	}

	/**
	 * Abstract utterance class to allow different implementations
	 */
	public abstract class Utterance {

		protected String utteranceId, text;
		protected List<String> sentences;

		protected Utterance(String utteranceId, String text) {
			this.utteranceId = utteranceId;
			this.text = text;
		}

		protected Utterance(String utteranceId, String text, List<String> sentences) {
			this.utteranceId = utteranceId;
			this.text = text;
			this.sentences = sentences;
		}

		public abstract boolean isSpeaking();

		public abstract boolean pause();

		public abstract boolean play();

		public abstract boolean stop();

		public String getUtteranceId() {
			return this.utteranceId;
		}

		public String getText() {
			return this.text;
		}

	}

	protected Context context;
	protected String language;
	protected Utterance currentUtterance;

	protected TtsSpeaker() {

	}

	protected abstract void initEngine();

	public abstract Utterance speak(String text, String utteranceId);

	public abstract boolean shutdown();

	public abstract boolean stopSpeaking();

	public Utterance getCurrentUtterance() {
		return this.currentUtterance;
	}

	public String getLanguage() {
		return this.language;
	}

	/**
	 * Only builds the holder; the engine starts when initialize is called.
	 */
	public static SpeakerHolder create(Context context, String lang) {
		return new SpeakerHolder(context, lang);
	}

}
