package com.weldatec.picoweb;

/**
 * A contact of "PicoWebc". Lists show it by its label, "name (phone) <email>", and the String
 * constructor reads a label back. A label that is only a phone number gives a contact with that
 * phone and no name.
 */
public class Contact {
    public int recordId = -1;
    public String name;
    public String phone;
    public String email;
    /** The first and last words of the name, read from a label. */
    public String firstName;
    public String lastName;

    public Contact() {
    }

    public Contact(String label) {
        String rest = label == null ? "" : label.trim();
        int start = rest.lastIndexOf('<');
        if (rest.endsWith(">") && start >= 0) {
            this.email = rest.substring(start + 1, rest.length() - 1);
            rest = rest.substring(0, start).trim();
        }
        start = rest.lastIndexOf('(');
        if (rest.endsWith(")") && start >= 0) {
            this.phone = rest.substring(start + 1, rest.length() - 1);
            rest = rest.substring(0, start).trim();
        } else if (isPhoneNumber(rest)) {
            this.phone = rest;
            rest = "";
        }
        if (rest.length() != 0) {
            this.name = rest;
            int space = rest.indexOf(' ');
            this.firstName = space < 0 ? rest : rest.substring(0, space);
            this.lastName = rest.substring(rest.lastIndexOf(' ') + 1);
        }
    }

    private static boolean isPhoneNumber(String text) {
        for (int index = 0; index < text.length(); index++) {
            if ("+0123456789 -".indexOf(text.charAt(index)) < 0) {
                return false;
            }
        }
        return text.length() != 0;
    }

    public String getLabel() {
        StringBuffer label = new StringBuffer();
        boolean named = this.name != null && this.name.length() != 0;
        if (named) {
            label.append(this.name);
        }
        if (this.phone != null && this.phone.length() != 0) {
            label.append(named ? " (" : "").append(this.phone).append(named ? ")" : "");
        }
        if (this.email != null && this.email.length() != 0) {
            label.append(label.length() != 0 ? " <" : "<").append(this.email).append('>');
        }
        return label.toString();
    }
}
