/*
 * Finds grid-shaped groups of same-coloured cells in an image and appends each one as a Crossword
 * to the objects already detected. detect walks the staggered fractional scan points from
 * buildScanPoints, lets a CellScan grow a cell grid from each point, and gives grids with three or
 * more valid cells to the first CellGroup whose tryAdd accepts them, or starts a new group. Once a
 * group holds a consensus, a point inside its box ends the current row of points. Each group is
 * finally merged by vote and turned into a Crossword.
 */
package com.obnomex.pdf.cellscan;

import com.obnomex.pdf.interactive.DetectorSettings;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.crossword.PuzzleElement;
import java.util.ArrayList;
import java.util.List;

public class CellDetector extends PuzzleElement {

	public CellDetector(DetectorSettings pSettings) {
		super(pSettings);
	}

	/**
	 * Returns null if anything outside a single scan throws; a scan that throws is only printed,
	 * and that point is skipped.
	 */
	@Override
	public List<InteractiveObject> detect(final int[][] pImg, final List<InteractiveObject> pDetected) {
		try {
			ArrayList<InteractiveObject> retList = new ArrayList<>(pDetected);
			int w = pImg[0].length;
			int h = pImg.length;
			int numScanVert = type.getInt("numScanPointsVertical");
			int numScanHorz = type.getInt("numScanPointsHorizontal");
			double scanRadius = type.getDouble("scanRadius");
			double minBoxWidth = type.getDouble("minBoxWidth");
			float[][][] points = buildScanPoints();
			List<CellGroup> groups = new ArrayList<>();
			for (int y = 0; y < numScanVert; y++) {
				for (int x = 0; x < numScanHorz; x++) {
					float pX = points[y][x][0];
					float pY = points[y][x][1];
					CellScan scan = new CellScan(type, pImg, pX, pY, scanRadius, minBoxWidth);
					boolean matches = false;
					// matchesScan stays false until the group has cached its consensus, which
					// happens after it gains more than 20 members.
					for (int f = 0; f < groups.size(); f++) {
						CellGroup g = groups.get(f);
						if (g.matchesScan(scan)) {
							matches = true;
							break;
						}
					}
					// the rest of the row is skipped once a point lies in a known group
					if (matches) break;
					try {
						scan.scan();
						if (scan.getValidCount() > 2) {
							CellGroup newG = CellGroup.fromScan(scan);
							if (newG == null) break;
							boolean merged = false;
							for (int f = 0; f < groups.size(); f++) {
								CellGroup g = groups.get(f);
								merged = g.tryAdd(newG);
								if (merged) break;
							}
							if (!merged) groups.add(newG);
						}
					} catch (Throwable e) {
						System.out.println("EX: " + e.toString());
					}
				}
			}
			// Groups with fewer than five grids in total, or where no cell won enough votes, yield
			// no Crossword.
			for (int f = 0; f < groups.size(); f++) {
				CellGroup g = groups.get(f);
				CellGroup mrgd = g.merge();
				if (mrgd != null) {
					Crossword.Cell[][] cellGrid = new Crossword.Cell[mrgd.rows][mrgd.columns];
					for (int y = 0; y < mrgd.cells.length; y++) {
						for (int x = 0; x < mrgd.cells[y].length; x++) {
							ScanCell sCell = mrgd.cells[y][x];
							if (sCell != null) {
								Crossword.CellState iState = Crossword.CellState.INVALID;
								if (sCell.isValid()) iState = Crossword.CellState.EDITABLE;
								Crossword.Cell cell = new Crossword.Cell(iState, x, y, sCell.getLeft(),
									sCell.getTop(), sCell.getRight(), sCell.getBottom());
								cellGrid[y][x] = cell;
							}
						}
					}
					InteractiveObject crossword = new Crossword(w, h, cellGrid);
					// record the image resolution the cell coordinates are based on
					crossword.updateScale(w, h);
					retList.add(crossword);
				}
			}
			return retList;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Points are fractions of image width and height: (x+1)/xCount, shifted right by a tenth of a
	 * column on even rows, and (y+1)/yCount, shifted down by a quarter row on even columns; with 4
	 * columns, x=0 on row 0 gives 0.25 + 0.025 = 0.275. Rows are then reordered by stride div, so
	 * 6 rows and div 3 give 0, 3, 1, 4, 2, 5, and the first rows scanned spread over the height.
	 */
	public float[][][] buildScanPoints() {
		try {
			int xCount = type.getInt("numScanPointsHorizontal");
			int yCount = type.getInt("numScanPointsVertical");
			int div = type.getInt("divide");
			float[][][] points = new float[yCount][xCount][2];
			for (int y = 0; y < yCount; ++y) {
				for (int x = 0; x < xCount; ++x) {
					float wPer = 1f / (float) xCount;
					float hPer = 1f / (float) yCount;
					float offX = 0f;
					float offY = 0f;
					offX += wPer / 10f;
					offY += hPer / 4f;
					float pX = (x + 1) * wPer;
					float pY = (y + 1) * hPer;
					pX = pX + ((y & 1) == 0 ? offX : 0);
					pY = pY + ((x & 1) == 0 ? offY : 0);
					points[y][x][0] = pX;
					points[y][x][1] = pY;
				}
			}
			List<float[][]> pList = new ArrayList<>();
			for (int p = 0; p < div; p++) {
				for (int n = p; n < points.length; n += div){
					pList.add(points[n]);
				}
			}
			// pList holds the original row arrays, so overwriting points in place loses none of
			// them.
			for (int p = 0; p < points.length; p++) {
				points[p]=pList.get(p);
			}
			return points;
		} catch (Throwable e) {
			return null;
		}
	}

}
