// Stand-in for the PDF engine's document class (a commercial SDK, not available): it takes a PDF
// from memory, checks its header and counts its pages; a() closes it.
package com.radaee.pdf;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
	private int pageCount;

	/** Opens the document from bytes: 0 on success, -3 when the bytes are no PDF. */
	public int openMemory(byte[] bytes) {
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			return -3;
		}
		int pages = 0;
		Matcher m = PAGE.matcher(text);
		while (m.find()) {
			pages++;
		}
		this.pageCount = pages;
		return 0;
	}

	public int getPageCount() {
		return pageCount;
	}

	/** Closes the document. */
	public void a() {
		pageCount = 0;
	}
}
