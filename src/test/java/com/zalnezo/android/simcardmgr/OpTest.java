/*
 * Tests lookups made through op against GservicesProvider, a ContentProvider that the test
 * registers under the com.google.android.gsf.gservices authority. Its query returns a name and
 * value row only for the key gms:flag, so any other key finds no row. The test reads gms:flag once
 * before registering and calling op.b with the application, and expects the default passed in. It
 * reads again afterwards, expecting 42 as Integer, Long or String to match the default's type, and
 * the default for a key the provider lacks.
 */
package com.zalnezo.android.simcardmgr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.android.gms.b.op;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Google services flag lookups through op, against a settings provider the test registers. */
@RunWith(RobolectricTestRunner.class)
public class OpTest {

    /** Stands for the device's Google services settings: name and value of the key asked for. */
    public static class GservicesProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "value"});
            // Only selectionArgs[0] is read; the uri, projection, selection and sort order are
            // ignored.
            if ("gms:flag".equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{"gms:flag", "42"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void heldKeyGivesItsValueAndMissingKeyTheDefault() {
        assertEquals(Integer.valueOf(7), op.a("gms:flag", 7).a());
        // Registered only after the first check, so that check runs with no provider under this
        // authority.
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        op.b(RuntimeEnvironment.getApplication());

        assertEquals(Integer.valueOf(42), op.a("gms:flag", 7).a());
        assertEquals(Long.valueOf(42), op.a("gms:flag", 7L).a());
        assertEquals("42", op.a("gms:flag", "none").a());
        assertEquals(Integer.valueOf(7), op.a("gms:other", 7).a());
        assertEquals("none", op.a("gms:other", "none").a());
    }
}
