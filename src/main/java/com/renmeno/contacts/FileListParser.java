package com.renmeno.contacts;

import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Results accumulate across parseFiles calls because the lists are never cleared.
 */
public final class FileListParser {

	private String siteName;
	private Vector folders = new Vector();
	private Vector files = new Vector();

	/**
	 * Parse a list of files in a client container
	 * @param doc XML node tree representing a list of files in the container
	 * @param xml XML parser to extract text from the node tree
	 */
	public final void parseFiles(Document doc, XmlParser xml, DateFormatter dateFormat) throws ApiException {
		NodeList allNodes = doc.getElementsByTagName("site");
		if (allNodes.getLength() > 0) {
			// Only the first site element is used, as the default site for every file.
			siteName = xml.getText(allNodes.item(0));
		}

		allNodes = doc.getElementsByTagName("file");
		for (int i = 0; i < allNodes.getLength(); i++) {
			FileEntry entry = new FileEntry();
			Node newFile = allNodes.item(i);
			entry.site = siteName;
			entry.parseNode(newFile, xml, dateFormat);

			// sometimes the file list has a site, sometimes it gives the site GUID
			if (entry.site == null) {
				// give the GUID to the site array
				entry.site = entry.guid;
				// An entry with no site ends up with its GUID in site and null in guid.
				entry.guid = null;
			}

			// Directories go to folders and plain files to files.
			if (entry.isDir) {
				folders.addElement(entry);
			}
			else {
				files.addElement(entry);
			}
		}
	}

	public final Vector getFolders() {
		return folders;
	}

	public final Vector getFiles() {
		return files;
	}
}
