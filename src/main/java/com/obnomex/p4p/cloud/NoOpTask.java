/*
 * A Runnable whose run() returns at once without doing anything.
 */
package com.obnomex.p4p.cloud;

class NoOpTask implements Runnable
{

	public void run()
	{
	}

}
