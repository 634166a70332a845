/*
 * Grows a grid of same-coloured cells outward from a single scan point in an image. The
 * constructor converts fractional coordinates into pixels. scan() sizes a start cell inside a
 * square window around the point, probes its eight neighbours one cell size away, and then expands
 * breadth-first from every valid cell into free grid slots, using the average cell size as the
 * step. The result is the grid trimmed to the bounding box of valid cells, read with getCells(),
 * plus the number of valid cells found.
 */
package com.obnomex.pdf.cellscan;

import com.obnomex.pdf.interactive.DetectorSettings;
import java.util.ArrayList;

public class CellScan {
	final int[][] image;
	final int height;
	final int width;
	final double scanXf;
	final double scanYf;
	final double radiusF;
	final double minBoxWidthF;
	final DetectorSettings settings;
	final int scanX;
	final int scanY;
	final int radius;
	final int minBoxWidth;
	/**
	 * Stays null until scan() finds a valid start cell; after that it holds the trimmed grid,
	 * whose slots may be null or hold invalid cells.
	 */
	ScanCell[][] cells;
	int cellCounter = 0;
	int validCount = 0;

	public CellScan(DetectorSettings pSettings, final int[][] pImg, final float pScanXf, final float pScanYf,
			final double pRadiusF, final double pMinBoxWidthF) {
		settings = pSettings;
		image = pImg;
		height = pImg.length;
		width = pImg[0].length;
		scanXf = pScanXf;
		scanYf = pScanYf;
		radiusF = pRadiusF;
		minBoxWidthF = pMinBoxWidthF;
		scanX = (int) Math.round(scanXf * (double) width);
		scanY = (int) Math.round(scanYf * (double) height);
		if (width > height) {
			int max = width / 2;
		}
		// Radius and minimum box width both scale with image width; radiusF 0.02 on a
		// 1000-pixel-wide image gives 20.
		radius = (int) Math.round(radiusF * (double) width);
		minBoxWidth = (int) Math.round(minBoxWidthF * (double) width);
	}

	public ScanCell[][] getCells() {
		return cells;
	}

	public int getValidCount() {
		return validCount;
	}

	public void scan() throws Exception {
		int l = 0, t = 0;
		l = scanX - radius;
		t = scanY - radius;
		// Side of the start window, twice the radius, centred on the scan point.
		int r = radius + radius;

		DominantColors colors1 = new DominantColors(image, l, t, r, r,
				settings.getDouble("startCellMinBgMainColorCoverage"),
				settings.getDouble("startCellMinBgColorTotalCoverage"),
				settings.getInt("startCellMainBgColorTolerance"));
		ScanCell start = new ScanCell(cellCounter++, image, colors1, scanX, scanY, r, r,
				settings.getDouble("startCellMinStepBgCoverage"),
				settings.getDouble("startCellMinTotalBgCoverage"));
		// If the start cell is too small, too large or poorly covered, cells stays null and
		// validCount stays 0.
		if (start.checkSize(minBoxWidth)) {
			validCount = 1;
			int w = start.getWidth();
			int h = start.getHeight();
			int totW = start.getWidth();
			int totH = start.getHeight();
			int cx = start.getCenterX();
			int cy = start.getCenterY();
			// safeW is 75% of the shorter side and maxW is 112.5% of the longer side: w 40 and h
			// 36 give safeW 27 and maxW 45.
			int safeW = Math.min(w, h);
			safeW = safeW - (safeW >> 2);
			int maxW = Math.max(w, h);
			maxW = maxW + (maxW >> 3);
			// Index 0 is the start cell; indices 1 to 8 walk clockwise around it, beginning at the
			// top-left neighbour.
			int[] seedX = new int[] { 0, -1, 0, 1, 1, 1, 0, -1, -1 };
			int[] seedY = new int[] { 0, -1, -1, -1, 0, 1, 1, 1, 0 };
			ScanCell[] cells = new ScanCell[9];
			cells[0] = start;
			for (int c = 1; c < 9; c++) {
				int x = cx + (w * seedX[c]);
				int y = cy + (h * seedY[c]);
				DominantColors colors = new DominantColors(image, x - (w >> 1), y - (h >> 1), safeW, safeW,
						settings.getDouble("nextCellMinBgMainColorCoverage"),
						settings.getDouble("nextCellMinBgColorTotalCoverage"), (settings
								.getInt("nextCellMainBgColorTolerance")));
				ScanCell cell = new ScanCell(cellCounter++, image, colors, x, y, maxW, maxW,
						settings.getDouble("nextCellMinStepBgCoverage"),
						settings.getDouble("nextCellMinTotalBgCoverage"));
				cells[c] = cell;
				if (cell.validateSize(safeW)) {
					validCount++;
					totW += cell.getWidth();
					totH += cell.getHeight();
				}
			}
			// validCount is at least 1 because the start cell counts, so the division is defined;
			// invalid neighbours do not affect the averages.
			int avgWIdth = totW / validCount;
			int avgHeight = totH / validCount;
			// Leaves room for about width/avgWidth cells on each side of the centre slot; width
			// 1000 and an average of 40 give 51 columns, with the start at index 25.
			int gW = (width * 2) / avgWIdth + 1;
			int gH = (height * 2) / avgHeight + 1;
			ScanCell[][] grid = new ScanCell[gH][gW];
			int gyStart = gH >> 1;
			int gxStart = gW >> 1;
			ArrayList<ScanCell> untested = new ArrayList<ScanCell>();
			int minX = gxStart;
			int maxX = gxStart;
			int minY = gyStart;
			int maxY = gyStart;
			// Invalid neighbours still take their slot so they are never probed again, but only
			// valid ones widen the bounds and are queued; the start is not queued because its
			// neighbours were just probed.
			for (int c = 0; c < 9; c++) {
				int gX = gxStart + seedX[c];
				int gY = gyStart + seedY[c];
				cells[c].setGridPosition(gX, gY);
				grid[gY][gX] = cells[c];
				if (cells[c].isValid()) {
					if (gY > maxY) maxY = gY;
					if (gY < minY) minY = gY;
					if (gX < minX) minX = gX;
					if (gX > maxX) maxX = gX;
					if (c > 0) untested.add(cells[c]);
				}
			}
			// Each pass handles the cells that became valid in the previous pass; the loop ends
			// because each grid slot is filled at most once.
			while (!untested.isEmpty()) {
				int s = untested.size();
				ScanCell[] currentUntested = new ScanCell[s];
				untested.toArray(currentUntested);
				untested.clear();
				for (int c = 0; c < s; c++) {
					ScanCell current = currentUntested[c];
					for (int n = 1; n < 9; n++) {
						int newX = current.getGridX() + seedX[n];
						int newY = current.getGridY() + seedY[n];
						if (grid[newY][newX] == null) {
							// Steps from the current cell's measured centre rather than from a
							// fixed lattice, so probe positions follow the actual cell centres.
							int x = current.getCenterX() + seedX[n] * avgWIdth;
							int y = current.getCenterY() + seedY[n] * avgHeight;

							DominantColors colors = new DominantColors(image, x - (avgWIdth >> 1),
									y - (avgHeight >> 1), safeW, safeW,
									settings.getDouble("nextCellMinBgMainColorCoverage"),
									settings.getDouble("nextCellMinBgColorTotalCoverage"),
									(settings.getInt("nextCellMainBgColorTolerance")));

							ScanCell cell = new ScanCell(cellCounter++, image, colors, x, y, maxW, maxW,
									settings.getDouble("nextCellMinStepBgCoverage"),
									settings.getDouble("nextCellMinTotalBgCoverage"));
							grid[newY][newX] = cell;
							cell.setGridPosition(newX, newY);
							if (cell.validateSize(safeW)) {
								validCount++;
								if (newY > maxY) maxY = newY;
								if (newY < minY) minY = newY;
								if (newX < minX) minX = newX;
								if (newX > maxX) maxX = newX;
								untested.add(cell);
							}
						}
					}
				}
			}
			// now we have the grid field populated
			this.cells = new ScanCell[maxY + 1 - minY][maxX + 1 - minX];
			int h2 = maxY + 1 - minY;
			int w2 = maxX + 1 - minX;
			// Copies the window from (minX, minY) to (maxX, maxY) of the working grid, so row 0 of
			// cells is the topmost row that holds a valid cell.
			for (int y = 0; y < h2; y++) {
				for (int x = 0; x < w2; x++) {
					this.cells[y][x] = grid[y + minY][x + minX];
				}
			}
		}

	}

	@Override
	public String toString() {
		return "CWScan [mImg=" + image[0].length + "x" + image.length + ", mScanXf=" + scanXf + ", mScanYf="
				+ scanYf + ", mRadiusF=" + radiusF + ", mMinBoxWidthF=" + minBoxWidthF + ", x=" + scanX + ", y="
				+ scanY + ", r=" + radius + ", minBoxW=" + minBoxWidth + "]";
	}
}
