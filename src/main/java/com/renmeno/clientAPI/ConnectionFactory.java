package com.renmeno.clientAPI;

/**
 * Creates a Session for the given host, port and login.
 */
public interface ConnectionFactory {

	Session create(String host, int port, String user, String password);

}
