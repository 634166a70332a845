/*
 * Base page tracker state: page and since start at -1 until a subclass sets them.
 */
package com.obnomex.p4p.tracking;

public abstract class PageTracker {

	protected int page = -1;
	protected long since = -1;

	public abstract void setPage(final int page);
	public abstract void reset();

}
