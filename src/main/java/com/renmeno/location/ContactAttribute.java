package com.renmeno.location;

/**
 * One field of a contact: a type code, its text and the group it belongs to (-1 for none).
 */
public class ContactAttribute {
	public int type;
	public String value;
	public int index = -1;
}
