package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfTextRect;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches the word index that comes with an issue: WordIndex.json in the PDF directory, keyed
 * like PagesMap.json by the 1-based page ("1".."n"), each page holding its size and its words with
 * their boxes in page units: {"1": {"Width": 595, "Height": 842, "Words": [["word", left, top,
 * right, bottom], ...]}, ...}.
 */
public class WordIndexSearchProvider implements SearchProvider {
    public static final String INDEX_FILE = "WordIndex.json";

    protected final File indexFile;
    protected final PdfDocument document;
    protected List<List<PdfTextRect>> pages;
    protected SearchTask current;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public WordIndexSearchProvider(File pdfDir, PdfDocument document) {
        this.indexFile = new File(pdfDir, INDEX_FILE);
        this.document = document;
    }

    @Override
    public boolean isAvailable() {
        return indexFile.isFile();
    }

    @Override
    public synchronized SearchTask startSearch(final String query, final SearchListener listener) {
        cancel();
        if (!isAvailable() || query == null)
            return null;
        final SearchTask task = new SearchTask(query);
        current = task;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    search(task, listener);
                } catch (Throwable t) {
                }
                if (!task.isCancelled())
                    listener.onSearchFinished(task);
            }
        });
        return task;
    }

    @Override
    public synchronized void cancel() {
        if (current != null)
            current.cancel();
        current = null;
    }

    protected void search(SearchTask task, SearchListener listener) throws Exception {
        List<List<PdfTextRect>> index = loadIndex();
        String needle = task.getQuery().toLowerCase(Locale.ROOT);
        for (int i = 0; i < index.size() && !task.isCancelled(); i++) {
            PagePart page = document.getPart(i);
            for (PdfTextRect word : index.get(i)) {
                int start = word.text.toLowerCase(Locale.ROOT).indexOf(needle);
                if (start < 0)
                    continue;
                if (task.isCancelled())
                    return;
                listener.onSearchResult(task, new SearchResult(page, word, start, start + needle.length()));
            }
        }
    }

    protected synchronized List<List<PdfTextRect>> loadIndex() throws Exception {
        if (pages != null)
            return pages;
        JSONObject root = new JSONObject(FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8));
        List<List<PdfTextRect>> result = new ArrayList<>();
        int count = Math.min(root.length(), document.getPageCount());
        for (int i = 0; i < count; i++) {
            List<PdfTextRect> words = new ArrayList<>();
            JSONObject page = root.optJSONObject(Integer.toString(i + 1));
            if (page != null) {
                float width = (float) page.getDouble("Width");
                float height = (float) page.getDouble("Height");
                JSONArray list = page.getJSONArray("Words");
                int offset = 0;
                for (int j = 0; j < list.length(); j++) {
                    JSONArray w = list.getJSONArray(j);
                    String text = w.getString(0);
                    words.add(new PdfTextRect(text, offset, width, height, (float) w.getDouble(1), (float) w.getDouble(2), (float) w.getDouble(3), (float) w.getDouble(4)));
                    offset += text.length() + 1;
                }
            }
            result.add(words);
        }
        pages = result;
        return pages;
    }
}
