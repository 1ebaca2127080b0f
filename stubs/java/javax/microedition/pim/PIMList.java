/*
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim.PIMList), written for
 * MicroEmulator 2.0.4, which does not have it. Members are limited to those the app calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
