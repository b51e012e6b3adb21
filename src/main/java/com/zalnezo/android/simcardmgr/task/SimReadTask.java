package com.zalnezo.android.simcardmgr.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.model.Contact;
import com.zalnezo.android.simcardmgr.model.SelectableContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SimReadTask extends AsyncTask {
    private Context context;
    private ProgressDialog progressDialog;
    private ContactHandler handler;

    public SimReadTask(Context context, ContactHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * A null name or number becomes an empty string, so the comparator never meets a null name,
     * and vertical bars are stripped from names, so "Ann|Lee" becomes "AnnLee".
     */
    private List<SelectableContact> readSimContacts() {
        List<SelectableContact> contacts = new ArrayList<>();
        final String ICC_URI = "content://icc/adn";
        final Uri simUri = Uri.parse(ICC_URI);

        // query the contacts stored on the SIM card
        Cursor cursor = context.getContentResolver().query(simUri, null, null, null, null);
        int cursorCount = cursor.getCount();
        if (cursorCount > 0) {
            int progress = 0;
            while (cursor.moveToNext()) {
                // Published before the row is read, so the first entry reports 0 and with 40
                // entries the last message ends at 39/40.
                publishProgress(new Integer[]{progress++, cursorCount});

                // read name and number of the current entry
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (name == null)
                    name = "";

                name = name.replace("|", "");

                String number = cursor.getString(cursor.getColumnIndex("number"));
                if (number == null)
                    number = "";

                String id = cursor.getString(cursor.getColumnIndex("_id"));
                contacts.add(new SelectableContact(id, name, number));
            }

            // Case is ignored, so "bob" sorts before "Carl"; equal names keep their read order
            // because Collections.sort is stable.
            Collections.sort(contacts, new Comparator<Contact>() {
                public int compareByName(Contact c1, Contact c2) { //method to compare the names to be used inside Collections.sort()
                    String name1 = c1.getName();
                    String name2 = c2.getName();
                    return name1.compareToIgnoreCase(name2); //this too is done to ignore case when comparing
                }

                @Override
                public int compare(Contact lhs, Contact rhs) {
                    return compareByName(lhs, rhs);
                }
            });
        }
        cursor.close();

        return contacts;
    }

    protected List<SelectableContact> readContacts(Void... params) {
        return readSimContacts();
    }

    /**
     * Runs on the main thread: the handler receives the list after this method returns, and a
     * dismiss failure is ignored.
     */
    protected void notifyResult(List contacts) {
        super.onPostExecute(contacts);
        // 4: hand the read contacts over
        handler.obtainMessage(4, contacts).sendToTarget();
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        // The message is the strReadDataFromSim text followed by index/total.
        progressDialog.setMessage(context.getString(R.string.strReadDataFromSim) + values[0] + "/" + values[1]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return readContacts();
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyResult((List) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.strReadingContactFromSim));
        progressDialog.setCancelable(false);
        // Indeterminate, so the counts appear only in the message text, not as a bar.
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }
}
