/*
 * A time-of-day window with inclusive start and end, plus a weekday bitmask that parseXml fills;
 * the mask starts empty.
 */
package com.renmeno.location;

import java.util.Calendar;

public final class TimeRange {
    final TimeLocationCondition owner;
    public Calendar start;
    public Calendar end;
    public int weekdayMask;

    public TimeRange(TimeLocationCondition owner) {
        this.owner = owner;
        weekdayMask = 0;
    }
}
