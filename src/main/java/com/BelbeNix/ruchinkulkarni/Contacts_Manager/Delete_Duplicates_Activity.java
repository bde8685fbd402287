/*
 * Finds phone numbers that occur more than once across the device's contacts, lists every phone
 * row carrying such a number, and deletes the rows the user ticks. Numbers are compared after
 * stripping spaces and hyphens. Each LongOperation run first deletes the selected rows when the
 * flag field is 1, then rebuilds duplicate_list through create_duplicate_list; on completion it
 * resets the flag and calls Display_Function to rebind the list and buttons. Deletion removes
 * individual phone data rows, then removes whole contacts among those touched that have no number
 * left. In each rebuilt group the first row found is left unticked and the others are preselected.
 */
package com.BelbeNix.ruchinkulkarni.Contacts_Manager;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Delete_Duplicates_Activity extends AppCompatActivity {

    /**
     * Replaced with a new list by every create_duplicate_list call; the buttons, the adapter and
     * the delete step all read the current list.
     */
    ArrayList<id_phone_map> duplicate_list;
    private ProgressDialog progressDialog;
    /**
     * Set before each LongOperation starts so that onPreExecute shows a message matching the work
     * being done.
     */
    String progress_dialog_text;
    /**
     * 1 asks the next LongOperation to delete the selected rows before it rescans; onPostExecute
     * sets it back to 0 so that a refresh does not delete anything.
     */
    int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The scan starts as soon as the screen opens, and Display_Function runs only after it
        // finishes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete__duplicates_);
        progress_dialog_text = "Searching for duplicates... This may take a minute";
        new LongOperation().execute("");

    }

    /**
     * Called after each scan. It sets the header text, binds a new adapter and sets the listeners
     * of all four buttons again, so they always act on the newest duplicate_list and adapter.
     */
    public void Display_Function() {
        if (duplicate_list.size() == 0) {
            TextView textlabel = findViewById(R.id.text2);
            textlabel.setText("You have no duplicate contacts");
        } else {
            TextView textlabel = findViewById(R.id.text2);
            textlabel.setText("Select the contacts you want to delete\nAll but one contact in every duplicates set has been preselected");
        }
        // The adapter copies the item references, so its rows and duplicate_list share the same
        // id_phone_map objects and checkbox changes reach the delete step.
        final MyCustomAdapter dataAdapter = new MyCustomAdapter(getApplicationContext(), R.layout.checkbox_listview, duplicate_list);
        ListView listView = findViewById(R.id.listView1);

        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);
        Button show_duplicates = findViewById(R.id.show_duplicates);
        show_duplicates.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Refresh list of duplicates
                progress_dialog_text = "Refreshing list...";
                // Rescans without deleting, because flag is still 0 here.
                new LongOperation().execute("");

            }
        });
        Button delete_selected_button = findViewById(R.id.delete_selected_button);
        delete_selected_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("Blah", "pass1");
                progress_dialog_text = "Deleting selected contacts...";

                //Delete selected contacts: flag tells LongOperation to delete them in the
                // background before it rebuilds the duplicate list, so deleted numbers disappear
                // and the remaining groups are preselected again.
                Log.d("Blah","pass");
                // Set on the UI thread before execute, so doInBackground sees 1 and calls
                // deleteSelectedContacts before rebuilding the list.
                flag = 1;
                new LongOperation().execute("");
            }
        });
        Button select_all = findViewById(R.id.select_all);
        select_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changes the shared items directly, then notifies the adapter so the visible
                // checkboxes are redrawn from the new flags.
                for (int i = 0; i < duplicate_list.size(); i++) {
                    duplicate_list.get(i).setSelected(true);
                    dataAdapter.notifyDataSetChanged();
                }
            }
        });
        Button unselect_all = findViewById(R.id.unselect_all);
        unselect_all.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < duplicate_list.size(); i++) {
                    duplicate_list.get(i).setSelected(false);
                    dataAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Removes every contact whose id is in contact_ids and whose HAS_PHONE_NUMBER is now 0. It
     * must run after the phone rows are deleted, because it relies on the provider's updated flag.
     */
    public void delete_empty_contacts(HashSet<String> contact_ids) {
        //Delete contacts among contact_ids that have no phone number left
        ContentResolver cr = getContentResolver();
        // Scans all contacts and filters against the set in Java; the query has no selection.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                // Only contacts that lost a number in this deletion are queued, so contacts that
                // never had a number stay.
                if (contact_ids.contains(id) && Integer.parseInt(cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 0) {
                    // Deleting on RawContacts by CONTACT_ID removes every raw contact behind the
                    // aggregated contact.
                    ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                            .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id})
                            .build());
                }

            }
            // The batch is only applied when the contacts cursor had rows; an empty ops list
            // deletes nothing.
            try {
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            } catch (RemoteException e) {
                System.out.println(e.getStackTrace());
            } catch (OperationApplicationException e) {

            }
        }
        cur.close();
    }

    /**
     * Runs on LongOperation's worker thread. It deletes each selected phone row by its data _ID,
     * limited to the phone MIME type so that no other kind of data row with that id is touched,
     * and then clears out the contacts that were left with no number.
     */
    public void deleteSelectedContacts(ArrayList<id_phone_map> duplicate_list) {
        // Called from LongOperation's background thread, so the toast is shown on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), "Selected Contacts have been successfully deleted", Toast.LENGTH_SHORT).show();
            }
        });
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        HashSet<String> contact_ids = new HashSet<String>();
        for (int i = 0; i < duplicate_list.size(); i++) {
            if (duplicate_list.get(i).getSelected()) {
                // Collects the owning contact ids, at most once each because it is a set, so that
                // delete_empty_contacts checks only contacts that lost a number.
                contact_ids.add(duplicate_list.get(i).getContactId());
                // getId holds the Phone._ID stored by create_duplicate_list, which is the row's id
                // in the Data table.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{duplicate_list.get(i).getId(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                        .build());
            }
        }
        try {
            getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (RemoteException e) {
            System.out.println(e.getStackTrace());
        } catch (OperationApplicationException e) {
            System.out.println(e.getStackTrace());
        }
        // Must come after applyBatch so that HAS_PHONE_NUMBER already reflects the removed rows.
        delete_empty_contacts(contact_ids);
        Log.d("Blah", "pass6");
    }

    /**
     * Walks every contact with a phone number and records each phone row in phonemap. It indexes
     * the rows by normalized number in phone_indexes, and copies every number with two or more
     * rows into duplicate_list, grouped by number in the order each number first became a
     * duplicate.
     */
    public void create_duplicate_list() {
        ArrayList<id_phone_map> phonemap = new ArrayList<id_phone_map>();
        duplicate_list = new ArrayList<id_phone_map>();
        ArrayList<String> phone_list_track = new ArrayList<String>();
        // Maps each normalized number to the positions of its rows in phonemap.
        HashMap<String, ArrayList<Integer>> phone_indexes = new HashMap<String, ArrayList<Integer>>();
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() > 0) {
            int i = 0;
            // phone_list_track holds every duplicated phone number once, no matter how often it occurs
            while (cur.moveToNext()) {
                // Start of While loop for iterating through all contacts

                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // Contacts without a phone number are skipped before the per-contact phone query
                // is made.
                if (Integer.parseInt(cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        //For each phone number associated with the contact

                        String rid = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone._ID));
                        String ph = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Only spaces and hyphens are removed, so "98765 43210" and "98765-43210"
                        // group together while a form with a country prefix stays separate.
                        ph = ph.replace(" ", "").trim();
                        ph = ph.replace("-", "").trim();
                        id_phone_map temp = new id_phone_map();

                        // The id stored here is the phone data row id, which
                        // deleteSelectedContacts deletes by; the contact id is kept separately for
                        // the empty-contact cleanup.
                        temp.setId(rid);
                        temp.setContactId(id);
                        temp.setPh(ph);
                        temp.setName(name);
                        phonemap.add(temp);

                        //Storing the index of a phone number with a key of it's value in a Hashmap to filter out similar/duplicate phone no.s
                        if (!phone_indexes.containsKey(ph)) {
                            // The first occurrence of a number only opens its index list and does
                            // not mark it as duplicated.
                            ArrayList<Integer> temp1 = new ArrayList<Integer>(1);
                            temp1.add(i);
                            phone_indexes.put(ph, temp1);
                        } else {
                            phone_indexes.get(ph).add(i);

                            // The list reaches size 2 on the second occurrence, so the number is
                            // tracked then; a third occurrence makes the size 3 and adds nothing.
                            if (phone_indexes.get(ph).size() <= 2) {
                                //So that no duplicate phone numbers are stored on the track list, all such numbers are to be stored only once
                                phone_list_track.add(ph);
                            }

                        }

                        // i counts phone rows over all contacts, so the indexes kept in phone_indexes
                        // point into phonemap.
                        i++;
                    }
                    pCur.close();


                }

            }
            // m follows the position of the next item appended to duplicate_list, so that each
            // appended item can be flagged by index.
            int j, k, m;
            m = 0;
            ArrayList<Integer> index;
            // Numbers seen only once stay in phone_indexes but never reach duplicate_list.
            for (k = 0; k < phone_list_track.size(); k++) {
                // Every index recorded for the number is added, including its first occurrence.
                index = phone_indexes.get(phone_list_track.get(k));
                boolean flag = false;
                for (j = 0; j < index.size(); j++) {
                    //Accessing the duplicates by their index which was originally stored in the Hashmap and adding to array

                    duplicate_list.add(phonemap.get(index.get(j)));
                    // The first row of each group gets false and every later row true. For
                    // example, a number found at indexes 0, 3 and 5 gives one unticked row and two
                    // ticked rows, so one copy is kept by default.
                    duplicate_list.get(m).setSelected(flag);
                    m = m + 1;
                    flag = true;


                }
            }
        }
        cur.close();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_delete__duplicates_, menu);
            return true;
        }

    /**
     * Row adapter for the duplicates list; a checkbox click writes into the selected flag of the
     * item that deleteSelectedContacts later reads.
     */
    public class MyCustomAdapter extends ArrayAdapter<id_phone_map> {

        // Constructor
        private ArrayList<id_phone_map> duplicate_list = new ArrayList<id_phone_map>();

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<id_phone_map> duplicate_list) {

            super(context, textViewResourceId, duplicate_list);


            // Copies the item references into the adapter's own list, which getView reads; a
            // rescan shows new items only through the new adapter that Display_Function creates.
            this.duplicate_list.addAll(duplicate_list);

        }

        // View holder class to remember checkbox reference (avoids unnecessary lookups)
        private class ViewHolder {
            CheckBox checkbox;
            TextView text;
        }

        /**
         * Reuses inflated rows through the ViewHolder in the view tag, setting the click listener
         * only once per inflated view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.checkbox_listview, null);

                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.text);
                holder.checkbox = convertView.findViewById(R.id.checkbox);

                convertView.setTag(holder);

                // if checkbox is clicked, change the state of corresponding contact
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // Get the State of Checkbox
                        id_phone_map temp = (id_phone_map) cb.getTag();
                        // The tag is reset on every bind, so after recycling the click updates the
                        // item now shown in this row.
                        temp.setSelected(cb.isChecked());

                    }
                });
            } else
                holder = (ViewHolder) convertView.getTag();


            // Indexes the adapter's copied list, which holds the same objects as duplicate_list.
            id_phone_map temp = duplicate_list.get(position);

            holder.text.setText(temp.getName() + "\nPh: " + temp.getPh());
            // Restores the stored state on every bind, because a recycled checkbox would otherwise
            // show the previous item's tick.
            holder.checkbox.setChecked(temp.getSelected());
            holder.checkbox.setTag(temp);


            return convertView;

        }


    }

    /**
     * Runs the delete-and-rescan cycle: onPreExecute shows the dialog with progress_dialog_text,
     * doInBackground does the provider work on a worker thread, and onPostExecute rebinds the UI.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            // Deleting before the rescan means the rebuilt list no longer contains the removed
            // rows.
            if (flag == 1) {
                deleteSelectedContacts(duplicate_list);
            }
            create_duplicate_list();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Reset here on the UI thread after the work is done, so that the next refresh rescans
            // without deleting.
            flag = 0;
            progressDialog.dismiss();
            Display_Function();

        }

        @Override
        protected void onPreExecute() {
            // Empty title, so only the current progress_dialog_text is shown.
            progressDialog = ProgressDialog.show(Delete_Duplicates_Activity.this, "",
                    progress_dialog_text);


        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
