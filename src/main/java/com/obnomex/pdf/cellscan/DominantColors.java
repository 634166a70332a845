package com.obnomex.pdf.cellscan;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Color histogram with convenience methods to deal with crossword sheet data.
 */
class DominantColors {
	/**
	 * Maximum number of distinct colors the histogram can hold.
	 */
	final int maxColors = 256;

	/**
	 * Accumulated color histogram: histogram[i][0] is the color, histogram[i][1] its pixel count.
	 */
	int histogram[][];
	/**
	 * Number of colors in the histogram.
	 */
	int colorCount = 0;
	/**
	 * Color importance derived from coverage: shares[i] - share of pixels that
	 * are colored with histogram[i].
	 */
	float shares[];
	// Tells if a particular color is to be applied.
	boolean selected[];
	// Which colors in the histogram are dominant, and should be used for further
	// detection and search.
	int chosenColors[];
	// Color is near one of chosen array means it is a crossword color.
	int tolerance;
	// Total normalized coverage of all chosen and near-chosen colors.
	float coverage;
	// How many colors were chosen at construction.
	int chosenCount;
	// Colors covering at least this share of the sheet are chosen.
	double minShare;
	/** Ratio passed at construction; only stored.
	 */
	double ratio;

	/**
	 * Compute histogram for worksheet of fixed size anchored to absolute coordinates.
	 * @param data pixel colors indexed as [y][x]
	 */
	public DominantColors(int data[][], int left, int top, int wSheet, int hSheet,
	  double minCoverageShare, double ratio, int tolerance) throws Exception {
		// Negative origins are clamped to zero before the sheet is fitted into the image.
		if (left < 0) left = 0;
		if (top < 0) top = 0;

		int xMax = left + wSheet;
		int yMax = top + hSheet;

		// If the sheet runs past the right or bottom edge, the origin is shifted back by the
		// overflow so the full wSheet x hSheet block is scanned; a sheet larger than the image
		// still overruns.
		int dx = xMax - data[0].length;
		if (dx > 0) {
			left -= dx;
		}
		int dy = yMax - data.length;
		if (dy > 0) {
			top -= dy;
		}

		this.minShare = minCoverageShare;
		this.ratio = ratio;
		this.tolerance = tolerance;

		histogram = new int[maxColors][2];
		// Scans exactly wSheet * hSheet pixels, so the shares computed below sum to 1 over the
		// histogram.
		for (int y = top; y < top + hSheet; ++y) {
			for (int x = left; x < left + wSheet; ++x) {
				addColor(data[y][x]);
			}
		}

		// Sort by descending pixel count.
		Arrays.sort(histogram, new Comparator<int[]>() {
			@Override
			public int compare(final int[] a, final int[] b) {
				// Unused slots have count 0 and sort after all real colors, so indices below
				// colorCount stay valid.
				return b[1] - a[1];
			}
		});

		shares = new float[colorCount];
		// Share is count over area, e.g. 500 pixels of a 100 x 50 sheet give 0.1.
		float worksheetSize = wSheet * hSheet;

		selected = new boolean[256];
		chosenColors = new int[maxColors];

		// Choose colors covering at least minShare of the sheet;
		// the most frequent color is always chosen.
		for (int i=0; i<colorCount; ++i) {
			shares[i] = histogram[i][1] / worksheetSize;
			// The chosenCount test makes sure at least the most frequent color is chosen even when
			// no color reaches minShare.
			if ((shares[i] >= minShare || chosenCount == 0)) {
				coverage += shares[i];
				final int color = histogram[i][0];
				// Indexing selected[] by color assumes sample values in 0..255.
				selected[color] = true;
				chosenColors[chosenCount++] = color;
			}
		}

		// Marking near-chosen colors.
		for (int i=0; i<colorCount; ++i) {
			final int color = histogram[i][0];
			// Chosen colors are themselves within tolerance of themselves when tolerance is
			// positive, so their share is added to coverage a second time here.
			if (isNearChosen(color)) {
				coverage += shares[i];
				selected[color] = true;
			}
		}

		// Extends selection to every 0..255 value near a chosen color, including values absent
		// from this sheet, so other regions can be filtered.
		for (int color = 0; color < 256; color++) {
			if (isNearChosen(color)) {
				selected[color] = true;
			}
		}

		// disregard noise
		for (int color = 0; color < 100; color++) {
			selected[color] = false;
		}
	}

	/**
	 * Lookup or add the specified color.
	 *
	 * @param color color coordinates
	 */
	protected final void addColor(final int color) throws Exception {
		// Linear lookup; each pixel costs up to colorCount comparisons.
		for (int c = 0; c < colorCount; c++) {
			if (histogram[c][0] == color) {
				histogram[c][1]++;
				return;
			}
		}

		// Fail if the histogram is full.
		if (colorCount >= maxColors) {
			throw new Exception("Too many colors for reasonable crossword histogram");
		}
		histogram[colorCount][0] = color;
		histogram[colorCount++][1] = 1;
	}

	/**
	 * @return whether the color lies within tolerance of one of the chosen colors.
	 */
	public final boolean isNearChosen(final int color) {
		for (int i=0; i<chosenCount; ++i) {
			// Strict comparison: with tolerance 0 nothing is near, and with tolerance 3 only
			// differences of 0, 1 or 2 match.
			if (Math.abs(chosenColors[i] - color) < tolerance) return true;
		}
		return false;
	}

	/**
	 * Fraction of pixels in a rectangle that are selected by this filter.
	 * @param image with color samples.
	 * @param left pixel boundary
	 * @param top pixel boundary
	 * @param width of rectangle to select
	 * @param height of rectangle to select
	 * @return NaN if not fully contained in image or fraction of pixels within this rectangle that are
	 * selected by this filter.
	 */
	public final float selectedFraction(int image[][], int left, int top, int width, int height) {
		final int wp = image[0].length;
		final int hp = image.length;
		// Uses >= on the far edge, so a rectangle ending exactly at the image border is also
		// rejected with NaN.
		if (left < 0 || top < 0 ||
			left >= wp || top >= hp ||
			left + width >= wp || top + height >= hp)
		{
			return Float.NaN;
		}
		int count = 0;
		// A zero width or height gives 0/0, which is NaN.
		final float area = width * height;

		final int yMax = top + height;
		final int xMax = left + width;
		for (int y = top; y < yMax; ++y) {
			final int[] line = image[y];
			for (int x = left; x < xMax; ++x) {
				if (selected [line[x]]) ++count;
			}
		}
		return count / area;
	}
}
