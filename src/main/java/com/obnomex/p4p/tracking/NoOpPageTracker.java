/*
 * A page tracker whose setPage and reset do nothing, so page and since stay at -1.
 */
package com.obnomex.p4p.tracking;

public class NoOpPageTracker extends PageTracker {
	
	@Override
	public void setPage(int page){}
	@Override
	public void reset(){}

}
