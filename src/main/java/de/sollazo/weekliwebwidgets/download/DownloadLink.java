/*
 * Input pair for one requested download: the source URL and the directory its file should be saved
 * into.
 */
package de.sollazo.weekliwebwidgets.download;

public class DownloadLink {
    private String directory;
    private String url;

    public String getDirectory() {
        return directory;
    }

    public String getUrl() {
        return url;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
