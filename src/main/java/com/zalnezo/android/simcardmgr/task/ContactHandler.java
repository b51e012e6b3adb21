/*
 * Handler that turns numbered messages from the background contact tasks into UI work on the
 * owning MainActivity. It runs on the Looper of the thread that constructs it, so creating it on
 * the main thread lets the tasks post from worker threads. The senders share the codes: arg1 and
 * arg2 carry counts and obj carries a list or text. Codes with no case are ignored.
 */
package com.zalnezo.android.simcardmgr.task;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.activity.MainActivity;

import java.util.ArrayList;

public class ContactHandler extends Handler {
    MainActivity activity;

    public ContactHandler(MainActivity contactActivity) {
        activity = contactActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1: // delete finished
                int deletedRow = msg.arg1;
                activity.onDeleteFinished(deletedRow);
                break;
            case 3: // export failed
                Toast.makeText(activity, R.string.strExportFailUnknownReason, Toast.LENGTH_LONG).show();
                break;
            case 4: // contacts read from the SIM
                activity.setContacts((ArrayList) msg.obj);
                break;
            case 5: // export succeeded
                Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                break;
            case 6: // import stopped, card full
                // arg1 is the index where insertion stopped and arg2 the number of cards in the
                // file, so 12 and 50 show the strCardFull text followed by 12/50.
                Toast.makeText(activity, activity.getString(R.string.strCardFull) + msg.arg1 + "/" + msg.arg2 + activity.getString(R.string.strImported), Toast.LENGTH_LONG).show();
                break;
            case 7: // import complete
                activity.refreshContacts();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.strImportCompleteTitle)
                        .setMessage(R.string.strImportCompleteMessage)
                        .setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
                            // The OK button only closes the dialog; its listener does nothing.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                // Counts come from ImportTask: after a full run of 50 cards both are 50, giving
                // 50/50. After a card-full stop this case also runs with the same counts as code
                // 6.
                Toast.makeText(activity, activity
                        .getString(R.string.strImportContactsCompleted) + msg.arg1 + "/" + msg.arg2 + activity.getString(R.string.strImported), Toast.LENGTH_LONG).show();
                break;
            case 8: // import failed
                Toast.makeText(activity, R.string.strImportFail, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
