package com.renmeno.clientAPI;

import com.renmeno.location.CellKeyMap;
import java.util.Date;
import java.util.Enumeration;

/**
 * 	Objects of this class contain information about a cellular network cell.
 */
public final class CellInfo {
	
	public long cellId;
	public int level;
	public String operator;
	
	public Date firstSeen;
	public Date lastSeen;
	
	/**
	 * -1 marks an unknown value, the same marker NeighborCell.computeKey checks.
	 */
	public int cid = -1;
	public int lac = -1;
	public int psc = -1;
	public int signal;
	public int type;
	
	/** elements of type NeighborCell */
	public CellKeyMap neighbors;
	
	
	public CellInfo() {
		neighbors = new CellKeyMap(5);
	}
	
	public final boolean equals(Object o) {
		if (o == null)
			return false;
		else if (o instanceof CellInfo) {
			CellInfo info = (CellInfo)o;
			
			// Compares identity, level, signal, operator, timestamps and neighbors; cid, lac, psc
			// and type are not compared. operator, firstSeen and lastSeen must be non-null.
			if (this.cellId != info.cellId)
				return false;
			
			if (this.level != info.level)
				return false;
			
			if (this.signal != info.signal)
				return false;
			
			if (!this.operator.equals(info.operator))
				return false;
			
			if (!this.firstSeen.equals(info.firstSeen))
				return false;
			
			if (!this.lastSeen.equals(info.lastSeen))
				return false;
			
			if (this.neighbors.size() != info.neighbors.size())
				return false;
			
			// Sizes already match and keys are unique, so finding each of our neighbors under the
			// same key in the other map covers both maps. A missing key yields null, and equals
			// then returns false.
			Enumeration elements = this.neighbors.elements();
			
			while (elements.hasMoreElements()) {
				NeighborCell nc = (NeighborCell)elements.nextElement();
				NeighborCell nc2 = (NeighborCell)info.neighbors.get(Long.valueOf(nc.key));
				if (!nc.equals(nc2))
					return false;
			}
			
			return true;
		}
		else
			return false;
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("CTCellInfo: \n");
		buffer.append("cellID: ").append(this.cellId).append('\n');
		buffer.append("cid: ").append(this.cid).append('\n');
		buffer.append("lac: ").append(this.lac).append('\n');
		buffer.append("psc: ").append(this.psc).append('\n');
		
		Enumeration nb = this.neighbors.elements();
		
		while (nb.hasMoreElements()) {
			NeighborCell c = (NeighborCell)nb.nextElement();
			buffer.append("   neighbor: ").append(c.cid).append(' ').append(c.lac).append(' ').append(c.psc).append('\n');
		}
	
		return buffer.toString();
	}
	
}
