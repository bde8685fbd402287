/*
 * Lets the user find contacts by name or by phone number and delete the chosen ones from the
 * device's contacts provider. The spinner sets options_position and the input mode of the text
 * field. The search button starts LongOperation, whose background step calls search and whose
 * completion passes the result list to Display_Function. Display_Function binds that list to a
 * MyCustomAdapter, where each row's checkbox writes into the item's selected flag. It also wires
 * the delete button to delete_contacts_function, which turns those flags into one batch of contact
 * deletes, after which the deleted rows are dropped from the same shared list.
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
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Delete_Contact extends AppCompatActivity {

    /**
     * Replaced by a new adapter on every search; the delete button's handler calls
     * notifyDataSetChanged on whichever adapter is current.
     */
    MyCustomAdapter dataAdapter;
    EditText parameter;
    private ProgressDialog progressDialog;
    /**
     * Spinner position that picks the search mode: 0 searches by name, 1 by phone number, and any
     * other value makes search return an empty list. LongOperation reads it when a search starts.
     */
    int options_position=0;
    /**
     * Only wires up views here; no search runs until the search button is pressed, and the spinner
     * listener also fires for the initial selection, so position 0 (name search) is configured at
     * start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete__contact);
        parameter = findViewById(R.id.parameter);

        Button search = findViewById(R.id.search_button);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the soft keyboard before the search starts, then hands the work to
                // LongOperation so the contact queries run off the UI thread.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                new LongOperation().execute("");
            }
        });
        // The spinner entries come from the delete_options array resource, and their order must
        // match the numbers tested in onItemSelected and in search.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delete_options,android.R.layout.simple_spinner_item);

// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner options = findViewById(R.id.options);
        options.setAdapter(adapter);
        options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored in the activity field so a later search uses the mode that is chosen now.
                options_position =options.getSelectedItemPosition();

                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                // Clearing the field keeps text typed for one mode from being searched under the
                // other, for example a name being used as a phone number.
                parameter.setText("");
                // Text input for names and phone input for numbers; positions other than 0 and 1
                // keep the previous input type and hint.
                if(options_position==0){
                    parameter.setInputType(InputType.TYPE_CLASS_TEXT);
                    parameter.setHint("Ex: Luke Skywalker");

                }
                else if(options_position==1){
                    parameter.setInputType(InputType.TYPE_CLASS_PHONE);
                    parameter.setHint("Ex: 9876543210");

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_delete__contact, menu);
        return true;
    }

    /**
     * Scans every contact and returns matches as id_phone_map items holding the contact id,
     * display name, joined phone numbers and an initial selected flag. It runs on LongOperation's
     * worker thread and is filtered in Java rather than through a query selection, so the cost
     * grows with the size of the address book. It opens one extra phone query for each contact it
     * checks.
     */
    ArrayList<id_phone_map> search(String parameter, int option){
        // Each result keeps the contact id from Contacts._ID, which delete_contacts_function later
        // uses to remove every raw contact behind that contact.
        ArrayList<id_phone_map> contact_list_internal  = new ArrayList<id_phone_map>(1); //List of the search results
        // Name search lowercases both sides, so the match ignores case.
        if(option==0) {
            //If the parameter searched is the person name
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            String s = parameter.toLowerCase();
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    String temp_name = name.toLowerCase();
                    // Matches in both directions: searching "luke" finds "Luke Skywalker", and
                    // searching "luke skywalker jr" also finds it because the query contains the
                    // name. An empty query is contained in every name, so it returns all contacts.
                    if (temp_name.equals(s) || temp_name.contains(s) || s.contains(temp_name)){
                        //Check whether the parameter searched for matches the name


                            id_phone_map temp = new id_phone_map();
                            String ph="";
                            // Gathers every phone number of the matched contact for display. Name
                            // matches are never preselected, so the user must tick them before
                            // deleting.
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            while (pCur.moveToNext()) {
                                String ph1 = pCur.getString(pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Each number is followed by a newline and padding so that extra
                                // numbers line up under the first one in the row text.
                                ph = ph + ph1+"\n        ";
                            }
                            pCur.close();
                            temp.setSelected(false);
                            temp.setName(name);
                            temp.setId(id);
                            temp.setPh(ph);
                            contact_list_internal.add(temp);//If a Search Result add to search result list




                    }
                }
            }
            cur.close();
        }
        else if (option ==1){
            //If the parameter searched is the phone number
            String s = parameter.replace(" ", "").trim();
            s = s.replace("-", "").trim();
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    int flag=0;



                    // Contacts without any phone number are skipped before the per-contact phone
                    // query is made.
                    if (Integer.parseInt(cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        String ph="";
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            String ph1 = pCur.getString(
                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Each stored number gets the same normalization as the query before
                            // it is compared.
                            ph1 = ph1.replace(" ", "").trim();
                            ph1 = ph1.replace("-", "").trim();
                            if(ph1.equals(s)){
                                // An exact match on any of the contact's numbers wins over a
                                // partial match on another.
                                flag=2;
                                //If full match i.e if entire phone number matches
                            }
                            else if(flag!=2 && (ph1.endsWith(s) || s.endsWith(ph1) || ph1.startsWith(s) || s.startsWith(ph1) || ph1.contains(s) || s.contains(ph1))){
                                // Any containment counts as partial. For example, query
                                // "9876543210" against stored "+91 98765 43210", which normalizes
                                // to "+919876543210", is not equal but the stored number ends with
                                // the query, so flag becomes 1 unless another number of the same
                                // contact already matched exactly.
                                flag=1;
                                //If partial match i.e if it is not a complete match but phone numbers are still similar
                            }

                            // The displayed numbers are the normalized forms, without spaces or
                            // hyphens.
                            ph = ph + ph1+"\n     ";
                        }
                        pCur.close();
                        // Flag 0 means no number matched, and the contact is left out of the
                        // results.
                        if(flag==1){
                            //Accept partial matches without preselecting them
                            id_phone_map temp = new id_phone_map();
                            temp.setSelected(false);
                            temp.setName(name);
                            temp.setId(id);
                            temp.setPh(ph+"(partial match)");
                            contact_list_internal.add(temp);
                        }
                        else if(flag==2){
                            //Accept full matches by preselecting them as ok to delete.
                            id_phone_map temp = new id_phone_map();
                            temp.setSelected(true);
                            temp.setName(name);
                            temp.setId(id);
                            temp.setPh(ph);
                            contact_list_internal.add(temp);
                        }

                    }
                }
            }
            cur.close();
        }
        // Items keep the order in which the contacts cursor returned them.
        return contact_list_internal;
    }
    /**
     * Rebuilds the result view for one search. It updates the header and the delete button's
     * visibility, binds a new adapter to contact_list, and replaces the delete handler so that it
     * works on this list.
     */
    public void Display_Function(final ArrayList<id_phone_map> contact_list){
        //Function that is supposed to display the contacts contained in the List 'contact_list' onto the UI along with other UI elements
        TextView text2 = findViewById(R.id.text2);
        Button delete = findViewById(R.id.delete_button);
        if(contact_list.size()>0){
            text2.setText("Select contacts to be deleted");
            delete.setVisibility(View.VISIBLE);
        }
        else{
            text2.setText("No search results");
            delete.setVisibility(View.GONE);
        }
        // The adapter is built on the same contact_list object, so removing items from the list
        // below changes what the ListView shows once the adapter is notified.
        dataAdapter = new MyCustomAdapter(getApplicationContext(),R.layout.checkbox_listview, contact_list);
        ListView listView = findViewById(R.id.listView1);

        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Deletes in the provider first. The loop below then drops the same selected items
                // from the list, because both steps read the same selected flags.
                delete_contacts_function(contact_list);
                // Removes selected items in place. Stepping i back after a removal re-checks the
                // element that shifted into slot i: for [A selected, B selected, C], removing A
                // moves B to index 0, i goes to -1 and then 0, and B is removed next.
                for(int i=0;i<contact_list.size();i++){
                    if(contact_list.get(i).getSelected()){
                        contact_list.remove(i);
                        i=i-1;

                    }

                }
                dataAdapter.notifyDataSetChanged();

            }
        });
    }
    /**
     * Builds one delete per selected item on RawContacts filtered by CONTACT_ID, which removes
     * every raw contact that makes up that aggregated contact, and sends them as a single batch.
     */
    public void delete_contacts_function(ArrayList<id_phone_map> contact_list){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        int flag=0;
        for (int i = 0; i < contact_list.size(); i++) {
            String id = contact_list.get(i).getId();
            if (contact_list.get(i).getSelected()) {
                //Check which contacts are selected
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id})
                        .build());
                // Records that at least one delete was queued; this chooses which toast is shown.
                flag=1;

            }
        }
        try {
            // The batch is applied even when ops is empty; with no operations it has nothing to
            // delete.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (RemoteException e) {
            System.out.println(e.getStackTrace());
        } catch (OperationApplicationException e) {

        }
        // The message depends only on whether any item was selected.
        if(flag==1){
            Toast.makeText(getApplicationContext(), "The selected contacts have been deleted",Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(getApplicationContext(), "No contacts have been selected",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row adapter that shows a checkbox and text for each id_phone_map and writes checkbox clicks
     * back into that item's selected flag.
     */
    public class MyCustomAdapter extends ArrayAdapter<id_phone_map> {

        // Constructor
        private ArrayList<id_phone_map> contact_list = new ArrayList<id_phone_map>();
        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<id_phone_map> contact_list) {

            super(context, textViewResourceId, contact_list);
            // Keeps its own copy of the item references, but getView reads through getItem, which
            // uses the list handed to the superclass constructor.
            this.contact_list.addAll(contact_list);



        }

        // View holder class to remember checkbox reference (avoids unnecessary lookups)
        private class ViewHolder {
            CheckBox checkbox;
            TextView text;
        }

        /**
         * Recycles row views through the ViewHolder stored in the view tag, so findViewById and
         * the click listener setup happen once per inflated row, not once per bind.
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
                        // The checkbox tag holds the item currently bound to this row, so a
                        // recycled row updates the right contact rather than the one it showed
                        // first.
                        id_phone_map temp = (id_phone_map) cb.getTag();
                        temp.setSelected(cb.isChecked());

                    }
                });
            }
            else
                holder = (ViewHolder) convertView.getTag();


            // read from the backing list so removed contacts disappear after notifyDataSetChanged
            id_phone_map temp = getItem(position);

            // Name on the first line, then the joined numbers after "Ph: ".
            holder.text.setText(temp.getName()+"\nPh: "+temp.getPh());

            // Restores the stored state on every bind, because a recycled checkbox would otherwise
            // show the previous item's tick.
            holder.checkbox.setChecked(temp.getSelected());
            holder.checkbox.setTag(temp);

            return convertView;

        }


    }
    /**
     * Runs one search: onPreExecute shows the progress dialog on the UI thread, doInBackground
     * runs search on a worker thread, and onPostExecute shows the results and closes the dialog.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        ArrayList<id_phone_map> contact_list = new ArrayList<id_phone_map>();
        @Override
        protected String doInBackground(String... params) {
            Log.d("blah", "Pass 2");
            // Reads the query text and the mode at the moment the task runs; the result is kept in
            // a field so that onPostExecute can pass it on.
            contact_list = search(parameter.getText().toString(),options_position);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("blah", "Pass 3");
            //After the Search results have been compiled
            Display_Function(contact_list);
            // The dialog opened in onPreExecute is stored in an activity field; a later search
            // opens a new one and replaces that reference.
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            // Empty title, so only the message is shown while the search runs.
            progressDialog = ProgressDialog.show(Delete_Contact.this, "",
                    "Finding contacts...");
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
}
