// Stand-in for the app's content server: writes small valid PDF files (A4 pages with lines of
// Helvetica text; a page tree with /Count, a /MediaBox on every page, a correct xref table).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Pdf {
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
			StringBuilder s = new StringBuilder("BT /F1 11 Tf 14 TL 56 786 Td\n");
			boolean first = true;
			for (String line : pages.get(p)) {
				s.append(first ? "" : "T* ").append('(').append(escape(line)).append(") Tj\n");
				first = false;
			}
			s.append("ET\n");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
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
