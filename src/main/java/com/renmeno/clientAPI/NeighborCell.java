package com.renmeno.clientAPI;

import java.util.Date;

/**
 * 	Objects of this class represent cellular network cells which are
 *  neighbors of a cellular network cell; objects of this class can be
 *	elements of a CellInfo.
 */
public final class NeighborCell {

	public long key;
	public int cid;
	public int lac;
	public int psc;
	public int level;
	public Date firstSeen;
	public Date lastSeen;
	
	
	/**
	 * Sets only the key; firstSeen stays null, so equals throws NullPointerException until it is
	 * set.
	 */
	public NeighborCell(long key) {
		this.key = key;
	}
	
	public NeighborCell(int lac, int cid, int psc) {
		this.key = computeKey(lac, cid, psc);
		this.cid = cid;
		this.lac = lac;
		this.psc = psc;
		this.level = 1;
		this.firstSeen = new Date();
		this.lastSeen = new Date();
	}
	
	/** returns true iff NeighborCells o refers to the same element as this */
	public final boolean equals(Object o) {
		
		if ((o != null) && (o instanceof NeighborCell)) {
			NeighborCell cell = (NeighborCell)o;
			// Equal when key and firstSeen both match; firstSeen must be non-null.
			return ((this.key == cell.key) && this.firstSeen.equals(cell.firstSeen));
		}
		else
			return false;
	}
	
	/**
	 * Puts lac in the high 32 bits and cid in the low bits: lac 2, cid 5 gives 8589934597. Falls
	 * back to psc when lac or cid is -1, and returns -1 when all are unknown.
	 */
	public static long computeKey(int lac, int cid, int psc) {
		if (lac != -1 && cid != -1)
			return ((((long)lac)<<32) + cid);
		else if (psc != -1)
			return psc;
		else
			return -1;
	}
	
}
