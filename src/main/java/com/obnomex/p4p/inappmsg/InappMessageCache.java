/*
 * Keeps a bounded, id-ordered list of in-app messages and persists it in binary slot 1 of the
 * underlying CacheFile. add evicts the smallest-id messages, deleting their folders, until the new
 * one fits, then sorts by descending id. load and save write the list as a count followed by each
 * message's stream form. The pending and dismissed views filter the same list by its confirmed and
 * synced flags, and bumpMessage moves a resendable message to the end.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.CacheFile;
import com.obnomex.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Local message-cache model
 */
class InappMessageCache extends CacheFile {

    /**
     * Upper bound on cached messages; add evicts until the list, counting the new message, fits
     * within it.
     */
    private final int capacity;

    InappMessageCache(String filepath, byte[] key, int max) {
        super(filepath, key);
        setHardwareEnc(true);
        this.capacity = max;
    }

    /**
     * Picks the smallest id, keeping the first one found on ties, and deletes its folder along
     * with the entry; an empty list is left as is.
     */
    private void evictLowestPriority() {
        InappMessage lowPriority = null;
        for (InappMessage msg : messages) {
            if (lowPriority == null || lowPriority.getId() > msg.getId()) lowPriority = msg;
        }

        if (lowPriority != null) {
            messages.remove(lowPriority);  // Evicted
            FileUtils.deleteDirectory(lowPriority.getFolder(), true);
        }
    }

    /**
     * With capacity 3 and three cached messages, one is evicted first so the list ends at three;
     * the sort then puts the highest id first.
     */
    void add(InappMessage msg) {
        while (messages.size() + 1 > capacity) evictLowestPriority();
        messages.add(msg);
        Collections.sort(messages, PRIORITY_ORDER);
    }

    boolean contains(InappMessage msg) {
        return messages.contains(msg);
    }


    // Setup ----------------------------------------------------------------------------------------------------------
    private List<InappMessage> messages = new ArrayList<>();

    /**
     * Returns the live list, not a copy; clear swaps in a new list, so a list obtained earlier
     * stops tracking the cache.
     */
    List<InappMessage> getMessages() {
        return messages;
    }

    @Override
    public void clear() {
        messages = new ArrayList<>();
        save();
    }

    List<InappMessage> getPending() {
        List<InappMessage> list = new ArrayList<>();
        for (InappMessage msg : messages) {
            if (!msg.isConfirmed()) list.add(msg);
        }

        return list;
    }

    List<InappMessage> getDismissed() {
        List<InappMessage> list = new ArrayList<>();
        for (InappMessage msg : messages) {
            if (msg.isConfirmed() && !msg.isSynced()) list.add(msg);
        }

        return list;
    }

    /**
     * Bump the priority so message will be re-listen again
     * @param msg message to redo
     * @return {@code true} if the cached message may be resent and was moved to the end
     */
    boolean bumpMessage(InappMessage msg) {
        int idx = messages.indexOf(msg);
        if (idx < 0) return false;

        // The resend interval comes from the cached entry, but the argument is what gets appended;
        // no re-sort follows, so it stays last until the next add or load.
        InappMessage ex = messages.get(idx);
        int hoursAfter = ex.getResendAfterHours();
        if (hoursAfter <= 0) {
            // No re-trigger
            return false;
        }

        // Move priority to end to process
        messages.remove(idx);
        messages.add(msg);
        return true;
    }

    /**
     * Descending id: comparing ids 3 and 7 gives 7 - 3 = 4, so 7 sorts first.
     */
    static final Comparator<InappMessage> PRIORITY_ORDER = new Comparator<InappMessage>() {
        @Override
        public int compare(InappMessage msg1, InappMessage msg2) {
            return msg2.getId() - msg1.getId();
        }
    };

    // Cache Impl -----------------------------------------------------------------------------------------------------

    @Override
    public synchronized boolean load() {
        // Cleared first, so a failed load leaves no stale entries, though messages read before a
        // failure remain.
        messages.clear();
        if (!super.load()) return false;

        try {
            // Slot 1 holds an int count followed by that many serialized messages; an absent slot
            // loads as an empty list and still returns true.
            byte[] bin = getBin(1);
            if (bin != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin));
                int len = in.readInt();
                for (int i = 0; i < len; i++) {
                    messages.add(new InappMessage(in));
                }
            }
            Collections.sort(messages, PRIORITY_ORDER);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(messages.size());
            for (InappMessage m : messages) m.writeToStream(out);

            setBin(1, bout.toByteArray());
            return super.save();
        } catch (Throwable t) {
            return false;
        }
    }

}
