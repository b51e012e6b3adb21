/*
 * Replaces a_vcard's ContactStruct (a_vcard is not served by any registry): the name and phones
 * that VCardComposer writes as one card.
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {
    public String name;
    final List<Phone> phones = new ArrayList<>();

    static class Phone {
        final int type;
        final String data;
        final boolean isPrimary;

        Phone(int type, String data, boolean isPrimary) {
            this.type = type;
            this.data = data;
            this.isPrimary = isPrimary;
        }
    }

    /** Type 2 is a mobile number; the label is not written. */
    public void addPhone(int type, String data, String label, boolean isPrimary) {
        phones.add(new Phone(type, data, isPrimary));
    }
}
