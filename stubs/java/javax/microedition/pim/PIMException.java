/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim.PIMException), written for
 * MicroEmulator 2.0.4, which does not have it. The app only catches and declares it.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
