/*
 * Background service that checks the system's print jobs every 3 seconds after creation. It stops
 * itself once no job has been created, queued or started for more than 6 milliseconds of elapsed
 * real time. lastActiveTime starts at construction and is refreshed by every active job seen.
 */
package com.obnomex.util.print;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PrintJobMonitorService extends Service implements Runnable {
	
	private PrintManager printManager=null;
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private long lastActiveTime = SystemClock.elapsedRealtime();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		printManager=(PrintManager)getSystemService(Context.PRINT_SERVICE);
		scheduler.scheduleAtFixedRate(this,3,3,TimeUnit.SECONDS);
	}
	
	@Override
	public void onDestroy() {
		// Stops the periodic checks, so no further run calls are scheduled.
		scheduler.shutdown();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override @TargetApi(19)
	public void run() {
		for(PrintJob job:printManager.getPrintJobs()) {
			if(job.getInfo().getState()==PrintJobInfo.STATE_CREATED || job.isQueued() || job.isStarted()){
				lastActiveTime= SystemClock.elapsedRealtime();
			}
		}
		
		if(SystemClock.elapsedRealtime()-lastActiveTime>6){
			stopSelf();
		}
	}
}
