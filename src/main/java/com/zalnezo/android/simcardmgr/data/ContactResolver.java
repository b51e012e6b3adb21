package com.zalnezo.android.simcardmgr.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.zalnezo.android.simcardmgr.model.Contact;

/**
 * Writes to the SIM phone book, content://icc/adn: an entry is known by its name (the tag) and
 * its number.
 */
public class ContactResolver {
    private static final Uri SIM_URI = Uri.parse("content://icc/adn");

    private ContentResolver resolver;

    public ContactResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Returns the new entry's Uri, or null when the card refused it, e.g. when it is full.
     */
    public Uri insertContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("tag", contact.getName());
        values.put("number", contact.getNumber());
        return resolver.insert(SIM_URI, values);
    }

    /**
     * Changes the entry holding the contact's current name and number; returns the rows changed.
     */
    public int updateContact(Contact contact, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("tag", contact.getName());
        values.put("number", contact.getNumber());
        values.put("newTag", name);
        values.put("newNumber", number);
        return resolver.update(SIM_URI, values, null, null);
    }

    /**
     * Deletes the entry with the contact's name and number; returns the rows deleted.
     */
    public int deleteContact(Contact contact) {
        return resolver.delete(SIM_URI, "tag=? AND number=?",
                new String[]{contact.getName(), contact.getNumber()});
    }
}
