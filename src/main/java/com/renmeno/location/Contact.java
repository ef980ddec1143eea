package com.renmeno.location;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An address book contact: an id, a version and a list of attributes. Attributes with an index
 * belong to an address or organization (see attributes()). status and generation are kept by the
 * contact stores.
 */
public class Contact {
	public int status;
	public int generation;
	private String id, alias, url, serverUuid;
	private long version;
	private final ContactList list = new ContactList();
	private RecordIterator cursor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The id as a number; only contact provider ids are numeric. */
	public long getNumericId() {
		return Long.parseLong(id);
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public long getWeight() {
		return version;
	}

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	/** A contact the server has not seen yet. */
	public boolean isNew() {
		return serverUuid == null;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The text of the first attribute, or null. */
	public String getValue() {
		ContactAttribute a = (ContactAttribute) list.getFirst().getValue();
		return a == null ? null : a.value;
	}

	public void addAttribute(int type, String value) {
		addAttribute(type, value, -1);
	}

	public void addAttribute(int type, String value, int index) {
		ContactAttribute a = new ContactAttribute();
		a.type = type;
		a.value = value;
		a.index = index;
		list.add(a);
	}

	/** Drops the attributes: a removed contact is sent with its id only. */
	public void markRemoved() {
		list.clear();
		rewind();
	}

	/** Makes nextAttribute() start again from the first attribute. */
	public void rewind() {
		cursor = null;
	}

	/** Returns the next attribute, or null after the last. */
	public ContactAttribute nextAttribute() {
		if (cursor == null)
			cursor = list.iterator();
		return (ContactAttribute) cursor.next();
	}

	/** Orders the attributes by type, then index, and rewinds. */
	public void sortAttributes() {
		Vector v = new Vector();
		for (RecordIterator it = list.iterator(); it.hasNext();)
			v.add(it.next());
		Collections.sort(v, (x, y) -> {
			ContactAttribute a = (ContactAttribute) x, b = (ContactAttribute) y;
			return a.type != b.type ? Integer.compare(a.type, b.type) : Integer.compare(a.index, b.index);
		});
		list.clear();
		for (Object o : v)
			list.add(o);
		rewind();
	}

	/** A hash of the attributes, used as the version of contacts that have none. */
	public int computeChecksum() {
		int h = 0;
		for (RecordIterator it = list.iterator(); it.hasNext();) {
			ContactAttribute a = (ContactAttribute) it.next();
			h = 31 * (31 * (31 * h + a.type) + a.index) + (a.value == null ? 0 : a.value.hashCode());
		}
		return h;
	}

	/** The attributes of type 64 (storage; "0" means the SIM). */
	public ContactList getList() {
		ContactList result = new ContactList();
		for (RecordIterator it = list.iterator(); it.hasNext();) {
			ContactAttribute a = (ContactAttribute) it.next();
			if (a.type == 64)
				result.add(a);
		}
		return result;
	}

	/**
	 * The indexed attributes grouped by index into ContactRecords: codes 51-57 make a home address
	 * (1), 27-33 a work address (2), 24-26 an organization (3).
	 */
	public Enumeration attributes() {
		Vector records = new Vector();
		Hashtable byIndex = new Hashtable();
		for (RecordIterator it = list.iterator(); it.hasNext();) {
			ContactAttribute a = (ContactAttribute) it.next();
			if (a.index == -1)
				continue;
			ContactRecord r = (ContactRecord) byIndex.get(a.index);
			if (r == null) {
				r = new ContactRecord();
				r.type = a.type >= 51 && a.type <= 57 ? 1 : a.type >= 27 && a.type <= 33 ? 2
						: a.type >= 24 && a.type <= 26 ? 3 : 0;
				byIndex.put(a.index, r);
				records.add(r);
			}
			r.attributes.add(a);
		}
		return records.elements();
	}

	/** Same id and the same attributes in the same order; the version is not compared. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Contact))
			return false;
		Contact c = (Contact) o;
		if (id == null ? c.id != null : !id.equals(c.id))
			return false;
		RecordIterator i = list.iterator(), j = c.list.iterator();
		while (i.hasNext() && j.hasNext()) {
			ContactAttribute a = (ContactAttribute) i.next(), b = (ContactAttribute) j.next();
			if (a.type != b.type || a.index != b.index
					|| (a.value == null ? b.value != null : !a.value.equals(b.value)))
				return false;
		}
		return !i.hasNext() && !j.hasNext();
	}

	@Override
	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) + computeChecksum();
	}
}
