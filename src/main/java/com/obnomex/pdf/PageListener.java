/*
 * Callback told about a page update with a tile and a boolean flag.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.TileManager.Tile;

public interface PageListener {

	public void onPageUpdated(Tile tile, boolean partialAccepted);
}
