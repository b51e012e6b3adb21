/*
 * Writes the given contacts to a UTF-8 vCard file on a background thread while a determinate
 * progress dialog counts them. onPreExecute builds the dialog sized to the list, doInBackground
 * calls exportContacts, each written contact publishes its name to updateProgress, and
 * onPostExecute dismisses the dialog. The outcome goes to the ContactHandler as code 5 with a
 * summary text or as code 3.
 */
package com.zalnezo.android.simcardmgr.task;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.model.SelectableContact;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class ExportTask extends AsyncTask {
    List<SelectableContact> contacts;
    ContactHandler handler;
    Context context;
    ProgressDialog progressDialog;
    String filePath;

    public ExportTask(Context context, ContactHandler handler, List<SelectableContact> contacts, String filePath) {
        this.context = context;
        this.handler = handler;
        this.contacts = contacts;
        this.filePath = filePath;
    }

    /**
     * Reads the list and the path from the fields set in the constructor. Each contact becomes one
     * vCard with its name and a single number, followed by a newline, so three contacts give three
     * cards and a bar at 3 of 3. An exception stops the loop at that contact, leaves the part
     * already written in the file, and sends code 3.
     */
    protected Boolean exportContacts(ArrayList<SelectableContact>... args) {
        OutputStreamWriter os = null;
        try {
            os = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
            VCardComposer composer = new VCardComposer();
            final int N = contacts.size();
            for (int i = 0; i < N; i++) {
                ContactStruct contactStruct = new ContactStruct();
                SelectableContact simContact = contacts.get(i);
                contactStruct.name = simContact.getName();
                // phone type 2: mobile
                contactStruct.addPhone(2, simContact.getNumber(), null, true);
                publishProgress(new String[]{contactStruct.name});
                os.write(composer.createVCard(contactStruct, 2));
                os.write("\n");
                // Adds 50 ms per contact, so 100 contacts take at least five seconds.
                Thread.sleep(50);
            }

            os.close();
            // 5: export succeeded
            handler.obtainMessage(5, context.getString(R.string.strExported)
                    + contacts.size() + context.getString(R.string.strContactsTo) + filePath).sendToTarget();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // 3: export failed
            handler.sendEmptyMessage(3);
            return false;
        } finally {
            // Closes the file when a write failed; after a success it is already closed.
            try {
                if (os != null)
                    os.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs on the UI thread after the background work; an error from dismiss, for example after
     * the activity has gone, is swallowed.
     */
    protected void dismissDialog(Boolean result) {
        super.onPostExecute(result);
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the UI thread for each published name: shows the name and advances the bar by one.
     */
    protected void updateProgress(String... values) {
        super.onProgressUpdate(values);
        progressDialog.setMessage(values[0]);
        progressDialog.incrementProgressBy(1);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return exportContacts();
    }

    @Override
    protected void onPostExecute(Object o) {
        dismissDialog((Boolean) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.strExportWaiting);
        // The maximum equals the list size, so one increment per contact fills the bar.
        progressDialog.setMax(contacts.size());
        progressDialog.setMessage(context.getString(R.string.strExportWaitingMessage));
        progressDialog.show();

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((String[]) values);
    }
}
