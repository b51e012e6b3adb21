/*
 * Reads a vCard file on a background thread and inserts each parsed card as a contact through
 * ContactResolver, reporting through a progress dialog and ContactHandler messages. execute must
 * be given the file path as its first argument, which doInBackground casts to String. onPreExecute
 * shows the dialog, importVCards sets its maximum once the card count is known, each insert
 * publishes the contact name, and onPostExecute dismisses it. The handler gets code 6 when an
 * insert returns null, 7 after the loop, or 8 on any exception.
 */
package com.zalnezo.android.simcardmgr.task;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.data.ContactResolver;
import com.zalnezo.android.simcardmgr.model.Contact;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class ImportTask extends AsyncTask {
    Context context;
    ContactHandler handler;
    ProgressDialog progressDialog;

    public ImportTask(Context context, ContactHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Imports the contacts of a vCard file.
     * @param filePaths The vCard file path at index 0.
     * @return False if the import stopped with an error, else true.
     */
    protected Boolean importVCards(String... filePaths) {
        VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();
        // The parser takes text, so the whole file is built into one string with each line's
        // newline put back; memory grows with file size.
        String vcardString = "";
        ContactResolver resolver = new ContactResolver(context.getContentResolver());
        String filePath = filePaths[0];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                vcardString += line + "\n";
            }
            reader.close();

            // A false result from parse becomes a VCardException so it takes the same failure
            // path, code 8.
            boolean parsed = parser.parse(vcardString, "UTF-8", builder);
            if (!parsed) {
                throw new VCardException(context.getString(R.string.strCouldNotParseVCard) + filePath);
            }

            List<VNode> pimContacts = builder.vNodeList;
            final int N = pimContacts.size();
            progressDialog.setMax(N);

            int i = 0;
            for(Iterator<VNode> iter = pimContacts.iterator(); iter.hasNext();i++) {
                List<PropertyNode> propList = iter.next().propList;
                Contact contact = new Contact();

                // Properties are scanned in file order and the first TEL ends the scan, so only an
                // FN before it can set the name and later TEL lines are not read.
                for (PropertyNode propertyNode : propList) {
                    if ("FN".equals(propertyNode.propName)) {
                        contact.setName(propertyNode.propValue);
                    }
                    if ("TEL".equals(propertyNode.propName)) {
                        contact.setNumber(propertyNode.propValue);
                        break;
                    }
                }

                // A null Uri counts as a full card. The name is still published, then code 6
                // carries i, the zero-based index of the failed card, and the total: if the 13th
                // of 50 cards fails, arg1 is 12 and arg2 is 50.
                Uri resultUri = resolver.insertContact(contact);
                publishProgress(new String[]{contact.getName()});
                if (resultUri == null) {
                    // 6: the card is full
                    handler.obtainMessage(6, i, pimContacts.size()).sendToTarget();
                    break;
                }

                // Adds 50 ms per card, so 100 cards take at least five seconds.
                Thread.sleep(50);
            }
            // 7: import complete
            handler.obtainMessage(7, i, pimContacts.size()).sendToTarget();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // 8: import failed
            handler.sendEmptyMessage(8);
            return false;
        } finally {
            // Closes the file when reading it failed; after a full read it is already closed.
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
    }

    protected void dismissDialog(Boolean result) {
        super.onPostExecute(result);
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    /**
     * Advances the bar by one per published name, against the maximum set from the card count.
     */
    protected void updateProgress(String... values) {
        super.onProgressUpdate(values);
        progressDialog.setMessage(values[0]);
        progressDialog.incrementProgressBy(1);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return importVCards((String) params[0]);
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
        progressDialog.setTitle(R.string.strImportingTitle);
        progressDialog.setMessage(context.getString(R.string.strImportingMessage));
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((String[]) values);
    }
}
