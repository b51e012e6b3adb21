/*
 * Replaces a_vcard's VCardComposer (a_vcard is not served by any registry); the vCard text is
 * written by vinnie.
 */
package a_vcard.android.syncml.pim.vcard;

import com.github.mangstadt.vinnie.SyntaxStyle;
import com.github.mangstadt.vinnie.VObjectParameters;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectWriter;

import java.io.IOException;
import java.io.StringWriter;

public class VCardComposer {
    /** The version argument for vCard 3.0; any other gives vCard 2.1. */
    private static final int VERSION_VCARD30_INT = 2;

    private static final int PHONE_TYPE_MOBILE = 2;

    /** Returns one card: its name as FN and N, then a TEL for each phone. */
    public String createVCard(ContactStruct struct, int version) throws IOException {
        boolean v30 = version == VERSION_VCARD30_INT;
        StringWriter text = new StringWriter();
        VObjectWriter writer = new VObjectWriter(text, v30 ? SyntaxStyle.NEW : SyntaxStyle.OLD);
        writer.writeBeginComponent("VCARD");
        writer.writeVersion(v30 ? "3.0" : "2.1");
        String name = struct.name == null ? "" : VObjectPropertyValues.escape(struct.name);
        writer.writeProperty("FN", name);
        writer.writeProperty("N", name + ";;;;");
        for (ContactStruct.Phone phone : struct.phones) {
            VObjectParameters parameters = new VObjectParameters();
            if (phone.type == PHONE_TYPE_MOBILE) {
                parameters.put("TYPE", "CELL");
            }
            if (phone.isPrimary) {
                parameters.put("TYPE", "PREF");
            }
            writer.writeProperty(null, "TEL", parameters, phone.data == null ? "" : phone.data);
        }
        writer.writeEndComponent("VCARD");
        writer.flush();
        return text.toString();
    }
}
