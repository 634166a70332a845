/*
 * Describes a cloud failure as an event payload rather than a thrown exception: the class does not
 * extend Throwable, and each static post* helper builds one with a fixed code and posts it under
 * CloudManager.EV_ERROR. Helpers that take a Throwable use its class name as title and its message
 * as message. postCommError takes a caller-supplied title and message. postSyncError carries the
 * sync task and a list of sub-errors instead of a cause.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventPoster;

import java.util.List;

public class CloudManagerException
{
	public static final int MISC_ERROR = 1;

	public static final int COMM_ERROR = 2;

	public static final int SYNC_ERROR = 3;

	public static final int FILE_ERROR = 5;

	public static final int DOWNLOAD_ERROR = 6;

	/**
	 * One of the constants above. No helper here uses 4.
	 */
	private int code;

	private String title;

	private String message;

	private Throwable cause;

	/**
	 * Among the helpers, only postSyncError sets this.
	 */
	private CloudSyncTask result;

	/**
	 * Among the helpers, only postFileError sets this.
	 */
	private CloudFile file;

	private List<CloudManagerException> subErrors;

	/**
	 * May be null, as when CloudManagerFactory reports a failure before any manager exists.
	 */
	private CloudManager manager;

	public CloudManagerException(CloudManager manager, int code, String title,
			String message, Throwable cause, CloudSyncTask result,
			CloudFile file)
	{
		super();
		this.manager = manager;
		this.code = code;
		this.title = title;
		this.message = message;
		this.cause = cause;
		this.result = result;
		this.file = file;
	}

	public static void postFileError(CloudManager manager, CloudFile file, Throwable t)
	{
		CloudManagerException ex = new CloudManagerException(manager, FILE_ERROR, t
				.getClass().getName(), t.getMessage(), t, null, file);
		EventPoster.post(CloudManager.EV_ERROR, ex);
	}

	public static void postError(CloudManager manager, Throwable t)
	{
		CloudManagerException ex = new CloudManagerException(manager, MISC_ERROR, t
				.getClass().getName(), t.getMessage(), t, null, null);
		EventPoster.post(CloudManager.EV_ERROR, ex);
	}

	public static void postCommError(CloudManager manager, String title,
			String message, Throwable cause)
	{
		CloudManagerException ex = new CloudManagerException(manager, COMM_ERROR, title,
				message, cause, null, null);
		EventPoster.post(CloudManager.EV_ERROR, ex);
	}

	public static void postDownloadError(CloudManager manager, Throwable t)
	{
		CloudManagerException ex = new CloudManagerException(manager, DOWNLOAD_ERROR, t
				.getClass().getName(), t.getMessage(), t, null, null);
		EventPoster.post(CloudManager.EV_ERROR, ex);
	}

	public static void postSyncError(CloudManager manager, CloudSyncTask result,
			List<CloudManagerException> subErrors)
	{
		CloudManagerException ex = new CloudManagerException(manager, SYNC_ERROR,
				"sync error", "check sub errors for details", null, result, null);
		ex.subErrors = subErrors;
		EventPoster.post(CloudManager.EV_ERROR, ex);
	}
}
