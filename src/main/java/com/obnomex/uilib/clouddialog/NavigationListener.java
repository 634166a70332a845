/*
 * Marker type that NavigationViewContainer stores as its navigation listener.
 */
package com.obnomex.uilib.clouddialog;

public interface NavigationListener {
}
