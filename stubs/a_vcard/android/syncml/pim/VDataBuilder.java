/*
 * Replaces a_vcard's VDataBuilder (a_vcard is not served by any registry): VCardParser fills
 * vNodeList with one VNode a card.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<>();
}
