/* Stands in for the JSR-75 PIM interface javax.microedition.pim.PIMItem, which MicroEmulator lacks. */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
