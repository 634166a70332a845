/*
 * Runs a background queue that prepares a PDF's pages on demand. Callers send start intents
 * through the static helpers, onStartCommand turns each one into PdfTask objects, and a single
 * PdfWorkerThread drains the queue in priority order. An expand task loads the page map and queues
 * one download task per page whose thumbnail is not yet committed. A download task fetches that
 * page's zip over HTTP, resuming partial files, unzips it and any nested zips into the document
 * directory, then commits the page. After each task a package-scoped broadcast named after the
 * directory carries the ready-page flags to receivers created by registerPageListener; the task
 * list, worker and opened directory are guarded by the service's monitor.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpClient;
import com.obnomex.util.download.DlManager;
import com.obnomex.util.download.Download;
import com.obnomex.util.download.DownloadObserver;
import com.obnomex.pdf.engine.PageMap;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PdfPPDService extends Service{
	public static final String TAG=PdfPPDService.class.getSimpleName();
	
	/**
	 * Static, so every service instance and the static getDocument share one loader; getDocument
	 * returns null only when this field is null.
	 */
	private static PdfFileLoader engineCache=new PdfFileLoader();

	/**
	 * enqueue starts a new worker only while this is null, and it is reset to null whenever the
	 * queue is found empty or cleared.
	 */
	private PdfWorkerThread worker=null;
	/**
	 * Pending tasks, read and changed only inside synchronized methods; nextTask sorts the list
	 * before taking its head.
	 */
	private List<PdfTask> tasks=new LinkedList<PdfTask>();
	
	/**
	 * Directory of the document marked as opened; compareTo puts its tasks ahead of tasks for
	 * other directories.
	 */
	private File openedDir;

	/**
	 * Partial wake lock, not reference counted, acquired on every accepted start command and
	 * released in onDestroy.
	 */
	protected PowerManager.WakeLock wakeLock;
	
	/**
	 * Callback for page-ready broadcasts; pageNum is the page number from the intent and pageIdx
	 * is that value minus one.
	 */
	public static interface PageListener{
		public void onPageAvailable(int pageNum, int pageIdx,boolean[] readyPages);
	}

	public static class PPDBroadcastReceiver extends BroadcastReceiver{
		
		/**
		 * Weak, so the receiver does not keep the listener alive; it stays null when the receiver
		 * was built with a null listener.
		 */
		WeakReference<PageListener> listenerRef;
		
		public PPDBroadcastReceiver(PageListener listener){
			if(null!=listener)
				listenerRef=new WeakReference<PageListener>(listener);
		}
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// A page number of 5 in the intent gives index 4 and p 5, while an intent without the
			// extra, as sent after expand tasks, gives index -2 and p -1.
			final int pageNum=arg1.getIntExtra("ppdNewPageAvailable", -1)-1;
			final int p=(pageNum+1);
			boolean[] readyPages=arg1.getBooleanArrayExtra("ppdAvailablePages");
			
			// If the listener is present and returns normally, the receiver stays registered; if
			// the listener was collected, never set, or threw, the receiver unregisters itself
			// from the context it was called with.
			if(listenerRef!=null && listenerRef.get()!=null)
			try{
				listenerRef.get().onPageAvailable(p, pageNum, readyPages);
				return;
			}catch (Throwable t) {
			}
			try {
				arg0.unregisterReceiver(this);
			} catch (Throwable t) {
			}
		}
		
	}

	private static IntentFilter buildIntentFilter(Context context,File pdfDir){
		IntentFilter filter=new IntentFilter(buildActionName(context, pdfDir));
		return filter;
	}
	
	/**
	 * The action is unique per directory name, e.g. package "p" and dir "/x/doc7" give
	 * "p.PPDaction.doc7"; directories with the same last path segment share one action.
	 */
	private static String buildActionName(Context context, File pdfDir) {
		return context.getPackageName()+".PPDaction."+pdfDir.getName();
	}
	
	/**
	 * Linear search for the first queued task of a directory, of either kind; returns null for a
	 * null dir or when nothing matches.
	 */
	private synchronized PdfTask findTask(File dir){
		if(dir==null)
			return null;
		for(PdfTask t:tasks){
			if(t.getPdfDir()!=null && t.getPdfDir().equals(dir)){
				return t;
			}
		}
		return null;
	}
	

	/**
	 * Page zips live in the document directory as the page number plus ".zip", e.g. 12.zip, and
	 * the same file is reused when a download resumes.
	 */
	public static File getPageZipFile(File pdfDir, int pageNum) {
		return new File(pdfDir,pageNum+".zip");
	}

	public static PageMap getDocument(File pdfDir){
		if(null==engineCache)
			return null;
		return engineCache.openDocument(pdfDir);
	}
	
	/**
	 * Failures, including a null lock when acquire never ran, are ignored.
	 */
	protected void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Throwable unused) {
        }

	}
	
	/**
	 * Each call stores a new lock that is held for at most 1000*60*30 ms, i.e. 30 minutes; because
	 * it is not reference counted, one release frees it.
	 */
	protected void acquireWakeLock() {
        try {
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(1000 * 60 * 30);
        } catch (Throwable unused) {
        }
    }
	
	
	/**
	 * The caller keeps the returned receiver and can unregister it; the receiver also unregisters
	 * itself once its listener is gone.
	 */
	public static PPDBroadcastReceiver registerPageListener(Context context,File pdfDir,PageListener l){
		PPDBroadcastReceiver receiver=new PPDBroadcastReceiver(l);
		
		context.registerReceiver(receiver, buildIntentFilter(context,pdfDir));
		
		return receiver;
	}
	
	/**
	 * Sends the sentinel path CANCEL_ALL_TASKS, which onStartCommand checks before anything else;
	 * start failures are swallowed.
	 */
	public static void cancelAllTasks(Context context)
	{
		try{
			Intent i=new Intent(context.getApplicationContext(),PdfPPDService.class);
			i.putExtra("ppdPdfDirPath", "CANCEL_ALL_TASKS");
			i.putExtra("ppdFlagCancel", true);
			context.startService(i);
		}catch (Throwable t) {
		}
	}

	/**
	 * Requests specific pages; a null or empty array sends nothing. The opened flag is always
	 * true, so these pages also give their directory priority.
	 */
	public static void requestPages(Context context,File pdfDir,String ppdAkamaiUrlTemplate,String ppdUrlTemplate,boolean secureDownload,int[] pages) {
		if(null==pages || pages.length==0)
			return;
		try{
			Intent i=new Intent(context.getApplicationContext(),PdfPPDService.class);
			i.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
			i.putExtra("ppdUrlTemplate", ppdUrlTemplate);
			i.putExtra("ppdSecureDownload", secureDownload);

			if(ppdAkamaiUrlTemplate!=null){
				i.putExtra("ppdAkamaiUrlTemplate", ppdAkamaiUrlTemplate);
			}
			i.putExtra("ppdFlagIsOpened", true);
			i.putExtra("ppdFlagCancel", false);
			i.putExtra("ppdCurrentPages", pages);
			context.startService(i);
		}catch (Throwable t) {
		}
	}

	/**
	 * Starts a whole-document expand task; opened decides whether this directory becomes the
	 * priority directory.
	 */
	public static void openDocument(Context context,File pdfDir,String ppdAkamaiUrlTemplate,String ppdUrlTemplate,boolean secureDownload,boolean opened){
		try{
			Intent i=new Intent(context.getApplicationContext(),PdfPPDService.class);
			i.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
			i.putExtra("ppdUrlTemplate", ppdUrlTemplate);
			i.putExtra("ppdSecureDownload", secureDownload);
			if(ppdAkamaiUrlTemplate!=null){
				i.putExtra("ppdAkamaiUrlTemplate", ppdAkamaiUrlTemplate);
			}
			i.putExtra("ppdFlagIsOpened", opened);
			i.putExtra("ppdFlagCancel", false);
			context.startService(i);
		}catch (Throwable t) {
		}
	}
	
	/**
	 * Every task is removed, so the queue always ends empty and the service stops; a task the
	 * worker is already running is not interrupted.
	 */
	public synchronized void clearTasks() {
		List<PdfTask> tmp=new ArrayList<PdfTask>(tasks);
		for(PdfTask t:tmp){
			tasks.remove(t);
		}
		if(tasks.isEmpty()){
			worker=null;
			openedDir=null;
			stopSelf();
		}
	}
	
	/**
	 * Drops only the queued tasks for one directory; the service stops only if nothing else
	 * remains.
	 */
	public synchronized void cancelTasksFor(File pdfDir) {
		if(null==pdfDir)
			return;
		List<PdfTask> tmp=new ArrayList<PdfTask>(tasks);
		for(PdfTask t:tmp){
			if(t.getPdfDir()!=null && pdfDir.equals(t.getPdfDir())){
				tasks.remove(t);
			}
		}
		if(tasks.isEmpty()){
			worker=null;
			openedDir=null;
			stopSelf();
		}
		
	}

	/**
	 * Called by the worker. An empty queue clears worker and openedDir and stops the service, and
	 * the null return ends the worker's loop. Sorting puts the opened directory first and, within
	 * one directory, lower order first.
	 */
	public synchronized PdfTask nextTask() {
		if(tasks.isEmpty()){
			worker=null;
			openedDir=null;
			stopSelf();
			return null;
		}
		if(tasks.size()>1)
		{
			Collections.sort(tasks);
		}
		return tasks.remove(0);
	}
	
	/**
	 * Duplicates are found with equals, which compares kind, directory, page and order; a retry
	 * re-adds the same task object, which is absent because nextTask already removed it.
	 */
	public synchronized void enqueue(PdfTask task) {
		if(!tasks.contains(task)){
			tasks.add(task);
		}
		if(worker==null && !tasks.isEmpty()){
			worker=new PdfWorkerThread();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			String ppdPdfDir=intent.getStringExtra("ppdPdfDirPath");

			if(ppdPdfDir.equals("CANCEL_ALL_TASKS")){
				clearTasks();
				return START_NOT_STICKY;
			}

			File pdfDir=new File(ppdPdfDir);
			// The opened flag only ever sets openedDir here; a false flag leaves the previous
			// value in place.
			if(intent.getBooleanExtra("ppdFlagIsOpened", false))
				openedDir=pdfDir;

			final int[] readyPages=intent.getIntArrayExtra("ppdCurrentPages");
			
			if(intent.getBooleanExtra("ppdFlagCancel", false)){
				cancelTasksFor(pdfDir);
			}else
			if(readyPages!=null){	
				// An existing queued task for the directory, or a fresh one, serves only as a
				// template for URLs, security flag and document; this template is never queued
				// itself.
				PdfTask readyTask = findTask(pdfDir);
				if(null==readyTask){
					readyTask=new PdfTask(pdfDir,intent.getStringExtra("ppdUrlTemplate"),intent.getStringExtra("ppdAkamaiUrlTemplate"),intent.getBooleanExtra("ppdSecureDownload", false));
				}
				// requested pages get negative orders so they sort ahead of the background pages
				int o=0;
				// For pages {3,-1,7}: page 3 gets order -10000, -1 is skipped, and page 7 gets
				// -9999, so request order is kept.
				for(int p:readyPages){
					if(p>-1){
						enqueue(new PdfTask(readyTask,p,o-10000));
						o++;
					}
				}
			}else
				enqueue(new PdfTask(pdfDir,intent.getStringExtra("ppdUrlTemplate"),intent.getStringExtra("ppdAkamaiUrlTemplate"),intent.getBooleanExtra("ppdSecureDownload", false)));

			// Reached for every request except cancel-all, including per-directory cancels.
			acquireWakeLock();

			return START_STICKY;
		}catch (Throwable t) {
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Starts itself in its constructor, so creating it in enqueue is enough to begin draining the
	 * queue.
	 */
	private class PdfWorkerThread extends Thread{
		
		public PdfWorkerThread() {
			start();
		}

		@Override
		public void run() {
			while(true)
			{	
				// Each task's throwable is swallowed so a single failing task does not end the
				// loop.
				try {
					PdfTask task=nextTask();
					if(task==null){
						return;
					}
					
					final long t1 = System.currentTimeMillis();
					task.execute();
				} catch (Throwable t) {
				}
			}
		}
		
	}
	
	
	/**
	 * Watches a document download and, when its entry's state equals 3, starts an expand task for
	 * the directory with the stored templates and flags.
	 */
	public static class PpdDownloadListener implements DownloadObserver
	{
		private File pdfDir;
		private String urlTemplate;
		private String akamaiUrlTemplate;
		private boolean isOpened;
		private boolean secureDownload;
		
		public PpdDownloadListener(File pdfDir, String akamaiUrlTemplate, String urlTemplate,boolean secureDownload,boolean isOpened) {
			this.pdfDir=pdfDir;
			this.urlTemplate=urlTemplate;
			this.akamaiUrlTemplate=akamaiUrlTemplate;
			this.isOpened=isOpened;
			this.secureDownload=secureDownload;
		}
		
		@Override
		public void onStateChanged(Download d) {
			if(d.getEntry().getState()==3)
				openDocument(App.getInstance(), pdfDir, akamaiUrlTemplate,urlTemplate,secureDownload,isOpened);
		}
	}
	
	/**
	 * A task is either an expand task (isDownload false, pageNo -1, order -1) or a page download
	 * task derived from a parent, whose order sets its place in the queue.
	 */
	private class PdfTask implements Comparable<PdfTask>
	{
		boolean isDownload=false;
		/**
		 * Attempts for a download. It is decremented before the retry check, so the fifth failure
		 * stops retrying and records the failure.
		 */
		int trialsLeft=5;
		File pdfDir;
		String urlTemplate;
		String akamaiUrlTemplate;
		int order;
		int pageNo;
		PageMap document;		
		boolean secureDownload = false;
		
		/**
		 * Copies URLs, security flag and the parent's document; the document may be null and is
		 * then loaded on the first run.
		 */
		protected PdfTask(PdfTask parentTask,int downloadPageNo,int priority) {
			this.isDownload=true;
			this.pdfDir=parentTask.pdfDir;
			this.urlTemplate=parentTask.urlTemplate;
			this.akamaiUrlTemplate=parentTask.akamaiUrlTemplate;
			this.secureDownload=parentTask.secureDownload;
			this.pageNo=downloadPageNo;
			this.order=priority;
			this.document=parentTask.document;
		}
		
		protected PdfTask(File pdfDir,String urlTemplate,String akamaURLTemplate, boolean secure) {
			this.isDownload=false;
			this.pdfDir=pdfDir;
			this.urlTemplate=urlTemplate;
			this.akamaiUrlTemplate=akamaURLTemplate;
			this.pageNo=-1;
			this.order=-1;
			this.secureDownload=secure;
		}
		
		private PdfPPDService getService(){
			return PdfPPDService.this;
		}
		
		@Override
		public int compareTo(PdfTask another) {
			if(pdfDir.equals(another.pdfDir))
			{
				return order-another.order;
			}else{
				boolean improriyA=pdfDir.equals(PdfPPDService.this.openedDir);
				boolean improrityB=another.pdfDir.equals(PdfPPDService.this.openedDir);
				if(improriyA && !improrityB){
					return -1;
				}else if(improrityB && !improriyA){
					return 1;
				}else
					return 0;
			}
		}
		
		/**
		 * Broadcasts after either kind of task, whether it succeeded or not; if document is still
		 * null, broadcastResult throws and false is returned with no broadcast.
		 */
		protected boolean execute(){
			try{
				boolean result=isDownload?downloadAndUnzip():expandPages();
				broadcastResult();
				return result;
			}catch (Throwable t) {
				return false;
			}
		}
		
		protected File getPdfDir()
		{
			return pdfDir;
		}
		
		/**
		 * setPackage keeps the broadcast inside this app. Expand tasks add no page number, so
		 * receivers see the default value.
		 */
		protected void broadcastResult(){
			Intent i=new Intent(buildActionName(getApplicationContext(), pdfDir));
			i.setPackage(getPackageName());
			if(isDownload)
				i.putExtra("ppdNewPageAvailable", pageNo);
			i.putExtra("ppdAvailablePages", document.getPageReady());
			getApplicationContext().sendBroadcast(i);
		}
		
		private boolean downloadAndUnzip(){
			// The first run without a document loads it and commits every page once, so pages
			// already unpacked on disk are marked before any download.
			if(null==document){
				document=getDocument(pdfDir);
				if(null==document)
					return false;
				
				// check for unzipped pages
				for(int p=0;p<document.getPageCount();p++)
				{
					document.getPage(p).commitThumbnail();
				}
			}
			
			PageMap.PageEntry page=document.findPageByNumber(pageNo);
			if(null==page)
				return false;
			
			// Pages that are already rendered finish at once, with no download.
			if(page.isRendered())
				return true;
			
			// download the page zip (Akamai URL first, if any), then unzip it and any nested zips into the PDF dir
			byte[] buf=new byte[0x20000];
			File zip=null;
			try
			{
				zip=getPageZipFile(pdfDir, pageNo);
				// Candidates are tried in order: the optional alternate template first, then
				// urlTemplate, each formatted with the page number, e.g. "%d" becomes 12 for page
				// 12.
				List<String> candidates=new ArrayList<String>();
				boolean akamaiFailed=false;
				if (akamaiUrlTemplate!=null){
					candidates.add(String.format(akamaiUrlTemplate, pageNo));
				}
				candidates.add(String.format(urlTemplate, pageNo));

				boolean download=false;
				FileOutputStream out=null;
				InputStream data=null;
				for(String url:candidates)
					try
					{
						// The length is read before opening in append mode, so a partial file left
						// by an earlier attempt is resumed through the Range header.
						final long currentLen=zip.length();
						if(!zip.exists())
							zip.createNewFile();
						out=new FileOutputStream(zip,true);
						try
						{
							if(secureDownload){
								url = url.replace("http://", "https://");			
								String udid = ClientSettings.getInstance().getDeviceHash();
								String appId = ClientSettings.getInstance().getUserId();
								String ssoId = ClientSettings.getInstance().getEmail();
								if(!url.contains("?")){
									url += "?UDID="+udid;
								}else if(!url.endsWith("?") && !url.endsWith("&")){
									url += "&UDID="+udid;
								}else{
									url += "UDID="+udid;
								}
								url += "&APPID="+appId+"&SSOID="+(ssoId!=null?ssoId:"");
								// Added to requests made after an earlier candidate answered with
								// status 400 or above.
								if(akamaiFailed)
									url+="&AKAMAIFAILED=1";
							}	
							
							Request.Builder httpBuilder=new Request.Builder().url(url);
							httpBuilder.header("User-Agent", AppConfig.instance.buildUserAgent());
							if(currentLen>0)
							{
								// resume a partial download
								if(DlManager.debug)
									Log.d("DlManager","Starting download with range from "+currentLen+" for:\n"+zip.getParentFile().getName());
								// For example, 4096 bytes already on disk produce "bytes=4096-".
								httpBuilder.header("Range", "bytes="+currentLen+"-");
							}else if(DlManager.debug){
								Log.d("DlManager","Starting download for:\n"+zip.getParentFile().getName());
							}
							Request httpReq=httpBuilder.build();
							Response conn=HttpClient.getClientWithAuth(AppConfig.instance.baseUrlX, AppConfig.instance.baseUrlY).newCall(httpReq).execute();
							
							int rc = conn.code();
							// Status 400 and above counts as a failure; the catch deletes the
							// partial file, so the next candidate starts from zero.
							if (rc >= 400) {
								akamaiFailed=true;
								throw new Exception("Bad HTTP response-"+rc+ " "+conn.message());
							}
							int bytesRead=0;
							data=conn.body().byteStream();
							bytesRead=data.read(buf);
							
							// Copies until a read returns zero or less, pausing 5 ms between
							// chunks; download is set, and the candidate loop left, only after the
							// body has been copied.
							while(bytesRead>0)
							{
								out.write(buf,0,bytesRead);
								
								try{
									Thread.sleep(5);
								}catch(Exception e){}
								bytesRead=FileUtils.readFully(data,buf);
							}
							download=true;
							break;
						}
						catch(Exception ex)
						{
							try { zip.delete(); }catch(Exception ex2) { };
						}
						finally
						{
							try { out.close(); }catch(Exception ex) { };
							try { data.close(); }catch(Exception ex) { };
						}
					}
					catch(Exception ex)
					{
						try { zip.delete(); }catch(Exception ex2) { };
					}
				if(!download){
					// download zip file failed. enqueue again.
					if(--trialsLeft>0)
						enqueue(this);
					else
						App.getInstance().getStatisticsManager().trackDownloadFailure(pdfDir, pageNo, "DOWNLOAD FAILED");
					// Reached after this same task is requeued or the failure is recorded.
					return download;
				}
				
				// Names of entries ending in .zip, collected in a first pass and opened only after
				// the outer zip has been fully extracted.
				Vector<String> subItems=new Vector<String>(5);

				ZipFile zipFile;
				// One-element flag set by the catch below; zipOpened tells the failure record
				// whether the outer zip could even be opened.
				boolean[] failStage={false};
				boolean zipOpened=false;
				try
				{
					zipFile=null;
					zipFile=new ZipFile(zip);
					Enumeration<? extends ZipEntry> e = zipFile.entries();
					zipOpened=true;
					while (e.hasMoreElements()) {
						ZipEntry entry = e.nextElement();
						if( entry.isDirectory() ){
						} else {
							if(entry.getName().endsWith(".zip")){
								subItems.add(entry.getName());
							}
							long size = entry.getSize();
						}
					}
                    for (final Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                        ZipEntry entry=entries.nextElement();
                        if(entry.isDirectory()) {
                        }else{
                            File currentFile=new File(pdfDir,entry.getName());
                            // An entry whose canonical path is not strictly inside pdfDir throws,
                            // which stops extraction and takes the failure path.
                            if (!currentFile.getCanonicalPath().startsWith(pdfDir.getCanonicalPath()+File.separator)) {
                                throw new SecurityException("zt");
                            }
                            File parent=currentFile.getParentFile();
                            if(!parent.exists()){
                                parent.mkdirs();
                            }
                            FileOutputStream fos=new FileOutputStream(currentFile);
                            data=zipFile.getInputStream(entry);
                            int rd;
                            while((rd=data.read(buf))>0){
                                fos.write(buf,0,rd);
                            }
                            fos.close();				            	
                        }
                    }

					zipFile.close();
					// Without nested zips, the outer zip is deleted and the page's commitThumbnail
					// result becomes the task result.
					if(subItems.isEmpty()){
						zip.delete();
						return document.findPageByNumber(pageNo).commitThumbnail();
					}
					
					// All nested zips are first opened and scanned, then extracted in the same
					// order they were listed.
					Vector<ZipFile> subZips=new Vector<ZipFile>(5);
					
					for(String subZipName:subItems){
						File subZip=new File(pdfDir,subZipName);
						zipFile=new ZipFile(subZip);
						subZips.add(zipFile);
						e = zipFile.entries();
						while (e.hasMoreElements()) {
							ZipEntry entry = e.nextElement();
							if( entry.isDirectory() ){
							} else {
								long size = entry.getSize();
							}
						}						
					}
					for(ZipFile sz:subZips){
						e=sz.entries();
						while(e.hasMoreElements()){
							ZipEntry entry = e.nextElement();
							if(entry.isDirectory()){
							}else{
					            File currentFile=new File(pdfDir,entry.getName());
					            if (!currentFile.getCanonicalPath().startsWith(pdfDir.getCanonicalPath()+File.separator)) {
					                throw new SecurityException("zt");
					            }
					            File parent=currentFile.getParentFile();
					            if(!parent.exists()){
					            	parent.mkdirs();
					            }
				            	FileOutputStream fos=new FileOutputStream(currentFile);
				            	data=sz.getInputStream(entry);
				            	int rd;
				            	while((rd=data.read(buf))>0){
				            		fos.write(buf,0,rd);
				            	}
				            	fos.close();
				            	// A zip found inside a nested zip is unpacked once more, into a
				            	// directory named from the file name with dots replaced, e.g.
				            	// "a.zip" into "a_zip".
				            	if(currentFile.getName().endsWith(".zip")){
									File extractDir=new File(pdfDir,currentFile.getName().replace('.', '_'));
									FileUtils.unzip(currentFile, extractDir,true);
				            	}
							}
						}
						sz.close();
					}
					// Nested zip files are deleted only after all of them have been extracted.
					for(String subZipName:subItems){
						File subZip=new File(pdfDir,subZipName);
						subZip.delete();
					}
				}catch (Throwable t) {
					failStage[0]=true;
				}
				// The outer zip is removed whether or not unzipping worked, so a retry downloads
				// it again.
				try{
					zip.delete();
				}catch (Throwable t) {
				}
				if(!failStage[0])
					return document.findPageByNumber(pageNo).commitThumbnail();
				else{
					// Same retry rule as for a failed download; the label records whether opening
					// or extracting the zip failed.
					if(--trialsLeft>0)
						enqueue(this);
					else
						App.getInstance().getStatisticsManager().trackDownloadFailure(pdfDir, pageNo, zipOpened?"UNZIP FILE":"OPEN ZIP FILE");
					return false;
				}				
			}catch(Throwable t)
			{
			}
			return false;
		}

		/**
		 * Loads the document and queues a download for every page whose commitThumbnail returns
		 * false, fetching the entry's getNumber and using its getPageNumber value as the order.
		 */
		private boolean expandPages(){
			document=getDocument(pdfDir);
			if(null==document)
				return false;
			
			for(int i=0;i<document.getPageCount();i++){
				PageMap.PageEntry page=document.getPage(i);
				if(!page.commitThumbnail()){
					enqueue(new PdfTask(this,page.getNumber(),page.getPageNumber()));
				}
			}
			
			return true;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getService().hashCode();
			result = prime * result + (isDownload ? 1231 : 1237);
			result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
			result = prime * result + pageNo;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PdfTask other = (PdfTask) obj;
			if (!getService().equals(other.getService()))
				return false;
			if (isDownload != other.isDownload)
				return false;
			if (pdfDir == null) {
				if (other.pdfDir != null) {
					return false;
				}
			} else if (!pdfDir.equals(other.pdfDir)) {
				return false;
			}
			if (pageNo != other.pageNo)
				return false;
			if (order != other.order)
				return false;
			
			return true;
		}

		@Override
		public String toString() {
			return "Task{" +
					"mIsDownloadTask=" + isDownload +
					", mDownloadTrialsLeft=" + trialsLeft +
					", mPdfDir=" + pdfDir +
					", mPPDUrlTemplate='" + urlTemplate + '\'' +
					", mPPDAkamaiUrlTemplate='" + akamaiUrlTemplate + '\'' +
					", mRequestedPageNo=" + pageNo +
					", mOrder=" + order +
					'}';
		}
	}
}
