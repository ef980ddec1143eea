/*
 * Keeps contact sync state in a SQL database with three tables: attribute rows per contact, one
 * info row per contact with its version and server uuid, and a status row for each contact whose
 * status is not 1. loadFromFile has to run first, because it opens or creates the database, checks
 * a leftover contacts.xml and then moves or deletes it, and restores the version counter from
 * storage. syncWithAddressBook compares the contact reader against the stored versions and records
 * adds, updates and removals with status 3. getNewContacts, writeContacts, clearStatus and
 * commitModified then read or reset those statuses. Outside loadFromFile's database open,
 * syncWithAddressBook's batch insert and getStoredVersion, database failures are logged and not
 * thrown.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.Connection;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.ItemList;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.ProfileManager;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.ValueWriter;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.Contact;
import com.renmeno.location.ContactAttribute;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.XmlWriter;
import com.renmeno.error.ApiException;

import java.util.Enumeration;

import org.w3c.dom.NodeList;

public final class SqlContactStore extends ContactManager {
    /**
     * Database handle, opened by loadFromFile and used for every query, insert and delete in this
     * class.
     */
    private ProfileManager dbConnection;
    /**
     * Used only to move or delete contacts.xml after it has been read successfully.
     */
    private Preferences2 fileActions;
    /**
     * Set to true in the constructor and not reassigned in this class. When true, the contact
     * reader supplies attributes: contacts that are not new get no attribute rows, and loadContact
     * asks the reader instead of TABLE_CONTACT_ATTR.
     */
    private boolean localOnly;

    public SqlContactStore(ClientApi clientApi, ItemList itemList, Credentials credentials, Preferences2 fileSystem, ProfileManager profileManager) {
        super(clientApi, itemList, credentials);
        this.dbConnection = profileManager;
        this.fileActions = fileSystem;
        this.localOnly = true;
    }

    @Override
    public synchronized void loadFromFile() throws ApiException {
        try {
            // The three CREATE TABLE statements are passed to load with the database name. Their
            // column names are the ones that every query below reads back by name.
            ContactList sqlStatements = new ContactList();
            sqlStatements.add(new StringBuffer()
                    .append("CREATE TABLE ").append("TABLE_CONTACT_ATTR").append(" (")
                    .append("id").append(" TEXT, ")
                    .append("attr_id").append(" INTEGER, ")
                    .append("attr_value").append(" TEXT, ")
                    .append("attr_group_idx").append(" INTEGER, ")
                    .append("PRIMARY KEY (").append("id").append(", ").append("attr_id").append(")")
                    .append(")").toString());
            sqlStatements.add(new StringBuffer()
                    .append("CREATE TABLE ").append("TABLE_CONTACT_INFO").append(" (")
                    .append("id").append(" TEXT PRIMARY KEY, ")
                    .append("version").append(" INTEGER, ")
                    .append("server_uuid").append(" TEXT")
                    .append(")").toString());
            sqlStatements.add(new StringBuffer()
                    .append("CREATE TABLE ").append("TABLE_CONTACT_STATUS").append(" (")
                    .append("id").append(" TEXT PRIMARY KEY, ")
                    .append("status").append(" INTEGER")
                    .append(")").toString());
            this.dbConnection.load("ContactsDB.sql", 1, sqlStatements, null);
        } catch (ApiException e) {
            Logger.error("m_db.openOrCreate", e);
            throw e;
        }
        Stream stream = null;
        // set only when contacts.xml was read without error
        boolean loaded = true;
        try {
            stream = this.storage.open("contacts.xml", "r");
            String fileSha1 = stream.readLine();
            String storedSha1 = this.storage.get("CONTACTS_SHA1_STORAGE");
            // The first line of contacts.xml must equal the stored sha1 string, and both being
            // null also passes. For example, line "x" with stored "x" passes, line "x" with
            // nothing stored fails, and a null first line passes only when nothing is stored.
            if ((fileSha1 != null && !fileSha1.equals(storedSha1)) || (fileSha1 == null && fileSha1 != storedSha1)) {
                throw new ApiException("sha1 of contacts.xml does not match stored value");
            }
            // The parser reads on from the same stream after the checked first line. Only the
            // first version element counts, and a value that is not numeric throws, which marks
            // the load as failed.
            NodeList elements = this.xmlParser.parse(stream).getElementsByTagName("version");
            if (elements.getLength() > 0) {
                this.version = Integer.parseInt(this.xmlParser.getText(elements.item(0)));
                this.storage.put("CONTACTS_SQL_DB_VERSION_STORAGE", String.valueOf(this.version));
            }
        } catch (Exception e3) {
            Logger.debug("loadFromFile", e3);
            // Any exception here, whether from opening the file, the sha1 check or parsing, leaves
            // contacts.xml in place, and the version then comes only from storage.
            loaded = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (ApiException e4) {
                }
            }
        }
        // Only a file that passed the sha1 check and parsed is handed to moveOrDelete. A failure
        // there is only logged.
        if (loaded) {
            try {
                this.fileActions.moveOrDelete(this.storage.getBasePath() + "contacts.xml", null, 1);
            } catch (Exception e5) {
                Logger.debug("m_fsAction.FSAction", e5);
            }
        }
        // this.version is reloaded from storage, which after a good read holds the value just
        // parsed. With nothing stored, it keeps its current value. A stored value that is not
        // numeric throws NumberFormatException out of this method.
        String value = this.storage.get("CONTACTS_SQL_DB_VERSION_STORAGE");
        if (value != null) {
            this.version = Integer.parseInt(value);
        }
    }

    @Override
    public synchronized void saveToFile(boolean incrementVersion) {
        // No file is written, because the store lives in the database. Saving only bumps the
        // version, and the incrementVersion override also persists it to storage.
        if (incrementVersion) {
            incrementVersion();
        }
    }

    @Override
    public synchronized ContactList syncWithAddressBook() throws ApiException {
        // Maps each id to its stored version. Every id matched against the reader is removed, so
        // the ids left afterwards belong to contacts no longer in the address book.
        CellKeyMap stored = loadVersions();
        ContactList dirtyList = new ContactList();
        ContactList xmlUploadList = new ContactList();
        this.contactReader.sort();
        while (true) {
            // Which end is taken depends on localOnly. The loop ends only when the reader returns
            // null, and reverse() is called on the reader before returning.
            Contact contact = this.localOnly ? this.contactReader.last() : this.contactReader.first();
            if (contact == null) {
                break;
            }
            // Example: stored {a:1, b:2}, and the reader yields a at version 1 and a new contact
            // c. a matches, leaves the map and its rows are untouched. c is added with status 3. b
            // stays in the map and is removed below. The result is [c, placeholder b].
            if (stored.containsKey(contact.getId())) {
                if (((Long) stored.get(contact.getId())).longValue() != contact.getVersion()) {
                    dirtyList.add(contact);
                    updateContact(contact, 3);
                }
                stored.remove(contact.getId());
            } else {
                // Under localOnly, a contact that is not new and not yet stored is queued for a
                // batch insert of just its info and status rows, with no attribute rows, instead
                // of going through addContact.
                if (this.localOnly && !contact.isNew()) {
                    xmlUploadList.add(contact);
                } else {
                    addContact(contact, 3);
                }
                dirtyList.add(contact);
            }
        }
        if (xmlUploadList.size() > 0) {
            // Each statement is prepared once, reused for every queued contact and closed after
            // the loop. An ApiException here is not caught, unlike in the per-contact helpers.
            Connection infoSqlInsert = this.dbConnection.getSettings("INSERT INTO TABLE_CONTACT_INFO VALUES (?,?,?)");
            Connection statusSqlInsert = this.dbConnection.getSettings("INSERT INTO TABLE_CONTACT_STATUS VALUES (?,?)");
            RecordIterator it = xmlUploadList.iterator();
            while (it.hasNext()) {
                Contact entry = (Contact)it.next();
                infoSqlInsert.flush();
                infoSqlInsert.sendString(1, entry.getId());
                infoSqlInsert.sendLong(2, entry.getVersion());
                // Without a server uuid, parameter 3 is not bound with sendString, and reconnect
                // is called instead.
                if (entry.getServerUuid() != null) {
                    infoSqlInsert.sendString(3, entry.getServerUuid());
                } else {
                    infoSqlInsert.reconnect();
                }
                infoSqlInsert.open();
                statusSqlInsert.flush();
                statusSqlInsert.sendString(1, entry.getId());
                // Status 3 is the same status addContact gets in the loop above, so getNewContacts
                // also returns these contacts.
                statusSqlInsert.sendLong(2, 3L);
                statusSqlInsert.open();
            }
            infoSqlInsert.close();
            statusSqlInsert.close();
        }
        // Ids still in the map were not seen in the reader. Their rows are deleted, status 3 is
        // recorded, and a placeholder holding only the id is reported.
        Enumeration remainingIds = stored.keys();
        while (remainingIds.hasMoreElements()) {
            String id = (String) remainingIds.nextElement();
            Contact deleted = new Contact();
            deleted.setId(id);
            removeContact(deleted, 3);
            dirtyList.add(deleted);
        }
        this.contactReader.reverse();
        return dirtyList;
    }

    @Override
    public synchronized void writeContacts(XmlWriter output, boolean includeAll) {
        // Statuses are read once into a map. An id with no status row is written with status 1,
        // which matches setStatus deleting the row instead of storing status 1.
        CellKeyMap stored = loadStatuses();
        Cursor2 cursor = null;
        try {
            // Every info row is written, whatever its status. Attributes come from loadContact,
            // and the server uuid comes from this row.
            cursor = this.dbConnection.query("SELECT * FROM " + "TABLE_CONTACT_INFO");
            if (cursor != null && cursor.moveToFirst()) {
                int colId = cursor.getReader().getColumnIndex("id");
                int ncolServerUuid = cursor.getReader().getColumnIndex("server_uuid");
                while (true) {
                    String contactId = cursor.getReader().getString(colId);
                    Contact person = loadContact(contactId);
                    // A contact the reader cannot load is left out, as in getNewContacts.
                    if (person == null) {
                        if (!cursor.moveNext()) {
                            break;
                        }
                        continue;
                    }
                    if (stored.containsKey(contactId)) {
                        person.status = ((Integer) stored.get(contactId)).intValue();
                    } else {
                        person.status = 1;
                    }
                    person.setServerUuid(cursor.getReader().getString(ncolServerUuid));
                    writeContact(output, person, null, includeAll);
                    if (!cursor.moveNext()) {
                        break;
                    }
                }
            }
            // The cursor is rewound on each exit path: here after success, in the ApiException
            // handler, and before any other Throwable is rethrown. Rewind failures are ignored.
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e) {
                }
            }
        } catch (ApiException ex) {
            // A query failure is logged, and whatever was already written to output stays there.
            Logger.warning("dumpToXml", ex);
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e2) {
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e3) {
                }
            }
            throw th;
        }
    }

    @Override
    public synchronized boolean checkContact(Contact contact) {
        boolean unchanged = true;
        try {
            // The stored version is compared with the contact's version. Returns true
            // only when they match. A missing row or a failed query makes getStoredVersion throw,
            // and the contact is then added.
            if (getStoredVersion(contact.getId()) != contact.getVersion()) {
                updateContact(contact, 3);
                unchanged = false;
            }
        } catch (ApiException e) {
            addContact(contact, 3);
            unchanged = false;
        }
        // true means no row was touched. false means the contact was updated or added with status
        // 3.
        return unchanged;
    }

    @Override
    public synchronized void addContact(Contact contact, int status) {
        // Attribute rows are written only when localOnly is false or the contact is new. Info and
        // status rows are written in both cases.
        if (!this.localOnly || contact.isNew()) {
            contact.sortAttributes();
            try {
                Connection attrSqlInsert = this.dbConnection.getSettings("INSERT INTO TABLE_CONTACT_ATTR VALUES (?,?,?,?)");
                // nextAttribute is polled until null after sortAttributes. Each pass calls flush,
                // binds id, type, value and index in table column order, and calls open.
                while (true) {
                    ContactAttribute attribute = contact.nextAttribute();
                    if (attribute == null) {
                        break;
                    }
                    attrSqlInsert.flush();
                    attrSqlInsert.sendString(1, contact.getId());
                    attrSqlInsert.sendLong(2, attribute.type);
                    attrSqlInsert.sendString(3, attribute.value);
                    attrSqlInsert.sendLong(4, attribute.index);
                    attrSqlInsert.open();
                }
                attrSqlInsert.close();
            } catch (ApiException ex) {
                Logger.warning("contactAdd attrs", ex);
            }
        }
        try {
            ValueWriter infoSqlInsert = this.dbConnection.getStore();
            infoSqlInsert.putString("id", contact.getId());
            infoSqlInsert.putLong("version", contact.getVersion());
            infoSqlInsert.putString("server_uuid", contact.getServerUuid());
            // A failure is only logged, and setStatus still runs, so a status row can exist
            // without an info row.
            this.dbConnection.saveValues("TABLE_CONTACT_INFO", infoSqlInsert);
        } catch (ApiException ex2) {
            Logger.warning("contactAdd hash", ex2);
        }
        setStatus(contact, status);
    }

    @Override
    public synchronized void updateContact(Contact contact, int status) {
        // Removing first clears the old attribute rows. The ATTR insert in addContact is a plain
        // INSERT on primary key (id, attr_id), and attributes dropped from the contact would
        // otherwise stay.
        removeContact(contact, status);
        addContact(contact, status);
    }

    @Override
    public synchronized void removeContact(Contact contact, int status) {
        try {
            // The id is inlined through sqlLiteral rather than bound. The status row is not
            // deleted here; setStatus sets it instead, so a removal with status 3 stays visible in
            // TABLE_CONTACT_STATUS.
            this.dbConnection.select("DELETE FROM TABLE_CONTACT_ATTR WHERE id = " + sqlLiteral(contact.getId()));
        } catch (ApiException ex) {
            Logger.warning("contactDelete attrs", ex);
        }
        try {
            this.dbConnection.select("DELETE FROM TABLE_CONTACT_INFO WHERE id = " + sqlLiteral(contact.getId()));
        } catch (ApiException ex2) {
            Logger.warning("contactDelete hash", ex2);
        }
        setStatus(contact, status);
    }

    @Override
    public synchronized void replaceContact(Contact newContact, Contact oldContact, int status) {
        // When the ids differ, the rows under oldContact's id are removed. In either case
        // newContact is then rewritten under its own id.
        if (!newContact.getId().equals(oldContact.getId())) {
            removeContact(oldContact, status);
        }
        updateContact(newContact, status);
    }

    @Override
    public ContactList getNewContacts() {
        ContactList list = new ContactList();
        Cursor2 cursor = null;
        try {
            // Ids for which loadContact returns null are skipped, so the list can be shorter than
            // the number of status-3 rows. On a query failure the list holds whatever was loaded
            // before the error.
            cursor = this.dbConnection.query("SELECT id FROM TABLE_CONTACT_STATUS WHERE status = 3");
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getReader().getColumnIndex("id");
                do {
                    Contact entry = loadContact(cursor.getReader().getString(col));
                    if (entry != null) {
                        list.add(entry);
                    }
                } while (cursor.moveNext());
            }
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e) {
                }
            }
        } catch (ApiException ex) {
            Logger.warning("getStoredIDs", ex);
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e2) {
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e3) {
                }
            }
            throw th;
        }
        return list;
    }

    @Override
    public synchronized void clearStatus(int status) {
        try {
            // status is an int, so concatenating it cannot break the statement's quoting.
            this.dbConnection.select("DELETE FROM TABLE_CONTACT_STATUS WHERE status = " + status);
        } catch (ApiException ex) {
            Logger.warning("commitModified", ex);
        }
    }

    @Override
    public void commitModified() {
        try {
            // Moves every status-2 row to 3, so those contacts appear in the next getNewContacts.
            this.dbConnection.select("UPDATE TABLE_CONTACT_STATUS SET status = 3 WHERE status = 2");
        } catch (ApiException ex) {
            Logger.warning("storeServerModified", ex);
        }
    }

    @Override
    public synchronized void incrementVersion() {
        super.incrementVersion();
        try {
            // Persisting the new value lets loadFromFile restore it. A storage failure is ignored,
            // and only the in-memory version changes.
            this.storage.put("CONTACTS_SQL_DB_VERSION_STORAGE", String.valueOf(this.version));
        } catch (ApiException ex) {
        }
    }

    private CellKeyMap loadVersions() {
        // A new map is built on each call. On a query failure it holds only the rows read before
        // the error, possibly none, which makes syncWithAddressBook treat every reader contact as
        // not stored.
        CellKeyMap hash = new CellKeyMap(10);
        Cursor2 recordSet = null;
        try {
            recordSet = this.dbConnection.query("SELECT * FROM " + "TABLE_CONTACT_INFO");
            if (recordSet != null && recordSet.moveToFirst()) {
                int colId = recordSet.getReader().getColumnIndex("id");
                int ncolVersion = recordSet.getReader().getColumnIndex("version");
                do {
                    // Versions are boxed as Long, the type syncWithAddressBook casts them back to.
                    hash.put(recordSet.getReader().getString(colId), Long.valueOf(recordSet.getReader().getLong(ncolVersion)));
                } while (recordSet.moveNext());
            }
            if (recordSet != null) {
                try {
                    recordSet.rewind();
                } catch (ApiException e) {
                }
            }
        } catch (ApiException ex) {
            Logger.warning("getStoredIDs", ex);
            if (recordSet != null) {
                try {
                    recordSet.rewind();
                } catch (ApiException e2) {
                }
            }
        } catch (Throwable th) {
            if (recordSet != null) {
                try {
                    recordSet.rewind();
                } catch (ApiException e3) {
                }
            }
            throw th;
        }
        return hash;
    }

    private long getStoredVersion(String contactId) throws ApiException {
        Cursor2 cursor = null;
        try {
            cursor = this.dbConnection.query("SELECT " + "version" + " FROM " + "TABLE_CONTACT_INFO" + " WHERE " + "id" + " =  " + sqlLiteral(contactId));
            // Only the first row is read. id is the primary key of TABLE_CONTACT_INFO, so there is
            // at most one row.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getReader().getLong(cursor.getReader().getColumnIndex("version"));
            }
        } catch (ApiException ex) {
            Logger.warning("getStoredIDs", ex);
            throw ex;
        } finally {
            if (cursor != null) {
                try {
                    cursor.rewind();
                } catch (ApiException e) {
                }
            }
        }
        // Reached when the query returns no cursor or no row. checkContact treats this the same as
        // a failed query and adds the contact.
        throw new ApiException("contact " + contactId + " not found");
    }

    private CellKeyMap loadStatuses() {
        CellKeyMap hash = new CellKeyMap(10);
        Cursor2 rs = null;
        try {
            rs = this.dbConnection.query("SELECT * FROM " + "TABLE_CONTACT_STATUS");
            if (rs != null && rs.moveToFirst()) {
                int colId = rs.getReader().getColumnIndex("id");
                int ncolStatus = rs.getReader().getColumnIndex("status");
                do {
                    // Boxed as Integer to match the cast in writeContacts.
                    hash.put(rs.getReader().getString(colId), Integer.valueOf(rs.getReader().getInt(ncolStatus)));
                } while (rs.moveNext());
            }
            if (rs != null) {
                try {
                    rs.rewind();
                } catch (ApiException e) {
                }
            }
        } catch (ApiException e2) {
            Logger.warning("getStoredIDs", e2);
            if (rs != null) {
                try {
                    rs.rewind();
                } catch (ApiException e3) {
                }
            }
        } catch (Throwable th) {
            if (rs != null) {
                try {
                    rs.rewind();
                } catch (ApiException e4) {
                }
            }
            throw th;
        }
        return hash;
    }

    private void setStatus(Contact contact, int status) {
        // Status 1 is never stored; it is represented by the absence of a row. Any other status is
        // upserted with INSERT OR REPLACE, so two calls for one id leave a single row with the
        // later status.
        if (status != 1) {
            try {
                ObjectBuffer args = new ObjectBuffer();
                args.add(contact.getId());
                args.add(Integer.valueOf(status));
                this.dbConnection.loadValues("INSERT OR REPLACE INTO " + "TABLE_CONTACT_STATUS" + " (" + "id" + ", " + "status" + ") VALUES (?, ?)", args);
                return;
            } catch (ApiException ex) {
                Logger.warning("setContactStatus", ex);
                return;
            }
        }
        try {
            this.dbConnection.select("DELETE FROM TABLE_CONTACT_STATUS WHERE id = " + sqlLiteral(contact.getId()));
        } catch (ApiException ex2) {
            Logger.warning("clearStatus", ex2);
        }
    }

    private Contact loadContact(String id) {
        Contact entry = null;
        // With localOnly false, the contact is rebuilt from its attribute rows, and no rows gives
        // null. With localOnly true, the reader is asked instead, and any exception gives null.
        if (!this.localOnly) {
            Cursor2 cursor = null;
            try {
                cursor = this.dbConnection.query("SELECT * FROM " + "TABLE_CONTACT_ATTR" + " WHERE " + "id" + " = " + sqlLiteral(id));
                if (cursor != null && cursor.moveToFirst()) {
                    entry = new Contact();
                    entry.setId(id);
                    int colId = cursor.getReader().getColumnIndex("attr_id");
                    int ncolIdx = cursor.getReader().getColumnIndex("attr_group_idx");
                    int ncolValue = cursor.getReader().getColumnIndex("attr_value");
                    do {
                        // Arguments follow addAttribute's order: type from attr_id, then value,
                        // then the group index.
                        entry.addAttribute(cursor.getReader().getInt(colId), cursor.getReader().getString(ncolValue), cursor.getReader().getInt(ncolIdx));
                    } while (cursor.moveNext());
                }
                if (cursor != null) {
                    try {
                        cursor.rewind();
                    } catch (ApiException e) {
                    }
                }
            } catch (ApiException ex) {
                Logger.warning("getStoredIDs", ex);
                if (cursor != null) {
                    try {
                        cursor.rewind();
                    } catch (ApiException e2) {
                    }
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.rewind();
                    } catch (ApiException e3) {
                    }
                }
                throw th;
            }
        } else {
            try {
                entry = this.contactReader.findItem(id);
            } catch (Exception ex2) {
                Logger.warning("getContact " + id, ex2);
            }
        }
        return entry;
    }

    // Quotes a contact id as an SQL string literal
    private static String sqlLiteral(String value) {
        // A null id becomes the unquoted keyword, so "id = NULL" matches no row. Any other value
        // is wrapped in single quotes with each quote doubled, so it's becomes 'it''s'.
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
