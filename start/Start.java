/*
 * Fills SimPhoneBookProvider from a CSV file, grants the permissions, mounts external storage and
 * starts MainActivity, then idles the main looper until the contact list has rows and prints the
 * toolbar title and each row. Entries and permissions are in place before setup, so the activity
 * sees them at its first load.
 */
import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import sim.SimPhoneBookProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: opens MainActivity under Robolectric with the SIM stand-in holding the
 * contacts of a CSV file (name,number a line; -Dcontacts=FILE, stubs/sim-contacts.csv by default)
 * and prints the toolbar title and the list's rows as the screen shows them. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SimPhoneBookProvider sim = Robolectric.setupContentProvider(SimPhoneBookProvider.class, SimPhoneBookProvider.AUTHORITY);
        // The file comes from the contacts system property and falls back to
        // stubs/sim-contacts.csv.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/sim-contacts.csv")))) {
            // A limit of 2 splits at the first comma only: "Ann,06,12" gives tag "Ann" and number
            // "06,12". A line with no comma is skipped.
            String[] fields = line.split(",", 2);
            if (fields.length == 2) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("tag", fields[0].trim());
                values.put("number", fields[1].trim());
                // The keys tag and number are the ones SimPhoneBookProvider.insert reads.
                sim.insert(android.net.Uri.parse("content://icc/adn"), values);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_contacts);
        // At most 500 rounds of idling and a 10 ms sleep, about five seconds; an empty file runs
        // every round and then prints strNoContacts.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs any work the final round posted.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        if (list.getAdapter().getCount() == 0) {
            System.out.println(activity.getString(R.string.strNoContacts));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // No recycled view is passed, so each row is inflated fresh.
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.tv_contact_name);
            TextView number = row.findViewById(R.id.tv_contact_number);
            // The name is left-aligned and padded to 24 characters; a row without a name view
            // prints an empty line.
            System.out.println(name == null ? "" : String.format("%-24s %s", name.getText(), number.getText()));
        }
    }
}
