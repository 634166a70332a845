/*
 * Counts started app components by broadcast: components send start and stop intents limited to
 * the package, and one receiver on the application context adjusts activeCount. The first start
 * while idle clears idle and calls App.onResume. Whenever the count is zero or less after a
 * broadcast, a thread waits timeoutMillis and, if the count is still not positive, marks the
 * monitor idle and invalidates the app state. init must run first; until then isActive reports
 * false.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obnomex.util.AppStoreUtils;

public class GlobalAppMonitor extends BroadcastReceiver {

	private static final String TAG = GlobalAppMonitor.class.getSimpleName();

	private static Context appContext;
	private static GlobalAppMonitor instance;

	public static int timeoutMillis = 10000;

	private boolean idle = true;

	private int activeCount = 0;

	/**
	 * Registers on the context stored by init, so init must set appContext first; from API 33 the
	 * receiver is not exported, which keeps out broadcasts from other apps.
	 */
	protected GlobalAppMonitor() {

		if (android.os.Build.VERSION.SDK_INT >= 33)
			appContext.registerReceiver(this, createFilter(), Context.RECEIVER_NOT_EXPORTED);
		else
			appContext.registerReceiver(this, createFilter());
	}

	public static void notifyComponentStart(Context context) {

		Intent i = buildIntent(context);
		i.putExtra("componentStart", true);
        context.sendBroadcast(i);
	}

	public static void notifyComponentStop(Context context) {

		Intent i = buildIntent(context);
		i.putExtra("componentStop", true);
        context.sendBroadcast(i);
	}

	private static Intent buildIntent(Context context){
		Intent i = new Intent(actionName(context));
		// Limiting the intent to this package keeps it from reaching other apps' receivers.
		i.setPackage(context.getPackageName());

		return i;
	}

	private static String actionName(Context context){

		// For example, package a.b gives the action a.b.GlobalAppMonitor, the same string that
		// createFilter listens for.
		return context.getPackageName()+".GlobalAppMonitor";
	}

	private IntentFilter createFilter() {

		IntentFilter ifilter = new IntentFilter(actionName(appContext));

		return ifilter;
	}

	public static void init(Context context) {

		// Repeated calls keep the first context and instance, so only one receiver is registered.
		if (appContext == null)
			appContext = context.getApplicationContext();
		if (instance == null)
			instance = new GlobalAppMonitor();
	}

	public static boolean isActive() {

		if(instance == null)
			return false;
		return instance.activeCount > 0;
	}

    public static boolean isMainProcess(Context context){
        return AppStoreUtils.getCurrentProcessInfo(context).processName.equals(context.getPackageName());
    }


	@Override
	public void onReceive(Context context, Intent intent) {

		try{
			if(intent.getBooleanExtra("componentStart", false)) {
				activeCount++;
				// Only the change out of idle calls onResume; later starts while active just count
				// up.
				if (idle && activeCount > 0) {
					idle = false;
					App.getInstance().onResume();
				}
			}
			else if(intent.getBooleanExtra("componentStop", false)){
				// Stops are not clamped, so a stop with no matching start can push the count below
				// zero.
				activeCount--;

			}

		}
		catch (Throwable t){}

		Log.i(TAG, "activeCmpCount: " + activeCount);

		if (activeCount > 0)
			return;

		// Each broadcast that leaves the count at zero or below starts its own thread, and each
		// thread checks the count again after its delay.
		Thread t = new IdleCheckThread();
		t.start();

	}

	private class IdleCheckThread extends Thread {

		@Override
		public void run() {

			try {
				Thread.sleep(timeoutMillis);
			} catch (Throwable t) {

			}

			try {
				// A start that arrives during the wait makes the count positive and cancels the
				// change to idle.
				if (activeCount <= 0) {
					idle = true;
					App.getInstance().invalidateState();
				}
			} catch (Throwable t) {

			}
		}

	}



}
