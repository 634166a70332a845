package de.sollazo.weekliwebwidgets.download;

import java.io.Serializable;

/**
 * Texts and looks of the document browser: its messages and the download progress dialog.
 * A null text or colour (or a size of 0) keeps the app's default. Colours are "#RRGGBB" strings,
 * sizes are sp.
 */
public class WISDocumentBrowserConf implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fallbackErrorMessage;
    private String downloadErrorMessage;
    private String downloadFailedMessage;
    private String downloadCompleteMessage;

    private String backgroundColor;
    private String title;
    private String titleColor;
    private int titleSize;
    private String messageColor;
    private int messageSize;
    private String cancelText;
    private String cancelColor;
    private int cancelSize;
    private String progressColor;

    public String getFallbackErrorMessage() {
        return fallbackErrorMessage;
    }

    public String getDownloadErrorMessage() {
        return downloadErrorMessage;
    }

    public String getDownloadFailedMessage() {
        return downloadFailedMessage;
    }

    public String getDownloadCompleteMessage() {
        return downloadCompleteMessage;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public String getMessageColor() {
        return messageColor;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public String getCancelText() {
        return cancelText;
    }

    public String getCancelColor() {
        return cancelColor;
    }

    public int getCancelSize() {
        return cancelSize;
    }

    public String getProgressColor() {
        return progressColor;
    }
}
