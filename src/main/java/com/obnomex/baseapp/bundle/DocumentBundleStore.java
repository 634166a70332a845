/*
 * Keeps the set of document bundles in a CacheFile, serialized into bin slot 1 as a count followed
 * by each bundle's own record. add, remove and a changed regional list each rewrite that slot. It
 * also drives downloads for whole bundles: each member not yet fully downloaded gets a download
 * handle observed by the bundle and is recorded in the file store. stopDownload halts those
 * handles, and copyFiles merges the regional folders into the main one.
 */
package com.obnomex.baseapp.bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.catalog.IssueStore;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.CacheFile;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.Download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DocumentBundleStore extends CacheFile {
    /**
     * Deduplicated through DocumentBundle.equals, so there is at most one bundle per main document
     * id.
     */
    List<DocumentBundle> bundles = new ArrayList<DocumentBundle>();

    public DocumentBundleStore(String filename, byte[] password) {
        super(filename, password);
        setHardwareEnc(true);
    }


    /**
     * A bundle whose main id is already stored is not added, and the existing one is kept. doSave
     * still writes the file either way.
     */
    private void addInternal(DocumentBundle bundle, boolean doSave) {
        if (bundle == null)
            return;

        if (!bundles.contains(bundle))
            bundles.add(bundle);

        if (doSave)
            save();
    }

    public void add(DocumentBundle bundle) {
        addInternal(bundle, true);
    }

    /**
     * Always saves and returns true, even for null or for a bundle that was not stored.
     */
    public boolean remove(DocumentBundle bundle) {
        if (bundle != null) {
            if (bundles.contains(bundle))
                bundles.remove(bundle);
        }

        save();
        return true;
    }

    /**
     * Returns the isFinished result of the last member that was not already in state 3, so earlier
     * members do not affect it. Returns false when every member was already downloaded.
     */
    public boolean download(DocumentBundle bundleDocument) {
        if (bundleDocument == null) {
            return false;
        }

        boolean downloadStarted = false;

        IssueStore issueStore = App.getInstance().getFileStore();
        for (Issue i : bundleDocument.getAllDocuments()) {

            CacheEntry ce = App.getInstance().getIssueDownloadTask(i);
            // state 3: document fully downloaded
            if (ce.getState() == 3)
                continue;

            Download dl = ce.openHandle(true);
            dl.addObserver(bundleDocument);
            issueStore.addIssue(i, true);
            issueStore.save();

            // Clears the deletion mark both for marked Issues and for Issues whose release date
            // counts as expired against the server date.
            if (issueStore.isMarkedForDeletion(i) ||
                    App.getInstance().getDatabase().isExpired(i.getReleaseDateFull(), ClientSettings.getInstance().getServerDate())) {
                issueStore.unmarkForDeletion(i);
            }

            if (ce.getState() != 3) {
                if (Issue.isOneFileZip(ce.getVariant()))
                    dl.addObserver(new PdfPPDService.PpdDownloadListener(ce.getDirectory(), i.getZipPattern(), i.getZipUrl(), App.getInstance().isSecureDownload(), false));

                downloadStarted = dl.isFinished();
                if (downloadStarted) {
                    App.getInstance().getStatisticsManager().markPending(i.getId(), !GlobalAppMonitor.isActive(), App.getInstance().getCurrentUnixTime());
                }
            }
        }

        return downloadStarted;
    }


    /**
     * Matches main documents only, so a regional Issue returns null here, unlike containsDocument.
     */
    public DocumentBundle findBundle(Issue doc) {
        for (DocumentBundle b : bundles) {
            if (b.getMainDocument().getId() == doc.getId())
                return b;
        }
        return null;
    }

    public boolean containsDocument(Issue document) {
        for (DocumentBundle b : bundles) {
            for (Issue i : b.getAllDocuments()) {
                if (i.getId() == document.getId())
                    return true;
            }
        }
        return false;
    }

    /**
     * Copies each regional's cache directory into a subfolder of the main document's directory,
     * named after the regional entry. The first IOException stops the loop, so the later regionals
     * are not copied.
     */
    public void copyFiles(DocumentBundle bundle) {
        System.currentTimeMillis();

        CacheEntry mainCe = App.getInstance().getIssueDownloadTask(bundle.getMainDocument());
        for (Issue i : bundle.getRegionalDocuments()) {
            CacheEntry regionalCe = App.getInstance().getIssueDownloadTask(i);
            try {
                org.apache.commons.io.FileUtils.copyDirectory(regionalCe.getDirectory(), new File(mainCe.getDirectory().getAbsolutePath() + "/" + regionalCe.getName()));
            } catch (IOException e) {
                break;
            }
        }
    }

    /**
     * Always returns true. Members already in state 3 are skipped; the others have a handle opened
     * and stopped.
     */
    public boolean stopDownload(DocumentBundle bundle) {
        if (bundle == null) {
            return true;
        }

        for (Issue i : bundle.getAllDocuments()) {
            CacheEntry ce = App.getInstance().getIssueDownloadTask(i);
            if (ce.getState() == 3)
                continue;

            Download dl = ce.openHandle(true);
            dl.stop();
        }


        return true;
    }

    /**
     * Makes the bundle's regional list match the given one in place. Example: current [A, B] and
     * given [B, C] removes A and appends C, giving [B, C]; the store is saved and true is
     * returned. Nothing is saved when nothing changed, and a null bundle returns false.
     */
    public boolean updateRegionals(DocumentBundle docBundle, List<Issue> regionalDocuments) {
        boolean saveDoc = false;
        if (docBundle != null) {
            //Check for deleted docs
            ListIterator<Issue> itr = docBundle.getRegionalDocuments().listIterator();
            Issue current = null;
            // Removing through the iterator lets the list shrink while it is being walked.
            while (itr.hasNext()) {
                current = itr.next();
                if (!regionalDocuments.contains(current)) {
                    itr.remove();
                    saveDoc = true;
                }
            }

            //Check for added docs
            for (Issue reg : regionalDocuments) {
                if (!docBundle.getRegionalDocuments().contains(reg)) {
                    docBundle.addRegional(reg);
                    saveDoc = true;
                }
            }
        }

        if (saveDoc) {
            save();
        }

        return saveDoc;
    }

    @Override
    public synchronized boolean load() {
        // Cleared first, so a failed load leaves the store empty rather than holding earlier
        // bundles.
        bundles.clear();
        if (!super.load())
            return false;

        try {
            DataInputStream in = null;
            byte bins[] = getBin(1);

            if (bins != null) {
                in = new DataInputStream(new ByteArrayInputStream(bins));
                int size = in.readInt();
                DocumentBundle tmp = null;
                for (int i = 0; i < size; i++) {
                    tmp = DocumentBundle.read(in);
                    // Bundles whose main document no longer resolves are dropped. The loop still
                    // continues because read has already consumed their record.
                    if (tmp != null)
                        bundles.add(tmp);
                }
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public synchronized boolean save() {
        boolean ok = false;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream out2 = new DataOutputStream(out);

            out2.writeInt(bundles.size());
            for (int i = 0; i < bundles.size(); i++)
                bundles.get(i).write(out2);

            byte[] bin = out.toByteArray();
            setBin(1, bin);
            ok = super.save();
        } catch (Throwable t) {
        }

        return ok;
    }


}
