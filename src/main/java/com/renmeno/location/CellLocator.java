/*
 * Looks up a position from the device's current cell tower by asking two web services in turn, and
 * returns it as a LocationFix. Each lookup builds a query from the tower's country code, network
 * code, area code and cell ID taken from DeviceInfo. It fetches the reply as a string through
 * Downloader and reads it with XmlParser. Any failure in a lookup, from the network to a missing
 * or malformed field, is logged at info level and becomes a null result, so callers get either a
 * fix or null.
 */
package com.renmeno.location;

import com.renmeno.clientAPI.DeviceInfo;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CellLocator {

    /**
     * Asks OpenSignal only when the OpenCellID lookup returns null, and returns null when neither
     * gives a fix.
     */
    public static LocationFix locate(Downloader downloader,
            final DeviceInfo deviceInfo, final XmlParser xmlParser) {
        LocationFix location = fetchFromOpenCellId(downloader, deviceInfo, xmlParser);
        if (location == null) {
            location = fetchFromOpenSignal(downloader, deviceInfo, xmlParser);
            if (location == null) {
                location = null;
            }
        }
        return location;
    }

    private static LocationFix fetchFromOpenCellId(Downloader downloader,
            final DeviceInfo deviceInfo, final XmlParser xmlParser) {
        // Stays 0 when the cell element has neither sample attribute, and the reply is then
        // rejected below.
        int nbSamples = 0;
        LocationFix loc;
        try {
            StringBuffer request = new StringBuffer();
            request.append("http://www.opencellid.org/cell/get?key=");
            request.append("YOUR_OPENCELLID_API_KEY");
            request.append("&mnc=").append(deviceInfo.getMnc());
            request.append("&mcc=").append(deviceInfo.getMcc());
            request.append("&lac=").append(deviceInfo.getLac());
            request.append("&cellid=").append(deviceInfo.getCellId());
            String result = downloader.requestToString(request.toString(), null);
            Document doc = xmlParser.parseString(result);
            // An err element anywhere in the reply marks a failed lookup; the ApiException thrown
            // here is caught below and becomes null.
            NodeList nl = doc.getElementsByTagName("err");
            if (nl.getLength() != 0) {
                throw new ApiException("curr location == null " +
                        "and failed to fetch location via cell tower");
            }
            // Only the first cell element is read; if there is none, item(0) gives null and the
            // attribute read throws, which also ends in null.
            Element element = (Element) doc.getElementsByTagName("cell").item(0);
            // Reads the sample count from nbSamples, or from samples when nbSamples is absent or
            // empty; a non-numeric value throws NumberFormatException.
            if (element.getAttribute("nbSamples") != null && element.getAttribute("nbSamples").length() > 0) {
                nbSamples = Integer.parseInt(element.getAttribute("nbSamples"));
            } else if (element.getAttribute("samples") != null && element.getAttribute("samples").length() > 0) {
                nbSamples = Integer.parseInt(element.getAttribute("samples"));
            }
            if (nbSamples <= 0) {
                throw new ApiException("curr location == null " +
                        "and no samples for current cell tower");
            } else {
                loc = new LocationFix();
                loc.latitude = Double.valueOf(element.getAttribute("lat"));
                loc.longitude = Double.valueOf(element.getAttribute("lon"));
                // The range attribute becomes the fix's accuracy, which
                // TimeLocationCondition.matchesLocation subtracts from the measured distance.
                loc.accuracy = Double.valueOf(element.getAttribute("range"));

                // The timestamp is the time of this lookup, not a time reported by the service.
                loc.timestamp = new Date();
                loc.provider = 6;
            }
        } catch (Exception ex) {
            loc = null;
            Logger.info("get location via OpenCellID", ex);
        }
        return loc;
    }

    private static LocationFix fetchFromOpenSignal(Downloader downloader,
            final DeviceInfo deviceInfo, final XmlParser xmlParser) {
        LocationFix loc;
        try {
            StringBuffer request = new StringBuffer();
            request.append("http://api.opensignal.com/v2/towerinfo.xml?apikey=");
            request.append("YOUR_OPENSIGNAL_API_KEY");
            request.append("&lac=").append(deviceInfo.getLac());
            request.append("&cid=").append(deviceInfo.getCellId());

            // The network ID is the country code followed by the network code padded to two
            // digits: country 310 with network 5 gives 31005, and with network 12 gives 31012.
            String networkID = String.valueOf(deviceInfo.getMcc());
            int netID = deviceInfo.getMnc();
            networkID = netID < 10 ? (networkID + "0" + netID) : (networkID + netID);
            request.append("&network_id=").append(networkID);
            String result = downloader.requestToString(request.toString(), null);
            Document doc = xmlParser.parseString(result);
            NodeList towerList = doc.getElementsByTagName("tower1");
            // The reply counts as usable only when it has a tower1 element; only then are the
            // first est_lat, est_lng and est_acc elements parsed as latitude, longitude and
            // accuracy.
            if (towerList.getLength() > 0) {
                loc = new LocationFix();
                loc.latitude = Double.valueOf(xmlParser.getText(
                        doc.getElementsByTagName("est_lat").item(0)));
                loc.longitude = Double.valueOf(xmlParser.getText(
                        doc.getElementsByTagName("est_lng").item(0)));
                loc.accuracy = Double.valueOf(xmlParser.getText(
                        doc.getElementsByTagName("est_acc").item(0)));

                loc.timestamp = new Date();
                loc.provider = 6;
            } else {
                throw new ApiException("failed to get location from network");
            }
        } catch (Exception ex) {
            loc = null;
            Logger.info("get location via OpenSignal", ex);
        }
        return loc;
    }
}
