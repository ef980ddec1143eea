/*
 * Writes a file or folder record as XML through XmlWriter and fills one back in from a DOM tree.
 * readXml takes the first file element of a document and hands it to parseNode, which can also be
 * called directly on a file node. Dates pass through the supplied DateFormatter in both
 * directions.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.XmlWriter;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A file or folder entry that is written to and read from XML.
 */
public final class FileEntry {
	
	public String guid;
	public String title;
	public Date createdDate;
	public Date lastModifiedDate;
	public String path;
	public String site;
	public String version;
	public boolean isDir = false;
	public int status = 0;

	public final void writeXml(final XmlWriter writer,
			final DateFormatter dateFormat) {
		writer.startElement("file");

		writer.startElement("guid").writeText(guid).endElement("guid");
		writer.startElement("title").writeText(title).endElement("title");
		writer.startElement("created_date").writeText(dateFormat.format(createdDate)).endElement(
				"created_date");
		writer.startElement("last_modified_date").writeText(
				dateFormat.format(lastModifiedDate)).endElement("last_modified_date");
		writer.startElement("version").writeText(version).endElement("version");
		writer.startElement("is_dir").writeBoolean(isDir).endElement("is_dir");
		writer.startElement("status").writeInt(status).endElement("status");

		// path and site are written only when set, so readers must accept file elements without
		// them.
		if (path != null) {
			writer.startElement("path").writeText(path).endElement("path");
		}
		if (site != null) {
			writer.startElement("site").writeText(site).endElement("site");
		}

		writer.endElement("file");
	}

	public final void readXml(final Document doc, final XmlParser parser,
			final DateFormatter dateFormat) throws ApiException {

		// The whole document is searched, so the first file element at any depth is used and any
		// later ones are ignored.
		NodeList n = doc.getElementsByTagName("file");
		Node node_file = n.item(0);
		parseNode(node_file, parser, dateFormat);
	}

	public final void parseNode(final Node node, final XmlParser parser,
			DateFormatter dateFormat) throws ApiException {

		Node childNode;
		String nodeName;
		String nodeValue;
		NodeList n = node.getChildNodes();

		// Children are matched by name in any order. Other nodes, such as text between elements,
		// are skipped. A repeated element overwrites the earlier value, and a field with no
		// element keeps its current value.
		for (int i = 0; i < n.getLength();i++) {
			childNode = n.item(i);
			nodeName = childNode.getNodeName();
			nodeValue = parser.getText(n.item(i));
			if(nodeName != null){
				if(nodeName.equals("guid")) {
					guid = nodeValue;
				} else if(nodeName.equals("title")) {
					title = nodeValue;
				} else if(nodeName.equals("created_date")) {
					createdDate = dateFormat.parseDate(nodeValue);
				} else if(nodeName.equals("last_modified_date")) {
					lastModifiedDate = dateFormat.parseDate(nodeValue);
				} else if(nodeName.equals("version")) {
					version = nodeValue;
				} else if(nodeName.equals("is_dir")) {
					// The values "true", "1" and the empty string all give true; "false", "0" or
					// any other text give false.
					isDir = nodeValue.equals("true") ||  nodeValue.equals("1") || nodeValue.length() == 0;
				} else if(nodeName.equals("status")) {
					// Non-numeric text such as "ok" makes Integer.parseInt throw
					// NumberFormatException, which is not an ApiException.
					status = Integer.parseInt(nodeValue);
				} else if(nodeName.equals("path")) {
					path = nodeValue;
				} else if(nodeName.equals("site")) {
					site = nodeValue;
				}
			}
		}
	}
}
