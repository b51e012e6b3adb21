/*
 * Replaces a_vcard's VCardException (a_vcard is not served by any registry).
 */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
