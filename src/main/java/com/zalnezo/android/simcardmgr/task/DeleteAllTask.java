package com.zalnezo.android.simcardmgr.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.data.ContactResolver;
import com.zalnezo.android.simcardmgr.model.Contact;

/**
 * Deletes every entry of the SIM phone book off the main thread behind a horizontal progress
 * dialog, then sends code 1 to the handler with the number deleted as arg1.
 */
public class DeleteAllTask extends AsyncTask {
    private Context context;
    private ContactHandler handler;
    private ProgressDialog progressDialog;
    /**
     * Only sets the progress bar's maximum; the loop below runs over the rows read, not over this
     * value.
     */
    private int count;

    public DeleteAllTask(Context context, ContactHandler handler, int count) {
        this.context = context;
        this.handler = handler;
        this.count = count;
    }

    protected Integer deleteAll() {
        ContactResolver resolver = new ContactResolver(context.getContentResolver());
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://icc/adn"), null, null, null, null);
        int deleted = 0;
        while (cursor.moveToNext()) {
            Contact contact = new Contact(cursor.getString(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("number")));
            // Sent before the delete, so each row moves the bar one step whether or not its delete
            // succeeds; three rows with count 3 fill it to 3 of 3.
            publishProgress(new String[]{contact.getName()});
            // A delete that changes no row just leaves deleted as it is; with three rows all
            // removed, arg1 below is 3.
            if (resolver.deleteContact(contact) > 0) {
                deleted++;
            }
        }
        cursor.close();
        // 1: delete finished
        handler.obtainMessage(1, deleted, 0).sendToTarget();
        return deleted;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteAll();
    }

    @Override
    protected void onPostExecute(Object o) {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // Not cancellable, so the dialog stays up until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.strDeletingTitle);
        progressDialog.setMax(count);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        progressDialog.setMessage((String) values[0]);
        progressDialog.incrementProgressBy(1);
    }
}
