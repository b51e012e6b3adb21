package com.zalnezo.android.simcardmgr;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.zalnezo.android.simcardmgr.activity.MainActivity;
import com.zalnezo.android.simcardmgr.adapter.ContactAdapter;
import com.zalnezo.android.simcardmgr.model.SelectableContact;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sim.SimPhoneBookProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the SIM stand-in, grants the app's permissions and mounts external storage, as on a
 * phone; helpers start MainActivity and wait for its tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SimTestBase {
    protected static final Uri SIM_URI = Uri.parse("content://icc/adn");
    protected static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected SimPhoneBookProvider sim;

    @Before
    public void setUpPhone() {
        sim = Robolectric.setupContentProvider(SimPhoneBookProvider.class, SimPhoneBookProvider.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    protected void putOnSim(String... namesAndNumbers) {
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("tag", namesAndNumbers[i]);
            values.put("number", namesAndNumbers[i + 1]);
            sim.insert(SIM_URI, values);
        }
    }

    /** "name:number" for each SIM entry, in the card's order. */
    protected List<String> simEntries() {
        List<String> entries = new ArrayList<>();
        Cursor cursor = sim.query(SIM_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            entries.add(cursor.getString(1) + ":" + cursor.getString(2));
        }
        cursor.close();
        return entries;
    }

    /** Starts MainActivity and waits until the SIM has been read into the list. */
    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForReading();
        return activity;
    }

    /** Waits for the SIM read that has just started: its progress dialog closes when it ends. */
    protected static void waitForReading() {
        Dialog reading = ShadowDialog.getLatestDialog();
        waitFor(() -> reading == null || !reading.isShowing());
    }

    protected static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.lv_contacts);
    }

    protected static ContactAdapter adapter(MainActivity activity) {
        return (ContactAdapter) list(activity).getAdapter();
    }

    /** "name:number" for each listed contact, in list order. */
    protected static List<String> listed(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (SelectableContact contact : adapter(activity).getContacts()) {
            rows.add(contact.getName() + ":" + contact.getNumber());
        }
        return rows;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the tasks work on their threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
