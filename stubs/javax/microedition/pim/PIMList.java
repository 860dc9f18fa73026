/* Stands in for the JSR-75 PIM interface javax.microedition.pim.PIMList, which MicroEmulator lacks. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
