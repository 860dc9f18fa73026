/* Stands in for the JSR-75 PIM class javax.microedition.pim.PIM, which MicroEmulator lacks. Its only list is the
 * contact list, read from a text file (see ContactFile). */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM() {
            public PIMList openPIMList(int pimListType, int mode) throws PIMException {
                if (pimListType != CONTACT_LIST || mode != READ_ONLY) {
                    throw new PIMException("only the contact list, read only");
                }
                return new ContactFile();
            }
        };
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
