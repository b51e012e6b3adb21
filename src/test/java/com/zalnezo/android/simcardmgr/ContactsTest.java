/*
 * Drives MainActivity's contact dialogs and selection delete against the registered SIM provider.
 * Each test checks both the card's rows in insertion order through simEntries and the on-screen
 * list through listed. Helpers open a dialog, fill the name and number fields and press its
 * positive button, returning the dialog so a test can read field errors and whether it stayed
 * open. Tests cover the accepted path, input refused with field errors, and card-side failures
 * shown by a toast.
 */
package com.zalnezo.android.simcardmgr;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalnezo.android.simcardmgr.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add, edit and delete, written to the SIM through ContactResolver and DeleteAllTask. */
public class ContactsTest extends SimTestBase {

    /** Opens the add dialog from the floating menu, types and presses Add; returns the dialog. */
    private static android.app.AlertDialog add(MainActivity activity, String name, String number) {
        activity.findViewById(R.id.fab_menu_contact).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog, name, number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Opens a row's edit dialog, types and presses its positive button; returns the dialog. */
    private static Dialog edit(MainActivity activity, int position, String name, String number) {
        ListView list = list(activity);
        // getView builds a fresh row for the position rather than the one on screen; its edit
        // button's listener still opens the dialog for that contact.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Runs queued main-thread work after the dialog opens, so that work is done before the
        // fields are typed into.
        idle();
        type(dialog, name, number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void type(Dialog dialog, String name, String number) {
        ((EditText) dialog.findViewById(R.id.txt_contact_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.txt_contact_number)).setText(number);
    }

    private static CharSequence error(Dialog dialog, int field) {
        return ((EditText) dialog.findViewById(field)).getError();
    }

    @Test
    public void addWritesToTheSimAndListsInNameOrder() {
        putOnSim("Bob", "2", "dave", "4");
        MainActivity activity = startMain();

        // The surrounding spaces are stripped before writing: the card gets Carol appended after
        // Bob and dave, while the list places it between them by name.
        Dialog dialog = add(activity, " Carol ", "3");

        assertEquals(Arrays.asList("Bob:2", "dave:4", "Carol:3"), simEntries());
        assertEquals(Arrays.asList("Bob:2", "Carol:3", "dave:4"), listed(activity));
        assertEquals(activity.getString(R.string.addContact_success), ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void addRefusesEmptyFieldsAndListedNamesAndReportsAFullCard() {
        putOnSim("Bob", "2");
        MainActivity activity = startMain();
        String empty = activity.getString(R.string.cannot_empty);

        Dialog dialog = add(activity, "  ", "");
        assertEquals(empty, error(dialog, R.id.txt_contact_name).toString());
        assertEquals(empty, error(dialog, R.id.txt_contact_number).toString());
        // BOB matches the listed Bob regardless of case, so the name field is flagged and nothing
        // is written.
        dialog = add(activity, "BOB", "5");
        assertEquals(activity.getString(R.string.exist), error(dialog, R.id.txt_contact_name).toString());
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Bob:2"), simEntries());

        // With room for one entry and Bob already stored, the insert is refused, giving the failed
        // toast while the list and the open dialog stay as they were.
        sim.capacity = 1;
        dialog = add(activity, "Carol", "3");
        assertEquals(activity.getString(R.string.addContact_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bob:2"), listed(activity));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void editChangesTheSimEntryStripsSpacesAndResortsAndKeepsAnUnchangedName() {
        putOnSim("Alice", "1", "Bob", "2");
        MainActivity activity = startMain();

        // Position 0 is Alice in the sorted list; the spaces in the number are removed, the card
        // keeps the entry in its place, and the list resorts it after Bob.
        Dialog dialog = edit(activity, 0, "Zoe", "090 123 4567");

        assertEquals(Arrays.asList("Zoe:0901234567", "Bob:2"), simEntries());
        assertEquals(Arrays.asList("Bob:2", "Zoe:0901234567"), listed(activity));
        assertEquals(activity.getString(R.string.updateContact_success), ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());

        // Clears the first success toast so the next check can only pass on a new one.
        ShadowToast.reset();
        // Row 0 is now Bob; keeping the contact's own name is not refused as existing, and 2 22 is
        // stored as 222.
        dialog = edit(activity, 0, "Bob", "2 22");

        assertEquals(Arrays.asList("Zoe:0901234567", "Bob:222"), simEntries());
        assertEquals(Arrays.asList("Bob:222", "Zoe:0901234567"), listed(activity));
        assertEquals(activity.getString(R.string.updateContact_success), ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void editRefusesEmptyFieldsAndListedNamesAndReportsAGoneEntry() {
        putOnSim("Alice", "1", "Bob", "2");
        MainActivity activity = startMain();
        String empty = activity.getString(R.string.cannot_empty);

        Dialog dialog = edit(activity, 0, "", "");
        assertEquals(empty, error(dialog, R.id.txt_contact_name).toString());
        assertEquals(empty, error(dialog, R.id.txt_contact_number).toString());
        // bob on Alice's row clashes with the listed Bob ignoring case; invalid input shows only
        // field errors and no toast.
        dialog = edit(activity, 0, "bob", "7");
        assertEquals(activity.getString(R.string.exist), error(dialog, R.id.txt_contact_name).toString());
        assertEquals(Arrays.asList("Alice:1", "Bob:2"), simEntries());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Removes Alice from the card behind the activity's back, so the update matches no row and
        // returns 0.
        sim.delete(SIM_URI, null, new String[]{"Alice", "1"});
        dialog = edit(activity, 0, "Carol", "3");
        assertEquals(activity.getString(R.string.updateContact_failed), ShadowToast.getTextOfLatestToast());
        // The list is not reread on failure, so Alice is still shown.
        assertEquals(Arrays.asList("Alice:1", "Bob:2"), listed(activity));
        assertTrue(dialog.isShowing());
    }

    /** Long-presses the first row, taps the others given, and presses the menu's delete. */
    private static void selectAndDelete(MainActivity activity, int... taps) {
        ListView list = list(activity);
        // The long-press on row 0 starts selection mode with that row selected; each tap after it
        // toggles a row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        for (int position : taps) {
            list.performItemClick(null, position, position);
        }
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
    }

    @Test
    public void deleteSelectedRemovesThemFromSimAndList() {
        putOnSim("Alice", "1", "Bob", "2", "Carol", "3");
        MainActivity activity = startMain();

        // Row 0 comes from the long-press and row 2 from the tap, so Alice and Carol are deleted
        // and Bob is left.
        selectAndDelete(activity, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("Bob:2"), simEntries());
        assertEquals(Arrays.asList("Bob:2"), listed(activity));
        assertEquals("Delete 2 succeed, 0 failed", ShadowToast.getTextOfLatestToast());
        assertTrue(!adapter(activity).isSelectionMode());
    }

    @Test
    public void deleteWithNoneSelectedAsksToSelectOne() {
        putOnSim("Alice", "1", "Bob", "2");
        MainActivity activity = startMain();
        Dialog before = ShadowDialog.getLatestDialog();

        // Tapping row 0 again unselects the only selected row, so delete finds nothing selected
        // and no confirm dialog opens.
        selectAndDelete(activity, 0);

        assertEquals(activity.getString(R.string.pls_select_one), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(2, simEntries().size());
    }

    @Test
    public void deleteAllEmptiesTheSim() {
        putOnSim("Alice", "1", "Bob", "2", "Carol", "3");
        MainActivity activity = startMain();

        // The helper's delete press comes with only row 0 selected; the button pressed below
        // belongs to the latest dialog, the one opened after select-all.
        selectAndDelete(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each wait follows the dialog that is latest when it is called, so the second one covers
        // any dialog opened after the delete's progress dialog closed.
        waitForReading();
        waitForReading();

        assertTrue(simEntries().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
        // The toast's leading 3 matches the three rows deleted.
        assertEquals("3 " + activity.getString(R.string.deleteAllContact_success), ShadowToast.getTextOfLatestToast());
    }
}
