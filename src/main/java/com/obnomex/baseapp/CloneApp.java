/*
 * Fixes BaseApp's configuration. Key and title come from AppConfig.Values; HTML fallback, extra
 * PDF, single region, login and automatic region are on, while widget, boarding and article mode
 * are off.
 */
package com.obnomex.baseapp;

public class CloneApp extends BaseApp {

    @Override
    public String getAppKey() {
        return AppConfig.Values.APP_KEY;
    }

    @Override
    public String getAppTitle() {
        return AppConfig.Values.APP_TITLE;
    }

    @Override
    public boolean allowsHtmlFallback() {
        return true;
    }

    @Override
    public boolean isAdditionalPdfEnabled() {
        return true;
    }

    @Override
    public boolean isSingleRegion() {
        return true;
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    @Override
    public boolean isWidgetEnabled() {
        return false;
    }

    @Override
    public boolean isAutoRegion() {
        return true;
    }

    @Override
    public boolean isBoardingSupported() {
        return false;
    }

    @Override
    public boolean isArticleModeEnabled() {
        return false;
    }
}
