/*
 * Clusters cell grids from separate scans that describe the same table, then combines them by
 * vote. fromScan wraps a scan's trimmed grid together with the pixel bounding box of its cell
 * centres. tryAdd accepts another grid of equal dimensions when enough valid cells line up. merge
 * builds a consensus grid once at least five grids are held. After more than 20 members the
 * consensus is cached in merged, and from then on matchesScan reports scan points that fall inside
 * its box.
 */
package com.obnomex.pdf.cellscan;

import java.util.ArrayList;
import java.util.List;

public class CellGroup {
	// group analyze
	// find matching grid size
	// find dimensions of cell
	protected int rows;
	protected int columns;
	protected ScanCell[][] cells;
	/**
	 * Pixel bounding box of the cell centres; merge averages these boxes across all grids.
	 */
	protected int minX;
	protected int minY;
	protected int maxX;
	protected int maxY;
	/**
	 * Shared tuning: tryAdd needs centres within tolerancePx and a matchRatio share of agreeing
	 * cells, and merge needs a voteFraction share of the grids, but at least two, to vote for a
	 * cell.
	 */
	protected static int tolerancePx = 2;
	protected static float matchRatio = 0.80f;
	protected static float voteFraction = 0.20f;
	protected int imageWidth;
	protected int imageHeight;
	protected List<CellGroup> members = new ArrayList<>();
	protected CellGroup merged = null;

	protected CellGroup() {
	}

	private boolean containsPoint(int pX, int pY) {
		if (pX < minX) return false;
		if (pX > maxX) return false;
		if (pY < minY) return false;
		if (pY > maxY) return false;
		return true;
	}

	public static CellGroup fromScan(CellScan pScan) {
		if (pScan.getValidCount() < 3) return null;
		CellGroup g = new CellGroup();
		g.imageWidth = pScan.width;
		g.imageHeight = pScan.height;
		g.cells = pScan.getCells();
		g.rows = g.cells.length;
		g.columns = g.cells[0].length;
		// min starts at the image size and max at zero, so the first non-null cell sets both;
		// invalid cells widen the box as well.
		g.minX = pScan.width;
		g.minY = pScan.height;
		for (int y = 0; y < g.rows; y++) {
			for (int x = 0; x < g.columns; x++) {
				ScanCell cell = g.cells[y][x];
				if (cell == null) continue;
				if (cell.getCenterX() < g.minX) g.minX = cell.getCenterX();
				if (cell.getCenterX() > g.maxX) g.maxX = cell.getCenterX();
				if (cell.getCenterY() < g.minY) g.minY = cell.getCenterY();
				if (cell.getCenterY() > g.maxY) g.maxY = cell.getCenterY();
			}
		}
		return g;
	}

	public boolean matchesScan(CellScan pScan) {
		if(merged==null) return false;
		return merged.containsPoint(pScan.scanX, pScan.scanY);
	}

	public ScanCell[][] getCells() {
		return cells;
	}

	public CellGroup merge() {
		List<CellGroup> allGroups = new ArrayList<>();
		allGroups.add(this);
		allGroups.addAll(members);
		if(allGroups.size()<5) return null;
		// Example: 5 grids give round(1.0) = 1, which is raised to 2; 22 grids give round(4.4) =
		// 4.
		int votesRequired = Math.max(Math.round(voteFraction * allGroups.size()), 2);
		CellGroup merged = new CellGroup();
		merged.cells = new ScanCell[rows][columns];
		merged.minX = 0;
		merged.minY = 0;
		merged.maxX = 0;
		merged.maxY = 0;
		int cnt = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				int votes = 0;
				ScanCell takeThis = null;
				// All grids share rows and columns because tryAdd rejects other sizes; the kept
				// cell comes from the grid that casts the deciding vote.
				for (int f = 0; f < allGroups.size(); f++) {
					CellGroup g = allGroups.get(f);
					takeThis = g.cells[y][x];
					if (takeThis != null && takeThis.isValid()) {
						votes++;
						if (votes >= votesRequired) {
							merged.cells[y][x] = takeThis;
							cnt++;
							break;
						}
					}
				}
			}
		}
		if(cnt==0) return null;
		for (int f = 0; f < allGroups.size(); f++) {
			CellGroup from = allGroups.get(f);
			merged.minX += (from.minX);
			merged.minY += (from.minY);
			merged.maxX += (from.maxX);
			merged.maxY += (from.maxY);
		}
		// Integer division truncates the averaged box.
		merged.minX /= (allGroups.size());
		merged.minY /= (allGroups.size());
		merged.maxX /= (allGroups.size());
		merged.maxY /= (allGroups.size());
		merged.imageWidth = imageWidth;
		merged.imageHeight = imageHeight;
		merged.rows = rows;
		merged.columns = columns;
		return merged;
	}

	public boolean tryAdd(CellGroup pGroup) {
		ScanCell[][] grid = pGroup.getCells();
		if (grid.length != rows) return false;
		if (grid[0].length != columns) return false;
		int matches = 0;
		int tot = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				ScanCell c1 = cells[y][x];
				ScanCell c2 = grid[y][x];
				if (c1 == null && c2 == null) continue;
				if (c1 == null || c2 == null) continue;
				// Only positions filled in both grids count: tot counts those where at least one
				// cell is valid, and matches counts those where both are valid with centres within
				// tolerancePx.
				if (c1.isValid() || c2.isValid()) tot++;
				int dX = Math.abs(c1.getCenterX() - c2.getCenterX());
				int dY = Math.abs(c1.getCenterY() - c2.getCenterY());
				if (c1.isValid() && c2.isValid() && dX <= tolerancePx && dY <= tolerancePx) {
					matches++;
				}
			}
		}
		// Example: 8 matches of 10 gives 0.8 and is accepted; a tot of zero gives NaN, which fails
		// the comparison and rejects the grid.
		float ratio = matches / (float) tot;
		if (ratio >= matchRatio) {
			members.add(pGroup);
			// merge() may return null, in which case a later add tries again.
			if (members.size() > 20 && merged == null) {
				merged = merge();
			}
			return true;
		}
		return false;
	}

}
