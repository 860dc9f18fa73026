package com.weldatec.cookies;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone's contact list through the JSR-75 PIM API, for the contact import.
 */
public class CookieStore {
    public static CookieStore createInstance() throws ClassNotFoundException {
        Class.forName("javax.microedition.pim.PIM");
        return new CookieStore();
    }

    /**
     * The phone's contacts that have a phone number or an email address, as
     * com.weldatec.picoweb.Contact objects with name, phone and email set (the first number and
     * address of each; the phone number as the phone book has it). Throws when the list cannot be
     * read, e.g. when the user denies access.
     */
    public Vector readContacts() throws Exception {
        Vector result = new Vector();
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        try {
            for (Enumeration items = list.items(); items.hasMoreElements();) {
                Contact item = (Contact) items.nextElement();
                com.weldatec.picoweb.Contact contact = new com.weldatec.picoweb.Contact();
                contact.name = name(list, item);
                contact.phone = item.countValues(Contact.TEL) > 0 ? item.getString(Contact.TEL, 0) : null;
                contact.email = item.countValues(Contact.EMAIL) > 0 ? item.getString(Contact.EMAIL, 0) : null;
                if (contact.phone != null || contact.email != null) {
                    result.addElement(contact);
                }
            }
        } finally {
            list.close();
        }
        return result;
    }

    /** The formatted name, else the given and family names of the structured name. */
    private static String name(ContactList list, Contact item) {
        if (list.isSupportedField(Contact.FORMATTED_NAME) && item.countValues(Contact.FORMATTED_NAME) > 0) {
            return item.getString(Contact.FORMATTED_NAME, 0);
        }
        if (list.isSupportedField(Contact.NAME) && item.countValues(Contact.NAME) > 0) {
            String[] name = item.getStringArray(Contact.NAME, 0);
            String given = name[Contact.NAME_GIVEN] == null ? "" : name[Contact.NAME_GIVEN];
            String family = name[Contact.NAME_FAMILY] == null ? "" : name[Contact.NAME_FAMILY];
            return (given + " " + family).trim();
        }
        return null;
    }
}
