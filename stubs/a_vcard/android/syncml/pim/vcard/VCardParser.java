/*
 * Replaces a_vcard's VCardParser (a_vcard is not served by any registry); the vCard text is read
 * by vinnie.
 */
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

public class VCardParser {

    /**
     * Adds a VNode to the builder for each complete top-level VCARD in the text, its properties
     * in file order. Returns false when the text holds no complete card.
     */
    public boolean parse(String text, String charset, final VDataBuilder builder) throws IOException {
        final int before = builder.vNodeList.size();
        VObjectReader reader = new VObjectReader(new StringReader(text), SyntaxRules.vcard());
        reader.setDefaultQuotedPrintableCharset(Charset.forName(charset));
        reader.parse(new VObjectDataAdapter() {
            private VNode card;

            @Override
            public void onComponentBegin(String name, Context context) {
                if (context.getParentComponents().isEmpty() && "VCARD".equalsIgnoreCase(name)) {
                    card = new VNode();
                }
            }

            @Override
            public void onComponentEnd(String name, Context context) {
                if (card != null && context.getParentComponents().isEmpty()) {
                    builder.vNodeList.add(card);
                    card = null;
                }
            }

            @Override
            public void onProperty(VObjectProperty property, Context context) {
                if (card != null && context.getParentComponents().size() == 1) {
                    card.propList.add(new PropertyNode(property.getName().toUpperCase(),
                            VObjectPropertyValues.unescape(property.getValue())));
                }
            }
        });
        reader.close();
        return builder.vNodeList.size() > before;
    }
}
