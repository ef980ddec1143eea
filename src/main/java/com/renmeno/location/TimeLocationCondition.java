/*
 * Holds an optional time-of-day window with weekdays and an optional circular area, fills them
 * from an XML document in parseXml, and tests a date or a location fix against them. parseXml
 * creates the TimeRange only when a by_time element exists, and the GeoArea only when a
 * by_location element exists. Each test throws ApiException when its part is missing, so callers
 * check hasTimeRange or hasLocationArea first. Time tests compare only the time of day, because
 * the stored bounds and the tested date have their date fields overwritten by the same helper.
 */
package com.renmeno.location;

import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.DoubleFunction;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class TimeLocationCondition {
    public TimeRange timeRange;
    public GeoArea locationArea;

    public final boolean matchesTime(Date now) throws ApiException {
        boolean match = true;
        if (this.timeRange != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            // Bit n of the mask stands for Calendar day n, with Sunday as 1: a Monday gives 1 << 2
            // = 4, the bit parseXml sets for Mon.
            if ((1 << cal.get(Calendar.DAY_OF_WEEK) & this.timeRange.weekdayMask) != 0) {
                clearCalendarFields(cal);
                // Both bounds are inclusive, so a time equal to start or end still matches.
                if (cal.before(this.timeRange.start) || cal.after(this.timeRange.end)) {
                    match = false;
                }
            } else {
                match = false;
            }
        } else {
            throw new ApiException("no time condition");
        }
        return match;
    }

    /**
     * Sets the year, month, week, date and weekday fields to fixed values, so two calendars differ
     * only in their time-of-day fields; it is applied to both the bounds and the tested time.
     */
    private static void clearCalendarFields(Calendar cal) {
        cal.set(Calendar.YEAR, 0);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.WEEK_OF_YEAR, 0);
        cal.set(Calendar.WEEK_OF_MONTH, 0);
        cal.set(Calendar.DATE, 0);
        cal.set(Calendar.DAY_OF_WEEK, 0);
        cal.set(Calendar.DAY_OF_YEAR, 0);
    }

    public final boolean matchesLocation(LocationFix curr, DoubleFunction callback) throws ApiException {
        boolean match = true;
        if (this.locationArea != null) {
            // A null fix leaves match true, so a missing position counts as inside the area.
            if (curr != null) {
                // Dividing degrees by 57.29577, about 180 over pi, gives radians.
                double currLatRad = curr.latitude / 57.29577;
                double currLngRad = curr.longitude / 57.29577;
                double centerLatRad = this.locationArea.latitude / 57.29577;
                double centerLngRad = this.locationArea.longitude / 57.29577;
                // The cosine expression follows the spherical law of cosines; when the callback's
                // inverse is an arc cosine, the resulting angle times an Earth radius of 6378700
                // metres gives the distance.
                double meters = 6378700 * callback.inverse(
                        Math.sin(currLatRad) * Math.sin(centerLatRad) +
                                Math.cos(currLatRad) * Math.cos(centerLatRad) * Math.cos(centerLngRad - currLngRad));
                // The fix's accuracy widens the circle: at a distance of 700 m with 250 m accuracy
                // and a 500 m radius, 700 - 250 = 450 is within 500, so it matches.
                match = meters - curr.accuracy <= this.locationArea.radiusMeters;
            }
        } else {
            throw new ApiException("no location condition");
        }
        return match;
    }

    public final boolean hasTimeRange() {
        return this.timeRange != null;
    }

    public final boolean hasLocationArea() {
        return this.locationArea != null;
    }

    public final void parseXml(Document doc, XmlParser xmlParser, DateFormatter df)
            throws ApiException {
        // getElementsByTagName searches the whole document, so only the first start_time,
        // end_time, latitude, longitude and radius_meter elements are used, wherever they appear.
        NodeList times = doc.getElementsByTagName("by_time");
        if (times.getLength() > 0) {
            this.timeRange = new TimeRange(this);
            NodeList startTimeList = doc.getElementsByTagName("start_time");
            String startTime = xmlParser.getText(startTimeList.item(0));
            this.timeRange.start = df.parseCalendar(startTime);
            clearCalendarFields(this.timeRange.start);

            NodeList endTimeList = doc.getElementsByTagName("end_time");
            String endTime = xmlParser.getText(endTimeList.item(0));
            this.timeRange.end = df.parseCalendar(endTime);
            clearCalendarFields(this.timeRange.end);

            NodeList entries = doc.getElementsByTagName("weekday");
            // Each weekday element whose text is Sun to Sat sets one bit, from Sun 2 up to Sat
            // 128; unknown text is ignored, and a repeated day changes nothing.
            for (int i = 0; i < entries.getLength(); i++) {
                String tagName = entries.item(i).getNodeName();
                String weekday = xmlParser.getText(entries.item(i));

                if (tagName != null && weekday != null) {
                    if (weekday.equals("Sun")) {
                        this.timeRange.weekdayMask |= 2;
                    } else if (weekday.equals("Mon")) {
                        this.timeRange.weekdayMask |= 4;
                    } else if (weekday.equals("Tue")) {
                        this.timeRange.weekdayMask |= 8;
                    } else if (weekday.equals("Wed")) {
                        this.timeRange.weekdayMask |= 16;
                    } else if (weekday.equals("Thu")) {
                        this.timeRange.weekdayMask |= 32;
                    } else if (weekday.equals("Fri")) {
                        this.timeRange.weekdayMask |= 64;
                    } else if (weekday.equals("Sat")) {
                        this.timeRange.weekdayMask |= 128;
                    }
                }
            }
        }

        NodeList spaces = doc.getElementsByTagName("by_location");
        // Non-numeric coordinates or radius throw NumberFormatException, which is not an
        // ApiException and passes straight to the caller.
        if (spaces.getLength() > 0) {
            this.locationArea = new GeoArea(this);
            NodeList latList = doc.getElementsByTagName("latitude");
            String latStr = xmlParser.getText(latList.item(0));
            this.locationArea.latitude = Double.parseDouble(latStr);
            NodeList lngList = doc.getElementsByTagName("longitude");
            String lngStr = xmlParser.getText(lngList.item(0));
            this.locationArea.longitude = Double.parseDouble(lngStr);
            NodeList radiusList = doc.getElementsByTagName("radius_meter");
            String radiusStr = xmlParser.getText(radiusList.item(0));
            this.locationArea.radiusMeters = Integer.parseInt(radiusStr);
        }
    }
}
