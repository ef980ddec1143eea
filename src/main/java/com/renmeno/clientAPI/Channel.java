package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import com.renmeno.location.ContactList;
import com.renmeno.location.Credentials;

/**
 * Mail account configuration: receive lists the accounts, exchange adds one, transmit removes
 * the listed ones.
 */
public interface Channel {

	ContactList receive() throws ApiException;

	Credentials exchange(Credentials credentials) throws ApiException;

	void transmit(ContactList list) throws ApiException;

	void close();

	int getStatus();

}
