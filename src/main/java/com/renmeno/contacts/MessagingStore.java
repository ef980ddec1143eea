/*
 * Keeps the device's messaging data in one local SQL database. That data covers an address book
 * keyed by dei and ContactType, groups and their members, messages with a per-conversation unread
 * summary, invitations, a call log, and a list of deis flagged for smsg encryption. The
 * constructor opens or creates the version-6 schema, reads the stored schema version from settings
 * and merges an older separate call-log database; getRow supplies the statements that lift an
 * older schema to version 6. Writers run SQL through database.select or prepared Connection
 * statements and null the in-memory Vectors, so getContacts and getContactSummaries rebuild on
 * their next call. Readers open a Cursor2, walk it with moveToFirst and a do/while over moveNext,
 * and rewind it in a finally block. Nearly every failure is logged and becomes an empty, zero or
 * null result instead of an exception.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.Connection;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.ProfileManager;
import com.renmeno.clientAPI.RowProvider;
import com.renmeno.clientAPI.ValueWriter;
import com.renmeno.error.ApiException;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;

import java.util.Date;
import java.util.Vector;

/**
 * This class takes contacts and manages the messaging contacts for this device.
 */
public final class MessagingStore implements RowProvider
{

    // database, table and storage key names
    private static final String MESSAGING_DB_ALIAS = "MessagingDB";

    /**
     * Contacts table with primary key (dei, ContactType), so one dei can hold one row per contact
     * type and each row has its own name and email.
     */
    private static final String ADDRESS_BOOK_TABLE_NAME = "AddressBook";

    /**
     * Alias of a separate, older call-log database; when it exists, the constructor copies its
     * call_log rows into this database's call_log and then passes the file to moveOrDelete.
     */
    private static final String CALL_LOG_DB_ALIAS = "CallLog.sql";

    /**
     * Message rows keyed by (id, Date), where id is a contact dei or a group guid; two messages
     * for one id with the same millisecond timestamp share a key.
     */
    private static final String MESSAGES_TABLE_NAME = "Messages";

    /**
     * One summary row per conversation id, holding the latest Date and a running Unread count;
     * addOrUpdateConversation keeps it in step with incoming and outgoing messages.
     */
    private static final String AVAILABLE_CONVERSATIONS_TABLE_NAME = "AvailableConversations";

    /**
     * Invitation rows keyed by (dei, Direction, Date); here ContactType is a bit field (2 for
     * message, 4 for sip), not the 1 or 2 used in the address book.
     */
    private static final String INVITES_TABLE_NAME = "Invites";

    /**
     * Scratch table that getRow builds, fills from Messages and renames over Messages during a
     * rebuild.
     */
    private static final String TMP_MESSAGES_TABLE_NAME = "TEMP_MESSAGING_TABLE";

    /**
     * Scratch table that getRow builds, fills from AddressBook and renames over AddressBook during
     * a rebuild.
     */
    private static final String TMP_CONTACTS_TABLE_NAME = "TEMP_CONTACTS_TABLE";

    /**
     * Settings key under which the schema version is kept as decimal text.
     */
    private static final String CONTACTS_DB_VERSION_STORAGE = "CONTACTS_DB_VERSION_STORAGE";

    /**
     * Call rows keyed by Date alone (INTEGER PRIMARY KEY), so two calls with the same millisecond
     * timestamp, even for different ids, share one key.
     */
    private static final String CALL_LOG_TABLE_NAME = "call_log";

    /**
     * Group membership rows, one per (guid, dei) pair.
     */
    private static final String GROUPS_TABLE_NAME = "Groups";

    /**
     * One display-name row per group guid; loadGroupName and groupExists treat a guid as a group
     * only if it has a row here.
     */
    private static final String GROUP_NAMES_TABLE_NAME = "GroupNames";

    /**
     * Holds bare deis; a row's presence marks that dei for smsg encryption, and nothing in this
     * class removes a single dei's row.
     */
    private static final String SSMSG_ENCRYPTION_TABLE_NAME = "smsg_encryption";

    //classes for interacting with databases
    private ClientApi appContext;

    /**
     * Handle for every query and statement in this class, taken from
     * appContext.getProfileManager() in the constructor.
     */
    private ProfileManager database;

    private Crypto profile;

    /**
     * Key-value store that holds the schema version under CONTACTS_DB_VERSION_STORAGE.
     */
    private Credentials settings;

    /**
     * Result of getContacts, returned as the same Vector instance until a writer sets it back to
     * null.
     */
    private Vector contactCache;

    private Vector groupCache;

    /**
     * Result of getContactSummaries, cleared by the same writers that clear contactCache.
     */
    private Vector contactSummaryCache;

    private Vector conversationCache;

    /**
     * In-memory missed-call counter: addCallLog raises it and getHistory, deleteConversations,
     * deleteCallLog and a type-2 replace in addContacts set it to 0; it starts at 0 for each new
     * store.
     */
    private int missedCalls;

    /**
     * Loaded from settings in the constructor and changed by setDbVersion; stays 0 when no value
     * is stored.
     */
    private int dbVersion = 0;

    /**
     * Set by getRow when the version it was given is below 5, meaning the call_log table was added
     * in that upgrade.
     */
    private boolean upgraded = false;


    /**
     * Three steps run in order, each inside its own try, so a failure in one still lets the next
     * run: open or create the database, read the stored version, then merge an older call-log
     * database.
     */
    public MessagingStore(ClientApi api, Credentials credentials)
    {
        appContext = api;
        settings = credentials;
        profile = appContext.getCrypto();
        database = appContext.getProfileManager();

        try
        {
            // Creation statements for a brand-new database; they give the same end schema that the
            // getRow steps reach from any older version.
            ContactList tasks = new ContactList();
            tasks.add(MessagingStore.contactsTableSql(MessagingStore.ADDRESS_BOOK_TABLE_NAME));
            tasks.add(
                    new StringBuffer().append("CREATE TABLE ").append(MessagingStore.GROUPS_TABLE_NAME).append(
                            " (guid TEXT, dei TEXT, PRIMARY KEY (guid, dei))").toString());
            tasks.add(
                    new StringBuffer().append("CREATE TABLE ").append(MessagingStore.GROUP_NAMES_TABLE_NAME).append(
                            " (guid TEXT PRIMARY KEY, DisplayName TEXT)").toString());
            tasks.add(MessagingStore.messagesTableSql(MessagingStore.MESSAGES_TABLE_NAME));
            tasks.add(
                    new StringBuffer().append("CREATE TABLE ").append(MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME)
                            .append(" (id TEXT PRIMARY KEY, Date INTEGER,Unread INTEGER)").toString());
            tasks.add(MessagingStore.invitesTableSql());
            tasks.add(MessagingStore.callLogTableSql());
            tasks.add(MessagingStore.encryptionTableSql());
            // Index on Messages(Date), which the date-ordered and date-matched message queries
            // below use.
            tasks.add("CREATE INDEX date_idx ON Messages(Date)");
            // Passes version 6 with the creation list and this store as the RowProvider whose
            // getRow builds upgrade steps for an older stored version.
            this.database.load(MessagingStore.MESSAGING_DB_ALIAS, 6, tasks, this);
        } catch (ApiException ap1)
        {
            // A failed open is only logged, so the constructor still finishes, and later calls
            // report their own errors through their own catch blocks.
            ap1.printStackTrace();
            Logger.error("m_db.openOrCreate", ap1);
        }

        // Get stored values
        try
        {
            // The version is read back as decimal text; a null result leaves dbVersion at its
            // initial 0.
            String string = settings.get(MessagingStore.CONTACTS_DB_VERSION_STORAGE);
            if (string != null)
            {
                dbVersion = Integer.parseInt(string);
            }
        } catch (ApiException brse1)
        {
            Logger.warning("MessagingContainer get stored values", brse1);
        }

        // merges an older call log database, if present, into the call_log table
        try
        {
            // A null alias means there is no older call-log database, and the merge is skipped.
            String callLog = database.getAlias(MessagingStore.CALL_LOG_DB_ALIAS);
            if (callLog != null)
            {
                // Attaching the older file under a schema name lets one INSERT ... SELECT copy
                // rows between the two databases.
                this.database.select(
                        new StringBuffer().append("ATTACH DATABASE '").append(callLog).append("' AS OldCallLogDB").toString());
                // INSERT OR REPLACE resolves clashes on Date, the call_log primary key, so an
                // older row with the same Date as a current one overwrites it.
                this.database.select("INSERT OR REPLACE INTO " + MessagingStore.CALL_LOG_TABLE_NAME 
                        + " SELECT * FROM OldCallLogDB. " + MessagingStore.CALL_LOG_TABLE_NAME);
                // The detach comes before moveOrDelete, so the file is no longer attached when it
                // is moved or deleted.
                this.database.select("DETACH DATABASE OldCallLogDB");
                appContext.getPreferences2().moveOrDelete(callLog, callLog, 1);
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("Merge call log", c2d1);
        }
    }


    /**
     * The checks are cumulative and run in ascending order: a database at version v gets every
     * block whose bound is above v. For example, version 3 gets the Invites table (below 4), the
     * call_log table and the upgraded flag (below 5), and the encryption table (below 6). Version
     * 6 gets an empty list.
     */
    @Override
    public ContactList getRow(int dbVersion)
    {
        ContactList tasks = new ContactList();

        if (dbVersion < 2)
        {
            // Rebuilds AddressBook under the current schema: create the scratch table, copy the
            // rows, drop the old table and rename the scratch table in its place.
            tasks.add(MessagingStore.contactsTableSql(MessagingStore.TMP_CONTACTS_TABLE_NAME));
            // Older rows have no ContactType column, so each copied contact gets ContactType 1.
            tasks.add(
                    "INSERT INTO TEMP_CONTACTS_TABLE (dei, DisplayName, Email, ContactType) SELECT dei, DisplayName, Email, 1 " 
                    + " FROM AddressBook");
            tasks.add("DROP TABLE " + MessagingStore.ADDRESS_BOOK_TABLE_NAME);
            tasks.add(
                    "ALTER TABLE TEMP_CONTACTS_TABLE RENAME TO " 
                            + MessagingStore.ADDRESS_BOOK_TABLE_NAME);
        }

        if (dbVersion < 3)
        {
            // Rebuilds Messages the same way, through the scratch messages table.
            tasks.add(MessagingStore.messagesTableSql(MessagingStore.TMP_MESSAGES_TABLE_NAME));
            // Every copied message gets Status 1. New messages are written with Status -1, and
            // getUnsentMessages selects only -1, so migrated messages are never returned as
            // unsent.
            tasks.add(
                    "INSERT INTO TEMP_MESSAGING_TABLE (id, Date, Message, Extra, Received, SenderID, Status) SELECT id, Date, Message, Extra, Received, SenderID, 1 FROM Messages");
            tasks.add("DROP TABLE Messages");
            tasks.add(
                    "ALTER TABLE " + MessagingStore.TMP_MESSAGES_TABLE_NAME + " RENAME TO "
                            + MessagingStore.MESSAGES_TABLE_NAME);
        }

        if (dbVersion < 4)
        {
            // Adds the Invites table for databases older than version 4.
            tasks.add(MessagingStore.invitesTableSql());
        }

        if (dbVersion < 5)
        {
            // callLogTableSql uses IF NOT EXISTS, so this step succeeds even if call_log is
            // already present.
            tasks.add(MessagingStore.callLogTableSql());
            // The flag is set while the list is being built, whether or not the statements run
            // afterwards.
            upgraded = true;
        }
        if (dbVersion < 6)
        {
            // encryptionTableSql also uses IF NOT EXISTS, so an existing smsg_encryption table
            // does not stop the upgrade.
            tasks.add(MessagingStore.encryptionTableSql());
        }
        return tasks;
    }


    public int getDbVersion()
    {
        return dbVersion;
    }


    /**
     * The field changes before the write to settings, and a failed put is discarded, so the field
     * can differ from the stored value until the next constructor reads it.
     */
    public void setDbVersion(int ver)
    {
        dbVersion = ver;
        try
        {
            settings.put(MessagingStore.CONTACTS_DB_VERSION_STORAGE, String.valueOf(dbVersion));
        } catch (ApiException brse1)
        {
        }
    }


    /**
     * removeStored chooses between deleting every address-book row and deleting only ContactType 1
     * rows; groups, messages, conversations, invitations, call log and encryption flags are
     * emptied either way. All statements share one try, so the first failure skips the rest,
     * including the version reset.
     */
    public synchronized void deleteAll(boolean removeStored)
    {
        try
        {
            // The caches are dropped before the deletes, so the next read rebuilds from whatever
            // the tables now hold.
            contactCache = null;
            groupCache = null;
            contactSummaryCache = null;
            conversationCache = null;
            if (removeStored)
            {
                database.select("DELETE FROM " + MessagingStore.ADDRESS_BOOK_TABLE_NAME);
            } else
            {
                database.select(
                        "DELETE FROM " + MessagingStore.ADDRESS_BOOK_TABLE_NAME 
                                + " WHERE ContactType = 1");
            }

            database.select("DELETE FROM " + MessagingStore.GROUPS_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.GROUP_NAMES_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.MESSAGES_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.INVITES_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.CALL_LOG_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.SSMSG_ENCRYPTION_TABLE_NAME);
            // The constructor leaves dbVersion at 0 when this key reads back as null.
            settings.put(MessagingStore.CONTACTS_DB_VERSION_STORAGE, null);
        } catch (ApiException lg1)
        {
            lg1.printStackTrace();
            Logger.error("deleteAll", lg1);
        }
    }


    /**
     * Empties only Messages and AvailableConversations; the caches, call log and invitations are
     * left as they are.
     */
    public synchronized void clearMessages()
    {
        try
        {
            database.select("DELETE FROM " + MessagingStore.MESSAGES_TABLE_NAME);
            database.select("DELETE FROM " + MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME);
        } catch (ApiException lg1)
        {
            lg1.printStackTrace();
            Logger.error("deleteAll", lg1);
        }
    }


    /**
     * Writes every contact with the given contactType. replaceAll first removes all stored
     * contacts of that type, and afterwards purges data that no longer belongs to any contact.
     */
    public synchronized void addContacts(ContactList contacts, int contactType, boolean replaceAll)
    {
        // The delete and the inserts below have separate try blocks, so the inserts still run if
        // the delete fails.
        if (replaceAll)
        {
            try
            {
                // contactType goes into the SQL as an int, so only rows of this type are removed
                // and a dei's rows of other types remain.
                database.select("DELETE FROM " + MessagingStore.ADDRESS_BOOK_TABLE_NAME 
                        + " WHERE ContactType = " + contactType);
            } catch (ApiException c2d1)
            {
                Logger.warning("addContacts delete address book", c2d1);
            }
        }
        // The caches are cleared after the delete and before the inserts, whether or not the
        // delete succeeded.
        contactCache = null;
        groupCache = null;
        contactSummaryCache = null;
        conversationCache = null;
        try
        {
            // The four placeholders fill dei, DisplayName, Email and ContactType in table column
            // order; INSERT OR REPLACE keys on (dei, ContactType), so re-adding a contact of the
            // same type overwrites its name and email.
            String sql = "INSERT OR REPLACE INTO " + MessagingStore.ADDRESS_BOOK_TABLE_NAME 
                    + " VALUES (?,?,?,?)";

            // smsg_encryption keys on dei, so a flagged dei stays at one row; a contact whose flag
            // is false leaves any existing row untouched.
            String secureSql = "INSERT OR REPLACE INTO " + MessagingStore.SSMSG_ENCRYPTION_TABLE_NAME + " VALUES (?)";
            // Both statements are prepared once here and reused for every contact in the loop.
            Connection statement = database.getSettings(sql);
            Connection encryptionStatement = database.getSettings(secureSql);
            for (RecordIterator k = contacts.iterator(); k.hasNext();)
            {
                Address address = (Address) k.next();
                // Each row follows the same sequence: flush, bind values by 1-based index, then
                // open. deleteInvitations and addGroup use the same sequence.
                statement.flush();
                statement.sendString(1, address.dei);
                statement.sendString(2, address.displayName);
                statement.sendString(3, address.email);
                statement.sendLong(4, contactType);
                statement.open();

                if (address.smsgEncryption)
                {
                    encryptionStatement.flush();
                    encryptionStatement.sendString(1, address.dei);
                    encryptionStatement.open();
                }
            }

            // The closes are reached only when the loop finishes; an exception inside the loop
            // goes straight to the catch.
            statement.close();
            encryptionStatement.close();


        } catch (ApiException c2d1)
        {
            Logger.warning("addContacts", c2d1);
        }

        // remove pending invitations for the added contacts
        deleteInvitations(contacts);
        if (replaceAll)
        {
            // A type-1 replace purges Messages and AvailableConversations rows whose id matches
            // neither an address-book dei of any type nor a group guid in GroupNames.
            if (contactType == 1)
            {
                // deletes conversations with no contact or group
                StringBuffer stringbuffer = new StringBuffer().append("DELETE FROM ").append(MESSAGES_TABLE_NAME).append(
                        " WHERE id NOT IN (SELECT dei FROM ").append(ADDRESS_BOOK_TABLE_NAME).append(
                        " UNION SELECT guid AS id FROM ").append(MessagingStore.GROUP_NAMES_TABLE_NAME)
                        .append(")");
                try
                {
                    database.select(stringbuffer.toString());
                } catch (ApiException c2d2)
                {
                    Logger.warning("purgeConversations delete messages", c2d2);
                }
                
                // Applies the same orphan rule to the summary table, in a separate try so it runs
                // even if the message purge failed.
                stringbuffer = new StringBuffer().append("DELETE FROM ").append(AVAILABLE_CONVERSATIONS_TABLE_NAME)
                        .append(" WHERE id NOT IN (SELECT dei FROM ").append(ADDRESS_BOOK_TABLE_NAME)
                        .append(" UNION SELECT guid AS id FROM ").append(MessagingStore.GROUP_NAMES_TABLE_NAME)
                        .append(")");
                try
                {
                    database.select(stringbuffer.toString());
                } catch (ApiException c2d2)
                {
                    Logger.warning("purgeConversations available conversations", c2d2);
                }

            } else if (contactType == 2)
            {
                // A type-2 replace removes call_log rows whose id has no address-book row of any
                // type; other contact types purge nothing.
                StringBuffer stringbuffer = new StringBuffer().append("DELETE FROM ").append(CALL_LOG_TABLE_NAME).append(" WHERE id NOT IN (SELECT dei FROM ").append(ADDRESS_BOOK_TABLE_NAME).append(")");
                
                try
                {
                    database.select(stringbuffer.toString());
                    // The counter is reset only when the delete succeeds.
                    missedCalls = 0;
                } catch (ApiException c2d2)
                {
                    Logger.warning("purgeCallLog", c2d2);
                }
            }

        }
    }


    /**
     * Deletes in this order: address-book rows of the given type, each contact's messages and
     * summary row, its memberships in every group, then its invitations. Messages and memberships
     * go even if the dei still has an address-book row of another type.
     */
    public synchronized void deleteContacts(ContactList contacts, int contactType)
    {
        contactCache = null;
        groupCache = null;
        contactSummaryCache = null;
        conversationCache = null;
        // An empty list skips every statement, but the caches above are still cleared.
        if (contacts.size() > 0)
        {
            //delete from address book
            try
            {
                // buildDeleteQuery limits the delete to the listed deis with this contactType.
                database.select(MessagingStore.buildDeleteQuery(contacts, ADDRESS_BOOK_TABLE_NAME, "dei", contactType));
            } catch (ApiException c2d1)
            {
                Logger.warning("deleteContacts delete contacts", c2d1);
            }

            //delete each conversation
            for (RecordIterator iterator = contacts.iterator(); iterator.hasNext();)
            {
                Address address = (Address) iterator.next();
                //delete messages and conversations
                deleteConversation(address.dei);
            }

            //delete all group members
            try
            {
                // -1 leaves out the ContactType filter, because Groups has no such column.
                database.select(MessagingStore.buildDeleteQuery(contacts, GROUPS_TABLE_NAME, "dei", -1));
            } catch (ApiException c2d1)
            {
                Logger.warning("deleteContacts delete from groups", c2d1);
            }
            //delete pending invitations
            deleteInvitations(contacts);
        }
    }


    /**
     * For each contact, updates name and email on every address-book row with that dei, across all
     * types, and on every invitation with that dei. It then adds an encryption row if the flag is
     * set; a false flag leaves an existing row in place. Each step has its own catch, so one
     * failure doesn't stop the other steps or later contacts.
     */
    public synchronized void modifyContacts(ContactList contacts)
    {
        contactCache = null;
        groupCache = null;
        contactSummaryCache = null;
        conversationCache = null;

        for (RecordIterator k = contacts.iterator(); k.hasNext();)
        {
            Address address = (Address) k.next();
            try
            {
                StringBuffer contactCmdBuf = new StringBuffer();
                // The statement is built as text, so every value goes through database.quote.
                contactCmdBuf.append("UPDATE ")
                .append(ADDRESS_BOOK_TABLE_NAME)
                .append(" SET DisplayName= ")
                .append(database.quote(address.displayName)).append(", Email= ")
                .append(database.quote(address.email)).append(" WHERE dei= ")
                .append(database.quote(address.dei));

                String contactCmd = contactCmdBuf.toString();
                database.select(contactCmd);
            } catch (ApiException c2d1)
            {
                Logger.warning("modifyContacts " + address, c2d1);
            }

            String dei = address.dei;
            String displayName = address.displayName;
            String email = address.email;
            try
            {
                StringBuffer updateInviteCmd = new StringBuffer();
                // The same name and email are copied onto invitation rows for this dei, in both
                // directions.
                updateInviteCmd.append("UPDATE ").append(INVITES_TABLE_NAME).append(" SET DisplayName = ").append(database.quote(displayName)).append(", Email = ").append(database.quote(email)).append(" WHERE dei = ").append(database.quote(dei));
                String update = updateInviteCmd.toString();
                database.select(update);
            } catch (ApiException c2d1)
            {
                Logger.warning("updateInvite " + dei, c2d1);
            }

            if (address.smsgEncryption)
            {
                //save smsg encryption setting
                try
                {
                    // The row holds only dei, the table's single column.
                    ValueWriter values = database.getStore();
                    values.putString("dei", address.dei);
                    database.saveValues(SSMSG_ENCRYPTION_TABLE_NAME, values);
                } catch (ApiException c2d1)
                {
                    Logger.warning("modifyContacts smsg encryption " + address, c2d1);
                }
            }
        }

    }


    /**
     * Deletes only the address-book rows of the given type. Unlike deleteContacts, it keeps the
     * deis' messages, summary rows, group memberships and invitations.
     */
    public synchronized void removeAddresses(ContactList contacts, int contactType)
    {
        contactCache = null;
        groupCache = null;
        contactSummaryCache = null;
        conversationCache = null;
        if (contacts.size() > 0)
        {
            try
            {
                database.select(MessagingStore.buildDeleteQuery(contacts, ADDRESS_BOOK_TABLE_NAME, "dei", contactType));
            } catch (ApiException c2d1)
            {
                Logger.warning("moveContacts", c2d1);
            }
        }
    }


    /**
     * Returns only ContactType 1 rows, ordered by DisplayName without regard to case. When the
     * cache is set, the same Vector instance is returned, so callers share it until a writer
     * clears it. The cache is filled on every path, including after a logged failure, with
     * whatever rows were read.
     */
    public synchronized Vector getContacts()
    {
        if (contactCache != null)
        {
            return contactCache;
        }
        Vector contacts = new Vector();
        StringBuffer stringbuffer = new StringBuffer().append("SELECT * FROM ").append(
                MessagingStore.ADDRESS_BOOK_TABLE_NAME).append(
                " WHERE ContactType = 1").append(" ORDER BY DisplayName").append(" COLLATE NOCASE");
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            // moveToFirst() is true here when the cursor sits on a first row. The do/while reads that
            // row before the first moveNext.
            if (cs1 != null && cs1.moveToFirst())
            {
                // Column indexes are looked up once, before the loop, and reused for every row.
                int dei = cs1.getReader().getColumnIndex("dei");
                int displayName = cs1.getReader().getColumnIndex("DisplayName");
                int email = cs1.getReader().getColumnIndex("Email");
                do
                {
                    Address address = new Address();
                    address.dei = cs1.getReader().getString(dei);
                    address.displayName = cs1.getReader().getString(displayName);
                    address.email = cs1.getReader().getString(email);
                    contacts.addElement(address);
                } while (cs1.moveNext());
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("getContacts", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException al2)
            {
            }
        }
        contactCache = contacts;
        return contacts;
    }


    /**
     * Groups rows by dei, so each contact appears once across its types. MIN(ContactType) of 1
     * sets messages and MAX(ContactType) of 2 sets sip. For example, a dei with rows of types 1
     * and 2 gets MIN 1 and MAX 2, so both flags are set; a dei with only a type-2 row gets MIN 2
     * and MAX 2, so only sip is set.
     */
    public synchronized Vector getContactSummaries()
    {
        if (contactSummaryCache != null)
        {
            return contactSummaryCache;
        }
        Vector vector = new Vector();
        // DisplayName and Email appear next to aggregates without being aggregated, so SQLite
        // takes them from one of the grouped rows; when a dei's rows of different types differ,
        // either value may appear.
        StringBuffer stringbuffer = new StringBuffer().append(
                "SELECT dei, DisplayName, Email, " + " MAX(ContactType), MIN(ContactType)")
                .append(" FROM ").append(MessagingStore.ADDRESS_BOOK_TABLE_NAME)
                .append(" GROUP BY dei").append(" ORDER BY DisplayName").append(" COLLATE NOCASE");
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1 != null && cs1.moveToFirst())
            {
                int dei = cs1.getReader().getColumnIndex("dei");
                int displayName = cs1.getReader().getColumnIndex("DisplayName");
                int email = cs1.getReader().getColumnIndex("Email");
                // The aggregate columns have no alias, so they are found by their expression text,
                // which SQLite uses as the column name.
                int minContactType = cs1.getReader().getColumnIndex("MIN(ContactType)");
                int maxContactType = cs1.getReader().getColumnIndex("MAX(ContactType)");
                do
                {
                    ExtendedAddress contactSummary = new ExtendedAddress();
                    contactSummary.dei = cs1.getReader().getString(dei);
                    contactSummary.displayName = cs1.getReader().getString(displayName);
                    contactSummary.email = cs1.getReader().getString(email);

                    if (cs1.getReader().getInt(minContactType) == 1)
                    {
                        contactSummary.messages = true;
                    }
                    if (cs1.getReader().getInt(maxContactType) == 2)
                    {
                        contactSummary.sip = true;
                    }
                    vector.addElement(contactSummary);
                } while (cs1.moveNext());
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("getContacts", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException al2)
            {
            }
        }

        contactSummaryCache = vector;
        return vector;
    }


    /**
     * Returns the first row with this dei, whatever its type, or null. A missing row throws inside
     * the try so that it goes through the same log and finally path as a query error.
     */
    public synchronized Address getContact(String dei)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("SELECT * FROM ").append(ADDRESS_BOOK_TABLE_NAME)
        .append(" WHERE dei = ").append(database.quote(dei));
        Address address = null;
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1 == null || !cs1.moveToFirst())
            {
                throw new ApiException(new StringBuffer().append("contact not found for DEI ").append(dei).toString());
            }
            int dei_index = cs1.getReader().getColumnIndex("dei");
            int DisplayName_index = cs1.getReader().getColumnIndex("DisplayName");
            int Email_index = cs1.getReader().getColumnIndex("Email");
        	
            // Only dei, DisplayName and Email are read; ContactType is not carried into the
            // Address.
            address = new Address();
            address.dei = cs1.getReader().getString(dei_index);
            address.displayName = cs1.getReader().getString(DisplayName_index);
            address.email = cs1.getReader().getString(Email_index);
        } catch (ApiException c2d1)
        {
            Logger.warning(new StringBuffer().append("getContact ").append(dei).toString(), c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return address;
    }

    /* 
     * Return null if contact not found for specified DEI.
     */
    private synchronized ExtendedAddress loadContactSummary(String dei)
    {
        StringBuffer contactQueryBuf = new StringBuffer();
        contactQueryBuf.append(
            "SELECT dei, DisplayName, Email, " + 
            " MAX(ContactType), MIN(ContactType) FROM " + 
            MessagingStore.ADDRESS_BOOK_TABLE_NAME + " WHERE dei = ")
        .append(database.quote(dei)).append(" GROUP BY dei");

        ExtendedAddress extendedAddress = null;
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(contactQueryBuf.toString());
            if (cs1 == null || !cs1.moveToFirst())
            {
                throw new ApiException(new StringBuffer().append("contact not found for DEI ").append(dei).toString());
            }

            int dei2 = cs1.getReader().getColumnIndex("dei");
            int displayName = cs1.getReader().getColumnIndex("DisplayName");
            int email = cs1.getReader().getColumnIndex("Email");
            int minContactType = cs1.getReader().getColumnIndex("MIN(ContactType)");
            int maxContactType = cs1.getReader().getColumnIndex("MAX(ContactType)");

            extendedAddress = new ExtendedAddress();
            extendedAddress.dei = cs1.getReader().getString(dei2);
            extendedAddress.displayName = cs1.getReader().getString(displayName);
            extendedAddress.email = cs1.getReader().getString(email);
            
            if (cs1.getReader().getInt(minContactType) == 1)
            {
                extendedAddress.messages = true;
            }

            if (cs1.getReader().getInt(maxContactType) == 2)
            {
                extendedAddress.sip = true;
            }
        } catch (ApiException c2d1)
        {
            Logger.warning(new StringBuffer().append("getContact ").append(dei).toString(), c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return extendedAddress;
    }


    /**
     * COUNT always returns one row, even with no match, so moveToFirst succeeds and the count
     * decides; rows of any contact type count.
     */
    public boolean contactExists(String dei)
    {
        boolean exists = false;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("SELECT COUNT(dei) FROM ").append(ADDRESS_BOOK_TABLE_NAME).append(
                " WHERE dei = ").append(database.quote(dei));
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1.moveToFirst())
            {
                int count = cs1.getReader().getInt(0);
                if (count > 0)
                {
                    exists = true;
                }
            }
        } catch (ApiException c2d1)
        {
            Logger.warning(new StringBuffer().append("getContact ").append(dei).toString(), c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return exists;
    }


    /**
     * Checks GroupNames only, so a guid that has member rows in Groups but no name row is reported
     * as not existing.
     */
    public boolean groupExists(String guid)
    {
        boolean exists = false;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("SELECT COUNT(guid) FROM ")
                .append(MessagingStore.GROUP_NAMES_TABLE_NAME).append(" WHERE guid = ")
                .append(database.quote(guid));

        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1.moveToFirst())
            {
                int count = cs1.getReader().getInt(0);
                if (count > 0)
                {
                    exists = true;
                }
            }
        } catch (ApiException c2d1)
        {
            Logger.warning(new StringBuffer().append("groupExists ").append(guid).toString(), c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return exists;
    }


    /**
     * Writes the name row first and then one Groups row per member. The two parts have separate
     * catch blocks, so members are still written if the name write fails.
     */
    public synchronized void addGroup(Group group)
    {

        // 1. Save the group name
        
            try
        {
        	ValueWriter values = database.getStore();
        	values.putString("guid", group.groupUuid);
        	values.putString("DisplayName", group.groupName);
        	database.saveValues(GROUP_NAMES_TABLE_NAME, values);
            
        } catch (ApiException c2d1)
        {
            Logger.warning("addGroup group name", c2d1);
        }

        // 2. Save the group members

            try
            {
            	 // Plain INSERT into Groups, whose primary key is (guid, dei).
            	 StringBuffer sb1 = new StringBuffer();
                 sb1.append("INSERT INTO ").append(
                         MessagingStore.GROUPS_TABLE_NAME).append(
                         " VALUES (?,?)");
                 Connection statement = database.getSettings(sb1.toString());

                 RecordIterator iterator = group.members.iterator();
                 while (iterator.hasNext())
                 {
                     Address address = (Address) iterator.next();
                     statement.flush();
                     // Bound in table column order: the group guid first, then the member's dei.
                     statement.sendString(1, group.groupUuid);
                     statement.sendString(2, address.dei);
                     statement.open();
                 }
                 // Closed only after every member is inserted; an exception in the loop goes to
                 // the catch below.
                 statement.close();
            	
            } catch (ApiException c2d1)
        {
            Logger.warning("addGroup group DEI", c2d1);
        }
    }


    /**
     * Loads the group object with the name for the specified GUID. Returns null
     * if the group is not found.
     * 
     * @param groupGuid
     * The GUID of the group. 
     * @return The group with its name, or null if it is not found.
     */
    private synchronized Group loadGroupName(String groupGuid)
    {
        // The Group is built before the query, but the catch returns null, so the caller gets an
        // object only when a name row was found.
        Group group =  new Group();
        group.groupUuid = groupGuid;
        StringBuffer contactCmdBuf = new StringBuffer();
        contactCmdBuf.append("SELECT * FROM ")
        .append(GROUP_NAMES_TABLE_NAME)
        .append(" WHERE guid = ")
        .append(database.quote(groupGuid));
        
        Cursor2 cursor = null;
        try
        {
            cursor = database.query(contactCmdBuf.toString());
            if(cursor == null || !cursor.moveToFirst())
            {
                throw new ApiException(
                        new StringBuffer().append("no group name found for GUID ").append(groupGuid).toString());
            }
            int displayNameField = cursor.getReader().getColumnIndex("DisplayName");
            group.groupName = cursor.getReader().getString(displayNameField);
        } catch (ApiException c2d1)
        {
            Logger.warning("getGroupName", c2d1);
            // The finally block's rewind still runs before this null is returned.
            return null;
        } finally
        {
            try
            {
                if (cursor != null)
                {
                    cursor.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }

        return group;
    }

    /**
     * Constructs the membership list for a Group for a specified GUID. 
     * 
     * @param groupGuid  A UUID for the group
     * @return A fully populated instance of a group, or null if the GUID
     * does not exist
     */
    public synchronized Group getGroup(String groupGuid)
    {
        Group group = loadGroupName(groupGuid);
        if(group != null)
        {
            group.groupUuid = groupGuid;
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("SELECT * FROM ").append(GROUPS_TABLE_NAME).append(
                    " WHERE guid = ").append(database.quote(groupGuid));

            Cursor2 cs1 = null;
            try
            {
                // Membership rows are read in the order the query returns them; the statement has
                // no ORDER BY.
                cs1 = database.query(stringbuffer.toString());
                if (cs1.moveToFirst())
                {
                    int dei = cs1.getReader().getColumnIndex("dei");
                    do
                    {
                        String deiValue = cs1.getReader().getString(dei);
                        // getContact opens its own cursor for each member while cs1 is still open.
                        Address address = getContact(deiValue);

                        if (address != null)
                        {
                            group.members.add(address);
                        }

                    } while (cs1.moveNext());
                }
            }catch (ApiException c2d1)
            {
                Logger.warning("getGroup", c2d1);
            } finally
            {
                try
                {
                    if (cs1 != null)
                    {
                        cs1.rewind();
                    }
                } catch (ApiException af1)
                {
                }
            }
        }
        return group;
    }


    /**
     * Works as an upsert: it first tries an INSERT, and any ApiException, including a clash on id,
     * leads to an UPDATE that adds unreadIncrement to Unread and sets Date. For example, an
     * existing row with Unread 2 and an increment of 1 ends at Unread 3. Date is overwritten, not
     * compared, so an older date replaces a newer one.
     */
    public void addOrUpdateConversation(String conversationId, Date date,
            int unreadIncrement)
    {
        // Try to add this conversation
        StringBuffer sql = new StringBuffer();
        // The values are built into the SQL as text, with the date as milliseconds since the
        // epoch, matching the columns id, Date, Unread.
        sql.append("INSERT INTO ").append(
                MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME).append(
                " VALUES (").append(database.quote(conversationId)).append(",").append(
                date.getTime()).append(',').append(unreadIncrement)
                .append(')');

        try
        {
            database.select(sql.toString());
        } catch (ApiException c2d1)
        {
            // Logged at debug level because the UPDATE below handles the failed insert.
            Logger.debug("addOrUpdateConversation", c2d1);

            sql = new StringBuffer();
            sql.append("UPDATE ").append(
                    MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME).append(
                    " SET Unread = Unread + ").append(unreadIncrement).append(
                    ", Date = ").append(date.getTime()).append(" WHERE")
                    .append(" id = ").append(database.quote(conversationId));

            try
            {
                database.select(sql.toString());
            } catch (ApiException c2d2)
            {
                Logger.debug("addOrUpdateConversation", c2d2);
            }
        }
    }


    /**
     * Reads the summary row for this id and resolves it to a contact, or to a group when no
     * contact matches. With no summary row, a known contact still yields a Conversation dated now,
     * with numUnread left at its default. An unknown id, or a query error, returns null.
     */
    public Conversation getConversation(String conversationId)
    {
        Cursor2 cs1 = null;
        
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(
                MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME).append(
                " WHERE id = ").append(database.quote(conversationId));
        
        Conversation conversation = null;
        try
        {
            cs1 = database.query(sql.toString());
            if(cs1.moveToFirst())
            {
                int contactIdField = cs1.getReader().getColumnIndex("id");
                int contactDateField = cs1.getReader().getColumnIndex("Date");
                int unreadField = cs1.getReader().getColumnIndex("Unread");

                // Conversation
                conversation = new Conversation();
                conversation.fromId = cs1.getReader().getString(contactIdField);
                conversation.date = new Date(cs1.getReader().getLong(contactDateField));
                conversation.numUnread = cs1.getReader().getInt(unreadField);

                // Contact and Group
                conversation.fromAddress = getContact(conversation.fromId);
                // Contacts are tried first, so an id that is both a contact dei and a group guid
                // resolves as a contact.
                if(conversation.fromAddress == null)
                {
                    conversation.fromGroup = getGroup(conversation.fromId);
                }
            }
            else
            {
                Address contact = getContact(conversationId);
                if(contact != null)
                {
                    conversation = new Conversation();
                    conversation.fromId = conversationId;
                    conversation.date = new Date();
                    conversation.fromAddress = contact;
                }
            }
        } catch (ApiException c2d2)
        {
            Logger.warning("getConversations", c2d2);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return conversation;
    }


    /**
     * Sums Unread over every conversation. SUM still returns one row when the table is empty, and
     * that row is read with getInt; a query error leaves the result at 0.
     */
    public int getTotalUnread()
    {
        int numUnread = 0;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT SUM( Unread)").append(" FROM ").append(
                MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME);
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(sql.toString());
            if (cs1.moveToFirst())
            {
                numUnread = cs1.getReader().getInt(0);
            }
        } catch (ApiException c2d2)
        {
            Logger.warning("getNumUnread", c2d2);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return numUnread;
    }

    /**
     * Returns 0 when the id has no summary row or the query fails; getHistory uses it to attach an
     * unread count to each call entry it keeps.
     */
    private int loadUnreadCount(String conversationId)
    {
    	StringBuffer contactCmdBuf = new StringBuffer();
        int unreadCount =  0;
        contactCmdBuf.append("SELECT Unread FROM ")
        .append(AVAILABLE_CONVERSATIONS_TABLE_NAME)
        .append(" WHERE id = ")
        .append(database.quote(conversationId));

        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(contactCmdBuf.toString());
            if(cs1.moveToFirst())
            {
                int unreadCountField = cs1.getReader().getColumnIndex("Unread");
                unreadCount = cs1.getReader().getInt(unreadCountField);
            }
        } catch (ApiException c2d2)
        {
            Logger.warning("getNumUnread " + conversationId, c2d2);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return unreadCount;
    }

    /**
     * Updates the conversation summary, then stores the message row. A failed message insert is
     * only logged, so the summary can already show the new date and count.
     */
    public synchronized void addMessage(Message2 message)
    {
        // Received messages add 1 to Unread and sent ones add 0; both still create the summary row
        // if it is missing and set its Date.
        addOrUpdateConversation(message.fromId, message.date, message.received ? 1 : 0);

        try
        {
            ValueWriter values = database.getStore();
            values.putString("id", message.fromId);
            values.putLong("Date", message.date.getTime());
            values.putBytes("Message", message.messageBytes);
            values.putInt("Received", message.received ? 1 : 0);
            values.putString("SenderID", message.senderId);
            // -1 marks the row as not yet sent. getUnsentMessages returns outgoing rows at -1
            // until updateMessageStatus sets Status to 1.
            values.putInt("Status", -1);
            database.saveValues(MESSAGES_TABLE_NAME, values);
        } catch (Exception e)
        {
            Logger.warning("addMessage", e);
        }
    }


    /**
     * Finds the message by (id, Date), the Messages primary key, and sets Status to 1 with bound
     * parameters. The message's own status field is not used.
     */
    public synchronized void updateMessageStatus(Message2 message)

    {
        try
        {
            StringBuffer insertCmdBuf = new StringBuffer();
            insertCmdBuf.append("UPDATE ")
                .append(MESSAGES_TABLE_NAME)
                .append(" SET Status = ")
                .append("?")
                .append("  WHERE id = ")
                .append("?")
                .append(" AND Date = ")
                .append("?");

            String insertCmd = insertCmdBuf.toString();
            ObjectBuffer values = new ObjectBuffer();
            // Values are added in placeholder order: Status, then id, then Date in milliseconds.
            values.add(Integer.valueOf(1)); 
            values.add(message.fromId);
            values.add(Long.valueOf(message.date.getTime()));
            database.loadValues(insertCmd, values);
        } catch (ApiException c2d1)
        {
            Logger.warning("updateMessageStatus", c2d1);
        }
    }


    /**
     * Deletes any messages associated with the contact and its entry in the
     * AvailableConversations table.
     * 
     * @param contactDei
     * The DEI of the contact whose conversation is deleted.
     */
    private synchronized void deleteConversation(String contactDei)
    {
        // delete messages
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("DELETE FROM ").append(MESSAGES_TABLE_NAME).append(
                " WHERE id = ").append(database.quote(contactDei));
        try
        {
            database.select(stringbuffer.toString());
        } catch (ApiException c2d1)
        {
            Logger.warning("deleteConversation delete messages", c2d1);
        }

        // delete conversation
        stringbuffer = new StringBuffer();
        // The summary row has its own try, so it is deleted even if deleting the messages failed.
        stringbuffer.append("DELETE FROM ").append(
                MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME).append(
                " WHERE id = ").append(database.quote(contactDei));
        try
        {
            database.select(stringbuffer.toString());
        } catch (ApiException c2d1)
        {
            Logger.warning("deleteConversation available conversations", c2d1);
        }
    }


    /**
     * Returns outgoing messages still at Status -1. Received = 0 leaves out incoming rows, which
     * addMessage also writes with -1. The rows are in the order the query returns them, and any
     * error yields the rows read so far.
     */
    public synchronized Vector getUnsentMessages()
    {
        Vector unsentMessages = new Vector();
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(
                    "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE Status = -1 AND Received = 0");

            if (cs1.moveToFirst())
            {
                int idField = cs1.getReader().getColumnIndex("id");
                int dateField = cs1.getReader().getColumnIndex("Date");
                int messageField = cs1.getReader().getColumnIndex("Message");
                int receivedField = cs1.getReader().getColumnIndex("Received");
                int senderIdField = cs1.getReader().getColumnIndex("SenderID");
                int statusField = cs1.getReader().getColumnIndex("Status");

                do
                {
                    // Messages
                    Message2 message = new Message2();
                    message.fromId = cs1.getReader().getString(idField);
                    message.date = new Date(cs1.getReader().getLong(dateField));
                    message.messageBytes = cs1.getReader().getBlob(messageField);
                    message.received = cs1.getReader().getInt(receivedField) == 1;
                    message.senderId = cs1.getReader().getString(senderIdField);
                    message.status = cs1.getReader().getInt(statusField);

                    unsentMessages.addElement(message);
                } while (cs1.moveNext());
            }
        } catch (Exception e)
        {
            Logger.warning("getConversations", e);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return unsentMessages;
    }


    /**
     * Writes one invitation row and, when smsgEncryption is set, one encryption row. Any
     * exception, including one from a missing date, is only logged.
     */
    public void addInvite(Invitation invite)
    {
        try
        {
            ValueWriter values = database.getStore();
            values.putString("dei", invite.dei);
            values.putInt("Direction", invite.direction);
            values.putString("DisplayName", invite.displayName);
            values.putString("Email", invite.email);
            values.putLong("Date", invite.date.getTime());
            values.putInt("Status", invite.status);
            values.putString("Message", invite.inviteMessage);
            // ContactType is built from flags: message sets bit 2 and sip sets bit 4. For example,
            // both true gives 6, and getInvite and readInvites test the same two bits.
            int ct = 0;
            if (invite.message)
            {
                ct |= 2;
            }
            if (invite.sip)
            {
                ct |= 4;
            }
            values.putInt("ContactType", ct);
            database.saveValues(INVITES_TABLE_NAME, values);
            
            // Reached only if the invitation insert did not throw; the flag row uses the same
            // table that addContacts writes.
            if (invite.smsgEncryption)
            {
                ValueWriter encryptionValues = database.getStore();
                encryptionValues.putString("dei", invite.dei);
                database.saveValues(SSMSG_ENCRYPTION_TABLE_NAME, encryptionValues);
            }
        } catch (Exception c2d1)
        {
            Logger.warning("addInvite " + invite, c2d1);
        }
    }


    /**
     * Updates every row for this dei and direction whose Status is not -1, setting the new Status
     * and Date. Rows already at -1 are left for purgeRejectedInvites, which deletes exactly those.
     */
    public void updateInvite(String dei, int direction, int status, Date date)
    {
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("UPDATE ").append(INVITES_TABLE_NAME).append(
                    " SET Status = ").append(status).append(", Date = ").append(
                    date.getTime()).append(
                    " WHERE dei = ").append(database.quote(dei))
                    .append(" AND " + "Direction = ").append(direction).append(
                    " AND Status != -1");
            String cmd = stringbuffer.toString();
            
            database.select(cmd);
        } catch (ApiException c2d1)
        {
            Logger.warning("updateInvite " + dei + " " + status, c2d1);
        }

    }


    /**
     * Returns every invitation, newest first. readInvites rewinds the cursor in its own finally;
     * this catch handles a failed query by returning an empty Vector.
     */
    public Vector getInvites()
    {
        Cursor2 cs1 = null;
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("SELECT * FROM ").append(INVITES_TABLE_NAME)
                    .append(" ORDER BY Date DESC");
            String cmd = stringbuffer.toString();

            cs1 = database.query(cmd);
            return MessagingStore.readInvites(cs1);
        } catch (Exception c2d1)
        {
            Logger.warning("getInvites", c2d1);
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
            return new Vector();
        }
    }


    /**
     * Returns only rows with Status 0 and Direction 0; the query has no ORDER BY, so the order
     * isn't fixed.
     */
    public Vector getPendingInvites()
    {
        Cursor2 cs1 = null;
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("SELECT * FROM ")
                    .append(MessagingStore.INVITES_TABLE_NAME).append(
                    " WHERE Status = 0 AND Direction = 0");
            String cmd = stringbuffer.toString();

            cs1 = database.query(cmd);
            return MessagingStore.readInvites(cs1);
        } catch (Exception c2d1)
        {
            Logger.warning("getInvites", c2d1);
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
            return new Vector();
        }
    }


    /**
     * Reads only the first row for this dei. The key allows one row per Direction and Date, and
     * with no ORDER BY, which row comes first isn't fixed. Returns null when there is none.
     */
    public Invitation getInvite(String dei)
    {
        Invitation invite = null;
        Cursor2 cs1 = null;
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("SELECT * FROM ").append(
                    MessagingStore.INVITES_TABLE_NAME).append(" WHERE dei = ")
                    .append(database.quote(dei));
            String cmd = stringbuffer.toString();

            cs1 = database.query(cmd);
            if (cs1.moveToFirst())
            {
                int deiField = cs1.getReader().getColumnIndex("dei");
                int directionField = cs1.getReader().getColumnIndex("Direction");
                int displayNameField = cs1.getReader().getColumnIndex("DisplayName");
                int emailField = cs1.getReader().getColumnIndex("Email");
                int dateField = cs1.getReader().getColumnIndex("Date");
                int statusField = cs1.getReader().getColumnIndex("Status");
                int contactTypeField = cs1.getReader().getColumnIndex("ContactType");
                int inviteMessageField = cs1.getReader().getColumnIndex("Message");

                invite = new Invitation();
                invite.dei = cs1.getReader().getString(deiField);
                invite.direction = cs1.getReader().getInt(directionField);
                invite.displayName = cs1.getReader().getString(displayNameField);
                invite.email = cs1.getReader().getString(emailField);
                invite.date = new Date(cs1.getReader().getLong(dateField));
                invite.status = cs1.getReader().getInt(statusField);

                // The same bit tests as readInvites: bit 2 sets message and bit 4 sets sip.
                int contactType = cs1.getReader().getInt(contactTypeField);
                if ((contactType & 2) != 0)
                {
                    invite.message = true;
                }
                if ((contactType & 4) != 0)
                {
                    invite.sip = true;
                }
                invite.inviteMessage = cs1.getReader().getString(inviteMessageField);
            }
        } catch (Exception c2d1)
        {
            Logger.warning("getInvite " + dei, c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return invite;
    }


    /**
     * Matches dei and direction and ignores rows at Status -1, the same filter updateInvite uses;
     * COUNT always yields a row, so the count decides.
     */
    public boolean inviteExists(Invitation invite)
    {
        boolean exists = false;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("SELECT COUNT(dei) FROM ").append(
                MessagingStore.INVITES_TABLE_NAME).append(" WHERE dei = ")
                .append(database.quote(invite.dei)).append(
                " AND Direction = ").append(invite.direction).append(
                " AND Status != -1");
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1.moveToFirst())
            {
                int count = cs1.getReader().getInt(0);
                if (count > 0)
                {
                    exists = true;
                }
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("inviteExits " + invite.dei, c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
        return exists;

    }


    /**
     * Deletes every invitation at Status -1, which updateInvite and inviteExists both skip.
     */
    public void purgeRejectedInvites()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("DELETE FROM ").append(
                MessagingStore.INVITES_TABLE_NAME).append(
                " WHERE Status = -1");
        try
        {
            database.select(stringbuffer.toString());
        } catch (ApiException c2d1)
        {
            Logger.warning("purgeRejectedInvites", c2d1);
        }
    }


    /**
     * Writes each CallLogInfo as a call_log row for callLog.remoteDei, counts missed calls, then
     * trims the table to its newest 200 rows. Each call has its own catch, so one failed insert
     * doesn't stop the others or the trim.
     */
    public void addCallLog(CallLog callLog)
    {
        conversationCache = null;
        // Add the new call(s)
        for (int x = 0; x < callLog.calls.size(); x++)
        {
            CallLogInfo callLogInfo = (CallLogInfo) callLog.calls.elementAt(x);
            try
            {
                ObjectBuffer values = new ObjectBuffer();
                // Bound in placeholder order: Date in milliseconds, id, initiator, len_milli,
                // end_state.
                values.add(new Long(callLogInfo.date.getTime()));
                values.add(callLog.remoteDei);
                values.add(new Integer(callLogInfo.callInitiator));
                values.add(new Long(callLogInfo.lenMilli));
                values.add(new Integer(callLogInfo.endState));
                StringBuffer sb2 = new StringBuffer();
                sb2.append("INSERT OR REPLACE INTO ")
                        .append(MessagingStore.CALL_LOG_TABLE_NAME)
                        .append(
                        " (Date, id, initiator, len_milli, end_state) VALUES (?, ?, ?, ?, ?)");
                // Date is the primary key, so a call with the same millisecond as any stored call,
                // for any id, replaces it.
                database.loadValues(sb2.toString(), values);
                
                // A call is counted only when endState is 3 and callInitiator is 2, and only after
                // its row was written without an exception.
                if(callLogInfo.endState == 3 &&
                    callLogInfo.callInitiator == 2)
                {
                    missedCalls++;
                }
            } catch (Exception c2d1)
            {
                Logger.warning("addCallLog", c2d1);
            }
        }

        // Trim size of call list to the newest 200 entries if necessary
        Cursor2 cs1 = null;
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            // OFFSET 199 picks the 200th newest Date. Deleting strictly older rows keeps that row
            // and the 199 above it. With 250 rows, the 50 oldest go; with 200 or fewer, no row
            // comes back and nothing is deleted.
            stringbuffer.append("SELECT Date FROM ").append(
                    MessagingStore.CALL_LOG_TABLE_NAME).append(
                    " ORDER BY Date DESC").append(" LIMIT 1 OFFSET 199");
            cs1 = database.query(stringbuffer.toString());
            if (cs1.moveToFirst())
            {
                int dateField = cs1.getReader().getColumnIndex("Date");
                long tempTime = cs1.getReader().getLong(dateField);
                stringbuffer = new StringBuffer();
                stringbuffer.append("DELETE FROM ").append(
                        MessagingStore.CALL_LOG_TABLE_NAME).append(
                        " WHERE Date < ").append(tempTime);
                database.select(stringbuffer.toString());
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("trimCallLog", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }
    }


    /**
     * Counts missed calls since the last reset; the count is not stored, so each new store starts
     * at 0.
     */
    public int getMissedCallCount()
    {
        return missedCalls;
    }


    /**
     * Builds one list of Conversation and CallLog objects, newest first. It sets missedCalls to 0
     * on every call, even when includeCalled is false. A row whose id equals the previous row's id
     * is skipped, so consecutive rows for one id collapse into the newest. Rows for that id
     * separated by another id each appear.
     */
    public Vector getHistory(boolean includeMessages, boolean includeCalled,
            int includedInitiators, int includeEndStates)
    {
        // Vector to return
        Vector history = new Vector();
        // Caches contact summaries by id for this call only, so each contact is loaded at most
        // once per history build.
        CellKeyMap contacts = new CellKeyMap(10);
        Cursor2 cs1 = null;

        missedCalls = 0;
        //List conversations and call groups
        StringBuffer stringbuffer = new StringBuffer();

        if (includeMessages)
        {
            // Null columns fill the call-log fields, so both SELECTs have the same six columns for
            // the UNION.
            stringbuffer.append("SELECT ")
                    .append("id,Date,Unread,null AS initiator,null AS len_milli,null AS end_state")
                    .append(" FROM ").append(
                    MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME);
        }

        if (includeMessages && includeCalled)
        {
            // UNION, not UNION ALL, so rows that are identical in all six columns appear once.
            stringbuffer.append(" UNION ");
        }

        if (includeCalled)
        {
            // Null AS Unread is how a call row is later told apart from a conversation row.
            stringbuffer.append("SELECT ").append(
                    "id,Date,null AS Unread,initiator,len_milli,end_state")
                    .append(" FROM ").append(
                    MessagingStore.CALL_LOG_TABLE_NAME);
        }

        stringbuffer.append(" ORDER BY Date DESC");

        // lastId starts null, and equals(null) is false, so the first row is always taken.
        String lastId = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1.moveToFirst())
            {
                int idField = cs1.getReader().getColumnIndex("id");
                int dateField = cs1.getReader().getColumnIndex("Date");
                int unreadField = cs1.getReader().getColumnIndex("Unread");
                int initiatorField = cs1.getReader().getColumnIndex("initiator");
                int lenMilliField = cs1.getReader().getColumnIndex("len_milli");
                int endStateField = cs1.getReader().getColumnIndex("end_state");

                do
                {
                    String id = cs1.getReader().getString(idField);
                    if (!id.equals(lastId))
                    {
                        Date date = new Date(cs1.getReader().getLong(dateField));
                        // Conversation rows always carry a number in Unread, since
                        // addOrUpdateConversation writes one, and call rows carry null, so this
                        // test chooses between them.
                        if (!cs1.getReader().isNull(unreadField))
                        {
                            Conversation conversation = new Conversation();
                            conversation.fromId = id;
                            conversation.date = new Date(cs1.getReader().getLong(dateField));
                            conversation.numUnread = cs1.getReader().getInt(unreadField);
                            
                            // Contact or group
                            if(contacts.containsKey(conversation.fromId))
                            {
                                conversation.fromAddress = (Address) contacts.get(conversation.fromId);
                            } else
                            {
                                // Tried as a contact first, then as a group; only a found contact
                                // is put in the map.
                                conversation.fromAddress = loadContactSummary(conversation.fromId);
                                if(conversation.fromAddress == null)
                                {
                                    // Groups are not stored in the map, so each later conversation
                                    // row for the same guid loads its name again.
                                    conversation.fromGroup = loadGroupName(conversation.fromId);
                                } else
                                {
                                    contacts.put(conversation.fromId, conversation.fromAddress);
                                }
                            }
                            
                            // Add it
                            history.addElement(conversation);
                        } else
                        {
                            CallLog callLog = new CallLog();
                            callLog.remoteDei = id;

                            CallLogInfo callLogInfo = new CallLogInfo();
                            callLogInfo.date = date;
                            callLogInfo.callInitiator = cs1.getReader().getInt(initiatorField);
                            // len_milli is read with getInt into lenMilli.
                            callLogInfo.lenMilli = cs1.getReader().getInt(lenMilliField);
                            callLogInfo.endState = cs1.getReader().getInt(endStateField);
                            callLog.calls.addElement(callLogInfo);
                            
                            if(contacts.containsKey(callLog.remoteDei))
                            {
                                callLog.address = (Address) contacts.get(callLog.remoteDei);
                            } else
                            {
                                // Only a found contact is stored (the map takes no null), so an
                                // unknown id is looked up again on its next call.
                                callLog.address = loadContactSummary(callLog.remoteDei);
                                if (callLog.address != null)
                                    contacts.put(callLog.remoteDei, callLog.address);
                            }

                            //only include calls that the user would like to see
                            if ((1 << callLogInfo.callInitiator & includedInitiators) != 0
                                    && (1 << callLogInfo.endState & includeEndStates) != 0)
                            {
                                // Reached only when bit (1 << callInitiator) is set in
                                // includedInitiators and bit (1 << endState) is set in
                                // includeEndStates. For example, callInitiator 2 with endState 3
                                // needs bit value 4 in includedInitiators and 8 in
                                // includeEndStates.
                                callLog.unreadCount = loadUnreadCount(id);
                                history.addElement(callLog);
                            }

                        }

                        // lastId moves on even for a call row the masks filtered out, so the next
                        // row with the same id is still skipped.
                        lastId = id;
                    }
                } while (cs1.moveNext());
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("getHistory", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException af1)
            {
            }
        }

        return history;
    }


    /**
     * Deletes every message, summary row and call. The call-log delete has its own try, so it runs
     * even when the first block fails, and the counter resets only if that delete succeeds.
     */
    public void deleteConversations()
    {
        try
        {
            database.select("DELETE FROM " + MessagingStore.MESSAGES_TABLE_NAME);
            database.select(
                    "DELETE FROM " + MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME);
        } catch (ApiException lg1)
        {
            Logger.warning("deleteConversations", lg1);
        }
        conversationCache = null;
        
        try
        {
            database.select("DELETE FROM " + MessagingStore.CALL_LOG_TABLE_NAME);
            missedCalls = 0;
        } catch (ApiException lg1)
        {
            Logger.warning("deleteCallLog", lg1);
        }
    }


    /**
     * Returns a vector of Messages and CallLogInfo and resets the unread count
     * of the conversation.
     * 
     * @param contactId
     * The contact to get messages and call log for. Both the messages and call
     * logs are only for this contact.
     * @param includeCalled
     * Get calls for this contact if true.
     * @param includeMessages
     * Get messages for this contact if true.
     * @return A vector of Messages and CallLogInfo.
     */
    public Vector getConversationMessages(String contactId,
            boolean includeCalled, boolean includeMessages)
    {
        // Zero the unread count
        StringBuffer sql = new StringBuffer();
        // Unread is zeroed before reading, so it stays zero even if reading the rows later fails.
        sql.append("UPDATE ").append(
                MessagingStore.AVAILABLE_CONVERSATIONS_TABLE_NAME).append(
                " SET Unread = 0").append(" WHERE id = ").append(
                database.quote(contactId));
        try
        {
            database.select(sql.toString());
        } catch (ApiException lg1)
        {
            Logger.warning("zeroUnread", lg1);
        }

        // Read the conversation
        Vector communication = new Vector();
        Cursor2 cs1 = null;

        try
        {
            // Offset 0 returns every row, oldest first; when the query fails this is null, the
            // moveToFirst call below throws, and the catch returns an empty Vector.
            cs1 = this.getCommunicationCursor(contactId, includeCalled,
                    includeMessages, 0);

            if (cs1.moveToFirst())
            {
                int dateField = cs1.getReader().getColumnIndex("Date");
                int messageField = cs1.getReader().getColumnIndex("Message");
                int receivedField = cs1.getReader().getColumnIndex("Received");
                int senderIdField = cs1.getReader().getColumnIndex("SenderID");
                int statusField = cs1.getReader().getColumnIndex("Status");
                int initiatorField = cs1.getReader().getColumnIndex("initiator");
                int lenMilliField = cs1.getReader().getColumnIndex("len_milli");
                int endStateField = cs1.getReader().getColumnIndex("end_state");

                do
                {
                    // Message
                    if (!cs1.getReader().isNull(messageField))
                    {
                        // Call rows select null AS Message, so a non-null Message marks a message
                        // row; fromId is set from contactId because the query does not select id.
                        Message2 message = new Message2();
                        message.fromId = contactId;
                        message.date = new Date(cs1.getReader().getLong(dateField));
                        message.messageBytes = cs1.getReader().getBlob(messageField);
                        message.received = cs1.getReader().getInt(receivedField) == 1;
                        message.senderId = cs1.getReader().getString(senderIdField);
                        message.status = cs1.getReader().getInt(statusField);

                        // Add it
                        communication.addElement(message);
                    } else
                    {
                        // Any row without a Message becomes a CallLogInfo built from the padded
                        // call-log columns.
                        CallLogInfo callLog = new CallLogInfo();
                        callLog.date = new Date(cs1.getReader().getLong(dateField));
                        callLog.callInitiator = cs1.getReader().getInt(initiatorField);
                        callLog.lenMilli = cs1.getReader().getInt(lenMilliField);
                        callLog.endState = cs1.getReader().getInt(endStateField);

                        // Add it
                        communication.addElement(callLog);

                    }
                } while (cs1.moveNext());
            }
        } catch (Exception c2d1)
        {
            Logger.warning("getConversations", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException void1)
            {
            }
        }

        return communication;
    }


    /**
     * Removes one dei's messages, summary row and calls, then sets the whole missed-call counter
     * to 0, not just this dei's share.
     */
    public void deleteCallLog(String dei)
    {
        deleteConversation(dei);
        conversationCache = null;

        // delete call log entries
        try
        {
            database.select("DELETE FROM " + MessagingStore.CALL_LOG_TABLE_NAME 
                    + " WHERE id = " + database.quote(dei));
            missedCalls = 0;
        } catch (ApiException lg1)
        {
            Logger.warning("deleteCallLog " + dei, lg1);
        }
    }


    /**
     * Returns a cursor already moved to its first row, or null when the query fails. Nothing here
     * rewinds it, so the caller does that, as getConversationMessages does.
     */
    public Cursor2 getCommunicationCursor(String dei,
            boolean includeCalled, boolean includeMessages, int offset)
    {
        StringBuffer queryBuffer = new StringBuffer();

        if (includeMessages)
        {
            // Each SELECT fills the other side's columns with null, so the UNION lines up Date,
            // message fields and call fields in one shape.
            queryBuffer.append("SELECT ").append(
                    "Date,Message,Received,SenderID,Status,null AS initiator,null AS len_milli,null AS end_state")
                    .append(" FROM ")
                    .append(MessagingStore.MESSAGES_TABLE_NAME).append(
                    " WHERE id = ").append(database.quote(dei));
        }

        if (includeMessages && includeCalled)
        {
            queryBuffer.append(" UNION ");
        }

        if (includeCalled)
        {
            queryBuffer.append("SELECT ").append(
                    "Date,null AS Message,null AS Received,null AS SenderID,null AS Status,initiator,len_milli,end_state")
                    .append(" FROM ")
                    .append(MessagingStore.CALL_LOG_TABLE_NAME).append(
                    " WHERE id = ").append(database.quote(dei));
        }

        queryBuffer.append(" ORDER BY Date ASC");

        // A positive offset skips that many of the oldest rows; 0 or a negative value adds no
        // LIMIT clause.
        if (offset > 0)
        {
            // In SQLite, LIMIT -1 means no row limit, so this only skips the first offset
            // rows. An offset of 0 returns every row.
            queryBuffer.append(" LIMIT -1 OFFSET ").append(offset);
        }

        String queryText = queryBuffer.toString();
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(queryText);
            // positions the cursor on the first row
            cs1.moveToFirst();
        } catch (ApiException c2d1)
        {
            Logger.warning("getCommunicationCursor " + dei + " "
                    + offset, c2d1);
        }
        return cs1;
    }


    /**
     * Ranks ids by message count plus call count, keeps the top 10, and resolves each to a contact
     * summary or, failing that, a group name. Ids that match neither are dropped, so fewer than 10
     * can come back.
     */
    public Vector getTopConversations()
    {
        StringBuffer stringbuffer = new StringBuffer();
        // The inner UNION gives each id up to two rows, (messages, 0) and (0, calls), and the
        // outer SUM adds them. For example, 3 messages and 2 calls give rows (3,0) and (0,2), so
        // SumOf is 5.
        stringbuffer.append("SELECT DISTINCT id, SUM(CountOf1+CountOf2) AS SumOf FROM (") 
                .append("SELECT DISTINCT id, COUNT (id) AS CountOf1, 0 AS CountOf2 FROM Messages GROUP BY id") 
                .append(" UNION ") 
                .append("SELECT DISTINCT id, 0 AS CountOf1, COUNT (id) AS CountOf2 FROM call_log GROUP BY id") 
                .append(") GROUP BY id ORDER BY SumOf DESC")
                .append(" LIMIT 10");

        Vector vector = new Vector();
        Cursor2 cs1 = null;
        try
        {
            cs1 = database.query(stringbuffer.toString());
            if (cs1.moveToFirst())
            {
                int idField = cs1.getReader().getColumnIndex("id"); do
                {
                    String id = cs1.getReader().getString(idField);
                    //first check if it is a contact, if not then check if it is a group
                    Object conv = loadContactSummary(id);
                    if(conv == null)
                    {
                        conv = loadGroupName(id);
                    }
                    if(conv != null)
                    {
                        vector.addElement(conv);
                    }
                } while (cs1.moveNext());
            }
        } catch (ApiException c2d1)
        {
            Logger.warning("getHistory", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException ex)
            {
            }
        }
        return vector;
    }


    /**
     * Routine to convert contact store cursor to a vector of invitations.
     * 
     * @param cs1
     * The contact store cursor to convert to a vector of invitations.
     * @return A vector of invitations.
     */
    private static Vector readInvites(Cursor2 cs1)
    {
        Vector v = new Vector();
        try
        {
            if (cs1.moveToFirst())
            {
                int dei = cs1.getReader().getColumnIndex("dei");
                int direction = cs1.getReader().getColumnIndex("Direction");
                int displayName = cs1.getReader().getColumnIndex("DisplayName");
                int email = cs1.getReader().getColumnIndex("Email");
                int date = cs1.getReader().getColumnIndex("Date");
                int status = cs1.getReader().getColumnIndex("Status");
                int contactTypeField = cs1.getReader().getColumnIndex("ContactType");
                int inviteMessageField = cs1.getReader().getColumnIndex("Message");

                do
                {
                    Invitation i = new Invitation();
                    i.dei = cs1.getReader().getString(dei);
                    i.direction = cs1.getReader().getInt(direction);
                    i.displayName = cs1.getReader().getString(displayName);
                    i.email = cs1.getReader().getString(email);
                    i.date = new Date(cs1.getReader().getLong(date));
                    i.status = cs1.getReader().getInt(status);

                    // Bit 2 sets message and bit 4 sets sip, matching the value addInvite builds.
                    int contactType = cs1.getReader().getInt(contactTypeField);
                    if ((contactType & 2) != 0)
                    {
                        i.message = true;
                    }
                    if ((contactType & 4) != 0)
                    {
                        i.sip = true;
                    }
                    i.inviteMessage = cs1.getReader().getString(inviteMessageField);

                    v.addElement(i);
                } while (cs1.moveNext());
            }
        } catch (Exception c2d1)
        {
            Logger.warning("getInvites", c2d1);
        } finally
        {
            try
            {
                if (cs1 != null)
                {
                    cs1.rewind();
                }
            } catch (ApiException ex)
            {
            }
        }
        return v;
    }


    /**
     * Deletes every invitation row for this dei, in both directions and at any status.
     */
    public void deleteInvite(String dei)
    {
        try
        {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("DELETE FROM ").append(
                    MessagingStore.INVITES_TABLE_NAME).append(" WHERE dei = ")
                    .append(database.quote(dei));
            database.select(stringbuffer.toString());
        } catch (ApiException c2d1)
        {
            Logger.warning("deleteConversation delete messages", c2d1);
        }
    }


    /**
     * Applies deleteInvite's rule to each contact through one prepared statement; only each
     * Address's dei is read.
     */
    private void deleteInvitations(ContactList contacts)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("DELETE FROM ")
                .append(MessagingStore.INVITES_TABLE_NAME).append(
                " WHERE dei = ?");

        String cmd = stringbuffer.toString();
        try
        {
            Connection statement = database.getSettings(cmd);
            for (RecordIterator k = contacts.iterator(); k.hasNext();)
            {
                Address address = (Address) k.next();
                statement.flush();
                statement.sendString(1, address.dei);
                statement.open();
            }

            statement.close();

        } catch (ApiException c2d1)
        {
            Logger.warning("deleteInvitations", c2d1);
        }
    }


    /**
     * Used both at creation and in getRow's rebuild, so the scratch table and the live AddressBook
     * get the same columns and the same (dei, ContactType) key.
     */
    private static String contactsTableSql(String tableName)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("CREATE TABLE ").append(tableName).append(
                " (dei TEXT, DisplayName TEXT, Email TEXT, "
                        + "ContactType INTEGER, PRIMARY KEY (dei, ContactType))");
        return stringbuffer.toString();
    }


    /**
     * Used both at creation and in getRow's rebuild, so the copy into the scratch table targets
     * exactly these columns.
     */
    private static String messagesTableSql(String tableName)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("CREATE TABLE ").append(tableName).append(
                " (id TEXT, Date INTEGER, Message BLOB, Extra TEXT,Received INTEGER,SenderID TEXT, Status INTEGER, "
                        + "PRIMARY KEY (id, Date))");
        return stringbuffer.toString();
    }


    /**
     * Plain CREATE TABLE, unlike the call-log and encryption tables, which use IF NOT EXISTS.
     */
    private static String invitesTableSql()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("CREATE TABLE ").append(
                MessagingStore.INVITES_TABLE_NAME).append(
                " (dei TEXT, Direction INTEGER, DisplayName TEXT,"
                        + "Email TEXT,Date INTEGER,Status INTEGER, ContactType INTEGER, Message TEXT, PRIMARY KEY (dei, Direction, Date))");
        return stringbuffer.toString();
    }


    /**
     * IF NOT EXISTS lets the same statement serve both creation and the version-5 upgrade step.
     */
    private static String callLogTableSql()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("CREATE TABLE IF NOT EXISTS ").append(
                MessagingStore.CALL_LOG_TABLE_NAME).append(
                " (Date INTEGER PRIMARY KEY, id TEXT, initiator INTEGER,"
                        + " len_milli INTEGER, end_state INTEGER)");
        return stringbuffer.toString();
    }


    /**
     * IF NOT EXISTS lets the same statement serve both creation and the version-6 upgrade step.
     */
    private static String encryptionTableSql()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("CREATE TABLE IF NOT EXISTS ").append(
                MessagingStore.SSMSG_ENCRYPTION_TABLE_NAME).append(
                " (dei TEXT PRIMARY KEY)");
        return stringbuffer.toString();
    }


    /**
     * Builds DELETE FROM table WHERE key IN (...) with each dei quoted by quoteLiteral, and adds
     * AND ContactType = type unless type is -1. For example, deis x and y with type 1 on
     * AddressBook give DELETE FROM AddressBook WHERE dei IN ('x','y') AND ContactType = 1.
     */
    private static String buildDeleteQuery(ContactList contacts,
            String tableNameString, String key1String, int type)
    {
        // Create an in list of all the contacts being deleted
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("DELETE FROM ").append(tableNameString).append(
                " WHERE ").append(key1String).append(
                " IN (");
        for (RecordIterator k = contacts.iterator(); k.hasNext();)
        {
            Address address = (Address) k.next();
            stringbuffer.append(MessagingStore.quoteLiteral(address.dei));
            // The comma is written only when another item follows, so the list has no trailing
            // comma.
            if (k.hasNext())
            {
                stringbuffer.append(',');
            }
        }

        stringbuffer.append(')');
        if (type != -1)
        {
            stringbuffer.append(" AND ContactType = ").append(type);
        }
        return stringbuffer.toString();
    }


    /**
     * Wraps the text in single quotes and doubles each embedded quote, so it's becomes 'it''s'.
     * String.valueOf turns null into the text null, so a null dei becomes the literal 'null', not
     * SQL NULL.
     */
    private static String quoteLiteral(String value)
    {
        String text = String.valueOf(value);
        StringBuffer quoted = new StringBuffer().append('\'');
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\'')
            {
                quoted.append('\'');
            }
            quoted.append(c);
        }
        return quoted.append('\'').toString();
    }
}
