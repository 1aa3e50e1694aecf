/*
 * Builds and wires every modal dialog for the TM25R screen: a four-tab manager for saved files,
 * sites, operators and company details, plus dialogs for objects, measurements, device options,
 * comments and alerts. Dialogs rarely return a value. Instead they write through the Database,
 * report actions to the DialogsInterface parent, and usually close themselves and reopen the
 * dialog or manager tab they came from. Three StringObservable selections are shared between the
 * tab handlers and update(). Those handlers set the selections, and update() then enables,
 * disables, shows or hides buttons inside the current manager dialog. The manager must therefore
 * exist before those buttons react.
 */
package com.soldarix.bluelogg.devices.TM25R;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.BooleanObservable;
import com.soldarix.bluelogg.extended.CommonUI;
import com.soldarix.bluelogg.extended.StringObservable;
import com.soldarix.modbus.TM25R.Device;
import com.soldarix.modbus.TM25R.FormatData;
import com.soldarix.modbus.TM25R.Measurement;
import com.soldarix.modbus.TM25R.Objects;
import com.soldarix.modbus.TM25R.TestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class Dialogs implements Observer {
    /**
     * Site URL picked in the saved-files list, or site name picked in the sites tab; an empty
     * string means nothing is picked, and update() greys out the delete, load and email buttons.
     */
    private final StringObservable selectedTestSite;
    /**
     * URL of the file the parent currently has loaded. update() compares selectedTestSite against
     * it to choose between the load and close buttons.
     */
    private final StringObservable loadedTestSite;
    /**
     * Operator name picked in the operators tab, with the default marker stripped; update()
     * enables the edit button only while it is non-empty.
     */
    private final StringObservable selectedOperator;
    /**
     * Set to false when the saved-files tab opens and when a file is closed; update() ignores its
     * notifications because it is not a StringObservable.
     */
    private final BooleanObservable fileLoaded;

    final private Activity activity;
    final private Database database;
    /**
     * Each showManager or options call replaces these references. update() and the date and time
     * pickers always act on the most recently built dialog.
     */
    private Dialog dialogManager, dialogOptions;
    private final DialogsInterface parent;

    final private CommonUI mCommonUI;

    /**
     * All three string selections start as a single space rather than empty, and every observable
     * registers this instance. update() tells the three string ones apart by their ID field.
     */
    Dialogs(DialogsInterface parent, Activity activity, Database database) {
        this.parent = parent;
        this.activity = activity;
        this.database = database;

        selectedTestSite = new StringObservable(1, " ");
        loadedTestSite = new StringObservable(2, " ");
        selectedOperator = new StringObservable(3, " ");
        fileLoaded = new BooleanObservable(1, false);
        selectedTestSite.addObserver(this);
        loadedTestSite.addObserver(this);
        selectedOperator.addObserver(this);
        fileLoaded.addObserver(this);

        mCommonUI = new CommonUI(activity);
    }

    /**
     * Opens the manager on the given tab index (0 files, 1 sites, 2 operators, 3 company),
     * matching the order of the setTabs calls. Sub-dialogs reopen it on a chosen tab, for example
     * showManager(2, ...) after an operator edit, so the tab index is the way back into the
     * manager.
     */
    void showManager(final int tab, final TestData testData) {

        // A new dialog is built on every call and stored in the field, so any earlier manager
        // stops receiving button-state updates from update().
        dialogManager = new Dialog(activity, R.style.MyThemeCompat);
        dialogManager.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogManager.setCanceledOnTouchOutside(false);
        dialogManager.setContentView(R.layout.dialog_tab);
        // The window can be null before the dialog is attached; the full-screen size and
        // transparent background are only applied when it exists.
        if (dialogManager.getWindow() != null) {
            dialogManager.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialogManager.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogManager.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        final TabHost host = dialogManager.findViewById(R.id.tabhost);
        host.setup();

        setTabs(activity, R.id.dlg_savedfiles, R.string.files_manager, R.drawable.ic_manager_small, host);
        setTabs(activity, R.id.dlg_sites, R.string.clients, R.drawable.ic_sites, host);
        setTabs(activity, R.id.dlg_operator, R.string.operators, R.drawable.ic_operator, host);
        setTabs(activity, R.id.dlg_comp, R.string.firm, R.drawable.ic_company, host);

        // Each tab's lists and button listeners are rebuilt from the database every time that tab
        // becomes current. Edits made elsewhere therefore show up on the next switch without an
        // explicit refresh.
        host.setOnTabChangedListener(tabId -> {
            switch (host.getCurrentTab()) {
                case 0:
                    tabSavedFiles(testData);
                    break;
                case 1:
                    tabSites(testData);
                    break;

                case 2:
                    tabOperators(testData);
                    break;

                case 3:
                    tabCompany();
                    break;
            }
        });

        Button btnClose = dialogManager.findViewById(R.id.btn_close_manager);
        btnClose.setOnClickListener(v -> dialogManager.dismiss());

        // Adding the first tab already makes it current, before the change listener is set, and
        // setCurrentTab(0) on the current tab raises no change event. Tab 0 would otherwise stay
        // empty.
        if (tab == 0) {
            tabSavedFiles(testData); // Start the SavedFiles tab explicitly.
        }
        host.setCurrentTab(tab);
        dialogManager.show();
    }

    /**
     * Fills the saved-files tab from database.getSavedFiles() and preselects the folder of the
     * open test data, if it has one. Load, close, email and delete all act on selectedTestSite.
     * Delete keeps the list, the adapter's selection and loadedTestSite consistent. New starts a
     * fresh test, through testSetup when sites exist or addTestSite otherwise.
     */
    private void tabSavedFiles(final TestData testData) {
        final ListView listSavedFiles = dialogManager.findViewById(R.id.list_savedfiles);
        final Button btnLoad = dialogManager.findViewById(R.id.btn_load);
        final Button btnClose = dialogManager.findViewById(R.id.btn_close);
        final Button btnDelete = dialogManager.findViewById(R.id.btn_delete);
        final Button btnNew = dialogManager.findViewById(R.id.btn_new);
        final Button btnSendToEmail = dialogManager.findViewById(R.id.btn_email);

        // Clearing the selection first makes update() start with load, delete and email disabled
        // until a row is picked or the loaded file is found below.
        selectedTestSite.update("");
        fileLoaded.update(false);
        final ListSitesDetails adapter = new ListSitesDetails(activity, database.getSavedFiles());
        listSavedFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listSavedFiles.setAdapter(adapter);

        // A tap fetches the file's details for the adapter's expanded row and stores the row's URL
        // in selectedTestSite. That in turn lets update() switch load against close, depending on
        // whether this is the loaded file.
        listSavedFiles.setOnItemClickListener((parent, view, position, id) -> {
            String url = ((ListSites) parent.getItemAtPosition(position)).getUrl();
            adapter.setSelectedFileDetails(database.getDataFileDetails(url));
            adapter.setSelectedIndex(position);
            adapter.notifyDataSetChanged();
            selectedTestSite.set(((ListSites) parent.getItemAtPosition(position)).getUrl());
        });

        // Finds the open test's folder name among the list URLs by linear search. For example, a
        // folder named "siteA_1" found at row 3 gives position 3; no match leaves -1, and nothing
        // is preselected.
        if (testData.getFolder() != null) {
            String url = testData.getFolder().getName();
            int position = -1;
            for (int k = 0; k < adapter.getCount(); k++) {
                if (adapter.getItem(k).getUrl().equals(url)) {
                    position = k;
                    break;
                }
            }
            // The matched file is both selected and recorded as loaded, so update() shows the
            // close button instead of load for it.
            if (position >= 0 && position < adapter.getCount()) {
                adapter.setSelectedFileDetails(database.getDataFileDetails(url));
                adapter.setSelectedIndex(position);
                listSavedFiles.setItemChecked(position, true);
                listSavedFiles.smoothScrollToPosition(position);
                adapter.notifyDataSetChanged();
                selectedTestSite.set(((ListSites) listSavedFiles.getItemAtPosition(position)).getUrl());
                loadedTestSite.set(selectedTestSite.get());
            }
        }

        // Load does nothing while no row is selected. Otherwise the parent opens the adapter's
        // selected file, it is recorded as loaded and the manager closes.
        btnLoad.setOnClickListener(v -> {
            if (!selectedTestSite.get().equals("")) {
                parent.loadedFile(adapter.getSelectedItem().getUrl());
                loadedTestSite.set(adapter.getSelectedItem().getUrl());
                dialogManager.dismiss();
            }
        });

        // Closing clears every selection state: the list check, the adapter highlight, the
        // selected and loaded site and the fileLoaded flag. Setting loadedTestSite to empty makes
        // update() bring back the load button.
        btnClose.setOnClickListener(v -> {
            parent.closeFile();
            listSavedFiles.setItemChecked(-1, true);
            adapter.setSelectedIndex(-1);
            adapter.notifyDataSetChanged();
            selectedTestSite.set("");
            fileLoaded.set(false);
            loadedTestSite.set("");
        });

        btnSendToEmail.setOnClickListener(v -> {
            if (!selectedTestSite.get().equals("")) {
                parent.export(selectedTestSite.get());
            }
        });

        // Delete asks for confirmation first. Only the yes button touches the database; no and the
        // title-bar close just dismiss the prompt.
        btnDelete.setOnClickListener(v -> {
            final Dialog d = uGetDialogYesNo(activity, R.string.file_delete, R.drawable.ic_warning,
                    R.string.file_delete_confirm);
            Button btnNoDelete, btnYesDelete;
            btnNoDelete = d.findViewById(R.id.btn_no);
            btnYesDelete = d.findViewById(R.id.btn_yes);

            btnNoDelete.setOnClickListener(view -> d.dismiss());
            d.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d.dismiss());

            // Removes the selected file from storage and from the adapter, clearing the check
            // before removal so no stale index stays checked, then tells the parent which folder
            // went away.
            btnYesDelete.setOnClickListener(view -> {
                ListSites site = adapter.getSelectedItem();
                String folder = site.getUrl();
                database.deleteDataFile(folder);
                int position = adapter.getSelectedIndex();
                listSavedFiles.setItemChecked(-1, true);
                adapter.setSelectedIndex(-1);
                adapter.remove(position);
                adapter.notifyDataSetChanged();
                parent.deletedFile(folder);
                // If a different file was deleted, the loaded file is looked up again in the
                // shortened list, because its row index may have moved down by one, and it is
                // reselected. If the loaded file itself was deleted, both loaded and selected
                // states are cleared.
                if (!loadedTestSite.get().equals(folder)) {
                    position = -1;
                    for (int k = 0; k < adapter.getCount(); k++) {
                        if (adapter.getItem(k).getUrl().equals(loadedTestSite.get())) {
                            position = k;
                            break;
                        }
                    }
                    adapter.setSelectedFileDetails(database.getDataFileDetails(loadedTestSite.get()));
                    adapter.setSelectedIndex(position);
                    listSavedFiles.setItemChecked(position, true);
                    listSavedFiles.smoothScrollToPosition(position);
                    adapter.notifyDataSetChanged();
                    selectedTestSite.set(loadedTestSite.get());
                } else {
                    loadedTestSite.set("");
                    selectedTestSite.set("");
                }
                d.dismiss();
            });
            d.show();
        });

        // The test data is reset before any setup dialog opens. With at least one site saved,
        // testSetup(true, ...) follows, and its cancel returns to this tab. With none,
        // addTestSite(1, ...) forces a site to be created first and continues into testSetup on
        // save.
        btnNew.setOnClickListener(v -> {
            testData.reset();
            if (database.getSites().size() > 0) {
                testSetup(true, testData);
            } else {
                addTestSite(1, testData);
            }
            dialogManager.dismiss();
        });
    }

    /**
     * The sites tab shares selectedTestSite with the files tab, so picking a site here drives the
     * same update() path, which also enables the site delete and edit buttons.
     */
    private void tabSites(final TestData testData) {
        final ListView listSites = dialogManager.findViewById(R.id.list_sites);
        final Button btnAddSite = dialogManager.findViewById(R.id.btn_sites_new);
        final Button btnDeleteSite = dialogManager.findViewById(R.id.btn_site_delete);
        final Button btnEditSite = dialogManager.findViewById(R.id.btn_sites_edit);
        selectedTestSite.update("");
        List<String> siteList;
        // The list from the database is sorted in place and then backs the adapter directly.
        // Removing from siteList later is what removes the row on screen.
        if (database.getSites() != null) {
            siteList = database.getSites();
            Collections.sort(siteList);
        } else {
            siteList = new ArrayList<>();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, siteList);

        listSites.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listSites.setAdapter(adapter);

        // The selected site is read from the row's text, which assumes the simple_list_item row
        // view is the TextView itself.
        listSites.setOnItemClickListener((parent, view, position, id) -> {
            String s = ((TextView) view).getText().toString();
            selectedTestSite.set(s);
        });

        btnAddSite.setOnClickListener(v -> {
            selectedTestSite.set("");
            dialogManager.dismiss();
            addTestSite(0, testData);
        });

        btnEditSite.setOnClickListener(v -> {
            createSiteDetailsDialog(selectedTestSite.get(), testData);
            dialogManager.dismiss();
        });

        // Does nothing without a selected site. Otherwise it confirms before removing the site
        // from the database and from the sorted backing list.
        btnDeleteSite.setOnClickListener(v -> {
            if (selectedTestSite.get().equals("")) {
                return;
            }
            final Dialog d = uGetDialogYesNo(activity, R.string.site_delete, R.drawable.ic_warning,
                    R.string.site_delete_confirm);
            Button btnNo = d.findViewById(R.id.btn_no);
            Button btnDeleteSite1 = d.findViewById(R.id.btn_yes);
            btnNo.setOnClickListener(v1 -> d.dismiss());
            d.findViewById(R.id.btn_close_dlg).setOnClickListener(v12 -> d.dismiss());

            btnDeleteSite1.setOnClickListener(v13 -> {
                database.removeSite(selectedTestSite.get());
                // The checked position indexes siteList directly because the adapter shows that
                // same list in the same order.
                siteList.remove(listSites.getCheckedItemPosition());
                listSites.setItemChecked(-1, true);
                adapter.notifyDataSetChanged();
                selectedTestSite.set("");
                d.dismiss();
                // The delete button is disabled explicitly after removal, in addition to the
                // disabling that update() does when the selection is cleared.
                btnDeleteSite.setEnabled(false);
            });
            d.show();
        });
    }

    /**
     * Lists operators sorted by name, with a single empty row when the database returns null. Add
     * and edit each close the manager and open an operator dialog, and both of those return to
     * this tab by calling showManager(2, ...).
     */
    private void tabOperators(final TestData testData) {
        final ListView listOperators = dialogManager.findViewById(R.id.list_operator);
        final Button btnAddOperator = dialogManager.findViewById(R.id.btn_operator_new);
        final Button btnEditOperator = dialogManager.findViewById(R.id.btn_operator_edit);
        selectedOperator.update("");
        String[] operatorArray;
        if (database.getOperators() != null) {
            operatorArray = database.getOperators();
            Arrays.sort(operatorArray);
        } else {
            operatorArray = new String[]{""};
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, operatorArray);

        listOperators.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listOperators.setAdapter(adapter);

        listOperators.setOnItemClickListener((parent, view, position, id) -> {
            String s = ((TextView) view).getText().toString();
            // Rows of the default operator carry a space plus the defaults string after the name.
            // For example, "Ann" followed by that suffix becomes "Ann", so later lookups use the
            // bare stored name.
            s = s.replace(" " + activity.getResources().getString(R.string.defaults), "");
            selectedOperator.set(s);
        });

        btnAddOperator.setOnClickListener(v -> {
            createOperatorAddDialog(testData);
            dialogManager.dismiss();
        });

        // The selection is cleared right after the details dialog is built, so the edit button is
        // disabled again when the manager reopens.
        btnEditOperator.setOnClickListener(v -> {
            createOperatorDetailsDialog(selectedOperator.get(), testData);
            selectedOperator.set("");
            dialogManager.dismiss();
        });
    }

    /**
     * Shows the site header and the object list of the open test file. Picking a row makes it the
     * current object of testData. The cancel button reads "close" until an object is chosen and
     * "ready to measure" afterwards. Every sub-dialog it opens (site edit, new object, comments)
     * returns here by calling objectsList again.
     */
    void objectsList(final TestData testData) {
        final ArrayAdapter<String> adapter;
        final Dialog d = uGetDialogFull(activity, R.layout.dialog_test_details, R.string.tests_details, R.drawable.ic_details_50);

        final Button btnEditSite = d.findViewById(R.id.btn_edit),
                btnDeleteObject = d.findViewById(R.id.btn_object_delete),
                btnNewObject = d.findViewById(R.id.btn_object_new),
                btnEditObject = d.findViewById(R.id.btn_object_edit),
                btnCancelObject = d.findViewById(R.id.btn_object_cancel),
                btnAddComment = d.findViewById(R.id.btn_comments);
        TextView txtTestsite = d.findViewById(R.id.txt_testsite), txtOperator = d.findViewById(R.id.txt_operator),
                txtContact = d.findViewById(R.id.txt_contact);
        txtTestsite.setText(testData.getSiteName());
        txtContact.setText(testData.getSiteContact());
        txtOperator.setText(testData.getOperatorName());
        btnCancelObject.setText(R.string.close);

        final ListView listObjects = d.findViewById(R.id.list_object);
        List<String> objectArray;
        objectArray = database.getObjectsList(testData.getFile());
        adapter = new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, objectArray);

        listObjects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listObjects.setAdapter(adapter);

        TextView lblObjList = d.findViewById(R.id.lbl_obj_list);
        // Appends the object count to the label's existing text. With three objects the label ends
        // in " (3)".
        lblObjList.append(" (" + objectArray.size() + ")");
        final TextView obs = d.findViewById(R.id.lbl_obs);
        // When testData already holds an object, its name is matched against the list to check
        // that row, hide the prompt label and relabel the cancel button. With no current object,
        // delete and edit start disabled.
        if (testData.getObject() != null) {
            for (int k = 0; k < objectArray.size(); k++) {
                if (!testData.getObjectName().equals(objectArray.get(k))) {
                    continue;
                }
                obs.setVisibility(View.GONE);
                btnCancelObject.setText(R.string.ready_measure);
                listObjects.setItemChecked(k, true);
                listObjects.smoothScrollToPosition(k);
                break;
            }
        } else {
            btnDeleteObject.setEnabled(false);
            btnEditObject.setEnabled(false);
        }

        // Choosing a row replaces the current object in testData by name only; full details are
        // loaded from the database when the dialog closes or edit is pressed.
        listObjects.setOnItemClickListener((parent, view, position, id) -> {
            String lastObject = ((TextView) view).getText().toString();
            testData.addObject(lastObject);
            obs.setVisibility(View.GONE);
            btnCancelObject.setText(R.string.ready_measure);
            btnDeleteObject.setEnabled(true);
            btnEditObject.setEnabled(true);
        });

        // The delete button is disabled while the confirmation is open, and the no and close paths
        // enable it again, so the same object cannot be deleted from two prompts.
        btnDeleteObject.setOnClickListener(v -> {
            btnDeleteObject.setEnabled(false);
            final Dialog d1 = uGetDialogYesNo(activity, R.string.object_delete, R.drawable.ic_warning,
                    R.string.object_delete_confirm);
            Button btn;
            btn = d1.findViewById(R.id.btn_no);
            final Button btnYesDelete1 = d1.findViewById(R.id.btn_yes);

            btn.setOnClickListener(view -> {
                btnDeleteObject.setEnabled(true);
                d1.dismiss();
            });
            d1.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> {
                btnDeleteObject.setEnabled(true);
                d1.dismiss();
            });

            // Deletes the current object of testData from the database and the in-memory test
            // data, then removes the checked row from the list that backs the adapter. The dialog
            // returns to its "no object" state: prompt visible, close label, delete and edit
            // disabled. Without a checked row, delete is simply enabled again.
            btnYesDelete1.setOnClickListener(view -> {
                if (listObjects.getCheckedItemPosition() > -1) {
                    String o = testData.getObjectName();
                    database.removeObject(testData.getFile(), o);
                    testData.clearObject(o);
                    objectArray.remove(listObjects.getCheckedItemPosition());
                    listObjects.setItemChecked(-1, true);
                    adapter.notifyDataSetChanged();
                    obs.setVisibility(View.VISIBLE);
                    btnCancelObject.setText(R.string.close);
                    btnDeleteObject.setEnabled(false);
                    btnEditObject.setEnabled(false);
                } else {
                    btnDeleteObject.setEnabled(true);
                }
                d1.dismiss();
            });
            d1.show();
        });

        btnEditSite.setOnClickListener(v -> {
            updateTestsiteDetails(testData);
            d.dismiss();
        });

        btnNewObject.setOnClickListener(v -> {
            createObjectAddDialog(testData);
            d.dismiss();
        });

        btnEditObject.setOnClickListener(v -> {
            // Edit needs a current object with a non-empty name. The database copy replaces it in
            // testData before the details dialog opens, and a null lookup opens nothing.
            if (testData.getObject() != null && testData.getObjectName() != null && testData.getObjectName().length() > 0) {
                Objects o = database.getObject(testData, testData.getObjectName());
                if (o != null) {
                    testData.addObject(o);
                    objectDetails(testData, null);
                }
            }
        });

        // Shared by the cancel button and the title-bar close. If an object is chosen, it is
        // reloaded with its full details and the parent is told, so measuring starts from the
        // stored record.
        View.OnClickListener listener = v -> {
            if (testData.getObject() != null) {
                Objects t = database.getObject(testData, testData.getObjectName());
                testData.addObject(t);
                parent.objectSelected();
            }
            d.dismiss();
        };

        btnCancelObject.setOnClickListener(listener);
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);

        btnAddComment.setOnClickListener(v -> {
            createCommentsDialog(testData);
            d.dismiss();
        });

        d.show();
    }

    /**
     * Asks for a new object name in the open test file. Empty names are ignored, and names already
     * in that file raise an alert and keep the dialog open. On success the object becomes current
     * and is written through addTestObject. Save and cancel both return to objectsList.
     */
    private void createObjectAddDialog(final TestData testData) {
        final Dialog d = uGetDialog(activity, R.layout.dialog_object_new, R.string.object_new, R.drawable.ic_new);
        final TextView txtObjectName = d.findViewById(R.id.txt_object_name);
        View.OnClickListener t = v -> {
            objectsList(testData);
            d.dismiss();
        };

        d.findViewById(R.id.btn_object_cancel).setOnClickListener(t);
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(t);
        final Button btnSave = d.findViewById(R.id.btn_object_save);

        btnSave.setOnClickListener(v -> {
            String name = txtObjectName.getText().toString();
            if (name.equals("")) {
                return;
            }
            // Uniqueness is checked per file, so the same object name may exist in other test
            // files.
            if (database.objectExists(testData.getFile(), name)) {
                alert(R.string.object_name_alredy_exists);
                return;
            }
            testData.addObject(name);
            database.addTestObject(testData);
            objectsList(testData);
            d.dismiss();
        });

        d.show();
    }

    /**
     * Only collects a non-empty name and hands it to the parent; unlike createObjectAddDialog it
     * neither checks for duplicates nor touches the database.
     */
    void newObjectName() {
        final Dialog d = uGetDialog(activity, R.layout.dialog_object_new, R.string.object_new, R.drawable.ic_new);
        final TextView txtObjectName = d.findViewById(R.id.txt_object_name);
        d.findViewById(R.id.btn_object_cancel).setOnClickListener(v -> d.dismiss());

        d.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> d.dismiss());
        final Button btnSave = d.findViewById(R.id.btn_object_save);

        btnSave.setOnClickListener(v -> {
            String name = txtObjectName.getText().toString();
            if (name.equals("")) {
                return;
            }
            parent.newObjectName(name);
            d.dismiss();
        });

        d.show();
    }

    /**
     * Shows the device's free memory, date, time and auto-connection setting. The date and time
     * pickers write the device's date immediately, cancel restores the date captured at open, and
     * save pushes the auto-connection choice and the device to the parent. Erasing memory is
     * confirmed separately and also closes this dialog.
     */
    public void options(final Device device) {
        dialogOptions = uGetDialog(activity, R.layout.dialog_equipment_details2, R.string.equipment_details, R.drawable.ic_device);
        final TextView txtDate = dialogOptions.findViewById(R.id.tv_date), txtMem = dialogOptions.findViewById(R.id.tv_memory), txtTime = dialogOptions.findViewById(R.id.tv_time);
        final Button btnSave = dialogOptions.findViewById(R.id.bt_save);
        final ImageButton btnDate = dialogOptions.findViewById(R.id.bt_date), btnTime = dialogOptions.findViewById(R.id.bt_time), btnMem = dialogOptions.findViewById(R.id.bt_memory);
        final Spinner spnrConn = dialogOptions.findViewById(R.id.sp_connection);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.enable_disable, android.R.layout.simple_list_item_activated_1);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_hint);

        spnrConn.setAdapter(adapter);

        // The date is captured before any picker can change it; the cancel and close listener
        // writes it back because pickDate and pickTime modify the device straight away.
        Date currentDate = device.getDate();
        txtMem.setText(device.getFreeMemory() + " %");
        txtDate.setText(FormatData.date(device.getDateFormat(), device.getDate()));
        txtTime.setText(FormatData.time(device.getTimeFormat(), device.getDate()));
        // Position 0 of the enable_disable array stands for auto-connection on and position 1 for
        // off; save maps the spinner back the same way.
        if (device.getAutoConnection()) {
            spnrConn.setSelection(0);
        } else {
            spnrConn.setSelection(1);
        }

        btnDate.setOnClickListener(v -> pickDate(device));

        btnTime.setOnClickListener(v -> pickTime(device));

        btnMem.setOnClickListener(v -> {
            final Dialog d = uGetDialogYesNo(activity, R.string.erase_memory, R.drawable.ic_warning,
                    R.string.erase_memory_confirm);
            d.findViewById(R.id.btn_no).setOnClickListener(view -> d.dismiss());
            d.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d.dismiss());

            d.findViewById(R.id.btn_yes).setOnClickListener(view -> {
                parent.eraseMemory();
                dialogOptions.dismiss();
                d.dismiss();
            });
            d.show();
        });

        View.OnClickListener listener = v -> {
            device.setDate(currentDate);
            dialogOptions.dismiss();
        };

        dialogOptions.findViewById(R.id.bt_cancel).setOnClickListener(listener);
        dialogOptions.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
        // Only the auto-connection flag is applied here. Any date or time picked earlier is
        // already on the device and is sent along with it by updateDevice.
        btnSave.setOnClickListener(v -> {
            int pos = spnrConn.getSelectedItemPosition();
            switch (pos) {
                case 0:
                    device.setAutoConnection(true);
                    break;

                case 1:
                    device.setAutoConnection(false);
                    break;
            }
            parent.updateDevice(device);
            dialogOptions.dismiss();
        });

        dialogOptions.show();
    }

    /**
     * Opens a date picker starting at today's date, not the device's date. The chosen day is
     * combined with the hour and minute currently shown in the options dialog, so it does nothing
     * unless that dialog has been built.
     */
    public void pickDate(final Device device) {
        DatePickerDialog.OnDateSetListener dateListener = (datePicker, year, monthOfYear, dayOfMonth) -> {
            if (dialogOptions != null) {
                TextView txtDate = dialogOptions.findViewById(R.id.tv_date), txtTime = dialogOptions.findViewById(R.id.tv_time);
                int hour, minute;
                // The time label is split on ":" and the first two parts are parsed as hour and
                // minute. For example, "14:05" gives hour 14, minute 5. The text must start with
                // two plain numbers around a colon for this to parse.
                String aux = txtTime.getText().toString();
                String[] session = aux.split(":");
                hour = Integer.parseInt(session[0]);
                minute = Integer.parseInt(session[1]);
                Calendar c = Calendar.getInstance();
                // The picker and Calendar both number months from 0, so monthOfYear passes
                // straight through. Seconds and milliseconds keep the values from
                // Calendar.getInstance(), the current time.
                c.set(year, monthOfYear, dayOfMonth, hour, minute);
                device.setDate(c.getTime());
                txtDate.setText(FormatData.date(device.getDateFormat(), device.getDate()));
            }
        };

        Calendar c = new GregorianCalendar();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog d = new DatePickerDialog(activity, dateListener, year, month, day);
        d.show();
    }

    /**
     * Opens a time picker starting at the current clock time. The picked hour and minute replace
     * those of the device's date while its day is kept, and the options dialog's time label is
     * refreshed.
     */
    public void pickTime(final Device device) {
        TimePickerDialog.OnTimeSetListener timeListener = (timePicker, hour, minute) -> {
            if (dialogOptions != null) {
                TextView txtTime = dialogOptions.findViewById(R.id.tv_time);
                Calendar c = Calendar.getInstance();
                c.setTime(device.getDate());
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                // Seconds are zeroed, so picking 09:30 on a device date of 12:00:47 gives 09:30:00
                // on the same day.
                c.set(Calendar.SECOND, 0);
                device.setDate(c.getTime());
                txtTime.setText(FormatData.time(device.getTimeFormat(), device.getDate()));
            }
        };

        Calendar c = new GregorianCalendar();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Time format 4 is the device's 24-hour format
        boolean is24HourFormat = device.getTimeFormat() == 4;
        TimePickerDialog t = new TimePickerDialog(activity, timeListener, hour, minute, is24HourFormat);
        t.show();
    }

    /**
     * Edits the site details stored inside the open test file. The site name is shown but locked,
     * and the operator can be changed through a spinner. Save writes the fields into testData and
     * the file, and both save and cancel return to objectsList.
     */
    private void updateTestsiteDetails(final TestData testData) {
        Dialog d = uGetDialogFull(activity, R.layout.dialog_site, R.string.site_edit, R.drawable.ic_edit);
        TextView lblOperator = d.findViewById(R.id.lbl_operator_sel), lblRequired = d.findViewById(R.id.lbl_required),
                txtTestsite = d.findViewById(R.id.txt_site), txtContact = d.findViewById(R.id.txt_site_contact),
                txtAddress = d.findViewById(R.id.txt_site_address), txtCity = d.findViewById(R.id.txt_site_city),
                txtState = d.findViewById(R.id.txt_site_state), txtZip = d.findViewById(R.id.txt_site_zip),
                txtPhone = d.findViewById(R.id.txt_site_phone), txtFax = d.findViewById(R.id.txt_site_fax);

        Spinner spnrOperator = d.findViewById(R.id.spinner_operator);
        String[] operators;
        operators = database.getOperators();
        int spnSize = operators.length + 1;

        // The spinner array is one longer than the operator list so that slot 0 can be empty. For
        // example, operators ["Ann","Bob"] give ["", "Ann", "Bob"]. With no stored operators but a
        // named operator on the test, the array becomes ["", name] so the current name can still
        // be shown.
        String[] array;
        if (operators.length == 0 && !testData.getOperatorName().equals("")) {
            array = new String[2];
            array[1] = testData.getOperatorName();
        } else {
            array = new String[spnSize];
            for (int k = 0; k < operators.length; k++) {
                array[k + 1] = operators[k];
            }
        }

        array[0] = ""; // The first spinner entry is always empty
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spnrOperator.setAdapter(adapter);

        // Starts on the empty entry, then checks every entry against the test's operator. The last
        // match wins, and with no match the empty entry stays selected.
        spnrOperator.setSelection(0);
        for (int k = 0; k < array.length; k++) {
            if (testData.getOperatorName().equals(array[k])) {
                spnrOperator.setSelection(k);
            }
        }

        lblOperator.setVisibility(View.VISIBLE);
        spnrOperator.setVisibility(View.VISIBLE);
        lblRequired.setVisibility(View.GONE);
        // Removing the key listener, click handling and enabled state makes the site name
        // read-only, and the dimmed text colour marks it as such.
        txtTestsite.setKeyListener(null);
        txtTestsite.setClickable(false);
        txtTestsite.setEnabled(false);
        txtTestsite.setTextColor(0x66FFFFFF);
        txtTestsite.setText(testData.getSiteName());
        txtContact.setText(testData.getSiteContact());
        txtAddress.setText(testData.getSiteAddress());
        txtCity.setText(testData.getSiteCity());
        txtState.setText(testData.getSiteState());
        txtZip.setText(testData.getSiteZipCode());
        txtPhone.setText(testData.getSitePhone());
        txtFax.setText(testData.getSiteFax());

        Dialog finalD = d;
        View.OnClickListener listener = v -> {
            objectsList(testData);
            finalD.dismiss();
        };

        finalD.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
        finalD.findViewById(R.id.btn_site_cancel).setOnClickListener(listener);

        Button btnSave = finalD.findViewById(R.id.btn_site_save);
        // Operator extension and email are reloaded only when the chosen name differs from the
        // current one. The details array is read as extension at index 0 and email at index 1.
        btnSave.setOnClickListener(v -> {
            String selOperator = String.valueOf(spnrOperator.getSelectedItem());
            if (!selOperator.equals(testData.getOperatorName())) {
                String[] aux = database.getOperatorDetails(selOperator);
                testData.setOperatorName(selOperator);
                testData.setOperatorExtension(aux[0]);
                testData.setOperatorEmail(aux[1]);
            }
            testData.setSiteContact(txtContact.getText().toString());
            testData.setSiteAddress(txtAddress.getText().toString());
            testData.setSiteCity(txtCity.getText().toString());
            testData.setSiteState(txtState.getText().toString());
            testData.setSiteZipCode(txtZip.getText().toString());
            testData.setSitePhone(txtPhone.getText().toString());
            testData.setSiteFax(txtFax.getText().toString());

            database.updateSiteInFile(testData);
            objectsList(testData);
            finalD.dismiss();
        });

        finalD.show();
    }

    /**
     * Edits the comments stored with the open test file. The text is loaded from the database on
     * open and written back only on save, and both paths return to objectsList.
     */
    private void createCommentsDialog(final TestData testData) {
        final Dialog d = uGetDialogFull(activity, R.layout.dialog_comments, R.string.comments, R.drawable.ic_edit);
        final EditText txtComments = d.findViewById(R.id.txt_comments);
        txtComments.setText(database.getComments(testData.getFile()));

        View.OnClickListener listener = v -> {
            objectsList(testData);
            d.dismiss();
        };

        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
        d.findViewById(R.id.btn_cancel).setOnClickListener(listener);

        final Button btnSave = d.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> {
            database.addComments(testData.getFile(), txtComments.getText().toString());
            objectsList(testData);
            d.dismiss();
        });

        d.show();
    }

    /**
     * Shows the current object's location fields, photo thumbnail and measurement list. Play,
     * delete and delete-audio stay disabled until a measurement is selected. lastTestWas, when
     * given, preselects the measurement whose audio file is that exact object. The object must
     * already be set on data, because its fields are read without null checks.
     */
    void objectDetails(final TestData data, final File lastTestWas) {
        final Dialog d = uGetDialogFull(activity, R.layout.dialog_object_details, R.string.tests_list, R.drawable.ic_details_50);

        final Button btnPlay = d.findViewById(R.id.btn_object_play);
        final Button btnDelete = d.findViewById(R.id.btn_delete);
        final Button btnDelAudio = d.findViewById(R.id.btn_del_audio);
        final ListView listObjectDetails = d.findViewById(R.id.list_object_details);
        final TextView lblObjectName, txtLon, txtLat, txtAlt, txtAcc, txtTestCount, tvLabelR, tvLabelRc;
        lblObjectName = d.findViewById(R.id.lbl_object_name);
        txtTestCount = d.findViewById(R.id.lbl_num_tests);
        txtLon = d.findViewById(R.id.txt_longitude);
        txtLat = d.findViewById(R.id.txt_latitude);
        txtAlt = d.findViewById(R.id.txt_altitude);
        txtAcc = d.findViewById(R.id.txt_accuracy);
        tvLabelR = d.findViewById(R.id.tv_label_resistance);
        tvLabelRc = d.findViewById(R.id.tv_label_resistanceC);
        final File picture = database.getPictureFile(data.getFolder(), data.getObjectName());

        mCommonUI.enableButton(btnPlay, false);
        mCommonUI.enableButton(btnDelete, false);
        mCommonUI.enableButton(btnDelAudio, false);

        // Impedance tests label the columns Z and R; other tests use R and Rc.
        if (data.isImpedance()) {
            tvLabelRc.setText("R");
            tvLabelR.setText("Z");
        } else {
            tvLabelRc.setText("Rc");
            tvLabelR.setText("R");
        }

        // The thumbnail is cut to 200 by 200 pixels from the full decoded picture. Tapping it
        // hands the picture to the parent with a dismiss listener that reopens this dialog with
        // the same preselection, so closing the picture returns here.
        if (picture.exists()) {
            final ImageView thumbNail = d.findViewById(R.id.img_thumb);
            Bitmap bmThumb = BitmapFactory.decodeFile(picture.getAbsolutePath());
            thumbNail.setImageBitmap(ThumbnailUtils.extractThumbnail(bmThumb, 200, 200));
            thumbNail.setOnClickListener(v -> {
                DialogInterface.OnDismissListener listener = dialogInterface -> objectDetails(data, lastTestWas);
                parent.pictureShow(picture, listener);
                d.dismiss();
            });
        }

        lblObjectName.setText(data.getObjectName());
        txtLon.setText(data.getObject().getLongitude());
        txtLat.setText(data.getObject().getLatitude());
        txtAlt.setText(data.getObject().getAltitude());
        txtAcc.setText(data.getObject().getAccuracy());

        final ListDetails adapter = new ListDetails(activity, data.getObject().getMeasurements());
        listObjectDetails.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listObjectDetails.setAdapter(adapter);

        listObjectDetails.setOnItemClickListener((parent, view, position, id) -> {
            Measurement test = adapter.getItem(position);
            mCommonUI.enableButton(btnDelAudio, test.getAudio().exists());
            mCommonUI.enableButton(btnPlay, true);
            mCommonUI.enableButton(btnDelete, true);
        });

        if (lastTestWas != null) {
            for (int k = 0; k < adapter.getCount(); k++) {
                // Compared with ==, so only the very same File instance matches; an equal path in
                // a different File object is not preselected.
                if (adapter.getItem(k).getAudio() == lastTestWas) {
                    listObjectDetails.setItemChecked(k, true);
                    mCommonUI.enableButton(btnDelAudio, true);
                    mCommonUI.enableButton(btnPlay, true);
                    mCommonUI.enableButton(btnDelete, true);
                    break;
                }
            }
        }

        // The count is written once when the dialog opens and is not refreshed by the delete
        // handlers below.
        txtTestCount.setText("" + adapter.getCount());

        btnPlay.setOnClickListener(v -> {
            int selectedItem = listObjectDetails.getCheckedItemPosition();
            if (selectedItem > -1) {
                parent.playAudio(adapter.getItem(selectedItem).getAudio(), adapter.getItem(selectedItem).getTestNumber());
                d.dismiss();
            }
        });

        d.findViewById(R.id.btn_object_cancel).setOnClickListener(v -> d.dismiss());

        d.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> d.dismiss());

        // The test number of the checked measurement is the key. The in-memory object and the list
        // change only when removeMeasurement reports success, so a failed delete leaves the screen
        // unchanged.
        btnDelete.setOnClickListener(v -> {
            final Dialog d1 = uGetDialogYesNo(activity, R.string.test_delete, R.drawable.ic_warning,
                    R.string.test_delete_confirm);

            Button btn = d1.findViewById(R.id.btn_no);
            Button btnYesDelete = d1.findViewById(R.id.btn_yes);
            btn.setOnClickListener(view -> d1.dismiss());

            d1.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d1.dismiss());

            btnYesDelete.setOnClickListener(view -> {

                String object = data.getObjectName();
                int selectedItem = listObjectDetails.getCheckedItemPosition();
                if (selectedItem > -1) {
                    String testNumber = adapter.getItem(selectedItem).getTestNumber();
                    if (database.removeMeasurement(data.getFile(), object, testNumber)) {
                        data.getObject().removeMeasurement(testNumber);
                        listObjectDetails.setItemChecked(-1, true);
                        adapter.notifyDataSetChanged();
                    }
                }
                d1.dismiss();
            });
            d1.show();
        });

        btnDelAudio.setOnClickListener(v -> {
            final Dialog d1 = uGetDialogYesNo(activity, R.string.audio_delete, R.drawable.ic_warning,
                    R.string.audio_delete_confirm);

            Button btn;
            btn = d1.findViewById(R.id.btn_no);
            final Button btnYesDelete1 = d1.findViewById(R.id.btn_yes);
            btn.setOnClickListener(view -> d1.dismiss());
            d1.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d1.dismiss());

            // Deletes only the audio file of the checked measurement and keeps the measurement
            // itself. Afterwards delete-audio is disabled, while play and delete stay enabled.
            btnYesDelete1.setOnClickListener(view -> {
                if (listObjectDetails.getCheckedItemPosition() > -1) {
                    File audio = adapter.getItem(listObjectDetails.getCheckedItemPosition()).getAudio();
                    audio.delete();
                    adapter.notifyDataSetChanged();
                    mCommonUI.enableButton(btnDelAudio, false);
                    mCommonUI.enableButton(btnPlay, true);
                    mCommonUI.enableButton(btnDelete, true);
                }
                d1.dismiss();
            });
            d1.show();
        });
        d.show();
    }

    /**
     * Reuses the operator details layout to add an operator. The default and delete buttons are
     * hidden because there is no stored record yet. Close and save both reopen the manager on the
     * operators tab.
     */
    private void createOperatorAddDialog(final TestData testData) {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.dialog_operator_details);

        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = d.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.operator);
        ImageView dlgIcon = d.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(R.drawable.ic_operator);
        final TextView etOperator, etExtension, etEmail;

        etOperator = d.findViewById(R.id.txt_operator);
        etExtension = d.findViewById(R.id.txt_extension);
        etEmail = d.findViewById(R.id.txt_email);

        View.OnClickListener listener = v -> {
            showManager(2, testData);
            d.dismiss();
        };
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);

        final Button btnDefault = d.findViewById(R.id.btn_operator_default);
        final Button btnDelete = d.findViewById(R.id.btn_operator_delete);
        btnDefault.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);

        final Button btnSave = d.findViewById(R.id.btn_operator_save);
        btnSave.setOnClickListener(v -> {
            String name = etOperator.getText().toString();
            if ("".equals(name)) {
                return;
            }
            // Empty names are ignored and existing names raise an alert, so save only writes a
            // new, unique operator.
            if (database.operatorExists(name)) {
                alert(R.string.operator_name_alredy_exists);
                return;
            }
            database.addOperator(name, etExtension.getText().toString(), etEmail.getText().toString());
            showManager(2, testData);
            d.dismiss();
        });
        d.show();
    }

    /**
     * Edits one stored operator, with its extension at index 0 and email at index 1 of the stored
     * details. Save and make-default remove the old record before writing the edited fields, which
     * lets the name itself change. Delete clears the default setting first when this operator is
     * the default. Every path returns to the operators tab.
     */
    private void createOperatorDetailsDialog(final String selectedOperator, final TestData testData) {
        final String operator = selectedOperator;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.dialog_operator_details);

        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = d.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.operator);
        ImageView dlgIcon = d.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(R.drawable.ic_operator);
        final TextView etOperator, etExtension, etEmail;

        etOperator = d.findViewById(R.id.txt_operator);
        etExtension = d.findViewById(R.id.txt_extension);
        etEmail = d.findViewById(R.id.txt_email);

        String[] opDetails = database.getOperatorDetails(operator);
        etOperator.setText(operator);
        etExtension.setText(opDetails[0]);
        etEmail.setText(opDetails[1]);

        View.OnClickListener listener = v -> {
            showManager(2, testData);
            d.dismiss();
        };

        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);

        final Button btnDelete = d.findViewById(R.id.btn_operator_delete);
        btnDelete.setOnClickListener(v -> {
            final Dialog d1 = new Dialog(activity);
            d1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d1.setCanceledOnTouchOutside(false);
            d1.setContentView(R.layout.dialog_yes_no);

            if (d1.getWindow() != null) {
                d1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }

            TextView dlgTitle1 = d1.findViewById(R.id.dlg_title);
            dlgTitle1.setText(R.string.operator_delete);
            ImageView dlgIcon1 = d1.findViewById(R.id.dlg_icon);
            dlgIcon1.setImageResource(R.drawable.ic_warning);

            TextView msg = d1.findViewById(R.id.message);
            msg.setText(R.string.operator_delete_confirm);
            Button btn;
            btn = d1.findViewById(R.id.btn_no);
            final Button btnYesDelete1 = d1.findViewById(R.id.btn_yes);

            btn.setOnClickListener(view -> d1.dismiss());
            d1.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d1.dismiss());

            // The default is reset to empty before removal, so the database is not left pointing
            // at a deleted operator.
            btnYesDelete1.setOnClickListener(view -> {
                if (database.getDefaultOperator().equals(operator)) {
                    database.setDefaultOperator("");
                }
                database.removeOperator(operator);
                showManager(2, testData);
                d.dismiss();
                d1.dismiss();
            });
            d1.show();
        });

        final Button btnDefault = d.findViewById(R.id.btn_operator_default);
        // Unlike save, this path does not check for an empty name before rewriting the record and
        // marking the typed name as default.
        btnDefault.setOnClickListener(v -> {
            database.removeOperator(operator);
            database.updateOperator(etOperator.getText().toString(), etExtension.getText().toString(),
                    etEmail.getText().toString());
            database.setDefaultOperator(etOperator.getText().toString());
            showManager(2, testData);
            d.dismiss();
        });

        final Button btnSave = d.findViewById(R.id.btn_operator_save);
        // Nothing happens with an empty name; otherwise the old name is removed first, so a
        // renamed operator does not leave a duplicate behind.
        btnSave.setOnClickListener(v -> {
            if (!etOperator.getText().toString().equals("")) {
                database.removeOperator(operator);
                database.updateOperator(etOperator.getText().toString(), etExtension.getText().toString(),
                        etEmail.getText().toString());
                showManager(2, testData);
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Collects a new site and rejects empty or already existing names. origin decides where the
     * flow goes next: 0 returns to the sites tab on both save and cancel. Any other value only
     * dismisses on cancel and continues into testSetup(true, ...) after save, as the files tab's
     * new-test button uses it.
     */
    void addTestSite(final int origin, final TestData testData) {
        final TextView txtSite, txtContact, txtAddress, txtCity, txtState, txtZip, txtPhone, txtFax;

        final Dialog d = new Dialog(activity, R.style.MyThemeCompat);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.dialog_site);

        if (d.getWindow() != null) {
            d.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        TextView dlgTitle = d.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.site_new);
        ImageView dlgIcon = d.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(R.drawable.ic_new);

        txtSite = d.findViewById(R.id.txt_site);
        txtContact = d.findViewById(R.id.txt_site_contact);
        txtAddress = d.findViewById(R.id.txt_site_address);
        txtCity = d.findViewById(R.id.txt_site_city);
        txtState = d.findViewById(R.id.txt_site_state);
        txtZip = d.findViewById(R.id.txt_site_zip);
        txtPhone = d.findViewById(R.id.txt_site_phone);
        txtFax = d.findViewById(R.id.txt_site_fax);

        // origin 0: opened from the sites tab, go back to it when done
        View.OnClickListener listener = v -> {
            // For any other origin, cancelling only closes this dialog without reopening the
            // manager.
            if (origin == 0) {
                showManager(1, testData);
            }
            d.dismiss();
        };
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
        d.findViewById(R.id.btn_site_cancel).setOnClickListener(listener);

        final Button btnSave = d.findViewById(R.id.btn_site_save);
        // The name is the only required field; empty names are ignored and duplicates raise an
        // alert while the dialog stays open.
        btnSave.setOnClickListener(v -> {
            String name = txtSite.getText().toString();
            if ("".equals(name)) {
                return;
            }
            if (database.testsiteExists(name)) {
                alert(R.string.site_name_alredy_exists);
                return;
            }
            database.addSite(txtSite.getText().toString(), txtContact.getText().toString(), txtAddress.getText().toString(),
                    txtCity.getText().toString(), txtState.getText().toString(), txtZip.getText().toString(),
                    txtPhone.getText().toString(), txtFax.getText().toString());
            if (origin == 0) {
                showManager(1, testData);
            } else {
                testSetup(true, testData);
            }
            d.dismiss();
        });
        txtSite.requestFocus();
        d.show();
    }

    /**
     * Loads the company record as seven strings, read in the order name, address, city, state,
     * zip, phone and fax, and saves them back in the same order. When the record is null the
     * fields keep whatever the layout holds.
     */
    private void tabCompany() {
        String[] Cp = database.getCompany();
        TextView txtCP = dialogManager.findViewById(R.id.txt_company), txtAddressCP = dialogManager.findViewById(R.id.txt_address),
                txtCityCP = dialogManager.findViewById(R.id.txt_city), txtStateCP = dialogManager.findViewById(R.id.txt_state),
                txtZipCP = dialogManager.findViewById(R.id.txt_zip), txtPhoneCP = dialogManager.findViewById(R.id.txt_phone),
                txtFaxCP = dialogManager.findViewById(R.id.txt_fax);

        Button btnSave = dialogManager.findViewById(R.id.btn_firm_save),
                btnClean = dialogManager.findViewById(R.id.btn_firm_clean);

        if (Cp != null) {
            txtCP.setText(Cp[0]);
            txtAddressCP.setText(Cp[1]);
            txtCityCP.setText(Cp[2]);
            txtStateCP.setText(Cp[3]);
            txtZipCP.setText(Cp[4]);
            txtPhoneCP.setText(Cp[5]);
            txtFaxCP.setText(Cp[6]);
        }

        btnSave.setOnClickListener(v -> {
            database.updateCompany(txtCP.getText().toString(), txtAddressCP.getText().toString(),
                    txtCityCP.getText().toString(), txtStateCP.getText().toString(), txtZipCP.getText().toString(),
                    txtPhoneCP.getText().toString(), txtFaxCP.getText().toString());
            dialogManager.dismiss();
        });

        // Clean only blanks the fields on screen; nothing is stored until save is pressed.
        btnClean.setOnClickListener(v -> {
            txtCP.setText("");
            txtAddressCP.setText("");
            txtCityCP.setText("");
            txtStateCP.setText("");
            txtZipCP.setText("");
            txtPhoneCP.setText("");
            txtFaxCP.setText("");
        });
    }

    /**
     * Starts a new test by picking an operator (default first, by the database ordering), a site
     * and an object name. Save needs a site and a non-empty object name and passes all three to
     * the parent. With showMenu true, cancel returns to the saved-files tab.
     */
    void testSetup(boolean showMenu, final TestData testData) {
        Button btnSave;
        Spinner spnrOperator;
        Spinner spnrSites;
        TextView txtObjectName;
        final Dialog d = uGetDialog(activity, R.layout.dialog_test_setup, R.string.test_setup, R.drawable.ic_new);
        spnrOperator = d.findViewById(R.id.spinner_operator);
        spnrSites = d.findViewById(R.id.spinner_sites);
        txtObjectName = d.findViewById(R.id.txt_object_name);

        String[] operatorArray = database.getOperatorsOrderByDefault();
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, operatorArray);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrOperator.setAdapter(adapterSpinner);
        List<String> sitesArray = database.getSites();
        adapterSpinner = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, sitesArray);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrSites.setAdapter(adapterSpinner);

        // The dialog is dismissed before the manager opens, so the manager is not layered over the
        // closing setup dialog.
        View.OnClickListener listener = v -> {
            d.dismiss();
            if (showMenu) {
                showManager(0, testData);
            }
        };
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
        d.findViewById(R.id.btn_cancel).setOnClickListener(listener);

        btnSave = d.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> {
            String selSite = String.valueOf(spnrSites.getSelectedItem());
            String selOperator = String.valueOf(spnrOperator.getSelectedItem());
            String object = txtObjectName.getText().toString();
            // The operator is not required here; only the site and the object name are checked.
            if (selSite.equals("") || object.equals("")) {
                return;
            }
            parent.savedFile(selSite, object, selOperator);
            d.dismiss();
        });
        d.show();
    }

    /**
     * Edits a stored site whose name is locked. The seven details are read as contact, address,
     * city, state, zip, phone and fax. Save replaces the record by removing it and adding it
     * again, and both save and cancel reopen the sites tab.
     */
    private void createSiteDetailsDialog(final String selectedSite, final TestData testData) {
        final String siteName = selectedSite;
        final Dialog d = new Dialog(activity, R.style.MyThemeCompat);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);

        d.setContentView(R.layout.dialog_site);
        if (d.getWindow() != null) {
            d.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        TextView dlgTitle = d.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.site_edit);
        ImageView dlgIcon = d.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(R.drawable.ic_edit);

        TextView lblRequired = d.findViewById(R.id.lbl_required),
                txtTestsite = d.findViewById(R.id.txt_site),
                txtContact2 = d.findViewById(R.id.txt_site_contact),
                txtAddress2 = d.findViewById(R.id.txt_site_address),
                txtCity2 = d.findViewById(R.id.txt_site_city),
                txtState2 = d.findViewById(R.id.txt_site_state),
                txtZip2 = d.findViewById(R.id.txt_site_zip),
                txtPhone2 = d.findViewById(R.id.txt_site_phone),
                txtFax2 = d.findViewById(R.id.txt_site_fax);

        lblRequired.setVisibility(View.GONE);
        // The site name is made read-only as in updateTestsiteDetails, so the remove-then-add on
        // save keeps the same key.
        txtTestsite.setKeyListener(null);
        txtTestsite.setClickable(false);
        txtTestsite.setEnabled(false);
        txtTestsite.setTextColor(0x66FFFFFF);
        String[] siteDetails = database.getSiteDetails(siteName);
        txtTestsite.setText(siteName);
        txtContact2.setText(siteDetails[0]);
        txtAddress2.setText(siteDetails[1]);
        txtCity2.setText(siteDetails[2]);
        txtState2.setText(siteDetails[3]);
        txtZip2.setText(siteDetails[4]);
        txtPhone2.setText(siteDetails[5]);
        txtFax2.setText(siteDetails[6]);

        View.OnClickListener listener = v -> {
            showManager(1, testData);
            d.dismiss();
        };
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(listener);
        d.findViewById(R.id.btn_site_cancel).setOnClickListener(listener);

        final Button btnSave = d.findViewById(R.id.btn_site_save);
        btnSave.setOnClickListener(v -> {
            String name = txtTestsite.getText().toString();
            if ("".equals(name)) {
                return;
            }
            // The record is removed under the original name before the rewrite, so addSite does
            // not meet an existing record with the same name.
            database.removeSite(siteName);
            database.addSite(txtTestsite.getText().toString(), txtContact2.getText().toString(), txtAddress2.getText().toString(),
                    txtCity2.getText().toString(), txtState2.getText().toString(), txtZip2.getText().toString(),
                    txtPhone2.getText().toString(), txtFax2.getText().toString());
            showManager(1, testData);
            d.dismiss();
        });
        d.show();
    }

    /**
     * Adds one tab whose indicator is inflated from tab_indicator, with the label upper-cased in
     * the default locale. The content view id also forms the tab tag, for example "tab_" plus the
     * id of the sites layout.
     */
    private void setTabs(Activity act, int id, int label, int icon, TabHost host) {
        String t = act.getResources().getString(label);
        View view = LayoutInflater.from(act).inflate(R.layout.tab_indicator, host.getTabWidget(), false);
        ((TextView) view.findViewById(R.id.tab_title)).setText(t.toUpperCase(Locale.getDefault()));
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(icon);

        // The tags only need to differ between tabs; showManager switches on the tab index, not
        // the tag.
        TabHost.TabSpec spec = host.newTabSpec("tab_" + id);
        spec.setIndicator(view);
        spec.setContent(id);
        host.addTab(spec);
    }

    /**
     * Shows a warning built from a string resource. It reuses the yes/no layout, hides the yes
     * button and relabels no as close, so the only action is to dismiss.
     */
    public void alert(final int msg) {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.dialog_yes_no);

        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = d.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.warning);
        ImageView dlgIcon = d.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(R.drawable.ic_warning);

        TextView txtMsg = d.findViewById(R.id.message);
        txtMsg.setText(msg);
        Button btn;
        btn = d.findViewById(R.id.btn_no);
        btn.setText(R.string.close);
        final Button btnYesDelete1 = d.findViewById(R.id.btn_yes);

        btn.setOnClickListener(view -> d.dismiss());
        d.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d.dismiss());

        btnYesDelete1.setVisibility(View.GONE);

        d.show();
    }

    /**
     * Same warning dialog as alert(int), but for text that is already built.
     */
    public void alert(final String msg) {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        d.setContentView(R.layout.dialog_yes_no);

        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = d.findViewById(R.id.dlg_title);
        dlgTitle.setText(R.string.warning);
        ImageView dlgIcon = d.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(R.drawable.ic_warning);

        TextView txtMsg = d.findViewById(R.id.message);
        txtMsg.setText(msg);
        Button btn;
        btn = d.findViewById(R.id.btn_no);
        btn.setText(R.string.close);
        final Button btnYesDelete1 = d.findViewById(R.id.btn_yes);

        btn.setOnClickListener(view -> d.dismiss());

        d.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> d.dismiss());

        btnYesDelete1.setVisibility(View.GONE);

        d.show();
    }

    /**
     * Builds a full-screen dialog in the app theme with the given layout, title and icon and
     * returns it unshown, so callers can wire buttons first. The layout must contain dlg_title and
     * dlg_icon.
     */
    private Dialog uGetDialogFull(Activity act, int layout, int title, int icon) {
        Dialog dlg = new Dialog(act, R.style.MyThemeCompat);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(layout);

        if (dlg.getWindow() != null) {
            dlg.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            dlg.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        TextView dlgTitle = dlg.findViewById(R.id.dlg_title);
        dlgTitle.setText(title);
        ImageView dlgIcon = dlg.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(icon);

        return dlg;
    }

    /**
     * Builds a compact dialog with a transparent window background instead of the full-screen
     * theme; the layout must also contain dlg_title and dlg_icon.
     */
    private Dialog uGetDialog(Activity act, int layout, int title, int icon) {
        Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(layout);

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = dlg.findViewById(R.id.dlg_title);
        dlgTitle.setText(title);
        ImageView dlgIcon = dlg.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(icon);

        return dlg;
    }

    /**
     * Builds an unshown confirmation dialog. Callers must wire btn_yes, btn_no and btn_close_dlg
     * themselves, because none of them has a listener yet.
     */
    private Dialog uGetDialogYesNo(Activity act, int title, int icon, int message) {
        Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dialog_yes_no);

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        TextView dlgTitle = dlg.findViewById(R.id.dlg_title);
        dlgTitle.setText(title);
        ImageView dlgIcon = dlg.findViewById(R.id.dlg_icon);
        dlgIcon.setImageResource(icon);
        TextView m = dlg.findViewById(R.id.message);
        m.setText(message);

        return dlg;
    }

    /**
     * Observer callback for the shared selections; it keeps the manager's buttons in line with
     * what is selected and what is loaded. Because all tabs live in one dialog layout, a change of
     * selectedTestSite reaches the buttons of both the files tab and the sites tab.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Notifications from fileLoaded, and from anything else that is not a StringObservable,
        // stop here.
        if (!(o instanceof StringObservable)) {
            return;
        }
        // Before the first showManager call there are no buttons to update.
        if (dialogManager == null) {
            return;
        }
        // An empty selection disables every action that needs a target and leaves new enabled. A
        // non-empty one enables them all.
        if (o instanceof StringObservable && ((StringObservable) o).ID == selectedTestSite.ID) {
            if (((StringObservable) o).get().equals("")) {
                dialogManager.findViewById(R.id.btn_delete).setEnabled(false);
                dialogManager.findViewById(R.id.btn_load).setEnabled(false);
                dialogManager.findViewById(R.id.btn_email).setEnabled(false);
                dialogManager.findViewById(R.id.btn_new).setEnabled(true);
                dialogManager.findViewById(R.id.btn_site_delete).setEnabled(false);
                dialogManager.findViewById(R.id.btn_sites_edit).setEnabled(false);
            } else {
                dialogManager.findViewById(R.id.btn_delete).setEnabled(true);
                dialogManager.findViewById(R.id.btn_load).setEnabled(true);
                dialogManager.findViewById(R.id.btn_email).setEnabled(true);
                dialogManager.findViewById(R.id.btn_new).setEnabled(true);
                // Choosing the already loaded file swaps load for close. For example, selecting
                // "siteA_1" while it is loaded shows close, and selecting any other file shows
                // load.
                if (((StringObservable) o).get().equals(loadedTestSite.get())) {
                    dialogManager.findViewById(R.id.btn_load).setVisibility(View.GONE);
                    dialogManager.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                } else {
                    dialogManager.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
                    dialogManager.findViewById(R.id.btn_close).setVisibility(View.GONE);
                }
                dialogManager.findViewById(R.id.btn_site_delete).setEnabled(true);
                dialogManager.findViewById(R.id.btn_sites_edit).setEnabled(true);
            }
        } else if (o instanceof StringObservable && ((StringObservable) o).ID == loadedTestSite.ID) {
            // An empty loaded value means no file is open, so load is offered; otherwise close is.
            if (((StringObservable) o).get().equals("")) {
                dialogManager.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
                dialogManager.findViewById(R.id.btn_close).setVisibility(View.GONE);
            } else {
                dialogManager.findViewById(R.id.btn_load).setVisibility(View.GONE);
                dialogManager.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
            }
        } else if (o instanceof StringObservable && ((StringObservable) o).ID == selectedOperator.ID) {
            // The operator edit button simply follows whether an operator name is selected.
            if (((StringObservable) o).get().equals("")) {
                if (dialogManager != null) {
                    dialogManager.findViewById(R.id.btn_operator_edit).setEnabled(false);
                }
            } else {
                if (dialogManager != null) {
                    dialogManager.findViewById(R.id.btn_operator_edit).setEnabled(true);
                }
            }
        }
    }
}
