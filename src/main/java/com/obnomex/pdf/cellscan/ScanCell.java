package com.obnomex.pdf.cellscan;

/**
 * A candidate grid cell grown outward from a seed point over pixels of the selected dominant
 * colors; its bounds are in image pixels.
 */
public class ScanCell {

	protected boolean valid;

	protected float coverage = 0f;
	protected int index;
	protected int seedX;
	protected int seedY;

	protected int maxWidth;
	protected int maxHeight;
	protected float minCoverage;

	protected int left;
	protected int top;
	protected int width;
	protected int height;

	protected int gridX;
	protected int gridY;

	/**
	 * Create a cell by extracting color at seed point. Start from a size of 3x3 and attempt to increase in all 4
	 * directions by one until either coverage cannot be kept above minimum or cell is larger then given max
	 * width/height.
	 */
	ScanCell(int index, final int[][] pImg, final DominantColors pColors, int seedX, int seedY, int maxWidth,
			int maxHeight, double minStepCoverage, double minTotalCoverage) {
		this.index = index;
		if (index == 43) this.seedX = -1;
		this.seedX = seedX;
		this.seedY = seedY;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.minCoverage = (float) minTotalCoverage;
		this.left = seedX - 1;
		this.top = seedY - 1;
		this.width = 3;
		this.height = 3;

		this.coverage = pColors.selectedFraction(pImg, this.left, this.top, this.width, this.height);
		// if the original coverage was not good enough already, there is no point in attempting to increase size of
		// this cell.
		if (coverage < 1f) return;
		// The sides are tried in turn right, bottom, left, top; f % 4 picks the side. Eight
		// failures in a row (two full rounds) end the growth, and any success resets the count.
		int f = 0;
		int errCnt = 0;
		int maxRetries = 8;
		// This caps the attempts. For example, maxWidth = maxHeight = 20 gives 80 steps, which is
		// 20 rounds of four sides.
		int numLoops = (this.maxWidth + this.maxHeight) * 2;
		while (f < numLoops && errCnt < maxRetries) {
			switch (f % 4) {
			case 0:
				float r1 = pColors.selectedFraction(pImg, this.left + this.width, this.top, 1, this.height);
				// The NaN comparison is always false, but !(r >= min) still counts a NaN fraction
				// as a failure.
				if (r1 == Float.NaN || !(r1 >= minStepCoverage)) errCnt++;
				else {
					errCnt = 0;
					this.width++;
				}
				break;
			case 1:
				float r2 = pColors.selectedFraction(pImg, this.left, this.top + this.height, this.width, 1);
				if (r2 == Float.NaN || !(r2 >= minStepCoverage)) errCnt++;
				else {
					errCnt = 0;
					this.height++;
				}
				break;
			case 2:
				float r3 = pColors.selectedFraction(pImg, this.left - 1, this.top, 1, this.height);
				if (r3 == Float.NaN || !(r3 >= minStepCoverage)) errCnt++;
				else {
					errCnt = 0;
					this.width++;
					// Growing to the left moves the left edge as well as widening, so the right
					// edge stays where it was.
					this.left--;
				}
				break;
			case 3:
				float r4 = pColors.selectedFraction(pImg, this.left, this.top - 1, this.width, 1);
				if (r4 == Float.NaN || !(r4 >= minStepCoverage)) errCnt++;
				else {
					errCnt = 0;
					this.height++;
					this.top--;
				}
				break;
			}
			// Growth stops as soon as one dimension passes its maximum. A cell that stops this way
			// fails checkSize and validateSize.
			if (this.width > this.maxWidth || this.height > this.maxHeight) break;
			f++;
		}

		coverage = pColors.selectedFraction(pImg, this.left, this.top, this.width, this.height);

		// With width 20 the center probe starts 5 pixels left of center and is 11 pixels wide
		// ((smallW << 1) + 1).
		int smallW = (width / 4);
		int smallH = (height / 4);
		// minCoverage is the minimum total coverage given to the constructor.
		if (coverage < minCoverage) return;
		float smallC = pColors.selectedFraction(pImg, getCenterX() - smallW, getCenterY() - smallH, (smallW << 1) + 1,
				(smallH << 1) + 1);
		// The center region has to be almost fully covered. Otherwise coverage is zeroed, which
		// only matters if minCoverage is above 0.
		if (smallC < 0.99f) this.coverage = 0f;
	}

	public int getCenterX() {
		return left + (width >> 1);
	}

	public int getCenterY() {
		return top + (height >> 1);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return left + width;
	}

	public int getTop() {
		return top;
	}

	public int getBottom() {
		return top + height;
	}

	/**
	 * The offset of the seed point from the center, relative to the cell width.
	 */
	public float getRelativeOffsetX() {
		return Math.abs(seedX - getCenterX()) / (float) getWidth();
	}

	/**
	 * The offset of the seed point from the center, relative to the cell height.
	 */
	public float getRelativeOffsetY() {
		return Math.abs(seedY - getCenterY()) / (float) getHeight();
	}

	/**
	 * Records validity from size and coverage only. Unlike validateSize, it does not check whether
	 * the cell is centered on its seed.
	 */
	public boolean checkSize(int tgtSize) {
		valid = (this.width >= tgtSize && this.height >= tgtSize && this.coverage >= minCoverage
				&& this.width <= maxWidth && this.height <= maxHeight);
		return valid;
	}

	public boolean validateSize(int tgtSize) {
		valid = (this.width >= tgtSize && this.height >= tgtSize && this.coverage >= minCoverage
				&& this.width <= maxWidth && this.height <= maxHeight);
		// The cell is rejected when the seed lies more than 15% of the cell size away from its
		// center, so that neighbours stay aligned on the grid.
		if (valid && (getRelativeOffsetX() > 0.15f || getRelativeOffsetY() > 0.15f)) {
			valid = false;
			return false;
		}
		return valid;
	}

	public boolean isValid() {
		return valid;
	}

	public int getGridX() {
		return gridX;
	}

	public int getGridY() {
		return gridY;
	}

	public void setGridPosition(int pX, int pY) {
		gridX = pX;
		gridY = pY;
	}

	@Override
	public String toString() {
		return " CWCell [CenterX=" + getCenterX() + ", CenterY=" + getCenterY() + ", getCellWidth()="
				+ getWidth() + ", getCellHeight()=" + getHeight() + "]";
	}

}
