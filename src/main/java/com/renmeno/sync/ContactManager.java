/*
 * Keeps an in-memory table of contacts keyed by id, saves it to contacts.xml and loads it back,
 * with the file's first line checked against a SHA-1 kept in Credentials. It also reconciles the
 * table with the contacts reported by an ItemList reader. Every add, update, remove or replace
 * sets the contact's status, and status 3 or 2 also queues the contact in newContacts or
 * modifiedContacts. clearStatus later resets a queue to status 1, and commitModified moves
 * status-2 contacts to status 3. syncWithAddressBook uses a generation counter to find contacts
 * the reader no longer reports.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.ItemList;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.Contact;
import com.renmeno.location.ContactAttribute;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.location.RecordIterator;
import com.renmeno.location.XmlWriter;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContactManager
{
    /**
     * Contacts queued with status 3, plus contacts whose loaded status ends up as 2; emptied by
     * clearStatus(3) and filled further by commitModified.
     */
    private ContactList newContacts = new ContactList();
    /**
     * Contacts queued with status 2; commitModified moves them into newContacts and clearStatus(2)
     * empties it.
     */
    private ContactList modifiedContacts = new ContactList();
    /**
     * Sum of the loaded contacts' weights after loadFromFile; every add, update, remove or replace
     * resets it to 0.
     */
    private long cacheStamp = 0;
    /**
     * Written as the version element by saveToFile and read back by loadFromFile; otherwise
     * changed only by incrementVersion.
     */
    protected int version = 0;
    private ClientApi contactsSource;
    protected ItemList contactReader;
    protected Credentials storage;
    protected XmlParser xmlParser;
    /**
     * Known contacts keyed by id; a later put with the same id replaces the earlier contact.
     */
    private Hashtable contactsById;
    /**
     * Raised by each syncWithAddressBook; contacts seen in that pass carry the new value, so a
     * table entry with any other value was not reported by the reader.
     */
    private int generation;
    
    public ContactManager(ClientApi src, ItemList reader, Credentials saver)
    {
        contactsSource = src;
        contactReader = reader;
        storage = saver;
        xmlParser = contactsSource.getXmlParser();
        // allocate the memory for contactsById last
        int size;
        // The reader's size only sets the table's initial capacity, and any failure falls back to
        // 50; sort comes before size and reverse after it, the same pairing syncWithAddressBook
        // uses.
        try
        {
            contactReader.sort();
            size = contactReader.size();
            contactReader.reverse();
        }
        catch (Exception e) { Logger.warning("m_contacts.getNumContacts",e); size = 50; }
        // create the table
        contactsById = new Hashtable(size);
    }

    /**
     * Loads the contacts from contacts.xml after checking the file against its
     * stored SHA-1.
     */
    public synchronized void loadFromFile()
     throws ApiException
    {
        Stream in = null;
        try
        {
            in = storage.open("contacts.xml", "r");
            // The first line of the file is a SHA-1 and must equal the value stored under
            // CONTACTS_SHA1_STORAGE; two nulls pass, and a null on only one side or two different
            // strings throw.
            String sha1 = in.readLine();
            String pref = storage.get("CONTACTS_SHA1_STORAGE");
            if((sha1!=null && !sha1.equals(pref)) || (sha1==null && sha1!=pref))
                throw new ApiException("sha1 of contacts.xml does not match stored value");
            // The parser reads what is left of the stream after the SHA-1 line.
            Document doc = xmlParser.parse(in);
            int i = 0;
            NodeList childList = doc.getElementsByTagName("c"); 
            for(i=0; i<childList.getLength(); i++)
            {
                // parse contact
                Contact el = parseContact(childList.item(i), xmlParser);
                // If ids are duplicated in the file, only the last contact stays in the table,
                // although every copy adds its weight to cacheStamp.
                contactsById.put(el.getId(), el);
                cacheStamp += el.getWeight();
                // A stored status 3 is turned into 2 and then, like a stored 2, queued in
                // newContacts; contacts with any other status only go into the table.
                if(el.status == 3)
                    el.status = 2;
                if(el.status == 2)
                    newContacts.add(el);
            }
            // Without a version element the current version is kept; a version that is not a
            // number fails the whole load.
            childList = doc.getElementsByTagName("version");
            if(childList.getLength() > 0)
                version = Integer.parseInt(xmlParser.getText(childList.item(0)));
        }
        catch(Exception e) 
        { 
            // Every failure, including a SHA-1 mismatch, is logged and rethrown as ApiException;
            // contacts parsed before the failure stay in the table.
            Logger.warning("loadFromFile",e);
            throw new ApiException(e);
        }
        finally { if(in != null) in.close(); }
    }

    /**
     * Writes the contacts to contacts.xml, incrementing the version first if
     * signaled with the corresponding parameter.
     */
    public synchronized void saveToFile(boolean incrementVersion)
     throws ApiException
    {
        // update version information
        if(incrementVersion)
            incrementVersion();
        // fill an XmlWriter with the contacts
        XmlWriter data = new XmlWriter();
        // The document holds the version first, then one c element per known contact; status
        // elements are kept because commit is false.
        data.startElement("contacts");
        data.startElement("version").writeInt(getVersion()).endElement("version");
        writeContacts(data, false);
        data.endElement("contacts");
        // open the file
        Stream out = null;
        try
            {
            out = storage.open("contacts.xml", "w");
            data.writeTo(out);
        }
        catch (Exception e)
        {
            Logger.warning("storeToFile "+e.toString(),e);
            throw new ApiException(e);
        }
        finally
        {
            if(out != null)
            {
                out.flush();
                out.close();
                // This runs in finally once the stream exists, so the readLine value is stored
                // under CONTACTS_SHA1_STORAGE even if writing failed; loadFromFile compares this
                // value with the file's first line.
                storage.put("CONTACTS_SHA1_STORAGE", out.readLine());
            }
        }
    }

    /**
     * Compares the contacts of the reader with the known contacts and returns
     * the list of contacts that were added, changed or removed.
     */
    public synchronized ContactList syncWithAddressBook()
      throws ApiException
    {
        ContactList delta = new ContactList();
        // advance generation number
        generation++;
        // The reader is sorted before the walk and reversed again at the end, as in the
        // constructor.
        contactReader.sort();
        Contact c;
        Contact src;
        // first() is asked again after each contact, and the loop ends only when it returns null.
        c = contactReader.first();
        while(c != null)
        {
            // look for the same contact
            src = (Contact)contactsById.get(c.getId());
            // A known contact is stamped with this generation even when unchanged, so the removal
            // pass below keeps it.
            if(src != null)
                src.generation = generation;
            // When equals reports a difference, the reader's contact is stamped and added to
            // delta, then stored with status 3. Unknown ids go through addContact; known ones go
            // through replaceContact.
            if(!c.equals(src))
            {
                c.generation = generation;
                delta.add(c);
                if(src == null)
                    addContact(c,3);
                else
                    replaceContact(c, src,3);
            }
            c = contactReader.first();
        }
        // collect the contacts that the reader no longer has
        ContactList noLongerLingering = new ContactList();
        Enumeration elements = contactsById.elements();
        while(elements.hasMoreElements())
        {
            Contact miss = (Contact)elements.nextElement();
            // Example: during the third sync, generation is 3, so an entry still holding 2 was not
            // reported and is removed.
            if(miss.generation != generation)
                noLongerLingering.add(miss);
        }
        RecordIterator it = noLongerLingering.iterator();
        while(it.hasNext())
        {                
            c = (Contact)it.next();
            // Each missing contact is marked removed, dropped from the table, queued in
            // newContacts with status 3 and reported in delta.
            c.markRemoved();
            // now synchronize
            removeContact(c, 3);
            // finally add contact to list of changed contacts
            delta.add(c);
        }
        contactReader.reverse();
        return delta;
    }
	
	/**
	 * Writes all the contacts in this ContactManager to the given XmlWriter
	 * instance.
	 */
	public synchronized void writeContacts(XmlWriter data, boolean commit)
	{
		// Contacts come out in the table's enumeration order, not insertion order; commit is
		// passed on and decides whether status elements are written.
		Enumeration elements = contactsById.elements();
		while(elements.hasMoreElements())
			writeContact(data, (Contact) elements.nextElement(), null, commit);
	}

	/**
	 * Checks the contact against the list of contacts, and returns a boolean
	 * indicating whether it had the exact same data as exists in the manager.
	 */
	public synchronized boolean checkContact(Contact c)
	{
		// check contact information
		Contact existing = (Contact) contactsById.get(c.getId());
		// An unknown id is added with status 3, and a differing contact overwrites the stored one
		// with status 3; only an equal contact returns true and leaves all state untouched.
		if (existing == null)
		{
			addContact(c, 3);
			return false;
		}
		else if (!c.equals(existing))
		{
			updateContact(c, 3);
			return false;
		}
		else
			return true;       
	}	

    /**
     * Parses a contact from the given node based on the given parser.
     */
    public static Contact parseContact(Node cNode, XmlParser parser)
      throws ApiException
    {
        // Reads the shapes writeContact produces: id, a1, u and status children, and a elements
        // holding t, v and an optional i.
        Contact contact = new Contact();
        NodeList childList = cNode.getChildNodes(); 
        String name;
        String value;
        int i;
        for(i=0; i<childList.getLength(); i++)
        {
            name = childList.item(i).getNodeName();
			value = parser.getText(childList.item(i));
            if(name != null)
            {
                if(name.equals("a"))
                {
                    NodeList innerList = childList.item(i).getChildNodes();
                    String aValue = null;
                    int j=0;
                    int type = -1;
                    int index = -1;
                    for(j=0; j<innerList.getLength(); j++)
                    {
                        name = innerList.item(j).getNodeName();
						String t = parser.getText(innerList.item(j));
                        if(name.equals("t"))
                            type = Integer.parseInt(t);
                        else if(name.equals("v"))
                            aValue = t;
                        else if(name.equals("i"))
							index = Integer.parseInt(t);
                    }
                    // An attribute is kept only when both t and v are present; a missing i stays
                    // -1, the same value writeContact leaves out. For example, t=2 and v=x with no
                    // i gives addAttribute(2, "x", -1).
                    if(type!=-1 && aValue!=null)
                        contact.addAttribute(type, aValue, index);
                }
                else if(name.equals("id"))
                    contact.setId(value);
                else if(name.equals("a1"))
                    contact.setAlias(value);
                else if(name.equals("u"))
                    contact.setUrl(value);
                else if(name.equals("status"))
                    contact.status = Integer.parseInt(value);                    
            }
        }
        return contact;
    }

    /**
     * Writes the given contact to the given xmlwriter.
     * The given key, or the contact's own alias when the key is null, is written as the alias.
     */
    public static void writeContact(XmlWriter data, Contact c, String key, boolean commit)
    {
        // For example, writeContact(data, c, null, true) writes c's own alias when it has one, and
        // no status element.
        if(key == null)
            key = c.getAlias();
        data.startElement("c");
        data.startElement("id");
        data.text(c.getId());
        data.endElement("id");
        if(key != null)
        {
            data.startElement("a1");
            data.text(key);
            data.endElement("a1");
        }
        if(c.getUrl() != null)
        {
            data.startElement("u");
            data.text(c.getUrl());
            data.endElement("u");
        }
        // information about status
        if(!commit)
        {
            // Status 1 is never written, and with commit true no status is written at all.
            if(c.status != 1)
            {
                data.startElement("status");
                data.writeInt(c.status);
                data.endElement("status");
            }
        }        
        // add the contact attributes
        c.rewind();
        while(true)
        {
            ContactAttribute a = c.nextAttribute();
            if(a == null)
                break;
            data.startElement("a");
            data.startElement("t");
            data.writeInt(a.type);
            data.endElement("t");
            data.startElement("v");
            data.text(a.value);
            data.endElement("v");
            // An index of -1 means no index, so the i element is left out.
            if(a.index!=-1)
            {
                data.startElement("i");
                data.writeInt(a.index);
                data.endElement("i");
            }
            data.endElement("a");
        }
        data.endElement("c");
    }

    /**
     * Adds the contact with the given status and records it in the list of
     * contacts with that status.
     */
    public synchronized void addContact(Contact el, int state)
    {
        // Status 3 queues the contact in newContacts and 2 in modifiedContacts; other states only
        // set the status. Nothing prevents the same contact from being queued twice.
        el.status = state;
        if(state == 3)
            newContacts.add(el);
        else if(state == 2)
            modifiedContacts.add(el);
        contactsById.put(el.getId(), el);
        cacheStamp = 0;
    }

    /**
     * Update an existing contact.
     */
    public synchronized void updateContact(Contact el, int state)
    {
        // The steps are the same as addContact: the put overwrites the entry with the same id.
        el.status = state;
        if(state == 3)
            newContacts.add(el);
        else if(state == 2)
            modifiedContacts.add(el);
        contactsById.put(el.getId(), el);
        cacheStamp = 0;
    }

    /**
     * Marks the contact as removed, records it in the list of contacts with the
     * given status and removes it from the known contacts.
     */
    public synchronized void removeContact(Contact el, int state)
    {
        // The contact is queued by state like an addition, but it leaves the table by its id.
        el.status = state;
        el.markRemoved();
        if(state == 3)
            newContacts.add(el);
        else if(state == 2)
            modifiedContacts.add(el);
        contactsById.remove(el.getId());
        cacheStamp = 0;
    }
    
    /**
     * Replace old contact by new contact
     */
    public synchronized void replaceContact(Contact newContact,Contact oldContact,int state)
    {
        // remove the old one if the id has changed
        if(!newContact.getId().equals(oldContact.getId()))
            removeContact(oldContact, state);
        // add/replace the new one 
        updateContact(newContact, state);
        cacheStamp = 0;
    }

    /**
     * Gets list of new contacts
     */
    public ContactList getNewContacts()
    {
        // Returns the field itself, so later changes by clearStatus or commitModified show through
        // the returned list.
        return newContacts;
    }
    
    /**
     * Only 3 and 2 select a queue; other values do nothing. Each queued contact goes back to
     * status 1 and the queue is emptied, so saveToFile writes no status for them.
     */
    public synchronized void clearStatus(int status)
    {
        ContactList changes = null;
        if(status==3)
            changes = newContacts;
        else if(status==2)
            changes = modifiedContacts;
        if(changes!=null && changes.size()!=0)
        {
            // clear status
            RecordIterator e = changes.iterator();
            while(e!=null && e.hasNext())
                ((Contact)e.next()).status = 1;
            changes.clear();
        }
    }
    
    /**
     * Moves every status-2 contact into newContacts with status 3, then empties modifiedContacts.
     */
    public void commitModified()
    {        
        RecordIterator it = modifiedContacts.iterator();
        while(it.hasNext())
        {
            Contact c = (Contact)it.next();
            c.status = 3;
            newContacts.add(c);
        }
        modifiedContacts.clear();
    }
    
    /**
     * Retrieve current version
     */
    public final synchronized int getVersion()
    {
        return version;
    }
    
    /**
     * Increment version
     */
    public synchronized void incrementVersion()
    {
        // saveToFile(true) calls this before writing, so the written version is one higher than
        // before the save.
        version++;
    }
}
