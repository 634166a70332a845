package com.obnomex.p4p.messaging;

public abstract class PendingAction {
	/**
	 * Attempts left; starts at 1, so an action is tried once unless a subclass raises it.
	 */
	protected int remaining = 1;

	/**
	 * Collects what the action needs and checks whether it can run now.
	 * @return true if the action is ready to be executed
	 */
	public abstract boolean prepare();

	/**
	 * Performs the action.
	 * @return true if the action succeeded, false otherwise
	 */
	public abstract boolean execute();

	// Uses up one attempt and tells whether any attempts are left.
	public boolean consumeAttempt() {
		// With the default of 1 this returns false on the first failure, so nothing is requeued.
		remaining--;

		if ( remaining > 0 ) {
			return true;
		}
		else {
			return false;
		}
	}
}
