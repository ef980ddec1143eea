/*
 * A circular area: centre latitude and longitude in degrees, and a radius in metres, owned by a
 * TimeLocationCondition.
 */
package com.renmeno.location;

public final class GeoArea {
    final TimeLocationCondition owner;
    public double latitude;
    public double longitude;
    public int radiusMeters;

    public GeoArea(TimeLocationCondition owner) {
        this.owner = owner;
    }
}
