/*
 * Replaces a_vcard's PropertyNode (a_vcard is not served by any registry): one property of a
 * card, its name and its unescaped value.
 */
package a_vcard.android.syncml.pim;

public class PropertyNode {
    public String propName;
    public String propValue;

    public PropertyNode(String propName, String propValue) {
        this.propName = propName;
        this.propValue = propValue;
    }
}
