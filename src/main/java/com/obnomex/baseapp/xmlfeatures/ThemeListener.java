/*
 * Callbacks that report a theme as loading or loaded, and the start of a refresh.
 */
package com.obnomex.baseapp.xmlfeatures;

public interface ThemeListener {

    void onThemeLoading(Bookmark theme);

    void onThemeLoaded(Bookmark theme);

    void onRefreshStarted();
}
