/*
 * Mutable holder for one queued download: where to save it, under what file name, its URL and its
 * number. The save path is the directory and file name joined directly, so the directory needs its
 * own trailing separator.
 */
package de.sollazo.weekliwebwidgets.download;

public class DownloadItem {
    private String directory;
    private String fileName;
    private int index;
    private String url;

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    public int getIndex() {
        return index;
    }

    public String getUrl() {
        return url;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
