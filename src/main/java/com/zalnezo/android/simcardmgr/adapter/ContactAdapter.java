/*
 * Backs a list of contacts with selectable rows, a trailing empty row, a text filter, and per-row
 * call, message and edit actions. The contacts field is the list shown. While a filter is active,
 * backupContacts holds the full list, and add and remove go to it under filterLock so
 * worker-thread filtering sees a consistent copy. Selection mode marks contacts, records them in
 * selectedContacts by row index and writes the count into the host activity's action bar title.
 * Edits go through a dialog that validates input, updates the store through ContactResolver and
 * then re-sorts by name.
 */
package com.zalnezo.android.simcardmgr.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.callback.ActionCallback;
import com.zalnezo.android.simcardmgr.model.Contact;
import com.zalnezo.android.simcardmgr.model.SelectableContact;
import com.zalnezo.android.simcardmgr.task.ContactHandler;
import com.zalnezo.android.simcardmgr.data.ContactResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class ContactAdapter extends ArrayAdapter implements View.OnClickListener {
    /**
     * The list the rows are drawn from; publishResults replaces it with the filter's result, so
     * while a filter is active it holds only matching contacts.
     */
    private List<SelectableContact> contacts;
    private List<SelectableContact> visibleContacts;

    /**
     * Selected contacts keyed by the row index they had when selected, not by identity; selectAll
     * fills keys 0 to size-1.
     */
    private HashMap<Integer, SelectableContact> selectedContacts = new HashMap<>();
    private Context context;
    private boolean selectionMode;

    /**
     * Full, unfiltered list while a filter is active, and null otherwise; addContact and
     * removeContact treat non-null as meaning a filter is in effect.
     */
    private ArrayList<SelectableContact> backupContacts;

    /**
     * Guards backupContacts and list changes, since performFiltering runs on the Filter's worker
     * thread while add and remove run on the caller's thread.
     */
    private final Object filterLock = new Object();
    private ContactFilter contactFilter;

    /**
     * Receives a message after each filter result, so it must be set before filtering publishes
     * results.
     */
    private ContactHandler handler;

    /**
     * The list is also handed to ArrayAdapter, but the count, items and rows here are served from
     * the contacts field, which later gets replaced.
     */
    public ContactAdapter(Context context, int resource, List contacts) {
        super(context, resource, contacts);
        this.context = context;
        this.contacts = contacts;
        this.selectionMode = false;
        this.visibleContacts = new ArrayList<>();
    }

    /**
     * One extra row follows the contacts as a trailing empty row: 3 contacts give a count of 4
     * with position 3 empty, while an empty list gives 0 and no trailing row.
     */
    @Override
    public int getCount() {
        return contacts.size() > 0 ? contacts.size() + 1 : contacts.size();
    }

    /**
     * Position contacts.size() is the trailing empty row, so it is disabled; with 3 contacts that
     * is position 3.
     */
    @Override
    public boolean isEnabled(int position) {
        return position == contacts.size() ? false : super.isEnabled(position);
    }

    public SelectableContact getContact(int index) {
        return contacts.get(index);
    }

    /**
     * Requires the context to be an AppCompatActivity with a support action bar, otherwise the
     * cast or the null bar throws.
     */
    public void setTitle(String title) {
        ((AppCompatActivity) context).getSupportActionBar().setTitle(title);
    }

    /**
     * Mode is switched off before clearSelection so the title falls back to the app name instead
     * of the no-selection title.
     */
    public void cancelSelection() {
        if (isSelectionMode()) {
            selectionMode = false;
            clearSelection();
        }
    }

    @Override
    public void add(Object object) {
        addContact((SelectableContact) object);
    }

    /**
     * Removes from the backup too, so the contact does not come back when the filter is cleared.
     */
    public void removeContact(SelectableContact contact) {
        synchronized (filterLock) {
            if (backupContacts != null) {
                backupContacts.remove(contact);
            }

            contacts.remove(contact);
        }

        notifyDataSetChanged();
    }

    @Override
    public void remove(Object object) {
        removeContact((SelectableContact) object);
    }

    /**
     * Does nothing if already in selection mode; otherwise enters it and selects the row at index.
     */
    public void startSelection(int index) {
        if (!isSelectionMode()) {
            selectionMode = true;
            toggleSelection(index);
        }
    }

    public void setHandler(ContactHandler handler) {
        this.handler = handler;
    }

    /**
     * While a filter is active the contact goes only into the backup, sorted by name, and shows up
     * once the filter is cleared; otherwise it goes into the shown list and that list is
     * re-sorted.
     */
    public void addContact(SelectableContact contact) {
        synchronized (filterLock) {
            if (backupContacts != null) {
                backupContacts.add(contact);
                Collections.sort(backupContacts, new ContactComparator());
            } else {
                contacts.add(contact);
                Collections.sort(contacts, new ContactComparator());
            }
        }


        // Adding ends selection mode, so rows render with their action controls again.
        selectionMode = false;
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Case-insensitive match against the list currently held in contacts, which is the filtered
     * list while a filter is active; an empty list gives false.
     */
    public boolean containsName(String name) {
        boolean result = false;
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getName().equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Outside selection mode this does not toggle but clears every selection and resets the title.
     */
    public void toggleSelection(int index) {
        if (isSelectionMode()) {

            SelectableContact contact = contacts.get(index);
            // Toggle selection
            contact.setSelected(!contact.isSelected());

            // Store contact in list of selected contacts
            if (contact.isSelected()) {
                selectedContacts.put(index, contact);
            } else {
                selectedContacts.remove(index);
            }

            // The title shows the all-selected text when every row is selected, else the count
            // followed by the selected suffix; 2 of 5 selected gives "2" plus that string.
            if (selectedContacts.size() == contacts.size())
                this.setTitle(context.getString(R.string.strSelectAllTitle));
            else
                this.setTitle(selectedContacts.size() + context.getString(R.string.strSelected));

            notifyDataSetChanged();
        } else {
            clearSelection();
        }
    }

    /**
     * Compares counts only; with no contacts and nothing selected, 0 equals 0 and this returns
     * true.
     */
    public boolean isAllSelected() {
        return selectedContacts.size() == contacts.size();
    }

    public boolean isNoneSelected() {
        return selectedContacts.size() <= 0;
    }

    public HashMap<Integer, SelectableContact> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * Rebuilds the map from scratch so its keys are exactly the indexes 0 to size-1.
     */
    public void selectAll() {
        selectedContacts.clear();
        for (int i = 0; i < contacts.size(); i++) {
            contacts.get(i).setSelected(true);
            selectedContacts.put(i, contacts.get(i));
        }
        this.setTitle(context.getString(R.string.strSelectAllTitle));
        notifyDataSetChanged();
    }

    /**
     * Unmarks every contact in the shown list; the title becomes the no-selection text in
     * selection mode or the app name outside it.
     */
    public void clearSelection() {

        // Remove selection from all contacts
        for (int i = 0; i < contacts.size(); i++) {
            // Remove selection
            contacts.get(i).setSelected(false);
        }

        // Update title
        if (isSelectionMode()) {
            this.setTitle(context.getString(R.string.strSelectNoneTitle));
        } else {
            this.setTitle(context.getResources().getString(R.string.app_name));
        }
        selectedContacts.clear();

        // Update data
        notifyDataSetChanged();
    }

    /**
     * Created lazily and reused, so the same ContactFilter and its backup state serve every filter
     * request.
     */
    @Override
    public Filter getFilter() {
        if (contactFilter == null)
            contactFilter = new ContactFilter();
        return this.contactFilter;
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    /**
     * Every row is inflated anew with a new holder rather than reusing the view passed in.
     * Positions below getCount()-1 show a contact, and the last position inflates the empty row
     * layout.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Store reference to current view
        View rowView = view;

        if (contacts.size() > 0) {
            if (position < getCount() - 1) {

                // Load contact item layout
                rowView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);

                // Create reference holder for view elements
                ContactViewHolder viewHolder = new ContactViewHolder(rowView);

                // Store reference holder in view
                rowView.setTag(viewHolder);

                Log.e("Adapter", "Count: " + getCount() + " - Postion: " + position);

                // Control visibility of selection checkbox
                if (isSelectionMode()) {
                    // In selection mode the checkbox takes the place of the call, message and edit
                    // controls.
                    viewHolder.checkboxLayout.setVisibility(View.VISIBLE);
                    viewHolder.controlLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.checkboxLayout.setVisibility(View.GONE);
                    viewHolder.controlLayout.setVisibility(View.VISIBLE);

                }

                // Get current contact
                SelectableContact contact = getContact(position);

                // Initialize view content with contact data
                viewHolder.nameView.setText(contact.getName());
                viewHolder.numberView.setText(contact.getNumber());
                // Each button and the checkbox carry the row position as a tag, which onClick and
                // the checkbox listener read back as the contact index.
                viewHolder.messageButton.setTag(position);
                viewHolder.callButton.setTag(position);
                viewHolder.editButton.setTag(position);
                viewHolder.messageButton.setOnClickListener(this);
                viewHolder.callButton.setOnClickListener(this);
                viewHolder.editButton.setOnClickListener(this);
                viewHolder.selectionCheckBox.setChecked(contact.isSelected());
                viewHolder.selectionCheckBox.setTag(position);
                // A checkbox click toggles the contact through toggleSelection, which also
                // refreshes the title and the list.
                viewHolder.selectionCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Get index of clicked item
                        int index = (int) view.getTag();

                        // Toggle contact selection
                        toggleSelection(index);
                    }
                });

            } else {
                // Trailing empty row
                rowView = LayoutInflater.from(context).inflate(R.layout.item_empty, parent, false);
            }
        }

        return rowView;
    }

    public List<SelectableContact> getContacts() {
        return contacts;
    }

    /**
     * The new list becomes the shown list directly, and the selection is cleared with the title
     * reset for the current mode.
     */
    public void setContacts(List<SelectableContact> contacts) {
        this.contacts = contacts;
        this.visibleContacts = contacts;
        clearSelection();
        notifyDataSetChanged();
    }

    public void sortContacts() {
        Collections.sort(contacts, new ContactComparator());
        notifyDataSetChanged();

    }

    /**
     * Empties the map only; the selected flags on the contacts themselves stay as they are.
     */
    public void resetSelection() {
        selectedContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Shared listener for the call, message and edit buttons: the tag set in getView gives the
     * contact index and the view id picks the action.
     */
    @Override
    public void onClick(View view) {
        final Intent callIntent;
        final Intent messageIntent;
        int id = view.getId();
        int index = (int) view.getTag();
        Contact contact = getContact(index);
        switch (id) {
            case R.id.btn_call:
                try {
                    callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + contact.getNumber()));
                    // Without CALL_PHONE the call is not started and the host is asked for it.
                    // The context must implement ActionCallback, otherwise the cast fails and the
                    // catch shows the toast.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ((ActionCallback)context).requestCallPermission();
                    } else {
                        context.startActivity(callIntent);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.strCannotCall), Toast.LENGTH_SHORT).show();
                }
                break;
            // Opens a messaging activity by the mms-sms type with the number in the address extra;
            // if startActivity throws, for example when no activity handles it, the toast is shown
            // instead.
            case R.id.btn_message:
                try {
                    messageIntent = new Intent(Intent.ACTION_VIEW);
                    messageIntent.putExtra("address", contact.getNumber());
                    messageIntent.setType("vnd.android-dir/mms-sms");
                    context.startActivity(messageIntent);
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.strCannotSendMessage), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_edit:
                showEditDialog(contact);
                break;
        }
    }

    /**
     * Shows a dialog prefilled with the contact's name and number; saving validates the input,
     * writes through ContactResolver and updates the in-memory contact only when the write reports
     * rows changed.
     */
    private void showEditDialog(final Contact contact) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.dialog_edit_contact, null);
        final EditText nameInput = dialogLayout.findViewById(R.id.txt_contact_name);
        final EditText numberInput = dialogLayout.findViewById(R.id.txt_contact_number);

        // The positive button gets a null listener here and its real one in onShow, so a failed
        // validation can return without the dialog being dismissed.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .setPositiveButton(R.string.strEdit, null)
                .setNegativeButton(R.string.strCancel, null)
                .create();

        nameInput.setText(contact.getName());
        numberInput.setText(contact.getNumber());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText focus = null;
                        // Get contact info
                        String name = nameInput.getText().toString().trim();
                        // The name is trimmed but the number is not; whitespace in the number is
                        // removed only after validation.
                        String number = numberInput.getText().toString();

                        if (name.equals("")) {
                            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                            nameInput.startAnimation(shake);
                            nameInput.setError(context.getResources().getString(R.string.cannot_empty));
                            focus = nameInput;
                        }

                        if (number.equals("")) {
                            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                            numberInput.startAnimation(shake);
                            numberInput.setError(context.getResources().getString(R.string.cannot_empty));
                            if (focus == null)
                                focus = numberInput;
                        }

                        // A name clash counts only if the new name differs from the current one
                        // ignoring case, so renaming "Ann" to "ann" is allowed, while taking
                        // another existing contact's name fails.
                        if (!name.equalsIgnoreCase(contact.getName()) && containsName(name)) {
                            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                            nameInput.startAnimation(shake);
                            nameInput.setError(context.getResources().getString(R.string.exist));
                            focus = nameInput;
                        }

                        // Focus goes to the first field with an error, with the name field taking
                        // precedence; any error keeps the dialog open.
                        if (focus != null) {
                            focus.requestFocus();
                            return;
                        }

                        // Removes all whitespace, so "555 12 34" is stored as "5551234".
                        String strippedNumber = number.replaceAll("\\s+", "");

                        // Update contact
                        int updated = new ContactResolver(context.getContentResolver()).updateContact(contact, name, strippedNumber);

                        // A result of zero or less means nothing was updated; the dialog stays
                        // open and the in-memory contact is left unchanged.
                        if (updated <= 0) {
                            Toast.makeText(context, R.string.updateContact_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            // Update in-memory contact
                            contact.setName(name);
                            contact.setNumber(strippedNumber);
                            // Re-sorting is needed because a new name can move the contact to
                            // another position.
                            sortContacts();
                            Toast.makeText(context, R.string.updateContact_success, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * Orders contacts by name ignoring case; used by addContact and sortContacts.
     */
    private class ContactComparator implements Comparator {
        public int compareByName(SelectableContact contact1, SelectableContact contact2) {
            // Compare the two contacts by their name
            return contact1.getName().compareToIgnoreCase(contact2.getName());
        }

        public int compare(Object o1, Object o2) {
            return compareByName((SelectableContact) o1, (SelectableContact) o2);
        }
    }

    /**
     * Holds the views of one contact row, looked up once when the row is inflated.
     */
    private final class ContactViewHolder {

        TextView nameView;
        TextView numberView;
        RelativeLayout checkboxLayout;
        RelativeLayout controlLayout;
        RelativeLayout contentLayout;
        ImageButton messageButton;
        ImageButton callButton;
        ImageButton editButton;
        AppCompatCheckBox selectionCheckBox;

        ContactViewHolder(View rowView) {
            this.nameView = rowView.findViewById(R.id.tv_contact_name);
            this.numberView = rowView.findViewById(R.id.tv_contact_number);
            this.messageButton = rowView.findViewById(R.id.btn_message);
            this.callButton = rowView.findViewById(R.id.btn_call);
            this.editButton = rowView.findViewById(R.id.btn_edit);
            this.selectionCheckBox = rowView.findViewById(R.id.cb_selection);
            this.checkboxLayout = rowView.findViewById(R.id.layout_checkbox);
            this.contentLayout = rowView.findViewById(R.id.layout_content);
            this.controlLayout = rowView.findViewById(R.id.layout_control);
        }

    }

    /**
     * Filters on the Filter's worker thread and publishes on the UI thread; the first request
     * snapshots the full list into backupContacts and an empty request restores it.
     */
    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            // Create contact backup
            if (backupContacts == null) {
                // The first request snapshots the full list, so later narrower or wider queries
                // search all contacts rather than the last result.
                synchronized (filterLock) {
                    backupContacts = new ArrayList<>(contacts);
                }
            }

            // Apply filter rules
            if (charSequence != null && charSequence.length() != 0) {
                // A contact matches if its lowercased string form contains the lowercased query,
                // both using the default locale; "an" matches a contact whose string form contains
                // "Ann".
                String filterSequence = charSequence.toString().toLowerCase(Locale.getDefault());

                // Copy the backed up contacts
                ArrayList<SelectableContact> sourceContacts, filteredContacts;
                synchronized (filterLock) {
                    // The copy is taken under the lock so add or remove on the other thread cannot
                    // change the list during the loop below.
                    sourceContacts = new ArrayList<>(backupContacts);
                }

                // Filter contacts
                int contactsCount = sourceContacts.size();
                filteredContacts = new ArrayList<>();
                for (int i = 0; i < contactsCount; i++) {
                    // Get current contact
                    SelectableContact contact = sourceContacts.get(i);

                    // Check if contact matches filter
                    String contactValue = contact.toString().toLowerCase(Locale.getDefault());
                    if (contactValue.contains(filterSequence)) {
                        filteredContacts.add(contact);
                    }
                }

                // Prepare filter results
                results.values = filteredContacts;
                results.count = filteredContacts.size();

            } else {
                // No filtering, use complete list
                ArrayList<SelectableContact> contacts;
                // An empty or null query restores the full list and drops the backup, so the next
                // query snapshots afresh and add and remove go to the shown list again.
                synchronized (filterLock) {
                    contacts = new ArrayList<>(backupContacts);
                    backupContacts = null;
                }

                results.values = contacts;
                results.count = contacts.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filter result becomes the list that getCount, getItem and getView read from.
            contacts = (ArrayList<SelectableContact>) results.values;
            // Posts message what 2 with the result count as arg1, so 3 matches give arg1 3; a null
            // handler makes this throw.
            handler.obtainMessage(2, contacts.size(), 0).sendToTarget();

            // An empty result invalidates the data set instead of only notifying a change.
            if (results.count > 0) {
                // Show filtered results
                notifyDataSetChanged();
            } else {
                // No results found
                notifyDataSetInvalidated();
            }
        }
    }

}
