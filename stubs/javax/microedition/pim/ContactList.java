/* Stands in for the JSR-75 PIM interface javax.microedition.pim.ContactList, which MicroEmulator lacks. */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
