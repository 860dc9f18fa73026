package com.weldatec.picoweb;

import java.util.Vector;

/**
 * Copies the phone's contacts into PicoWeb's contacts, skipping those it already has. Runs on its
 * own thread, started by importContacts behind the progress screen; the closing alert (-89) leads
 * on to the contacts.
 */
class ContactImporter implements Runnable {
    private final PicoWeb midlet;

    ContactImporter(PicoWeb midlet) {
        this.midlet = midlet;
    }

    public void run() {
        String message;
        try {
            Vector phoneContacts = PicoWeb.cookieStore.readContacts();
            int added = 0;
            for (int i = 0; i < phoneContacts.size(); i++) {
                Contact contact = (Contact) phoneContacts.elementAt(i);
                // A label shows the phone in brackets, so the number must not hold any
                contact.phone = PicoWeb.stripParens(this.midlet, contact.phone);
                if (PicoWeb.addContact(this.midlet, contact)) {
                    added++;
                }
            }
            // The new contacts were appended; reloading puts them in sorted order
            PicoWeb.reloadContacts(this.midlet);
            message = added == 0 ? "No new contacts to import" : added == 1 ? "1 contact imported" : added + " contacts imported";
        } catch (Exception e) {
            message = "Unable to read the phone's contact list";
        }
        PicoWeb.showImportAlert(this.midlet, (byte) -89, (byte) 1, message);
    }
}
