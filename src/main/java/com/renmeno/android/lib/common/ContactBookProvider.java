/*
 * Adapts the Android contacts provider and the SIM card's ADN table to the ItemList interface,
 * turning rows into Contact objects keyed by integer attribute types and back again. sort() opens
 * fresh cursors after reverse() closes the old ones. size() then counts rows, and each first() or
 * last() call returns the next contact, draining provider raw contacts before SIM rows. addItem()
 * sends a contact either to the SIM or to a batched provider insert, and removeItem() deletes and
 * then re-adds. SIM ids carry a leading minus sign so findItem() and removeByName() can route
 * them, and change notifications are coalesced into one delayed timer task.
 */
package com.renmeno.android.lib.common;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.renmeno.clientAPI.Callback;
import com.renmeno.clientAPI.ItemList;
import com.renmeno.error.ApiException;
import com.renmeno.location.Contact;
import com.renmeno.location.ContactAttribute;
import com.renmeno.location.ContactList;
import com.renmeno.location.ContactRecord;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;

/**
 * Reads and updates contacts to the android contact book.
 */
public final class ContactBookProvider extends ContentObserver implements ItemList {
    /**
     * Handler for contact changes
     */
    Callback listener;
    /**
     * Android content provider context
     */
    private Context context;
    /**
     * Android content resolver (from the context)
     */
    private ContentResolver resolver;
    /**
     * Raw contact contents
     */
    private Cursor rawContacts;
    /**
     * SIM contact contents
     */
    private Cursor simCursor;
    /**
     * Content change timer already scheduled
     */
    boolean timerPending = false;
    /**
     * Location of the SIM contacts provider
     */
    Uri simUri;
    /**
     * SELECT statement based on the mimetypes that we actually read in
     */
    private final String mimeSelection = "mimetype=? OR mimetype=? OR mimetype=? OR mimetype=? OR mimetype=? OR mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?";
    /**
     * List of mimetypes we actually read in
     */
    private final String[] mimeTypes = new String[]
            {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
            };

    /**
     * Constructor. Must be called with an initialized context.
     */
    public ContactBookProvider(Context initContext) {
        // Passing a null Handler to ContentObserver means onChange() runs directly on whichever
        // thread delivers the notification instead of being posted to a looper. That is why
        // onChange() guards its flag with a synchronized block.
        super(null);
        context = initContext;
        // The resolver is cached once here and used by every query, insert and delete in this
        // class. Only the observer registration and unregistration fetch it again from the
        // context.
        resolver = context.getContentResolver();

        // Check for access to SIM contacts
        this.simUri = Uri.parse("content://sim/adn/");
        // The probe cursor is used only to test for null and is closed straight away when present.
        // The fallback URI is adopted without a probe of its own, so simUri is fixed for the
        // lifetime of this object.
        Cursor checkSim = resolver.query(
                this.simUri,
                null,
                null,
                null,
                null);

        // Fall back to the icc authority when the sim one is not available
        if (checkSim == null) simUri = Uri.parse("content://icc/adn/");
        else checkSim.close();
    }

    /**
     * Registers a listener for incoming contact changes
     */
    @Override
    public final void addCallback(final Callback listener) {
        // Calling this again replaces the stored listener. The observer itself is always this
        // provider instance.
        this.listener = listener;
        // Because notifyForDescendants is true, changes to any URI below
        // ContactsContract.Contacts.CONTENT_URI also reach onChange().
        this.context.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI,
                true,
                this);
    }

    /**
     * Unregisters any listener for incoming contact changes
     */
    @Override
    public final void clear() {
        // Unregister the content observer
        // Only the observer is removed here. The cursors stay open until reverse() closes them.
        this.context.getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Callback for content changes. Requests an update in 2 seconds unless one is already pending.
     */
    @Override
    public final void onChange(boolean selfChange) {
        // The synchronized block makes the check and the set of timerPending one atomic step,
        // since notifications can arrive on different threads at once.
        super.onChange(selfChange);
        synchronized (this) {
            // Self-triggered changes are ignored, and later notifications are dropped while a
            // timer is pending, so a burst of edits yields one task. For example, ten
            // notifications within two seconds schedule a single ContactChangeTask.
            if (!this.timerPending && !selfChange) {
                this.timerPending = true;
                // Each scheduled task gets its own named Timer thread, and the 2000 ms delay is
                // the debounce window. This method only ever sets timerPending to true and never
                // clears it, so further changes stay ignored until the flag is reset.
                new Timer("ContactBook changed task").schedule(new ContactChangeTask(this), 2000);
            }
        }
    }

    /**
     * Instructs Android to not process changes initiated by us
     */
    @Override
    public final boolean deliverSelfNotifications() {
        // Returning false tells ContentObserver that this observer does not want notifications
        // caused by its own changes. onChange() also filters on selfChange independently.
        return false;
    }

    /**
     * Returns the amount of contacts in the addressbook and on the SIM
     */
    @Override
    public final int size() throws ApiException {
        // The result is the sum of both cursors' row counts, which is the most contacts iteration
        // can visit. SIM rows with a null id, or with no name, number or e-mail, are counted here
        // but never returned by first() or last().
        int count = 0;

        // Example: 120 raw contacts and no ready SIM give 120, and a ready SIM with 30 rows raises
        // that to 150. When both cursors are null, before sort() or after reverse(), the
        // ApiException below is thrown instead.
        if (rawContacts != null) count += rawContacts.getCount();
        if (simCursor != null) count += simCursor.getCount();

        // Throw error if the contact list was not loaded before
        if (rawContacts == null && simCursor == null)
            throw new ApiException("Must call reloadContactList before");

        return count;
    }

    /**
     * (Re)loads addressbook contents.
     * This function must be called repeatedly to get fresh data after we make changes to addressbook or contacts.
     */
    @Override
    public final void sort() {
        // Closing first means repeated sort() calls do not leave cursors open. It also resets both
        // fields to null, so if the queries below return nothing, size() reports the unloaded
        // state.
        reverse();
        // The projection holds only _ID and VERSION. Full data is fetched per contact by
        // readFullContact() through a second query.
        rawContacts = this.resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION},
                null,
                null,
                null);
        // Positioning on the first row is required because first() and last() read the current row
        // before advancing. An empty cursor is left unpositioned and is rejected by the readers'
        // count check.
        if (rawContacts != null && rawContacts.getCount() > 0) rawContacts.moveToFirst();

        // Initialize the SIM contacts if they are accessible
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is queried only when its state is SIM_STATE_READY. Otherwise simCursor stays
        // null and iteration ends after the raw contacts.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            simCursor = this.resolver.query(
                    this.simUri,
                    null,
                    null,
                    null,
                    null);
            // On an empty SIM cursor, moveToFirst() leaves isAfterLast() true, which
            // readSimContact() treats as exhausted.
            if (simCursor != null) simCursor.moveToFirst();
        }
    }

    /**
     * Closes previous iterators used to iterate over the contacts
     */
    @Override
    public final void reverse() {
        // Close old queries
        if (rawContacts != null) rawContacts.close();
        if (simCursor != null) simCursor.close();
        // Nulling both fields lets size() detect that no list is loaded. It also keeps a later
        // reverse() from closing the same cursor twice.
        rawContacts = null;
        simCursor = null;
    }

    /**
     * Returns the next contact from the contact list
     */
    @Override
    public final Contact first()
    {
        // Each call consumes one row. A non-null full contact advances rawContacts. A null result
        // comes from a missing, empty or exhausted raw cursor or from a row that failed to read,
        // and it falls through to the SIM cursor, whose reader advances it. Example: with 2 raw
        // rows and 1 SIM row, successive calls return raw 1, raw 2, SIM 1, then null.
        Contact ret = null;
        try {
            // Try iterating over Android contact provider data first
            ret = readFullContact(this.rawContacts);
            if (ret != null) this.rawContacts.moveToNext();
            else // If that fails, iterate over SIM card contacts
                ret = readSimContact(this.simCursor);
        }
        catch (Exception ex) {
            // Exceptions from either reader are logged as a warning and end in null, which callers
            // cannot tell apart from the end of the list.
            Logger.warning("getNextContact", ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Iterates like first() but returns only id and version for provider contacts, so the
     * per-contact data query is skipped. SIM rows are still read in full because the SIM cursor
     * already holds all their columns.
     */
    @Override
    public final Contact last() {
        Contact ret = null;
        try {
            // Try iterating over Android contact provider data first
            ret = readRawContactSummary(this.rawContacts);
            // The raw cursor advances only on success, so SIM rows are reached only after the
            // summary reader returns null.
            if (ret != null) rawContacts.moveToNext();
            else // If that fails, iterate over SIM card contacts
                ret = readSimContact(this.simCursor);

        } catch (Exception ex) {
            // The log label is the same as in first(), so warnings from both iterators look alike.
            Logger.warning("getNextContact", ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Reads a full contact from the android contact provider.
     * Phone numbers of unknown type are imported as "Other".
     */
    private Contact readFullContact(Cursor rawContacts) {
        // Builds one Contact from the row the cursor points at, without moving that cursor; the
        // caller advances it. The row must expose _ID and VERSION columns. Data rows come from a
        // second query on the raw contact's entity directory, filtered to the mime types listed in
        // mimeTypes.
        Contact ret = null; // Return value
        String mimetype; // Android mimetype

        try {
            // Check that we have a valid raw contact
            ret = new Contact();
            // The Contact allocated above is discarded when the cursor is null, empty or past its
            // end. A null result is the end-of-list signal that first() relies on.
            if (rawContacts == null || rawContacts.getCount() <= 0 || rawContacts.isAfterLast()) return null;

            // Read version and id of the raw contact
            ret.setId(rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.RawContacts._ID)));
            // VERSION is read as a string and parsed. A non-numeric value throws, and the outer
            // catch turns that into a null result.
            ret.setVersion(Integer.valueOf(rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.RawContacts.VERSION))));

            // Get the data cursor based on the information in the raw cursor
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            // The numeric form of the id just set is appended, then the entity directory. For
            // example, id "42" gives the raw_contacts/42/entity URI.
            uri = ContentUris.withAppendedId(uri, ret.getNumericId());
            uri = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
            // Each "?" in mimeSelection binds to the mimeTypes entry at the same position. The
            // nine placeholders and the nine entries must stay equal in number.
            Cursor dataCursor = resolver.query(uri, null, this.mimeSelection, this.mimeTypes, null);

            // Iterate over the data cursor contents; organizations and addresses share one position counter
            int recordCount = 0;
            // Example of the shared counter: an organization row followed by a home address row
            // stores the company fields at position 0 and the address fields at position 1.
            try {
                // The cursor starts before its first row, so each entity row is visited once. Rows
                // whose mime type matches none of the branches below are passed over.
                while (dataCursor.moveToNext()) {
                    int mimetypeIndex = dataCursor.getColumnIndex(ContactsContract.RawContacts.Entity.MIMETYPE);
                    // A missing mimetype column skips only that row instead of failing the whole
                    // contact.
                    if (mimetypeIndex == -1) continue;
                    mimetype = dataCursor.getString(mimetypeIndex);
                    if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        int dataIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int typeIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.TYPE);
                        String value = dataCursor.getString(dataIndex);
                        int type = dataCursor.getInt(typeIndex);
                        if (value != null) {
                            // Phone types map to attribute codes: home 10, work 11, mobile 12,
                            // home or work fax 13, pager 14. Any other type, including custom
                            // ones, becomes 21. A row with a null number adds nothing.
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                                    ret.addAttribute(10, value);
                                    break;
                                }
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                                    ret.addAttribute(12, value);
                                    break;
                                }
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                                    ret.addAttribute(11, value);
                                    break;
                                }
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: {
                                    ret.addAttribute(13, value);
                                    break;
                                }
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: {
                                    ret.addAttribute(14, value);
                                    break;
                                }
                                default: {
                                    ret.addAttribute(21, value);
                                    break;
                                }
                            }
                        }
                    } else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        // Each name part becomes its own attribute: given name 0, family name 1,
                        // middle name 3, prefix 5, suffix 6. An absent column or a null value adds
                        // nothing.
                        copyColumn(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                0
                        );
                        copyColumn(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                1
                        );
                        copyColumn(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                                5
                        );
                        copyColumn(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                                6
                        );
                        copyColumn(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                3
                        );
                    } else if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        int dataIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.ADDRESS);
                        int typeIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.TYPE);
                        String value = dataCursor.getString(dataIndex);
                        int type = dataCursor.getInt(typeIndex);
                        if (value != null) {
                            // Home and work addresses both become attribute 48, and every other
                            // e-mail type becomes 50.
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME: 
                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:{
                                    ret.addAttribute(48, value);
                                    break;
                                }
                                default: {
                                    ret.addAttribute(50, value);
                                    break;
                                }
                            }
                        }
                    } else if (mimetype.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                        int dataIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Event.START_DATE);
                        int typeIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Event.TYPE);
                        String value = dataCursor.getString(dataIndex);
                        int type = dataCursor.getInt(typeIndex);
                        if (value != null) {
                            // Only anniversaries (36) and birthdays (41) are kept, and other event
                            // types match no case and are dropped. START_DATE is copied as the
                            // provider's string without parsing.
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY: {
                                    ret.addAttribute(36, value);
                                    break;
                                }
                                case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY: {
                                    ret.addAttribute(41, value);
                                    break;
                                }
                            }
                        }
                    } else if (mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                        // Company 24, title 25 and department 26 are stored with recordCount as
                        // their position, which keeps the fields of one organization together.
                        copyColumnAt(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.Organization.COMPANY,
                                24,
                                recordCount
                        );
                        copyColumnAt(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.Organization.TITLE,
                                25,
                                recordCount
                        );
                        copyColumnAt(ret,
                                dataCursor,
                                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                                26,
                                recordCount
                        );
                        // Incrementing after the three copies gives the next organization or
                        // address its own position.
                        recordCount += 1;
                    } else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                        // Get the type
                        int typeIndex = dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
                        // A postal row without a TYPE column adds nothing, but it still advances
                        // recordCount below.
                        if (typeIndex != -1) {
                            int type = dataCursor.getInt(typeIndex);

                            // Work address
                            if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                                // Work address fields use codes 27 to 33: street 27, city 28,
                                // region 29, country 30, postcode 31, P.O. box 33.
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                        27,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                        33,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                        28,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                        29,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                        31,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                        30,
                                        recordCount
                                        );
                            }

                            // Home address
                            else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
                                // Home address fields use codes 51 to 57 in the same order: street
                                // 51, city 52, region 53, country 54, postcode 55, P.O. box 57.
                                // Addresses of any other type copy nothing.
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                        51,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                        57,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                        52,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                        53,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                        55,
                                        recordCount
                                        );
                                copyColumnAt(ret,
                                        dataCursor,
                                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                        54,
                                        recordCount
                                        );
                            }
                        }
                        // The counter advances for every postal row, whatever its type, so
                        // positions can skip numbers. For example, a row of another type between
                        // two work addresses leaves position 1 unused.
                        recordCount += 1;
                    } else if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                        int dataIndex = dataCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Website.URL);
                        int typeIndex = dataCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Website.TYPE);
                        String value = dataCursor.getString(dataIndex);
                        dataCursor.getInt(typeIndex);

                        // Every website URL becomes attribute 19, whatever type the row has.
                        if (value != null) ret.addAttribute(19, value);
                    }
                }
            } finally {
                // The data cursor is closed even when a row throws, and the exception then reaches
                // the outer catch.
                dataCursor.close();
            }
        } catch (Exception ex) {
            // Any failure is printed, logged and turned into null. For that call, first() then
            // treats provider contacts as exhausted and reads from the SIM cursor instead.
            ex.printStackTrace();
            Logger.error(ex.getMessage());
            ret = null;
        }

        return ret;
    }

    /**
     * Reads the row the SIM cursor points at and advances past it. The loop repeats only to skip
     * rows without an id, and the method returns null when the cursor is null or exhausted.
     */
    private Contact readSimContact(Cursor simCursor) {
        while (simCursor != null && !simCursor.isAfterLast()) {
            // Read name + phone information; the last column holds the record id
            Contact record = new Contact();
            // The id is taken by position from the last column, so it depends on the column order
            // the SIM provider returns for a null projection.
            String recordId = simCursor.getString(simCursor.getColumnCount() - 1);
            if (recordId == null) {
                simCursor.moveToNext();
                continue;
            }
            // The minus prefix marks SIM ids, and findItem() and removeByName() strip it to send
            // the id back to the SIM provider. Example: SIM row id 7 becomes "-7".
            record.setId("-" + recordId);

            // Read fields
            boolean empty = true;
            // Columns are read by position: column 0 gives attribute 0, column 1 gives attribute
            // 8, and column 2 gives attribute 50. The record stays empty only if all three are
            // null or the third is a lone comma.
            String data = simCursor.getString(0);
            if (data != null) {
                record.addAttribute(0, data);
                empty = false;
            } else {
                empty = true;
            }
            data = simCursor.getString(1);
            if (data != null) {
                record.addAttribute(8, data);
                empty = false;
            }
            data = simCursor.getString(2);
            if (data != null && !data.equals(",")) {
                // A lone comma is treated as no e-mail
                record.addAttribute(50, data);
                empty = false;
            }
            // Attribute 64 with value "0" is added to every SIM contact. The version is then taken
            // from computeChecksum() after all attributes are in place, because no version column
            // is read for SIM rows.
            record.addAttribute(64, "0");
            // The cursor is advanced before the empty check, so an empty row is skipped. Its
            // replacement comes from first(), which reads this provider's own rawContacts and
            // simCursor fields rather than the cursor passed in.
            record.setVersion(record.computeChecksum());

            // Move to next entry
            simCursor.moveToNext();

            // Continue with the next contact if this record was empty
            if (empty) return first();

            // Return the record
            return record;
        }
        // Reached when the cursor is null or every remaining row lacked an id.
        return null;
    }

    /**
     * Reads a Contact Summary from the raw contact record. Contact Summary has only
     * the Contact Summary information and no attribute information
     */
    private static Contact readRawContactSummary(Cursor rawContacts) {
        // Static, so it uses only the cursor passed in. It reads _ID and VERSION from the current
        // row without moving it and without any data query. rewind() is called on the result, the
        // same call the insert methods make before walking attributes with nextAttribute().
        Contact ret; // Return value
        try {
            // Check that we have a valid raw contact
            if (rawContacts == null || rawContacts.getCount() <= 0 || rawContacts.isAfterLast())
                return null;
            ret = new Contact();

            // Read ID and version of the contact
            ret.setId(rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.RawContacts._ID)));
            // A non-numeric VERSION throws here and becomes null, which last() treats like the end
            // of provider contacts.
            ret.setVersion(Integer.valueOf(rawContacts.getString(rawContacts.getColumnIndex(ContactsContract.RawContacts.VERSION))));
            ret.rewind();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(ex.getMessage());
            ret = null;
        }

        return ret;
    }

    /**
     * Copies a field from the cursor into a Contact
     * Helper method for readFullContact()
     */
    private static void copyColumn(Contact container, Cursor cursor, String field, int type) {
        // Nothing changes when the column is absent (index -1) or its value is null, so callers
        // can copy optional fields unconditionally.
        int index = cursor.getColumnIndex(field);
        if (index != -1) {
            String value = cursor.getString(index);
            if (value != null) container.addAttribute(type, value);
        }
    }

    /**
     * Copies a field from the cursor into a Contact
     * Helper method for readFullContact()
     */
    private static void copyColumnAt(
            Contact container,
            Cursor cursor,
            String field,
            int type,
            int position) {
        // Same rules as copyColumn(), except the attribute is added at the given position so the
        // fields of one organization or address share a slot.
        int index = cursor.getColumnIndex(field);
        if (index != -1) {
            String value = cursor.getString(index);
            if (value != null) container.addAttribute(type, value, position);
        }
    }

    /**
     * Returns the Contact with the specific ID
     */
    @Override
    public final Contact findItem(String id) {
        // Looks in the provider first by raw contact _ID. Only when no row matches and the id
        // starts with a minus sign does it query the SIM by its contact_id column. The result is
        // null when neither source has the id.
        Contact contact = null;
        Cursor cursor = this.resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION},
                ContactsContract.RawContacts._ID + " = ?",
                new String[]{id},
                null
        );
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The cursor sits on its only row, which readFullContact() reads. VERSION is in the
            // projection, so the result carries a version.
            contact = readFullContact(cursor);
        } else {
            // Closed here because the SIM branch reuses the variable and the early return below
            // skips the final close.
            cursor.close();
            // SIM contact ids start with a minus sign to distinguish them from contact provider ids
            if (!id.startsWith("-")) return contact;
            // Example: "-7" is looked up on the SIM as contact_id 7. A plain "7" that the provider
            // does not hold ends above with null.
            id = id.substring(1);
            cursor = this.resolver.query(simUri,
                    null,
                    "contact_id=?",
                    new String[]{id},
                    null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // readSimContact() advances this local cursor, which is closed below. A matching
                // row with no data makes it fall back to first() on the provider's iteration
                // cursors.
                contact = readSimContact(cursor);
            }
        }
        // Closes whichever cursor is current at this point, either the provider cursor or the SIM
        // cursor.
        cursor.close();
        return contact;
    }

    /**
     * Adds a phone to the specific ArrayList with the given number and the given type
     */
    private static void addPhone(ArrayList operations, String number, int type) {
        // The back reference fills RAW_CONTACT_ID with the id produced by operation 0 of the
        // batch. This must therefore only be used once the raw contact insert sits at index 0, as
        // it does in insertIntoContacts().
        operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                number)
                        .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                type)
                        .build());
    }

    /**
     * Adds an address to the operation list
     */
    private static void addAddress(
            ArrayList operations,
            int type,
            ContactRecord address) {
        // Home codes (51–57) and work codes (27–33) fill the same six fields, so the address kind
        // comes only from the type argument. If a record holds a field twice, the last one
        // iterated wins, and fields left unset are inserted as null.
        String country = null;
        String region = null;
        String city = null;
        String post = null;
        String street = null;
        String pobox = null;
        RecordIterator iterator = address.attributes.iterator();
        while (iterator.hasNext()) {
            ContactAttribute attribute = (ContactAttribute) iterator.next();
            switch (attribute.type) {
                case 51: {
                    street = attribute.value;
                    break;
                }
                case 27: {
                    street = attribute.value;
                    break;
                }
                case 57: {
                    pobox = attribute.value;
                    break;
                }
                case 33: {
                    pobox = attribute.value;
                    break;
                }
                case 52: {
                    city = attribute.value;
                    break;
                }
                case 28: {
                    city = attribute.value;
                    break;
                }
                case 55: {
                    post = attribute.value;
                    break;
                }
                case 31: {
                    post = attribute.value;
                    break;
                }
                case 53: {
                    region = attribute.value;
                    break;
                }
                case 29: {
                    region = attribute.value;
                    break;
                }
                case 54: {
                    country = attribute.value;
                    break;
                }
                case 30: {
                    country = attribute.value;
                    break;
                }
            }
        }

        // Each call inserts exactly one postal data row, linked to the new raw contact through
        // back reference 0.
        operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                street)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
                                pobox)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                city)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                                region)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                                post)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                                country)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                type)
                        .build());
    }

    /**
     * Adds an organization container (and the attributes) to the operations list
     */
    private static void addOrganization(
            ArrayList operations,
            ContactRecord organization) {
        // Company 24, title 25 and department 26 are collected from the record. Other attribute
        // types are ignored, and missing ones are written as null. Like the other helpers, this
        // relies on the raw contact insert being operation 0.
        String name = null;
        String title = null;
        String unit = null;
        RecordIterator iterator = organization.attributes.iterator();
        while (iterator.hasNext()) {
            ContactAttribute attribute = (ContactAttribute) iterator.next();
            switch (attribute.type) {
                case 24: {
                    name = attribute.value;
                    break;
                }
                case 25: {
                    title = attribute.value;
                    break;
                }
                case 26: {
                    unit = attribute.value;
                    break;
                }
            }
        }

        // Add the organization values
        operations.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.COMPANY,
                                name)
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.TITLE,
                                title)
                        .withValue(
                                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                                unit)
                        .build());
    }

    /**
     * Adds a new SIM contact
     */
    private Contact insertIntoSim(Contact add) throws ApiException {
        // Go over the attributes and copy them into ContentValues
        ContentValues values = new ContentValues();
        // rewind() restarts the contact's attribute cursor, so it does not matter where an earlier
        // reader left it. nextAttribute() returns null once every attribute has been read.
        add.rewind();
        while (true) {
            // Get the type of the next value
            ContactAttribute attribute = add.nextAttribute();
            if (attribute == null) break;

            // SIM contacts only have a single name field: first name goes in front, last name behind
            String value;
            // Only types 0, 1, 8 and 50 are stored, and a repeated number or e-mail overwrites the
            // earlier value in the ContentValues. Example: family name "Y" seen before given name
            // "X" still yields tag "X Y", because 0 is prefixed and 1 is appended. With none of
            // these types present, the ApiException below is thrown before any insert.
            switch (attribute.type) {
                case 0: {
                    value = values.getAsString("tag");
                    if (value != null) value = attribute.value + ' ' + value;
                    else value = attribute.value;
                    values.put("tag", value);
                    break;
                }
                case 1: {
                    value = values.getAsString("tag");
                    if (value != null) value += ' ' + attribute.value;
                    else value = attribute.value;
                    values.put("tag", value);
                    break;
                }
                case 8: {
                    values.put("number", attribute.value);
                    break;
                }
                case 50: {
                    values.put("email", attribute.value);
                    break;
                }
            }
        }

        // Check that we have any valid values
        if (values.size() <= 0)
            throw new ApiException("Invalid sim contact. No valid attributes");
        Uri uri;
        Cursor cursor = null;
        Contact ret;
        try {
            // The returned URI addresses the inserted SIM row. Reading its first row yields the
            // stored contact with its minus-prefixed id and checksum version.
            uri = this.resolver.insert(this.simUri, values);
            cursor = this.resolver.query(uri, null, null, null, null);
            cursor.moveToFirst();
            ret = this.readSimContact(cursor);
        } catch (Exception ex) {
            // Any failure, including a null URI or cursor, is logged and returns null, even if the
            // insert itself had already succeeded.
            ex.printStackTrace();
            Logger.warning("get new added SIM contact failed " + ex.toString() + " " + ex.getMessage());
            ret = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * Adds a new contact
     */
    private Contact insertIntoContacts(Contact add) {
        // Build batch operation for insert
        String first = null, middle = null, last = null, prefix = null, suffix = null;

        // Builds one batch. Operation 0 inserts a raw contact, then each attribute and each nested
        // record adds a data row whose RAW_CONTACT_ID points back to operation 0. The batch is
        // applied at once and the new raw contact is read back from its URI. Any exception makes
        // the method return null without logging.
        Cursor cursor = null;
        Contact ret;
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // Null account type and name create a raw contact that is not tied to a sync account.
            // Keeping this insert first is what makes back reference index 0 valid in every later
            // operation.
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            // Add all values
            add.rewind();

            // Name parts are only collected in this loop and written afterwards as a single
            // StructuredName row, because all parts belong to one data row. A repeated name part
            // keeps its last value.
            while (true) {
                // Get the next value
                int type;
                ContactAttribute attr = add.nextAttribute();
                if (attr == null) break;
                type = attr.type;

                // Add the attributes
                switch (type) {
                    // Name parts always go into the same record
                    case 0: {
                        first = attr.value;
                        break;
                    }
                    case 3: {
                        middle = attr.value;
                        break;
                    }
                    case 1: {
                        last = attr.value;
                        break;
                    }
                    case 5: {
                        prefix = attr.value;
                        break;
                    }
                    case 6: {
                        suffix = attr.value;
                        break;
                    }


                    // Birthday event
                    case 41: {
                        // 41 and 36 are the codes readFullContact() produces for birthday and
                        // anniversary rows, so both event kinds survive a read followed by an
                        // insert.
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event.START_DATE,
                                                attr.value)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event.TYPE,
                                                ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                                        .build());
                        break;
                    }

                    // Anniversary records
                    case 36: {
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event.START_DATE,
                                                attr.value)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Event.TYPE,
                                                ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
                                        .build());
                        break;
                    }

                    // Website goes in as the home page
                    case 19: {
                        // Every code-19 value is written as a home page, since readFullContact()
                        // does not keep the website type.
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Website.URL,
                                                attr.value)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Website.TYPE,
                                                ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE)
                                        .build());
                        break;
                    }


                    // Phone numbers
                    case 10: {
                        // Codes 10 to 14 map back to the phone types they are read from. Code 13
                        // is always written as a home fax, even when it was read from a work fax.
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                        break;
                    }
                    case 11: {
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                        break;
                    }
                    case 12: {
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        break;
                    }
                    case 13: {
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
                        break;
                    }
                    case 14: {
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
                        break;
                    }
                    case 8:
                    case 9:
                    case 21: {
                        // Codes 8, 9 and 21 all become TYPE_OTHER. Code 8 is what readSimContact()
                        // uses for a SIM number, so such a number inserted here gets an other-type
                        // phone row.
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                        break;
                    }
                    case 18: {
                        // Car (18) and MMS (23) phones are written with their own types, but
                        // readFullContact() reads both back through its default case as 21.
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_CAR);
                        break;
                    }
                    case 23: {
                        addPhone(operations, attr.value, ContactsContract.CommonDataKinds.Phone.TYPE_MMS);
                        break;
                    }


                    // E-mail addresses
                    case 48: {
                        // readFullContact() reads both home and work addresses as 48, so an
                        // address read as 48 is written back here with TYPE_HOME.
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Email.DATA,
                                                attr.value)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Email.TYPE,
                                                ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                                        .build());
                        break;
                    }
                    case 49: {
                        // Code 49 is the only e-mail code written as TYPE_WORK.
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Email.DATA,
                                                attr.value)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Email.TYPE,
                                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                                        .build());
                        break;
                    }
                    case 50: {
                        // Code 50 covers other-type e-mails and the e-mail column of SIM contacts.
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Email.DATA,
                                                attr.value)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Email.TYPE,
                                                ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                                        .build());
                        break;
                    }


                    case 42: {
                        // Code 42 becomes a Note data row whose text is the attribute value.
                        operations.add(
                                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                ContactsContract.CommonDataKinds.Note.NOTE,
                                                attr.value)
                                        .build());
                        break;
                    }
                }
            }

            // Add the name record if any name part was set
            if (first != null || last != null || prefix != null || suffix != null || middle != null)
                operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(
                                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                        first)
                                .withValue(
                                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                        last)
                                .withValue(
                                        ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                                        prefix)
                                .withValue(
                                        ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                                        suffix)
                                .withValue(
                                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                        middle)
                                .build());

            // Add all lists as well
            Enumeration containers = add.attributes();
            // Nested records come from attributes(). Record type 1 becomes a home postal row, 2 a
            // work postal row and 3 an organization, and any other type is ignored. Each handled
            // record yields exactly one data row.
            while (containers.hasMoreElements()) {
                // Get the next container and add it to the operations
                ContactRecord container = (ContactRecord) containers.nextElement();
                switch (container.type) {
                    case 1: {
                        addAddress(
                                operations,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME,
                                container);
                        break;
                    }
                    case 2: {
                        addAddress(
                                operations,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                                container);
                        break;
                    }
                    case 3: {
                        addOrganization(operations, container);
                        break;
                    }
                }
            }

            // Apply the batch and read back the new raw contact
            ContentProviderResult[] results = this.resolver.applyBatch(
                    ContactsContract.AUTHORITY,
                    operations);
            // results[0] belongs to the raw contact insert, so its URI addresses the new raw
            // contact. A null projection returns all its columns, including the _ID and VERSION
            // that readFullContact() needs.
            cursor = this.resolver.query(results[0].uri, null, null, null, null);
            cursor.moveToFirst();
            ret = readFullContact(cursor);
        } catch (Exception ex) {
            // Failures of the batch or of the read-back are swallowed and return null. A failure
            // after applyBatch() leaves the inserted rows in place.
            ret = null;
        } finally {
            if (cursor != null) cursor.close();
        }

        // Return the newly created object
        return ret;
    }

    /**
     * Adds a new contact. Contacts whose first list entry has the value "0" go to the SIM.
     */
    @Override
    public final Contact addItem(Contact add) throws ApiException {
        // The destination is chosen from the first entry of getList(). A value of "0" sends the
        // contact to the SIM, while any other value, an empty list or a null list sends it to the
        // provider.
        ContactList phones = add.getList();
        if (
                phones != null &&
                        phones.size() > 0 &&
                        ((ContactAttribute) phones.iterator().next()).value.equals("0"))
            return insertIntoSim(add);
        else return insertIntoContacts(add);
    }

    /**
     * Replaces the contact by removing it and adding it again
     */
    @Override
    public final Contact removeItem(Contact remove) throws ApiException {
        // The old entry is deleted before the re-add, so the returned contact carries the id
        // assigned by the new insert, not the id passed in. If the add fails after the delete, the
        // old entry is not restored.
        removeByName(remove.getId());
        return addItem(remove);
    }

    /**
     * Removes the contact with the given id; SIM contact ids start with a minus sign
     */
    @Override
    public final void removeByName(String id) throws ApiException {
        try {
            // An id with a leading minus is stripped and deleted from the SIM by _id. Any other id
            // is treated as a raw contact id: its data rows are deleted first, then the raw
            // contact row, both matched by the same id.
            if (id.startsWith("-")) {
                // Remove SIM contact with ID
                id = id.substring(1);
                // Example: "-7" deletes the SIM row whose _id is 7.
                this.resolver.delete(simUri, "_id=?", new String[]{id});
            } else {
                // Remove all data rows of this raw contact
                this.resolver.delete(
                        ContactsContract.Data.CONTENT_URI,
                        ContactsContract.Data.RAW_CONTACT_ID + "=?",
                        new String[]{id});

                // Remove raw contact; the provider drops its aggregated contact once no raw
                // contact is left in it (the aggregate's id is not the raw id)
                this.resolver.delete(
                        ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts._ID + "=?",
                        new String[]{id});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is wrapped in ApiException, so removeItem() stops before re-adding.
            throw new ApiException(ex);
        }
    }

    /**
     * Removes all contacts from the phone
     */
    @Override
    public final void refresh() {
        // Remove all contacts by lookup key
        String deleteLookupKey;
        // Deletes every aggregated contact through its lookup URI, then every SIM row. Each delete
        // is tried on its own, so one failure is printed and the loop moves on to the next row.
        Cursor cursor = this.resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            try {
                // Remove the lookup key entry
                deleteLookupKey =
                        cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                // The lookup key is appended to CONTENT_LOOKUP_URI. Deleting that URI removes the
                // aggregated contact together with its raw contacts.
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        deleteLookupKey);
                this.resolver.delete(uri, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();

        // Remove all SIM contacts
        cursor = this.resolver.query(
                this.simUri,
                null,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            try {
                // The _id passed to delete is taken by position from column index 4 of the SIM
                // query, so it depends on the column order of that provider.
                this.resolver.delete(simUri, "_id=?", new String[]{cursor.getString(4)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
    }
}
