/*
 * Shows the device's contact list and lets the user select and delete rows, add a contact, import
 * or export vCard files in the external storage root, and open the SIM info and about screens.
 * onCreate builds the views, creates one contactHandler, checks permissions (which may start the
 * first load), creates the adapter and attaches list listeners; onCreateOptionsMenu later supplies
 * the menu items and wires search. Contacts arrive from SimReadTask through setContacts().
 * DeleteAllTask, ImportTask and ExportTask each receive this activity and the shared
 * contactHandler. Selection mode lives in contactAdapter, and enterSelectMode()/exitSelectMode()
 * keep the FAB menu and toolbar items in step with it.
 */
package com.zalnezo.android.simcardmgr.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.zalnezo.android.simcardmgr.R;
import com.zalnezo.android.simcardmgr.adapter.ContactAdapter;
import com.zalnezo.android.simcardmgr.callback.ActionCallback;
import com.zalnezo.android.simcardmgr.custom.ScrollFAMBehaviour;
import com.zalnezo.android.simcardmgr.data.ContactResolver;
import com.zalnezo.android.simcardmgr.model.Contact;
import com.zalnezo.android.simcardmgr.model.SelectableContact;
import com.zalnezo.android.simcardmgr.task.ContactHandler;
import com.zalnezo.android.simcardmgr.task.DeleteAllTask;
import com.zalnezo.android.simcardmgr.task.ExportTask;
import com.zalnezo.android.simcardmgr.task.ImportTask;
import com.zalnezo.android.simcardmgr.task.SimReadTask;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the single click listener for the four FAB buttons and for the import/export buttons of
 * the chooser dialog, telling them apart by view id in onClick().
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnCloseListener, KeyEvent.Callback,
        View.OnClickListener, ActionCallback {

  private ListView contactList;

  /**
   * fabMenu holds the four action buttons below; it is hidden during selection mode and closed
   * before most actions run.
   */
  private FloatingActionMenu fabMenu;
  private FloatingActionButton fabAbout;
  private FloatingActionButton fabSim;
  private FloatingActionButton fabInOut;
  private FloatingActionButton fabContact;

  /**
   * Owns the displayed rows and the selection state; isSelectionMode(), isAllSelected() and
   * isNoneSelected() decide what the back key, list taps and delete item do.
   */
  private ContactAdapter contactAdapter;

  private SearchView searchView;
  /**
   * Rebuilt on each setupSearch() call; each new instance replaces the previous one on the
   * SearchView.
   */
  private SearchView.OnQueryTextListener queryListener;

  private Toolbar toolbar;

  /**
   * Assigned in onCreateOptionsMenu, so code that touches these items, such as enterSelectMode()
   * and exitSelectMode(), relies on the menu having been created first.
   */
  private MenuItem searchItem;
  private MenuItem selectAllItem;
  private MenuItem deleteItem;

  /**
   * One instance, made in onCreate, is shared by the adapter and by every task this activity
   * starts.
   */
  private ContactHandler contactHandler;

  private AdView adView;

  /**
   * Shown by the ListView in place of rows whenever the adapter is empty, through setEmptyView in
   * initAdapter().
   */
  private RelativeLayout emptyLayout;

  /**
   * Switches to selection mode starting with the row at position: the FAB menu is hidden, the
   * toolbar gains an up arrow that leads back to exitSelectMode(), and search is swapped for the
   * select-all and delete items.
   */
  private void enterSelectMode(int position) {
    fabMenu.setVisibility(View.GONE);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    contactAdapter.startSelection(position);
    searchItem.setVisible(false);
    selectAllItem.setVisible(true);
    deleteItem.setVisible(true);
  }

  private void initContactHandler() {
    contactHandler = new ContactHandler(this);
  }

  /**
   * Undoes enterSelectMode(), also cancelling the adapter's selection and resetting the toolbar
   * title to the app name; it has no mode check, so showAddContactDialog() and onDeleteFinished()
   * also call it to restore the normal toolbar.
   */
  private void exitSelectMode() {
    fabMenu.setVisibility(View.VISIBLE);
    contactAdapter.cancelSelection();
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setTitle(this.getResources().getString(R.string.app_name));
    searchItem.setVisible(true);
    selectAllItem.setVisible(false);
    deleteItem.setVisible(false);
  }

  /**
   * Asks before deleting the selected rows one at a time through ContactResolver; a row leaves the
   * adapter only when its delete succeeds.
   */
  private void confirmDeleteSelected() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_confirm, null);
    TextView title = view.findViewById(R.id.txt_dialog_title);
    TextView message = view.findViewById(R.id.txt_dialog_message);
    title.setText(getString(R.string.confirm_delete_title));
    message.setText(getString(R.string.confirm_delete_message));

    builder.setView(view)
            .setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                ContactResolver resolver = new ContactResolver(getContentResolver());
                HashMap<Integer, SelectableContact> mapContacts = contactAdapter.getSelectedContacts();
                // The loop walks an ArrayList built from the selected map's values rather than the
                // map itself while removeContact changes the adapter.
                List<SelectableContact> temp = new ArrayList<>(mapContacts.values());
                int failedCount = 0;
                int successCount = 0;
                for (int i = 0; i < temp.size(); i++) {
                  long rows = resolver.deleteContact(temp.get(i));
                  // A negative row count is a failure and names the contact in a toast; zero or
                  // more counts as success. Example: three selected with one returning -1 ends
                  // with the toast "Delete 2 succeed, 1 failed".
                  if (rows < 0) {
                    failedCount++;
                    Toast.makeText(MainActivity.this,
                            getString(R.string.strCannotDeleteContact)
                                    + temp.get(i).getName()
                            , Toast.LENGTH_SHORT).show();
                  } else {
                    contactAdapter.removeContact(temp.get(i));
                    successCount++;
                  }
                }

                Toast.makeText(MainActivity.this,
                        "Delete " + successCount + " succeed, "
                                + failedCount + " failed",
                        Toast.LENGTH_SHORT)
                        .show();
                // Selection is reset before exitSelectMode() brings back the FAB menu and the
                // search item.
                contactAdapter.resetSelection();
                exitSelectMode();

                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Used when every row is selected; rather than deleting row by row, it hands the work to
   * DeleteAllTask with the shared handler.
   */
  private void confirmDeleteAll() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_confirm, null);
    TextView title = view.findViewById(R.id.txt_dialog_title);
    TextView message = view.findViewById(R.id.txt_dialog_message);
    title.setText(getString(R.string.confirm_delete_title));
    message.setText(R.string.confirm_delete_all_message);

    builder.setView(view)
            .setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // The adapter's row count is read at the moment OK is pressed and passed to the
                // task.
                DeleteAllTask task = new DeleteAllTask(MainActivity.this, contactHandler, contactAdapter.getCount());
                task.execute();
                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Connects the toolbar SearchView to the searchable configuration and to the adapter's filter.
   * It runs from onCreateOptionsMenu and again whenever the search item is selected; if searchItem
   * is null or has no action view, nothing is wired.
   */
  private void setupSearch() {
    // Get the SearchView and set the searchable configuration
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    searchView = null;
    // Assumes current activity is the searchable activity
    if (searchItem != null) {
      searchView = (SearchView) searchItem.getActionView();
    }
    if (searchView != null) {
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

      queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
          // Filtering runs on every text change, so the list follows typing without needing a
          // submit.
          contactAdapter.getFilter().filter(newText);
          Log.i("onQueryTextChange", newText);
          return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
          Log.i("onQueryTextSubmit", query);
          // Submitting only logs; returning true marks the query as handled by this listener.
          return true;
        }
      };
      searchView.setOnQueryTextListener(queryListener);
    }
  }

  /**
   * Each call starts a new SimReadTask with the shared contactHandler; refreshContacts() and a
   * granted READ_CONTACTS request both reload through here.
   */
  private void loadContacts() {
    SimReadTask task = new SimReadTask(this, contactHandler);
    task.execute();
  }

  /**
   * This replaces the whole adapter list. SimReadTask results arrive through this method.
   */
  public void setContacts(ArrayList<SelectableContact> list) {
    contactAdapter.setContacts(list);
  }

  /**
   * Finds the first unused export file name in the external storage root, or returns null when
   * storage is not mounted. A name is the strFileName resource, a counter padded to four digits by
   * DecimalFormat("0000"), and ".vcf"; if counters 0000 and 0001 exist, the loop stops at 0002.
   * Past 9999 the pattern prints all digits, so the next name uses 10000.
   */
  private String createExportPath() {
    String exportPath = null;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      DecimalFormat format = new DecimalFormat("0000");
      File directory = Environment.getExternalStorageDirectory();

      int count = 0;
      String filename = getString(R.string.strFileName) + format.format(count) + ".vcf";

      String absolutePath = directory.getAbsolutePath() + File.separator;
      File file = new File(absolutePath + filename);
      while (file.exists()) {
        filename = getString(R.string.strFileName) + format.format(++count) + ".vcf";
        file = new File(absolutePath + filename);
      }

      exportPath = file.getAbsolutePath();
    }

    return exportPath;
  }

  /**
   * A null path from createExportPath() means storage is not mounted, so a toast replaces the
   * dialog.
   */
  private void showExportDialog() {
    final String exportPath = createExportPath();
    if (exportPath == null) {
      Toast.makeText(this, R.string.strExportFailed_locked, Toast.LENGTH_LONG).show();
    } else {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);

      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.dialog_confirm, null);
      TextView title = view.findViewById(R.id.txt_dialog_title);
      TextView message = view.findViewById(R.id.txt_dialog_message);
      title.setText(getString(R.string.strExportDialogTitle));
      message.setText(getString(R.string.strExportMessage)
              + exportPath + "'. \n\n"
              + getString(R.string.strDoYouWantToProcess));

      builder.setView(view)
              .setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The whole list from getContacts() is handed to ExportTask together with the
                  // chosen path; the dialog closes on OK by the default AlertDialog button
                  // handling.
                  ExportTask task = new ExportTask(MainActivity.this,
                          contactHandler,
                          contactAdapter.getContacts(),
                          exportPath);
                  task.execute();
                }
              })
              .setNegativeButton(R.string.strCancel, null);

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  /**
   * Two steps: a list of .vcf names to pick from, then a confirmation before ImportTask runs on
   * the chosen file.
   */
  private void showImportDialog() {
    final String[] vcfNames = listVcfFiles();
    // Storage that is not mounted or holds no .vcf files stops the import here.
    if (vcfNames == null || vcfNames.length == 0) {
      Toast.makeText(this, R.string.strNothingToImport, Toast.LENGTH_LONG).show();
    } else {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.strImportDialogTitle)
              .setItems(vcfNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  final String chosen = vcfNames[which];
                  // The full path is rebuilt from the same external storage root that
                  // listVcfFiles() scanned, since the list holds bare file names only.
                  final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                          + File.separator + chosen;
                  new AlertDialog.Builder(MainActivity.this)
                          .setTitle(R.string.dialog_title_import_from_file)
                          .setMessage(R.string.confirm_append_contact_message)
                          .setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              // ImportTask gets the file path as its execute() argument rather
                              // than through its constructor.
                              new ImportTask(MainActivity.this, contactHandler).execute(filePath);
                            }
                          })
                          .setNegativeButton(R.string.strCancel, null)
                          .show();
                }
              });
      // Cancel sits in the positive slot with a null listener, so pressing it just closes the list
      // dialog.
      builder.setPositiveButton(R.string.strCancel, null);
      builder.show();
    }
  }

  /**
   * Returns the bare names of .vcf files directly in the external storage root, without scanning
   * subfolders. It returns null when storage is not mounted or when listFiles() returns null, as
   * it does for a path that cannot be listed as a directory. The suffix match is case-sensitive,
   * so CONTACTS.VCF is not listed; a directory with no match yields an empty array.
   */
  private String[] listVcfFiles() {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      return null;
    }
    File dir = Environment.getExternalStorageDirectory();
    File[] vcfFiles = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(".vcf");
      }
    });

    ArrayList<String> temp = new ArrayList<>();
    if (vcfFiles != null) {
      for (File f : vcfFiles) {
        temp.add(f.getName());
      }
    } else {
      return null;
    }

    return temp.toArray(new String[0]);
  }

  /**
   * Shows the import/export chooser; its two buttons use this activity as their click listener, so
   * their handling lives in onClick().
   */
  private void showInOutDialog() {
    fabMenu.close(true);
    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_inout, null);
    Button inButton = view.findViewById(R.id.btn_import);
    Button outButton = view.findViewById(R.id.btn_export);
    inButton.setOnClickListener(this);
    outButton.setOnClickListener(this);

    builder.setView(view)
            .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    Dialog dialog = builder.create();
    // Each button carries the dialog in its tag; onClick() casts the tag back to Dialog and
    // dismisses the chooser before opening the import or export dialog.
    outButton.setTag(dialog);
    inButton.setTag(dialog);
    dialog.show();
  }

  /**
   * Collects a name and number and inserts a new contact through ContactResolver, adding it to the
   * adapter only when the insert returns a Uri.
   */
  private void showAddContactDialog() {
    this.fabMenu.close(true);
    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_add_contact, null);

    final EditText nameEditText = view.findViewById(R.id.txt_contact_name);
    final EditText numberEditText = view.findViewById(R.id.txt_contact_number);

    // With setCancelable(false), back presses and outside taps do not close the dialog; only
    // Cancel or a successful add does.
    builder.setCancelable(false);
    builder.setView(view)
            .setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // Replaced below so the dialog stays open on invalid input
              }
            })
            .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    final android.app.AlertDialog dialog = builder.create();
    dialog.show();
    // getButton() returns null until the dialog is shown, so the replacement listener is attached
    // only after show(); it never dismisses on its own.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the name is trimmed; the number is checked exactly as typed, so only a completely
        // empty number field is rejected.
        String name = nameEditText.getText().toString().trim();
        String number = numberEditText.getText().toString();
        // focusView records which field gets focus after a failed check; a non-null value at the
        // end means the input was rejected.
        EditText focusView = null;

        // Check for a valid name
        if (name.equals("")) {
          Animation shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
          nameEditText.startAnimation(shake);
          nameEditText.setError(MainActivity.this.getResources().getString(R.string.cannot_empty));
          focusView = nameEditText;
        }

        // Check for a valid number
        if (number.equals("")) {
          Animation shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
          numberEditText.startAnimation(shake);
          numberEditText.setError(MainActivity.this.getResources().getString(R.string.cannot_empty));
          if (focusView == null) {
            focusView = numberEditText;
          }
        }

        // Check if this name is already exist
        if (contactAdapter.containsName(name)) {
          Animation shake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake);
          nameEditText.startAnimation(shake);
          nameEditText.setError(MainActivity.this.getResources().getString(R.string.exist));
          focusView = nameEditText;
        }

        if (focusView != null) {
          focusView.requestFocus();
        } else {
          SelectableContact contact = new SelectableContact("", name, number);
          ContactResolver resolver = new ContactResolver(getContentResolver());
          Uri uri = resolver.insertContact(contact);
          if (uri == null) {
            Toast.makeText(MainActivity.this, R.string.addContact_failed, Toast.LENGTH_SHORT).show();
          } else {
            // The new contact is added to the adapter directly, without reloading the list.
            contactAdapter.addContact(contact);
            Toast.makeText(MainActivity.this, R.string.addContact_success, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            exitSelectMode();
          }
        }
      }
    });
  }

  private void openSimInfo() {
    Intent simInfoActivity = new Intent(this, SimInfoActivity.class);
    startActivity(simInfoActivity);
  }

  private void openAbout() {
    Intent aboutActivity = new Intent(this, AboutActivity.class);
    startActivity(aboutActivity);
  }

  /**
   * Contacts load at once only when READ_CONTACTS is already granted; otherwise loading waits for
   * the answer handled in onRequestPermissionsResult(). Each remaining check calls a request
   * method that checks again and asks only on API 23 and above.
   */
  private void checkPermissions() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      requestContactsPermission();
    } else {
      loadContacts();
    }
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      requestPhoneStatePermission();
    }
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      requestCallPermission();
    }
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      requestWriteContactsPermission();
    }
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      requestStoragePermission();
    }
  }

  /**
   * Wires the list and the floating action menu; it needs setContentView() to have run and must
   * come before initAdapter(), which uses contactList.
   */
  void initViews() {
    contactList = findViewById(R.id.lv_contacts);
    contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    fabAbout = findViewById(R.id.fab_menu_about);
    fabSim = findViewById(R.id.fab_menu_sim);
    fabInOut = findViewById(R.id.fab_menu_inout);
    fabContact = findViewById(R.id.fab_menu_contact);
    fabMenu = findViewById(R.id.fab_menu);

    emptyLayout = findViewById(R.id.layout_empty);

    // All four FAB buttons share onClick(), which tells them apart by view id.
    fabAbout.setOnClickListener(this);
    fabSim.setOnClickListener(this);
    fabInOut.setOnClickListener(this);
    fabContact.setOnClickListener(this);

    // The cast below needs fabMenu's parent to be a CoordinatorLayout; ScrollFAMBehaviour is
    // attached to its layout params and requestLayout() makes the change take effect.
    fabMenu.setClosedOnTouchOutside(true);
    ((CoordinatorLayout.LayoutParams) fabMenu.getLayoutParams()).setBehavior(new ScrollFAMBehaviour(this));
    fabMenu.requestLayout();
    fabMenu.setVisibility(View.VISIBLE);
  }

  /**
   * Reloads the list, reports the count, and leaves selection mode; for example deletedNum 12
   * gives "12 " followed by the success string.
   */
  public void onDeleteFinished(int deletedNum) {
    refreshContacts();
    Toast.makeText(this, String.valueOf(deletedNum) + " " + this.getResources().getString(R.string.deleteAllContact_success), Toast.LENGTH_LONG).show();
    exitSelectMode();
  }

  /**
   * The adapter starts with an empty list, so the empty view shows until setContacts() delivers
   * rows.
   */
  void initAdapter() {
    contactAdapter = new ContactAdapter(this, R.layout.item_contact, new ArrayList<Contact>());
    contactAdapter.setHandler(contactHandler);
    getLayoutInflater().inflate(R.layout.item_empty, null, false);
    contactList.setEmptyView(emptyLayout);

    contactList.setAdapter(contactAdapter);
  }

  /**
   * A long press enters or leaves selection mode and a short tap toggles one row's selection; both
   * ignore the last position.
   */
  void setListeners() {
    contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions below getCount() - 1 respond: with 5 rows, positions 0 to 3 react and
        // position 4 does nothing. The long press is consumed by returning true either way.
        if (position < contactAdapter.getCount() - 1) {
          if (!contactAdapter.isSelectionMode()) {
            enterSelectMode(position);
          } else {
            exitSelectMode();
          }
        }
        return true;
      }
    });
    contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < contactAdapter.getCount() - 1) {
          contactAdapter.toggleSelection(position);
          // After each toggle the select-all icon shows the next action: unselect when everything
          // is selected, select otherwise.
          if (contactAdapter.isAllSelected()) {
            selectAllItem.setIcon(R.drawable.ic_unselect_all);
          } else {
            selectAllItem.setIcon(R.drawable.ic_select_all);
          }
        }
      }
    });

    contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

      }
    });
  }

  /**
   * Public entry point for reloading, which simply starts a new load.
   */
  public void refreshContacts() {
    loadContacts();
  }

  /**
   * Each request method checks its permission again and asks only on API 23 or higher, where
   * runtime permissions exist; below that nothing happens. The request codes 2016 to 2020 tie each
   * request to its branch in onRequestPermissionsResult().
   */
  @Override
  public void requestCallPermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = {Manifest.permission.CALL_PHONE};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        requestPermissions(permissions, 2016);
    }
  }

  public void requestContactsPermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = {Manifest.permission.READ_CONTACTS};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        requestPermissions(permissions, 2017);
    }
  }

  public void requestWriteContactsPermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = {Manifest.permission.WRITE_CONTACTS};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        requestPermissions(permissions, 2019);
    }
  }

  public void requestPhoneStatePermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = {Manifest.permission.READ_PHONE_STATE};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        requestPermissions(permissions, 2018);
    }
  }

  public void requestStoragePermission() {
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        requestPermissions(permissions, 2020);
    }
  }

  /**
   * Back first leaves selection mode, then closes an open FAB menu, and only after that falls back
   * to the default behaviour.
   */
  @Override
  public void onBackPressed() {
    if (contactAdapter.isSelectionMode()) {
      exitSelectMode();
    } else if (fabMenu.isOpened()) {
      fabMenu.close(true);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Called when a view has been clicked.
   *
   * @param v The view that was clicked.
   */
  @Override
  public void onClick(View v) {
    // Every click closes the FAB menu first, including clicks on the chooser buttons from
    // showInOutDialog().
    fabMenu.close(true);
    switch (v.getId()) {
      case R.id.fab_menu_about: {
        openAbout();
        break;
      }
      case R.id.fab_menu_sim: {
        openSimInfo();
        break;
      }
      case R.id.fab_menu_inout: {
        showInOutDialog();
        break;
      }
      case R.id.fab_menu_contact: {
        showAddContactDialog();
        break;
      }
      // The tag read here was set in showInOutDialog(); the cast depends on this id only ever
      // belonging to the chooser's buttons.
      case R.id.btn_import: {
        ((Dialog) v.getTag()).dismiss();
        showImportDialog();
        break;
      }
      case R.id.btn_export: {
        ((Dialog) v.getTag()).dismiss();
        showExportDialog();
        break;
      }

      default:
        break;
    }
  }

  /**
   * Returning true tells the SearchView that the close has been handled here.
   */
  @Override
  public boolean onClose() {
    Toast.makeText(this, "Close search view", Toast.LENGTH_SHORT).show();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitSelectMode();
      }
    });
    setSupportActionBar(toolbar);

    // The ad request marks the emulator as a test device.
    adView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

    adView.loadAd(adRequest);
    initViews();
    // contactHandler must exist before checkPermissions(), because loadContacts() hands it to
    // SimReadTask. The results go through setContacts() into contactAdapter, which
    // initAdapter() creates only after this call.
    initContactHandler();
    checkPermissions();
    initAdapter();
    // setListeners() comes last because its listeners use contactAdapter.
    setListeners();
  }

  /**
   * The menu items exist only from this point on; all three are looked up and set to the normal,
   * non-selection state before search is wired.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // Associate searchable configuration with the SearchView
    searchItem = menu.findItem(R.id.menu_search);
    selectAllItem = menu.findItem(R.id.menu_select_all);
    deleteItem = menu.findItem(R.id.menu_delete);

    searchItem.setVisible(true);
    selectAllItem.setVisible(false);
    deleteItem.setVisible(false);

    setupSearch();
    return true;
  }

  /**
   * The hardware menu key toggles the FAB menu and consumes the event; other keys go to the
   * default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        if (!fabMenu.isOpened()) {
          fabMenu.open(true);
        } else {
          fabMenu.close(true);
        }
        result = true;
        break;
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }

    return result;
  }

  /**
   * Closes the FAB menu for any item, then dispatches by id; the result of super is returned in
   * every case.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    fabMenu.close(true);

    // Handle action bar item selection
    int id = item.getItemId();
    Log.v("SimCardManager", "ID: " + id);
    Log.v("SimCardManager", "search2131493066");
    switch (id) {
      case android.R.id.home: {
        exitSelectMode();
        break;
      }
      case R.id.menu_search: {
        setupSearch();
        break;
      }
      case R.id.menu_select_all: {
        // The same item toggles: it selects everything if any row is unselected, otherwise clears,
        // and the icon shows the next action.
        if (!contactAdapter.isAllSelected()) {
          contactAdapter.selectAll();
          selectAllItem.setIcon(R.drawable.ic_unselect_all);
        } else {
          contactAdapter.clearSelection();
          selectAllItem.setIcon(R.drawable.ic_select_all);
        }
        break;
      }
      case R.id.menu_delete: {
        // Deletion takes a path by selection size: none gives a hint toast, all goes to
        // DeleteAllTask, and anything in between deletes row by row.
        if (contactAdapter.isNoneSelected()) {
          Toast.makeText(this, R.string.pls_select_one, Toast.LENGTH_SHORT).show();
        } else if (contactAdapter.isAllSelected()) {

          confirmDeleteAll();
        } else {
          confirmDeleteSelected();
        }

        break;
      }
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Only the READ_CONTACTS result is handled here. Results for the other codes go to super and
      // on to the requests below. An empty grantResults from a cancelled request counts as a
      // denial and shows the retry dialog.
      case 2017:

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          loadContacts();
        } else {
          // permission denied
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.dialog_message_permission)
                  .setPositiveButton(R.string.button_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Granting re-requests with code 2017, so this dialog can return after
                      // another denial.
                      requestContactsPermission();
                    }
                  })
                  .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Cancel leaves the list unloaded and shows the add-contact failure string.
                      Toast.makeText(MainActivity.this, R.string.addContact_failed, Toast.LENGTH_SHORT).show();
                    }
                  });
          builder.create().show();
        }
        break;

    }
    // The platform takes one request at a time, so each answer goes on to the permissions that
    // checkPermissions() asks for after it; every case falls through. A cancelled request stops.
    if (grantResults.length > 0) {
      // Example: an answer for 2018 goes on to requestCallPermission(),
      // requestWriteContactsPermission() and requestStoragePermission(), while an answer for 2020
      // matches no case and ends the chain. Each request method skips permissions that are already
      // granted.
      switch (requestCode) {
        case 2017:
          requestPhoneStatePermission();
        case 2018:
          requestCallPermission();
        case 2016:
          requestWriteContactsPermission();
        case 2019:
          requestStoragePermission();
      }
    }
  }
}
