/*
 * Replaces a_vcard's VNode (a_vcard is not served by any registry): one card, its properties in
 * file order.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VNode {
    public List<PropertyNode> propList = new ArrayList<>();
}
