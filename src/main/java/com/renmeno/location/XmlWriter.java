package com.renmeno.location;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.renmeno.clientAPI.Stream;
import com.renmeno.error.ApiException;

/**
 * Builds an XML text. Text is escaped; append adds raw XML. Written out as UTF-8.
 */
public class XmlWriter implements StreamWritable {
	private final StringBuilder buf = new StringBuilder();

	public XmlWriter startElement(String name) {
		buf.append('<').append(name).append('>');
		return this;
	}

	public XmlWriter endElement(String name) {
		buf.append("</").append(name).append('>');
		return this;
	}

	public XmlWriter startTag(String name) {
		return startElement(name);
	}

	public XmlWriter endTag(String name) {
		return endElement(name);
	}

	/** Null writes nothing. */
	public XmlWriter text(String s) {
		if (s != null)
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '&')
					buf.append("&amp;");
				else if (c == '<')
					buf.append("&lt;");
				else if (c == '>')
					buf.append("&gt;");
				else
					buf.append(c);
			}
		return this;
	}

	public XmlWriter addText(String s) {
		return text(s);
	}

	public XmlWriter writeText(String s) {
		return text(s);
	}

	public XmlWriter value(long n) {
		buf.append(n);
		return this;
	}

	public XmlWriter value(boolean b) {
		buf.append(b);
		return this;
	}

	public XmlWriter writeInt(int n) {
		return value(n);
	}

	public XmlWriter writeLong(long n) {
		return value(n);
	}

	public XmlWriter writeBoolean(boolean b) {
		return value(b);
	}

	public XmlWriter append(String xml) {
		buf.append(xml);
		return this;
	}

	public void writeTo(Stream out) throws ApiException {
		byte[] b = toString().getBytes(StandardCharsets.UTF_8);
		out.write(b, b.length);
	}

	public void write(Stream out) throws ApiException {
		writeTo(out);
	}

	@Override
	public int size() {
		return buf.length();
	}

	@Override
	public void writeTo(OutputStream out) throws ApiException {
		try {
			out.write(toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
