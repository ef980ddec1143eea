package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Parses a Stream or a string into a DOM Document. PasswordPolicy treats a null getText result as
 * absent.
 */
public interface XmlParser {
	
	Document parse(Stream stream) throws ApiException;
	
	Document parseString(String text) throws ApiException;
	
	public String getText(Node node) throws ApiException;
}
