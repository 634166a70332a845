/*
 * Keeps the app's issues in numbered binary slots of a cache file: slot 1 holds the issue list,
 * slot 2 the flagged ids and slot 3 the pending ids. issueIds mirrors the ids in the issues
 * vector, so membership checks skip a linear scan. issues starts null, so ensureLoaded must run
 * before methods that read it. Adding or removing issues clears the grouped-list cache that
 * getFilteredIssues fills. When its own file fails to load, load falls back to the archive cache
 * from CacheFiles.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.CacheFiles;
import com.obnomex.util.CacheFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class IssueStore extends CacheFile {
	/**
	 * Null until ensureLoaded. addIssue keeps it ordered newest release date first.
	 */
	private Vector<Issue> issues = null;
	/**
	 * Kept in step with issues by addIssue, removeIssue, removeIssues and load, which every id
	 * lookup checks first.
	 */
	private HashSet<Integer> issueIds = new HashSet<Integer>();
	private HashSet<Integer> flaggedIds = new HashSet<Integer>();
	private HashSet<Integer> pendingIds = new HashSet<Integer>();
	/**
	 * Only key -1 is used, for the result of getFilteredIssues.
	 */
	private Hashtable<Integer, List<Supplement>> cachedLists = new Hashtable<Integer, List<Supplement>>();
	
	public IssueStore(String parentPath, byte[] mybytes) {
		super(parentPath, mybytes);
	}

	/**
	 * Returns the issue's index. For an id already stored, it returns that index, replaces the
	 * stored issue only when allowOverwrite is true, and does not reorder. A new issue goes before
	 * the first issue whose release date is not later, so dates [Mar, Feb, Jan] plus a new Feb
	 * give index 1. Nothing is saved here.
	 */
	public synchronized int addIssue(Issue newIssue, boolean allowOverwrite) {
		clearCache();
		int pos = 0;
		if (issueIds.contains(newIssue.getId())) { // one existing
			for (; pos < issues.size(); pos++) {
				if (issues.get(pos).getId() == newIssue.getId()) {
					// already stored
					if (allowOverwrite)
						issues.setElementAt(newIssue, pos);
					return pos;
				}
			}
		}
		// insert before the first issue that is not newer (list is ordered newest first)
		for (; pos < issues.size(); pos++) {
			if (!newIssue.getReleaseDateFull().before(issues.get(pos).getReleaseDateFull())) {
				break;
			}
		}
		issues.insertElementAt(newIssue, pos);
		issueIds.add(newIssue.getId());
		// Counts the new issue as seen by removing its id from the pending set.
		markPending(newIssue, true);
		return pos;
	}

	public synchronized void clearCache() {
		cachedLists.clear();
	}
	
	/**
	 * Pairs the given item with the stored issue of the same id, or wraps it alone when none is
	 * stored.
	 */
	public synchronized Supplement buildEntry(Issue item) {
		if (item == null)
			return null;
		Issue current = findById(item.getId());
		if (current == null)
			return new Supplement(item);
		return new Supplement(item, current);
	}

	public synchronized Issue findById(int issueId) {
		if (issueIds.contains(issueId)) {
			for (int i = 0; i < issues.size(); i++) {
				if (issues.get(i).getId() == issueId) {
					return issues.get(i);
				}
			}
		}
		return null;
	}
	
	public List<Issue> getIssues() {
		return issues;
	}
	
	
	/**
	 * Returns the stored and the given issues that pass the filter, grouped by id.
	 */
	public synchronized List<Supplement> getFilteredIssues(List<Issue> itemsToAdd,
			boolean forceRefresh, IssueFilter filter) {
		// When forceRefresh is false, a cached list is returned whatever filter and itemsToAdd are
		// passed. Only forceRefresh or a mutation that clears the cache makes it rebuild.
		if (forceRefresh)
			cachedLists.remove(Integer.valueOf(-1));
		else {
			if (cachedLists.containsKey(-1))
				return cachedLists.get(-1);
		}
		
		// Stored issues come before the given ones, and both go through the same filter. A null
		// filter takes everything.
		Vector<Issue> filterIssues = new Vector<Issue>();
		if (filter == null) {
			filterIssues.addAll(issues);
			filterIssues.addAll(itemsToAdd);
		} else {
			for (Issue feedItem: issues) {
				if (filter.accepts(feedItem)) {
					filterIssues.add(feedItem);
				}
			}
			for (Issue feedItem: itemsToAdd) {
				if (filter.accepts(feedItem)) {
					filterIssues.add(feedItem);
				}
			}
		}
		
		List<Supplement> grouped = groupIssues(filterIssues);
		cachedLists.put(-1, grouped);
		return grouped;
	}
	
	public synchronized boolean containsIssue(Issue issue) {
		if (issue == null)
			return false;
		return issueIds.contains(issue.getId());
	}
	
	public synchronized void ensureLoaded() {
		if (issues == null) {
			issues = new Vector<Issue>();
			load();
		}
	}
	
	/**
	 * Sorts the caller's list in place with Issue.COMPARATOR, then merges only adjacent entries
	 * with equal ids into one Supplement. For example, ids [5,5,7] give (5,5) and (7), and [5,5,5]
	 * gives (5,5) and (5).
	 */
	public List<Supplement> groupIssues(List<Issue> input) {
		Collections.sort(input, Issue.COMPARATOR);
		Vector<Supplement> out = new Vector<Supplement>();
		Iterator<Issue> iter = input.iterator();
		if (!iter.hasNext())
			return out;
		Issue last = iter.next();
		while (iter.hasNext()) {
			Issue curr = iter.next();
			if (last.getId() == curr.getId()) {
				out.add(new Supplement(last, curr));
				// After a pair, the next element becomes the new candidate. A null value means
				// nothing is left to emit after the loop.
				if (iter.hasNext())
					last = iter.next();
				else
					last = null;
			} else {
				out.add(new Supplement(last));
				last = curr;
			}
		}
		if (last != null) {
			out.add(new Supplement(last));
		}
		return out;
	}

	/**
	 * Saves only when the issue is found in the vector, and removes only its first match.
	 */
	public synchronized boolean removeIssue(Issue item) {
		if (!containsIssue(item))
			return false;
		clearCache();
		issueIds.remove(item.getId());
		for (int i = 0; i < issues.size(); i++) {
			if (issues.get(i).getId() == item.getId()) {
				issues.removeElementAt(i);
				save();
				return true;
			}
		}
		return false;
	}
	
	@Override
	public synchronized boolean load() {
		// When the primary file fails, the archive cache is tried before anything is parsed.
		boolean isOk = super.load();
		if (!isOk) {
			isOk = loadFrom(CacheFiles.getInstance().getArchCache());
		}
		if (isOk) {
			clearCache();
			// Issues and flags are cleared before reading. Pending ids are added to the existing
			// set.
			issues.clear();
			flaggedIds.clear();

			try { // load flags
				// Slot format: an int count followed by that many int ids. Any read error is
				// ignored and leaves the set partly filled.
				byte[] bytes = getBin(2);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					int feedItemId = in.readInt();
					flaggedIds.add(feedItemId);
				}
			} catch (Throwable t) {
				
			}
			try { // load pending
				byte[] bytes = getBin(3);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					int feedItemId = in.readInt();
					pendingIds.add(feedItemId);
				}
			} catch (Throwable t) {
				
			}
			byte[] bytes = getBin(1);
			// A missing issue slot counts as a successful load with an empty list.
			if (bytes == null)
				return true;
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			try {
				int count = in.readInt();
				for (int i = 0; i < count; ++i) {
					Issue feedItem = Issue.read(in);
					issues.add(feedItem);
					issueIds.add(feedItem.getId());
				}
			} catch (Throwable th) {
				// Issues read before the error stay in the list, but load reports failure.
				isOk = false;				
			}
		}
		return isOk;
	}




	/**
	 * Removes the first match for each id, then returns the result of save. An empty collection
	 * returns false without saving.
	 */
	public synchronized boolean removeIssues(Collection<Issue> allToDelete) {
		if (allToDelete.isEmpty())
			return false;
		clearCache();
		for (Issue toDelete : allToDelete) {
			int id = toDelete.getId();
			// a) remove from id set
			issueIds.remove(id);
			// b) search in issues and remove
			Iterator<Issue> iter = issues.iterator();
			while (iter.hasNext()) {
				if (iter.next().getId() == id) {
					iter.remove();
					break;
				}
			}
		}
		return save();
	}
	/** Flagged issues are marked for deletion. */
	public synchronized boolean isMarkedForDeletion(Issue item) {
		return flaggedIds.contains(item.getId());
	}

	/**
	 * Saves only when the id was actually flagged.
	 */
	public synchronized void unmarkForDeletion(Issue item) {
		if (flaggedIds.remove(item.getId()))
			save();
	}

	/**
	 * Saves only when the set was not empty and saveNow is true.
	 */
	public void clearPending(boolean saveNow) {
		boolean needDelete = !pendingIds.isEmpty();
		pendingIds.clear();
		if (needDelete && saveNow)
			save();
	}
	/**
	 * seen=true removes the id from pending and false adds it. Neither saves.
	 */
	public void markPending(Issue item, boolean seen) {
		if (seen)
			pendingIds.remove(item.getId());
		else
			pendingIds.add(item.getId());
	}
	public void updatePending(Collection<Issue> items, boolean seen) {
		for (Issue item: items)
			if (seen)
				pendingIds.remove(item.getId());
			else
				pendingIds.add(item.getId());
	}

	@Override
	public synchronized boolean save() {
		if (isSetBin(4)) {
			unsetBin(4);
		}
		try { // save flags
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream io = new DataOutputStream(out);
			
			io.writeInt(flaggedIds.size()); // count
			
			
			for (Integer feedItemId: flaggedIds) {
				io.writeInt(feedItemId);
			}
			setBin(2, out.toByteArray());
		} catch (Throwable t) {
			
		}
		try { // save pending
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream io = new DataOutputStream(out);
			
			io.writeInt(pendingIds.size()); // count
			
			
			for (Integer feedItemId: pendingIds) {
				io.writeInt(feedItemId);
			}
			setBin(3, out.toByteArray());
		} catch (Throwable t) {
			
		}		
		
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream io = new DataOutputStream(out);
			io.writeInt(issues.size()); // count
			for (int i = 0; i < issues.size(); ++i) {
				issues.get(i).write(io);
			}
			setBin(1, out.toByteArray());
		} catch (Throwable th) {
			return false;
		}
		return super.save();
	}

}
