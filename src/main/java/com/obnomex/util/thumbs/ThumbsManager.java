/*
 * Keeps a RAM-bounded cache of thumbnail bitmaps loaded through Glide, plus helpers that load
 * images straight into ImageViews. A process-wide instance is created by init or initWithLimits,
 * which must run before getInstance. getThumb returns a CachedThumb at once, from cache if its
 * bitmap is present, and otherwise starts a Glide load whose callback attaches the bitmap,
 * notifies the listener, moves the entry to the recent end of the LRU list and releases older
 * bitmaps until the RAM limit holds. The map, LRU list and byte counter are changed in
 * synchronized methods.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class ThumbsManager {
	public static boolean verbose;
	/**
	 * Kilobyte defaults that init passes to initWithLimits; maxSizeKb also sizes the Glide disk
	 * cache.
	 */
	public static int ramLimitKb = 15000;
	public static int maxSizeKb = 100000;
	public static int bitmapBufferKb = 1024;
	public static int trimPercentKb = 700;
	public static int poolSize = 1;
	
	private static boolean useCustomDir = false;
	private static ThumbsManager instance;
	/**
	 * Fails fast if neither init nor initWithLimits has run.
	 */
	public static ThumbsManager getInstance() {
		ThumbsManager inst = instance;
		if(inst == null) {
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		}
		return inst;
	}
	public static void init(Context context, File cacheDir) {
		initWithLimits(context, cacheDir, ramLimitKb,  maxSizeKb,  bitmapBufferKb,  poolSize,  trimPercentKb);
	}
	private static Random random = new Random();
	
	public static void initWithLimits(Context context, File cacheDir, int ramLimKb, int diskLimKb, int decodeLimKb, int poolSize, int trimKb) {
		if(context == null)
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		if(verbose) Log.i("Thumbs", "init(...)");
		
		// Re-initializing shuts down and drops the old instance so its caches can be collected;
		// System.gc only requests a collection.
		if(instance != null) {
			if(verbose) Log.i("Thumbs", "clear old instance");
			instance.shutdown();
			instance = null;
			System.gc();
		}
		
		useCustomDir = cacheDir == null;
		ThumbsManager me = new ThumbsManager();
		me.appContext = context;
		me.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		me.mainHandler = new Handler(Looper.getMainLooper());
		me.cacheDir = (cacheDir != null) ? (new File(cacheDir, ".thumbs")) : null;
		
		// With the defaults ramLimit is 15000 * 1024 = 15,360,000 bytes and trimThreshold is
		// 102,400,000 * 60 / 100 = 61,440,000 bytes.
		me.ramLimit = ramLimKb * 1024;
		me.maxBytes = diskLimKb * 1024;
		me.bitmapLimit = trimKb * 1024;
		me.sizeLimit = decodeLimKb * 1024;
		me.trimThreshold = 60 * me.maxBytes / 100;

		// cacheReady is still false here, so the old .thumbs folder is deleted whenever external
		// storage is mounted.
		me.cacheReady = me.clearCacheDir();
		
		instance = me;
	}

	private Handler mainHandler;
	private ExecutorService executor;
	private ConnectivityManager connectivityManager;
	private Context appContext;
	private Activity activity = null;
	
	private File cacheDir;
	
	private long ramLimit;
	private long maxBytes;
	private int bitmapLimit;
	private int sizeLimit;
	private long trimThreshold;
	private boolean cacheReady = false;
	private long lastTrimTime = 0;
	
	private int usedBytes = 0;
	
	private LinkedList<CachedThumb> lruList = new LinkedList<>();
	private HashSet<File> pendingDeletes = new HashSet<File>();
	private HashMap<String, CachedThumb> thumbCache = new HashMap<String, CachedThumb>();

	private ThumbsManager() { }

	/**
	 * Returns false for a missing path or a plain file; otherwise deletes children depth first,
	 * then the directory, ignoring failed deletes and thrown errors.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		try {
			if(!fileOrDirectory.exists() || !fileOrDirectory.isDirectory())
				return false;
			File[] subs = fileOrDirectory.listFiles();
			if(subs != null) {
				for(int i = 0; i < subs.length; i++) {
					File sub = subs[i];
					if(sub.isDirectory())
						deleteRecursive(sub);
					else
						sub.delete();
				}
			}

			fileOrDirectory.delete();
			return true;
		} catch (Throwable ignored) { }
		return false;
	}
	private boolean clearCacheDir() {
		if(!isExternalStorageMounted() || cacheReady)
			return false;
		try {
			deleteRecursive(cacheDir);
			return true;
		} catch (Throwable ignored) { }
		return false;
	}
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Moves the entry to the tail, the most recently used end; LinkedList.remove matches by URL
	 * through CachedThumb.equals.
	 */
	private synchronized void markUsed(CachedThumb thumb) {
		thumbCache.put(thumb.getUrl(), thumb);
		lruList.remove(thumb);
		lruList.add(thumb);
		pendingDeletes.remove(thumb.getFile());
	}
	synchronized void addUsedBytes(int addAmountBytes) {
		usedBytes += addAmountBytes;
	}
	/**
	 * Recomputes usedBytes from every listed bitmap, then walks from the head, least recently used
	 * first, releasing bitmaps while needBytes exceeds the free room. Example: ramLimit
	 * 15,360,000, usedBytes 15,350,000, needBytes 40,000: the head is released; if it frees
	 * 90,000, free room becomes 100,000 and nothing more is released. Released entries keep their
	 * place with a null bitmap.
	 */
	synchronized void ensureFreeRam(int needBytes) {
		usedBytes = 0;
		for(int i = 0; i < lruList.size(); i++) {
			usedBytes += lruList.get(i).computeBitmapBytes();
		}
		
		for(int i = 0; i < lruList.size(); i++) {
			if(needBytes > ramLimit - usedBytes) {
				CachedThumb thumb = lruList.get(i);
				int bytesReleased = thumb.release();
				usedBytes -= bytesReleased;
				if(verbose) {
					if (bytesReleased > 0) {
						String log = "ensureFreeRam(" + needBytes + ") >> "
							+ "RELEASED_Thumb(" + thumb.hashCode() + ")_idx_(i=" + i + " of " + lruList.size() + "): " + bytesReleased + " >> USED: " + usedBytes;
						Log.i("Thumbs", log);
					}
				}
			}
		}
	}

	public synchronized CachedThumb getThumb(final String urlstr, String tag, final ThumbLoadListener listener) {
		if(verbose) Log.i("Thumbs", "getThumb( url=" + urlstr + "; tag=" + tag + " >>");
		CachedThumb image = thumbCache.get(urlstr);
		tag = (tag == null) ? "" : tag;
		// A hit needs the same tag and a bitmap still attached; released entries fall through and
		// are loaded again.
		if (image != null && image.hasTag(tag)) {
			Bitmap bitmap = image.getBitmap();
			if(bitmap != null) {
				markUsed(image);
				return image;
			}
		}
		// Only a missing entry is created; an existing one is returned as is while the new load
		// runs.
		if(image == null) {
			image = new CachedThumb(urlstr, tag);
			thumbCache.put(urlstr, image);
		}
		final String ftag = tag;
		CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
			@Override
			public void onLoadCleared(Drawable placeholder) {
			}
			@Override
			public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				CachedThumb image = thumbCache.get(urlstr);
				if (image == null) {
					image = new CachedThumb(urlstr, ftag);
				}
				image.attachBitmap(resource);
				listener.onLoaded(image);
				// ensureFreeRam recomputes the total anyway; since the new entry is now at the
				// tail, older bitmaps are released before it.
				addUsedBytes(image.computeBitmapBytes());
				markUsed(image);
				ensureFreeRam(image.getSizeBytes());
			}
		};

		// The tag is the Glide cache signature, so the same URL under another tag gets separate
		// cache keys; ALL stores both source and decoded data on disk.
		Glide.with(App.getInstance().getApplicationContext())
			.asBitmap()
			.load(urlstr)
			.signature(new ObjectKey(tag))
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(target);

		return image;
	}

	public void shutdown() {
		if(executor != null)
			executor.shutdown();
	}

	/************/
	/*** GLIDE **/
	/************/


	public void loadImageActivity(Activity activity, String urlstr, String tag, ImageView view) {
		// The three loadImage variants differ only in the Glide scope, activity, context or
		// fragment, which ties the request's lifetime to that owner.
		if(verbose) Log.i("Thumbs", "loadImage( url=" + urlstr + "; tag=" + tag + " >>");
		Glide.with(activity)
			.load(urlstr)
			.signature(new ObjectKey(tag))
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(view);
	}
	public void loadImageContext(Context context, String urlstr, String tag, ImageView view) {
		if(verbose) Log.i("Thumbs", "loadImage( url=" + urlstr + "; tag=" + tag + " >>");
		Glide.with(context)
			.load(urlstr)
			.signature(new ObjectKey(tag))
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(view);
	}
	public void loadImageFragment(Fragment fragment, String urlstr, String tag, ImageView view) {
		if(verbose) Log.i("Thumbs", "loadImage( url=" + urlstr + "; tag=" + tag + " >>");
		Glide.with(fragment)
			.load(urlstr)
			.signature(new ObjectKey(tag))
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(view);
	}
	/**
	 * SIZE_ORIGINAL loads the full-size bitmap instead of scaling to the view, and requestListener
	 * hears of success or failure.
	 */
	public void loadImageMaxQuality(Activity activity, String urlstr, String tag, ImageView view, RequestListener<Bitmap> requestListener) {
		if(verbose) Log.i("Thumbs", "loadImageMaxQuality( url=" + urlstr + "; tag=" + tag + " >>");
		Glide.with(activity)
			.asBitmap()
			.load(urlstr)
			.listener(requestListener)
			.signature(new ObjectKey(tag))
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
			.into(view);
	}

}
