/*
 * Stand-in for the phone's SIM phone book, content://icc/adn (a device part, not rebuilt here):
 * a ContentProvider keeping the entries in memory. The start and the tests register it with
 * Robolectric.setupContentProvider. Past its capacity (the sim.capacity system property, 250 by
 * default) an insert returns null, as a full card does.
 */
package sim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SimPhoneBookProvider extends ContentProvider {
    public static final String AUTHORITY = "icc";

    public int capacity = Integer.getInteger("sim.capacity", 250);

    private final List<String[]> entries = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every entry, in the order written, as the columns _id, name and number. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "number"});
        for (String[] entry : entries) {
            cursor.addRow(entry);
        }
        return cursor;
    }

    /** Takes tag and number; null when the card is full. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (entries.size() >= capacity) {
            return null;
        }
        long id = nextId++;
        entries.add(new String[]{String.valueOf(id), values.getAsString("tag"), values.getAsString("number")});
        return ContentUris.withAppendedId(uri, id);
    }

    /** Takes tag and number of the entry to change, newTag and newNumber for its new values. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] entry = find(values.getAsString("tag"), values.getAsString("number"));
        if (entry == null) {
            return 0;
        }
        entry[1] = values.getAsString("newTag");
        entry[2] = values.getAsString("newNumber");
        return 1;
    }

    /** The selection arguments are the entry's tag and number. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return entries.remove(find(selectionArgs[0], selectionArgs[1])) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private String[] find(String tag, String number) {
        for (String[] entry : entries) {
            if (TextUtils.equals(entry[1], tag) && TextUtils.equals(entry[2], number)) {
                return entry;
            }
        }
        return null;
    }
}
