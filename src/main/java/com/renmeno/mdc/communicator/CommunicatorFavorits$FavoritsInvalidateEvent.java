package com.renmeno.mdc.communicator;

/**
 * Marker event with no data. It is posted from the tutorial menu item when favorites exist.
 */
public final class CommunicatorFavorits$FavoritsInvalidateEvent {
}
