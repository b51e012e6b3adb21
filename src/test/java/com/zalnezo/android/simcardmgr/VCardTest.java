/*
 * Drives MainActivity's in/out menu to export the SIM contacts to a .vcf file in external storage
 * and to import cards from one, then checks the file text, the SIM entries, the list rows and the
 * toasts. inOut opens the chooser and presses a button, pressOk confirms the newest dialog, and
 * export and importOnly then wait on the closing toast, so every assertion runs only after the
 * work has reported its result.
 */
package com.zalnezo.android.simcardmgr;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.zalnezo.android.simcardmgr.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Export to and import from vCard files in external storage, through MainActivity. */
public class VCardTest extends SimTestBase {

    /**
     * Two cards: a vCard 2.1 card with N, FN and two TEL lines, and a vCard 3.0 card with only FN,
     * whose comma is backslash-escaped. The import tests expect only each FN, unescaped, and the
     * first TEL, e.g. "Smith, Bob:+44 7700 900123".
     */
    private static final String TWO_CARDS = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Martin;Alice\r\nFN:Alice Martin\r\n"
            + "TEL;CELL;PREF:0612345678\r\nTEL;HOME:0100000000\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Smith\\, Bob\r\nTEL;TYPE=CELL:+44 7700 900123\r\nEND:VCARD\r\n";

    /** Presses in/out in the floating menu, then the import or export button. */
    private static void inOut(MainActivity activity, int button) {
        activity.findViewById(R.id.fab_menu_inout).performClick();
        // The newest alert dialog is the in/out chooser that the menu click has just opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the work the OK button posted run before the caller goes on.
        idle();
    }

    private static File storage(String name) {
        // Export writes here and import lists its .vcf files from here, so the tests place and
        // read files through this path.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    private void export(MainActivity activity, String fileName) {
        inOut(activity, R.id.btn_export);
        pressOk();
        // The expected text is built from the adapter's count and the file's absolute path, e.g.
        // two contacts give strExported + "2" + strContactsTo + ".../sim_contacts_0000.vcf", so
        // the wait also proves which file name was chosen.
        waitForToast(activity.getString(R.string.strExported) + adapter(activity).getContacts().size()
                + activity.getString(R.string.strContactsTo) + storage(fileName).getAbsolutePath());
    }

    /** Picks the only .vcf file in storage and confirms; waits for the failure or the reload. */
    private void importOnly(MainActivity activity) {
        inOut(activity, R.id.btn_import);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        pressOk();
        String completed = activity.getString(R.string.strImportContactsCompleted);
        // Since && binds tighter than ||, this waits for the failure toast, or for the completed
        // toast together with a list as long as the SIM's entries, so a success also waits for the
        // reload.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.strImportFail))
                || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(completed) && listed(activity).size() == simEntries().size());
    }

    @Test
    public void exportWritesEveryContactToTheNextFreeFile() throws Exception {
        putOnSim("Bob", "2", "Alice", "1");
        MainActivity activity = startMain();

        export(activity, "sim_contacts_0000.vcf");
        // sim_contacts_0000.vcf now exists, so the second export must move on to 0001.
        export(activity, "sim_contacts_0001.vcf");

        String text = read(storage("sim_contacts_0001.vcf"));
        // Bob was put on the SIM first, yet Alice's card must come first in the file.
        assertTrue(text, text.indexOf("FN:Alice") < text.indexOf("FN:Bob"));
        assertTrue(text, text.contains("TEL;TYPE=CELL,PREF:1"));
        // Splitting on the marker yields one more piece than there are markers: two cards give
        // three pieces.
        assertEquals(2, text.split("BEGIN:VCARD").length - 1);
    }

    @Test
    public void importWritesEachCardsNameAndFirstNumber() throws Exception {
        putOnSim("Carol", "3");
        Files.write(storage("phone.vcf").toPath(), TWO_CARDS.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startMain();

        importOnly(activity);

        // Imported cards follow Carol on the SIM in file order, while the list shows them sorted
        // by name.
        assertEquals(Arrays.asList("Carol:3", "Alice Martin:0612345678", "Smith, Bob:+44 7700 900123"), simEntries());
        assertEquals(Arrays.asList("Alice Martin:0612345678", "Carol:3", "Smith, Bob:+44 7700 900123"), listed(activity));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.strImportContactsCompleted) + "2/2"
                + activity.getString(R.string.strImported)));
    }

    @Test
    public void exportedFileImportsBackToTheSameContacts() throws Exception {
        // The names hold a comma, a semicolon and a non-ASCII letter, so the export's escaping
        // must survive the import.
        putOnSim("Smith, John", "+1 555 0100", "Zoë; Ann", "0901");
        MainActivity activity = startMain();
        export(activity, "sim_contacts_0000.vcf");
        for (String entry : simEntries()) {
            // The split gives the tag and the number that delete matches on, which works because
            // no name or number here holds a colon.
            sim.delete(SIM_URI, null, entry.split(":"));
        }

        importOnly(activity);

        assertEquals(Arrays.asList("Smith, John:+1 555 0100", "Zoë; Ann:0901"), simEntries());
    }

    @Test
    public void importStopsWhenTheCardIsFull() throws Exception {
        putOnSim("Carol", "3");
        // With Carol present, a capacity of 2 leaves room for one card, so only the first of the
        // four cards fits, giving 1/4.
        sim.capacity = 2;
        Files.write(storage("phone.vcf").toPath(), (TWO_CARDS + TWO_CARDS).getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startMain();

        importOnly(activity);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.strCardFull) + "1/4"
                + activity.getString(R.string.strImported)));
        assertEquals(Arrays.asList("Carol:3", "Alice Martin:0612345678"), simEntries());
    }

    @Test
    public void importOfAFileWithNoCardFailsAndLeavesTheSim() throws Exception {
        putOnSim("Carol", "3");
        // The text holds no BEGIN:VCARD, so no card can be read from it.
        Files.write(storage("notes.vcf").toPath(), "just some notes\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startMain();

        importOnly(activity);

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.strImportFail)));
        assertEquals(Collections.singletonList("Carol:3"), simEntries());
    }

    @Test
    public void unmountedStorageStopsExportAndImport() {
        putOnSim("Carol", "3");
        MainActivity activity = startMain();
        // The state changes after startup, so both buttons meet storage that is not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        inOut(activity, R.id.btn_export);
        assertEquals(activity.getString(R.string.strExportFailed_locked), ShadowToast.getTextOfLatestToast());
        inOut(activity, R.id.btn_import);
        assertEquals(activity.getString(R.string.strNothingToImport), ShadowToast.getTextOfLatestToast());
        // Neither button may leave a file behind.
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }
}
