package com.renmeno.location;

/**
 * The attributes of one address (type 1 home, 2 work) or organization (type 3) of a contact.
 */
public class ContactRecord {
	public int type;
	public ContactList attributes = new ContactList();
}
