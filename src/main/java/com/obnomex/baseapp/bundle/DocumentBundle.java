/*
 * Groups one main Issue with a list of regional Issues and treats them as a single downloadable
 * unit. It persists itself as a version int, the main Issue id and a JSON array of regional ids.
 * read turns those ids back into Issues by looking in the app preferences first and the file store
 * second. As a DownloadObserver it is attached to each member's download and posts a bundle event
 * once every member is fully downloaded.
 */
package com.obnomex.baseapp.bundle;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.Download;
import com.obnomex.util.download.DownloadObserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DocumentBundle implements DownloadObserver {
    /**
     * Never null: the default empty list is replaced only by a non-null constructor argument or by
     * parseRegionals, which always returns a list.
     */
    private List<Issue> regionalDocuments = new ArrayList<Issue>();
    private Issue mainDocument;

    private DocumentBundle() {
    }

    public DocumentBundle(Issue mainDocument, List<Issue> regionalDocuments) {
        this.mainDocument = mainDocument;
        if (regionalDocuments != null)
            this.regionalDocuments = regionalDocuments;
    }

    /**
     * Ids that resolve to no Issue, or whose lookup throws, are skipped. A JSON parse error ends
     * parsing and returns whatever was collected before it.
     */
    private static List<Issue> parseRegionals(String json) {
        List<Issue> regionals = new ArrayList<Issue>();

        try {
            JSONArray arr = new JSONArray(json);
            int id;
            Issue tmp = null;
            for (int i = 0; i < arr.length(); i++) {
                id = (int) arr.get(i);
                try {
                    tmp = App.getInstance().getAppState().getPrefs().findIssue(id);
                    if (tmp == null)
                        tmp = App.getInstance().getFileStore().findById(id);

                    if (tmp != null)
                        regionals.add(tmp);
                } catch (Throwable t) {
                }
            }
        } catch (JSONException e) {
        }

        return regionals;
    }


    /**
     * All three values are read before the lookup. Returning null for an unknown main id therefore
     * still leaves the stream at the start of the next record.
     */
    public static DocumentBundle read(DataInput in) throws IOException {
        DocumentBundle out = new DocumentBundle();
        in.readInt(); //Version
        int headerId = in.readInt();
        String regionals = in.readUTF();


        Issue mainDoc = App.getInstance().getAppState().getPrefs().findIssue(headerId);
        if (mainDoc == null) {
            mainDoc = App.getInstance().getFileStore().findById(headerId);
        }

        if (mainDoc == null) {
            return null;
        }

        out.mainDocument = mainDoc;
        out.regionalDocuments = parseRegionals(regionals);

        return out;
    }

    private String regionalsToJson() {
        JSONArray arr = new JSONArray();
        for (Issue i : regionalDocuments) {
            arr.put(i.getId());
        }

        return arr.toString();
    }


    public void addRegional(Issue document) {
        if (!regionalDocuments.contains(document)) {
            regionalDocuments.add(document);
        }
    }

    @Override
    public void onStateChanged(Download d) {
        if (isDownloaded()) {
            EventPoster.post("ev_document_bundle_downloaded", this);
            BaseApp.getInstance().onStateChanged(d);
        }
    }

    /**
     * Returns the main document first, then the regionals in stored order. A new list is built on
     * each call.
     */
    public List<Issue> getAllDocuments() {
        List<Issue> ret = new ArrayList<Issue>();
        ret.add(getMainDocument());
        ret.addAll(getRegionalDocuments());
        return ret;
    }

    /**
     * Equality uses the main document id only and ignores regionals. A bundle without a main
     * document equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (DocumentBundle.class != obj.getClass())
            return false;
        DocumentBundle other = (DocumentBundle) obj;
        if (getMainDocument() == null || other.getMainDocument() == null)
            return false;
        if (getMainDocument().getId() != other.getMainDocument().getId())
            return false;
        return true;
    }

    public Issue getMainDocument() {
        return mainDocument;
    }

    /**
     * Weights each member by its size, taken from the cache entry or from the Issue when the entry
     * reports 0. A finished member counts in full and an active one by its handle's progress/max.
     * Example: main 100 finished, regional 50 at 20 of 100 gives 100+10=110 of 150, so with
     * d.getMax() 1000 the result is 733.
     */
    public int getProgress(Download d) {
        int totalAmount = 0;
        int downloadProgress = 0;
        long docSize = 0;
        for (Issue i : getAllDocuments()) {
            CacheEntry ce = App.getInstance().getIssueDownloadTask(i);
            docSize = ce.getSize();
            if (docSize == 0)
                docSize = i.getSize();

            totalAmount += docSize;
            // state 3: document fully downloaded
            if (ce.getState() == 3)
                downloadProgress += docSize;
            else {
                if (ce.getHandle() != null && ce.getHandle().getProgress() != 0) {
                    // The compound += narrows the double product back into the int total, dropping
                    // the fraction for each member.
                    downloadProgress += docSize * ((double) ce.getHandle().getProgress() / ce.getHandle().getMax());
                }
            }
        }

        // If every size is 0, 0/0.0 is NaN and the int cast yields 0.
        return (int) (downloadProgress / (double) totalAmount * d.getMax());
    }

    public List<Issue> getRegionalDocuments() {
        return regionalDocuments;
    }

    public boolean isDownloaded() {
        for (Issue i : getAllDocuments()) {
            if (App.getInstance().getIssueDownloadTask(i).getState() != 3)
                return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any member's file-store entry reports changes, without checking the
     * later members.
     */
    public boolean hasUpdates() {
        for (Issue i : getAllDocuments()) {
            Supplement bundleI = App.getInstance().getFileStore().buildEntry(i);
            if (bundleI.hasChanges())
                return true;
        }
        return false;
    }

    /**
     * The layout must match read: version, main id, then the regional ids as JSON text.
     * mainDocument must be non-null here.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(1);    //Version
        out.writeInt(mainDocument.getId());
        out.writeUTF(regionalsToJson());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DocumentBundle");
        b.append(" ");
        b.append("mainDocument id: ");
        b.append(mainDocument.getId());
        b.append(" ");
        b.append("regionalsDocument size: ");
        b.append(regionalDocuments.size());
        for (int i = 0; i < regionalDocuments.size(); i++) {
            b.append(" ");
            b.append("regionalDocument: " + i + " pdfId: " + regionalDocuments.get(i).getId());
        }

        return b.toString();
    }
}
