/*
 * Copies, moves or deletes a file tree and reports progress as events while doing it. prepare()
 * first builds a tree of FileNode objects that mirrors the source under the target path and sums
 * file counts and byte sizes; execute() then walks that tree to copy, to delete, or to do both for
 * a move. The nodes add to the outer instance's shared counters, and notifyProgress turns those
 * counters into throttled events. A call to cancel(), possibly from another thread, sets an atomic
 * flag that each node checks before it does any work.
 */
package com.obnomex.util;

import com.obnomex.events.EventPoster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A utility to track progress of File copy, move or delete operations.
 * Progress is posted as "eventFileCopyStatuUpdate" events, see {@link EventData}.
 */
public class FileOperation {

	public static enum FileOp {
		STAT, COPY, MOVE, DELETE
	}

	public static enum OperationState {
		CALCULATING, COPY, DELETE, DONE, REVERT, CANCELED, CANCELED_DIRTY
	}

	/**
	 * Unpacks the Object[] posted by notifyProgress, whose elements come in this order: the
	 * operation, state, total count, done count, total size, processed size.
	 */
	public static class EventData {
		/**
		 * to match original data-list in event
		 */
		public Object[] data;
		public FileOperation fileOp;
		public OperationState state;
		public boolean stateChanged;
		public int totalFiles;
		public int filesCopied;
		public long totalSize;
		public long sizeProcessed;

		public EventData(Object[] d) {
			update(d);
		}

		public boolean update(Object[] d) {
			try {
				data = d;
				int x = 0;
				fileOp = (FileOperation) d[x++];
				// The previous state is read before the new one is assigned. The first update
				// compares against null, so stateChanged is true unless the posted state is itself
				// null.
				stateChanged = state != (state = (OperationState) d[x++]);
				// The Integer and Long casts match the autoboxed int and long arguments of
				// notifyProgress. A short array or a wrong type ends in the catch block and
				// returns false, and fields assigned before the failure keep their new values.
				totalFiles = (Integer) d[x++];
				filesCopied = (Integer) d[x++];
				totalSize = (Long) d[x++];
				sizeProcessed = (Long) d[x++];
				return true;
			} catch (Throwable t) {

			}
			return false;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "EventData{data=" + Arrays.toString(data) + ", fileOp=" + fileOp + ", state=" + state
					+ ", totalFiles=" + totalFiles + ", filesCopied=" + filesCopied + ", totalSize=" + totalSize
					+ ", sizeProcessed=" + sizeProcessed + ", stateChanged=" + stateChanged + "}";
		}


	}

	/**
	 * Building a node builds its whole subtree at once, and each child's target is the child's
	 * name resolved under this node's target.
	 */
	private class FileNode {

		protected FileNode(FileNode p, File s, File t) throws IOException {
			super();
			checkCanceled();
			this.parent = p;
			this.source = s;
			this.target = t;
			this.isDirectory = source.isDirectory();

			if (isDirectory) {
				// read entries:
				File el[] = source.listFiles();
				children = new FileNode[el.length];
				for (int i = 0; i < el.length; i++) {
					File index = el[i];
					if (index.isDirectory()) {
						File tar = new File(target, index.getName());
						children[i] = new FileNode(this, index, tar);
					} else {
						File tar = new File(target, index.getName());
						children[i] = new FileNode(this, index, tar);
					}
				}
				
				// A directory is counted only after all of its children, so the totals posted here
				// grow as the scan goes deeper.
				FileOperation.this.totalDirCount++;
				FileOperation.this.notifyProgress(getTotalCount(), 0, getTotalSize(), 0);
				this.size = FileOperation.DIR_ENTRY_SIZE_ESTIMATE;
			} else {
				// file
				this.size = source.length();
				FileOperation.this.totalSize += size;
				FileOperation.this.totalFileCount++;
				
			}

		}

		private void checkCanceled() throws IOException {
			// When cancellation is not cancelable, any node throws. Otherwise only nodes whose
			// parent equals root throw, so the entry that is running finishes first. During
			// prepare() the root field is still null, so only the top node (whose parent is null)
			// matches there.
			if (canceled.get()) {
				
				if (!cancelable || parent==FileOperation.this.root) {
					throw new IOException("Canceled");
				}
					
			}
		}
		
		boolean succeeded;
		boolean present;	//used on delete
		final File source;
		final File target;
		final boolean isDirectory;
		final long size;
		final FileNode parent;
		FileNode children[];

		protected int readFully(InputStream in, byte data[]) throws IOException {
			// Reads until the buffer is full or the stream ends. With a 64 KB buffer and a 10 KB
			// file, the first read returns 10240, the next returns -1, and 10240 is returned. A
			// first read of 0 or -1 is returned as it is.
			int off = 0, len = data.length;
			int n = in.read(data);
			if (n <= 0) {
				return n;
			}
			len -= n;
			off += n;
			while (n > 0 && len > 0) {
				n = in.read(data, off, len);
				if (n < 0)
					break;
				off += n;
				len -= n;
			}
			return off;
		}

		protected final boolean copyFile(File src, File dest) {
			InputStream is = null;
			OutputStream os = null;
			try {
				if (!dest.exists()) {
					dest.createNewFile();
				}

				// FileOutputStream truncates an existing destination, so the target is always
				// overwritten.
				os = new FileOutputStream(dest);
				is = new FileInputStream(src);
				byte buffer[] = new byte[64 * 1024];
				int b = -1;
				while ((b = readFully(is, buffer)) > 0) {
					os.write(buffer, 0, b);
					
				}
				return true;
			} catch (Throwable t) {
				// Any failure is reported as false instead of thrown; copy() then turns it into an
				// IOException.
				return false;
			} finally {
				try {
					is.close();
				} catch (Throwable t) {
				}
				try {
					os.flush();
				} catch (Throwable t) {
				}
				try {
					os.close();
				} catch (Throwable t) {
				}
			}
		}

		public void copy() throws IOException {
			checkCanceled();
			// Directories are handled pre-order: the target directory is created, or an existing
			// one is reused, before its children are copied. The first failure throws and stops
			// the whole walk.
			if (isDirectory) {
				// create new node:
				succeeded = target.exists();
				if (!succeeded) {
					succeeded = target.mkdir();
				}
				if (!succeeded) {
					throw new IOException("Unable to create: " + target.getAbsolutePath());
				}
				// copy all children:
				for (int i = 0; i < children.length; i++) {
					children[i].copy();
				}
				dirsDone++;
			} else {
				// file copy:
				succeeded = copyFile(source, target);
				if (!succeeded) {
					throw new IOException("Unable to copy: " + source.getAbsolutePath() + " to "
							+ target.getAbsolutePath());
				}
				sizeDone += size;
				filesDone++;
				
			}
			// Posts after every node. The calls are throttled, so most of them send nothing.
			FileOperation.this.notifyProgress(getTotalCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
		}

		protected final boolean deleteFile(File src) {
			try {
				return src.delete();
			} catch (Throwable t) {
				return false;
			}
		}

		/**
		 * revert is a variant of delete used to roll back a copy, it removes the targets
		 * @throws IOException
		 */
		public void revert() throws IOException {
			checkCanceled();
			// A directory that no longer exists at the target counts as done. An existing one is
			// removed only after its children, and delete() fails on a directory that still holds
			// entries, such as files that were there before the copy.
			if (isDirectory) {
				succeeded = target.exists();
				if (!succeeded) {
					dirsDone++;
					return;
				}
				for (int i = 0; i < children.length; i++) {
					children[i].revert();
				}
				if (deleteFile(target)) {
					succeeded = false;
					dirsDone++;
				}
				FileOperation.this.notifyProgress(getTotalCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
				return;
			} else {
				// A file is removed only if this run's copy() set succeeded and the target still
				// exists, so files that were never copied are just counted.
				succeeded = succeeded && target.exists();
				if (!succeeded) {
					filesDone++;
					return;
				}
				// The length is read before deleting, because a removed file reports length 0.
				long size = target.length();
				if (deleteFile(target)) {
					succeeded = false;
					filesDone++;
					sizeDone += size;
				}
				FileOperation.this.notifyProgress(getTotalCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
			}
		}

		public void delete() throws IOException {
			checkCanceled();
			// Works on source rather than target, and removes children before their directory so
			// the directory is empty by then. Entries that are already gone are skipped without
			// being counted.
			if (isDirectory) {
				present = source.exists();
				if (!present) {
					return;
				}
				for (int i = 0; i < children.length; i++) {
					children[i].delete();
				}
				if (deleteFile(source)) {
					present = false;
					dirsDone++;
				}
				FileOperation.this.notifyProgress(getTotalCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
				return;
			} else {
				present = source.exists();
				if (!present) {
					return;
				}
				long size = source.length();
				if (deleteFile(source)) {
					present = false;
					filesDone++;
					sizeDone += size;

				}
				FileOperation.this.notifyProgress(getTotalCount(), getProcessedCount(), getTotalSize(), getProcessedSize());
			}
		}

	}

	/**
	 * Returns null when the target is missing. Otherwise the caller still has to call prepare()
	 * and then execute().
	 */
	public static FileOperation newDelete(File target) {
		if (target.exists()) {
			return new FileOperation(target, null, FileOp.DELETE);
		}
		return null;

	}

	public static FileOperation newMove(File src, File desc) {
		if (src.exists()) {
			return new FileOperation(src, desc, FileOp.MOVE);
		}
		return null;
	}

	/**
	 * Each directory counts as 4096 bytes in both the totals and the processed size.
	 */
	protected static final int DIR_ENTRY_SIZE_ESTIMATE = 4096;
	protected int totalFileCount = 0;
	protected int totalDirCount = 0;
	/**
	 * The done counters are zeroed at the start of each phase and by cancel(); the totals stay as
	 * prepare() set them.
	 */
	protected int filesDone = 0;
	protected int dirsDone = 0;
	protected long totalSize = 0;
	protected long sizeDone = 0;

	protected File source;
	protected File target;
	protected FileOp operation;
	protected AtomicBoolean canceled = new AtomicBoolean(false);
	protected boolean cancelable = false;
	
	protected OperationState state;

	protected FileNode root;

	protected FileOperation(File s, File t, FileOp op) {
		this.source = s;
		this.target = t;
		this.operation = op;
	}

	private void resetProgress() {
		filesDone = 0;		
		dirsDone = 0;				
		sizeDone = 0;
	}
	
	/**
	 * The flag is set and progress reset even when false is returned for a state that has already
	 * finished.
	 */
	public synchronized boolean cancel(boolean revert) {
		canceled.set(true);
		resetProgress();
		switch (state) {
		case CALCULATING:
			state = OperationState.CANCELED;
			break;
		case COPY:
			if (revert) {
				// REVERT tells execute() to remove the copied targets once the aborted walk
				// returns.
				state = OperationState.REVERT;
			} else {
				state = OperationState.CANCELED_DIRTY;
			}
			break;
		case DELETE:
			state = OperationState.CANCELED_DIRTY;
			break;			
		case CANCELED:
		case CANCELED_DIRTY:
		case REVERT:
		case DONE:
			return false; //already done.
		
		default:
			break;
		
		}
		return true;
	}

	public final int getProcessedCount() {
		return filesDone + dirsDone;
	}

	public final long getProcessedSize() {
		// Example: 2 directories done and 1000 file bytes give 1000 + 2 * 4096 = 9192.
		return sizeDone + dirsDone * DIR_ENTRY_SIZE_ESTIMATE;
	}

	public synchronized OperationState getState() {
		return state;
	}

	public final int getTotalCount() {
		return totalFileCount + totalDirCount;
	}

	public final long getTotalSize() {
		return totalSize + totalDirCount * DIR_ENTRY_SIZE_ESTIMATE;
	}

	public FileOp getOperation() {
		return operation;
	}

	/**
	 * threadSafe
	 * @return
	 */
	public synchronized boolean isCanceled() {
		return canceled.get();
	}

	long lastNotifyTime = 0;
	OperationState lastNotifiedState = null;

	protected final void notifyProgress(int total, int done, long totalSize, long processedSize) {
		long tt = System.currentTimeMillis();
		// Posts only when the state differs from the last posted state or more than 100 ms have
		// passed, so quick updates within one state are dropped.
		if (lastNotifiedState != state || (tt - lastNotifyTime > 100)) {
			lastNotifyTime = tt;
			lastNotifiedState = state;
			EventPoster.post("eventFileCopyStatuUpdate", this, state, total, done, totalSize,
					processedSize);
		}
	}

	public boolean execute() {
		// Returns false for STAT and when prepare() has not built a tree.
		if (operation == FileOp.STAT || root == null) {
			return false;
		}
		boolean ok = true;
		boolean result = false;

		try {
			if (operation == FileOp.COPY || operation == FileOp.MOVE) {
				setState(OperationState.COPY);
				notifyProgress(getTotalCount(), 0, getTotalSize(), 0);
				resetProgress();
				root.copy();
			}
			// For MOVE, the delete phase runs only if the copy finished without throwing, because
			// any exception jumps straight to the catch block.
			if (operation == FileOp.MOVE || operation == FileOp.DELETE) {
				setState(OperationState.DELETE);
				resetProgress();
				notifyProgress(getTotalCount(), 0, getTotalSize(), 0);
				root.delete();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			ok = false;
		}

		if (state == OperationState.REVERT) {
			try {
				resetProgress();
				// Clears the flag so that checkCanceled() does not abort the rollback itself.
				// After a revert, result stays false.
				canceled.set(false);
				root.revert();				
				setState(OperationState.CANCELED);
			} catch (Throwable t) {
				setState(OperationState.CANCELED_DIRTY);
			}			
		} else {
			result = ok;
		}

		return result;
	}

	/**
	 * collects the file tree and its totals, does not execute the actual copy or delete ops.
	 * @return true if we are ready to run.
	 */
	public boolean prepare() {
		try {
			setState(OperationState.CALCULATING);
			notifyProgress(0, 0, 0, 0);
			// If this throws, for example on cancellation, root is not assigned. On a first call
			// it stays null, so execute() returns false.
			root = new FileNode(null, source, target);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	
	
	/**
	 * sets if CANCEL is immediate or if current dir-entry processing should be completed fully.
	 * @param cancelable
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * Synchronized like getState() and cancel(), so the worker's state changes and cancel's state
	 * changes do not interleave.
	 */
	protected synchronized void setState(OperationState st) {
		state = st;
	}
	
	

}
