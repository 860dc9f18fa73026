/* Stands in for the JSR-75 PIM class javax.microedition.pim.PIMException, which MicroEmulator lacks. */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
