/*
 * Stands in for a phone's contact list (JSR-75 PIM), which MicroEmulator lacks. The contacts come from a UTF-8
 * text file, the system property picoweb.contacts (default ~/.picoweb/contacts.txt); no file means no contacts.
 * One contact a line: the name, then its phone numbers and email addresses (those with an '@'), separated by ';':
 *     Ann Smith; +1 555 0100; ann@example.com
 * Blank lines and lines starting with '#' are skipped.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

class ContactFile implements ContactList {
    private final Vector items = new Vector();

    ContactFile() throws PIMException {
        File file = new File(System.getProperty("picoweb.contacts",
                System.getProperty("user.home") + File.separator + ".picoweb" + File.separator + "contacts.txt"));
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().length() != 0 && !line.trim().startsWith("#")) {
                        this.items.addElement(new Entry(line));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    public Enumeration items() {
        return this.items.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL || field == Contact.EMAIL;
    }

    public void close() {
    }

    /** One line of the file. */
    static class Entry implements Contact {
        private final Vector name = new Vector();
        private final Vector tel = new Vector();
        private final Vector email = new Vector();

        Entry(String line) {
            String[] fields = line.split(";");
            for (int i = 0; i < fields.length; i++) {
                String value = fields[i].trim();
                if (value.length() != 0) {
                    (i == 0 ? this.name : value.indexOf('@') >= 0 ? this.email : this.tel).addElement(value);
                }
            }
        }

        private Vector values(int field) {
            return field == FORMATTED_NAME ? this.name : field == TEL ? this.tel : field == EMAIL ? this.email : new Vector();
        }

        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            throw new IllegalArgumentException("field " + field + " is not supported");
        }
    }
}
