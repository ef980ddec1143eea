package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.XmlWriter;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Password rules read from and written to XML; every field defaults to zero or false.
 */
public final class PasswordPolicy {

	public int minLength = 0;
	public int historyLength = 0;
	public long expiration = 0;
	public boolean complex = false;
	public int maxAttempts = 0;
	public long lockTime = 0;
	public boolean encryption = false;

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("minLength ").append(this.minLength).append("\r\n");
		buffer.append("historyLength ").append(this.historyLength).append("\r\n");
		buffer.append("expiration ").append(this.expiration).append("\r\n");
		buffer.append("complex ").append(this.complex).append("\r\n");
		buffer.append("maxAttempts ").append(this.maxAttempts).append("\r\n");
		buffer.append("lockTime ").append(this.lockTime).append("\r\n");
		buffer.append("encryption ").append(this.encryption).append("\r\n");
		return buffer.toString();
	}
	
	public final boolean equals(Object o) {
		
		// Equal only when all seven fields match.
		if ((o != null) && (o instanceof PasswordPolicy)) {
			PasswordPolicy pwp = (PasswordPolicy)o;
			return (this.minLength == pwp.minLength 
					&& this.historyLength == pwp.historyLength
					&& this.expiration == pwp.expiration
					&& this.complex == pwp.complex
					&& this.maxAttempts == pwp.maxAttempts					
					&& this.lockTime == pwp.lockTime
					&& this.encryption == pwp.encryption);
		}
		
		return false;
	}

	/** toString holds all seven fields that equals compares. */
	public final int hashCode() {
		return toString().hashCode();
	}
	
	/**
	 * Each tag is optional: a missing tag keeps the field's current value. Only the first matching
	 * element anywhere in the document is read. Text that does not parse as a number throws
	 * NumberFormatException, which is not an ApiException.
	 */
	public final void parseXml(Document doc, XmlParser parser) throws ApiException {
		NodeList nodes;
		
		nodes = doc.getElementsByTagName("min_length"); 
		if (nodes.getLength() > 0)
			minLength = Integer.parseInt(parser.getText(nodes.item(0)));
		
		nodes = doc.getElementsByTagName("history_length"); 
		if (nodes.getLength() > 0)
			historyLength = Integer.parseInt(parser.getText(nodes.item(0))); 
		
		nodes = doc.getElementsByTagName("expiration"); 
		if (nodes.getLength() > 0)
			expiration = Long.parseLong(parser.getText(nodes.item(0)));
		
		nodes = doc.getElementsByTagName("max_attempts"); 
		if (nodes.getLength() > 0)
			maxAttempts = Integer.parseInt(parser.getText(nodes.item(0)));
		
		// lock_time is parsed as an int, so values outside the int range throw even though the
		// field is a long.
		nodes = doc.getElementsByTagName("lock_time"); 
		if (nodes.getLength() > 0)
			lockTime = Integer.parseInt(parser.getText(nodes.item(0)));
		
		// Only "true" or "1" gives true, and any other text gives false; null text leaves the
		// field unchanged.
		nodes = doc.getElementsByTagName("complex"); 
		if (nodes.getLength() > 0) {
			String value = parser.getText(nodes.item(0));
			if (value != null)
				complex = (value.equals("true") || value.equals("1"));
		}
	
		nodes = doc.getElementsByTagName("encryption");
		if (nodes.getLength() > 0) {
			String value = parser.getText(nodes.item(0));
			if (value != null)
				encryption = (value.equals("true") || value.equals("1"));
		}
	}
	
	/**
	 * parseXml finds tags by name, so the element order here does not have to match it.
	 */
	public final void writeXml(XmlWriter writer) {
		writer.startElement("min_length").value(minLength).endElement("min_length");
		writer.startElement("history_length").value(historyLength).endElement("history_length");
		writer.startElement("expiration").value(expiration).endElement("expiration");
		writer.startElement("complex").value(complex).endElement("complex");
		writer.startElement("max_attempts").value(maxAttempts).endElement("max_attempts");
		writer.startElement("lock_time").value(lockTime).endElement("lock_time");
		writer.startElement("encryption").value(encryption).endElement("encryption");
	}
}
