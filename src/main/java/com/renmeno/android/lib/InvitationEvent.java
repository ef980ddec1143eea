package com.renmeno.android.lib;

/**
 * Outcomes reported for an invitation; every value except InvitationEventUpdate is an error.
 */
public enum InvitationEvent
{
	InvitationEventUpdate,
	InvitationEventErrorContactExists,
	InvitationEventErrorInviteExists,
	InvitationEventErrorUserDeleted,
	InvitationEventErrorNetwork
}
