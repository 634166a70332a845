// Stand-in for the app's content server: writes small valid PDF files (A4 pages with lines of
// Helvetica text; a page tree with /Count, a /MediaBox on every page, a correct xref table) and
// the word index of their text (each word's box as drawn, in page units from the top left).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Pdf {
	/** Page size, left margin, first baseline (from the bottom), font size and line spacing in points. */
	static final int WIDTH = 595, HEIGHT = 842, LEFT = 56, TOP = 786, SIZE = 11, LEADING = 14;
	/** Helvetica advance widths (1/1000 em) of the characters 32..126; Helvetica ascent and descent. */
	private static final int[] WIDTHS = { 278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
			556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015,
			667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611,
			278, 278, 278, 469, 556, 333,
			556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556, 556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500,
			334, 260, 334, 584 };
	private static final int ASCENT = 718, DESCENT = 207;

	private Pdf() {
	}

	static byte[] make(List<List<String>> pages) {
		int n = pages.size();
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < n; p++)
			kids.append(4 + 2 * p).append(" 0 R ");
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		for (int p = 0; p < n; p++) {
			StringBuilder s = new StringBuilder("BT /F1 " + SIZE + " Tf " + LEADING + " TL " + LEFT + " " + TOP + " Td\n");
			boolean first = true;
			for (String line : pages.get(p)) {
				s.append(first ? "" : "T* ").append('(').append(escape(line)).append(") Tj\n");
				first = false;
			}
			s.append("ET\n");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + WIDTH + " " + HEIGHT + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * p) + " 0 R >>");
			objs.add("<< /Length " + s.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + s + "endstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.4\n");
		int[] offsets = new int[objs.size()];
		for (int k = 0; k < objs.size(); k++) {
			offsets[k] = out.size();
			write(out, (k + 1) + " 0 obj\n" + objs.get(k) + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets)
			x.append(String.format("%010d 00000 n \n", off));
		x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(out, x.toString());
		return out.toByteArray();
	}

	/** WordIndex.json of the pages make() draws: {"1": {"Width", "Height", "Words": [[word, left, top, right, bottom], ...]}, ...}. */
	static Map<String, Object> wordIndex(List<List<String>> pages) {
		Map<String, Object> index = new LinkedHashMap<>();
		for (int p = 0; p < pages.size(); p++) {
			List<Object> words = new ArrayList<>();
			for (int l = 0; l < pages.get(p).size(); l++) {
				String line = pages.get(p).get(l);
				double baseline = HEIGHT - TOP + LEADING * l, x = LEFT;
				for (int i = 0; i < line.length(); ) {
					int end = line.indexOf(' ', i);
					end = end < 0 ? line.length() : end;
					// a word is indexed without the punctuation around it ("Radweg." is "Radweg")
					int from = i, to = end;
					while (from < to && !Character.isLetterOrDigit(line.charAt(from)))
						from++;
					while (to > from && !Character.isLetterOrDigit(line.charAt(to - 1)))
						to--;
					double w = 0, left = x, right = x;
					for (int k = i; k < end; k++) {
						w += width(line.charAt(k));
						if (k < from)
							left = x + w;
						if (k < to)
							right = x + w;
					}
					if (to > from)
						words.add(List.of(line.substring(from, to), round(left), round(baseline - ASCENT * SIZE / 1000.0), round(right),
								round(baseline + DESCENT * SIZE / 1000.0)));
					x += w + (end < line.length() ? width(' ') : 0);
					i = end + 1;
				}
			}
			index.put(String.valueOf(p + 1), Json.map("Width", WIDTH, "Height", HEIGHT, "Words", words));
		}
		return index;
	}

	/** Advance of a character at the font size; other Latin-1 letters take the width of most lower-case ones. */
	private static double width(char c) {
		int i = "\u00c4\u00d6\u00dc\u00df".indexOf(c);
		return (c >= 32 && c <= 126 ? WIDTHS[c - 32] : i >= 0 ? new int[] { 667, 778, 722, 611 }[i] : 556) * SIZE / 1000.0;
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\')
				b.append('\\');
			b.append(c < 256 ? c : '?');
		}
		return b.toString();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
