/*
 * Merges two versions of an issue. The version with the newer PDF timestamp becomes the base, and
 * the newer of each media timestamp is laid on top. Flags record which kinds of timestamp
 * differed; clearChanges resets them.
 */
package com.obnomex.p4p.catalog;

// merged view of two versions of an issue that records which parts changed
public class Supplement extends Issue {

    protected boolean dateChanged = false;
    protected boolean textChanged = false;
    protected boolean mediaChanged = false;
    protected boolean changed = false;

    public Supplement(Issue d) {
        copyFrom(d);
    }

    /**
     * If nd's PDF is newer, diff is negative and nd becomes the base, yet pd's media timestamps
     * still win where they are newer.
     */
    public Supplement(Issue pd, Issue nd) {
        long diff = pd.pdfUpdate.getTime() - nd.pdfUpdate.getTime();
        if (diff != 0) {
            changed = true;
            dateChanged = true;
            if (diff <= 0) copyFrom(nd);
            else copyFrom(pd);
        } else {
            // With equal PDF timestamps pd is kept unless it lacks the release date string, which
            // readFrom never fills.
            if (pd.releaseDateFullStr == null)
                copyFrom(nd);
            else
                copyFrom(pd);
        }

        diff = pd.mediaJsonUpdate.getTime() - nd.mediaJsonUpdate.getTime();
        if (diff != 0) {
            changed = true;
            mediaChanged = true;
            mediaJsonUpdate = (diff > 0) ? pd.mediaJsonUpdate
                    : nd.mediaJsonUpdate;
        }

        diff = pd.mediaUpdate.getTime() - nd.mediaUpdate.getTime();
        if (diff != 0) {
            changed = true;
            mediaChanged = true;
            // mediaSize is taken from the same version as the newer mediaUpdate.
            if (diff > 0) {
                mediaUpdate = pd.mediaUpdate;
                mediaSize = pd.mediaSize;
            } else {
                mediaUpdate = nd.mediaUpdate;
                mediaSize = nd.mediaSize;
            }
        }
    }

    public boolean hasChanges() {
        return changed;
    }

    /**
     * The PDF of the two versions differs, so the newer one is still to be fetched online.
     */
    public boolean isOnlineOnly() {
        return dateChanged;
    }

    public void markForUpdate() {
        changed = true;
    }

    public void clearChanges() {
        changed = false;
        dateChanged = false;
        textChanged = false;
        mediaChanged = false;
    }
}
