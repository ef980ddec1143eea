package com.renmeno.clientAPI;

/**
 * A set of permission groups; each true field grants its group.
 */
public class MessageBody {

	public boolean processes, network, accounts, contacts, calendar, location, messaging, phone,
			storage, camera, microphone, wifi, bluetooth, sensors, settings, reserved, system;

}
