/*
 * Holds one observed Wi-Fi access point: its MAC, SSID, hidden flag, sighting count, first and
 * last sighting times, and the cells seen with it, keyed by cell key. MonitorDatabase fills and
 * persists these public fields directly. Equality compares every field except count and compares
 * the cell maps entry by entry, while hashCode uses the MAC alone.
 */
package com.renmeno.cache;

import com.renmeno.location.CellKeyMap;
import com.renmeno.clientAPI.NeighborCell;

import java.util.Date;
import java.util.Enumeration;

public final class WifiRecord 
{
	public String 		mac;
	public String 		ssid;
	public boolean 		hidden;
	/**
	 * count is not part of equals, so two records that differ only in count are equal.
	 */
	public int 			count = 1;
	public Date 		firstTime;
	public Date 		lastTime;
	public CellKeyMap 	cells = new CellKeyMap(5);

	@Override
	public boolean equals(Object o){
		if(o == null)
			return false;
		if(o instanceof WifiRecord){
			WifiRecord w = (WifiRecord)o;
			if(mac.equals(w.mac) == false)
				return false;
			if(ssid.equals(w.ssid) == false)
				return false;
			if(hidden != w.hidden)
				return false;
			if(firstTime.equals(w.firstTime) == false)
				return false;
			if(lastTime.equals(w.lastTime) == false)
				return false;
			// Equal sizes, plus each cell here equalling the other map's cell under the same key,
			// means both maps hold the same entries.
			if(cells.size() != w.cells.size())
				return false;
			Enumeration e = cells.elements();
			while(e.hasMoreElements()){
				NeighborCell n = (NeighborCell)e.nextElement();
				if(n.equals(w.cells.get(n.key)) == false)
					return false;
			}
			return true;
		}
		return false;
	}

	/** Equal records share their MAC, so it alone gives the hash. */
	@Override
	public int hashCode(){
		return mac == null ? 0 : mac.hashCode();
	}
}
