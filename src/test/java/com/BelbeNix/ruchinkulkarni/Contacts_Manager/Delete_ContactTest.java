/*
 * Checks the Delete_Contact screen under Robolectric: each test fills the in-memory contacts
 * provider through the resolver, opens the activity, picks a search option, types into the field
 * and clicks search, then reads the list as "[x] " or "[ ] " plus row text. AsyncTask work is held
 * on a paused executor, so search() has to run it and then idle the main looper before any view is
 * read. contacts() reads the provider back directly, so the tests can see what a deletion actually
 * removed.
 */
package com.BelbeNix.ruchinkulkarni.Contacts_Manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.ContactsProvider;
import phone.Launcher;

@RunWith(RobolectricTestRunner.class)
public class Delete_ContactTest {

    /**
     * Queued AsyncTask work runs only when runAll is called, so each test decides when a search
     * finishes.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ContentResolver cr;
    private Delete_Contact activity;

    @Before
    public void setUp() {
        // The executor override and a new, empty provider are set before any activity opens, so
        // every test starts with no contacts and no tasks running by themselves.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ContactsProvider.register();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void open() {
        activity = Robolectric.buildActivity(Delete_Contact.class).setup().get();
        // Runs main-thread work the activity posted while being set up, so views are settled
        // before the test reads them.
        shadowOf(getMainLooper()).idle();
    }

    private void choose(int option) {
        ((Spinner) activity.findViewById(R.id.options)).setSelection(option);
        // Idling lets the activity react to the new spinner choice before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.parameter)).setText(text);
        activity.findViewById(R.id.search_button).performClick();
        // The background query runs first, then idling delivers its results to the list; reading
        // before both would show the old list.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private List<String> rows() {
        return Launcher.rows((ListView) activity.findViewById(R.id.listView1));
    }

    private String text2() {
        return ((TextView) activity.findViewById(R.id.text2)).getText().toString();
    }

    /** Each contact with its numbers, as the provider holds them. */
    static List<String> contacts(ContentResolver cr) {
        // Builds one string per contact: the display name, then each number in its stored form
        // after a single space, for example "Ben 98765-43210", or just "Yoda" for a contact with
        // no number.
        List<String> contacts = new ArrayList<>();
        try (Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            while (cur.moveToNext()) {
                StringBuilder contact = new StringBuilder(
                        cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                // Phone rows are looked up one contact at a time, passing that contact's _ID as
                // the argument of the CONTACT_ID filter.
                try (Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))}, null)) {
                    while (pCur.moveToNext()) {
                        contact.append(' ').append(pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    }
                }
                contacts.add(contact.toString());
            }
        }
        return contacts;
    }

    @Test
    public void secondOptionTurnsTheFieldIntoAPhoneNumberField() {
        open();
        // Option 1 is search by number.
        choose(1);
        EditText parameter = activity.findViewById(R.id.parameter);
        assertEquals(InputType.TYPE_CLASS_PHONE, parameter.getInputType());
        assertEquals("Ex: 9876543210", parameter.getHint().toString());
    }

    @Test
    public void findByNameListsEachContactHoldingThePartInAnyCase() {
        ContactsProvider.addContact(cr, "Luke Skywalker", "98765 43210", "555-0100");
        ContactsProvider.addContact(cr, "Anakin Skywalker");
        ContactsProvider.addContact(cr, "Leia Organa", "555-0101");
        open();
        // "SKY" matches both Skywalkers whatever their case, but not Leia; no row is ticked,
        // numbers are joined by a newline and eight spaces, and Anakin, who has no number, shows
        // only "Ph: ".
        search("SKY");
        assertEquals("Select contacts to be deleted", text2());
        assertEquals(Arrays.asList(
                "[ ] Luke Skywalker\nPh: 98765 43210\n        555-0100\n        ",
                "[ ] Anakin Skywalker\nPh: "), rows());

        // A search with no result replaces the earlier list, leaving it empty, and hides the
        // delete button.
        search("Vader");
        assertEquals("No search results", text2());
        assertEquals(View.GONE, activity.findViewById(R.id.delete_button).getVisibility());
        assertEquals(0, rows().size());
    }

    @Test
    public void findByNumberIgnoresSpacesAndDashesAndMarksPartialMatches() {
        ContactsProvider.addContact(cr, "Luke", "98765-43210");
        ContactsProvider.addContact(cr, "Leia", "43210");
        ContactsProvider.addContact(cr, "Han", "555 0100");
        ContactsProvider.addContact(cr, "Chewie");
        open();
        choose(1);
        // Spaces and dashes are dropped on both sides, so the query becomes 9876543210: Luke's
        // "98765-43210" matches exactly and is ticked, Leia's 43210 is listed unticked with
        // "(partial match)", and Han and Chewie are left out.
        search("98765 432-10");
        assertEquals(Arrays.asList(
                "[x] Luke\nPh: 9876543210\n     ",
                "[ ] Leia\nPh: 43210\n     (partial match)"), rows());
    }

    @Test
    public void deleteRemovesTheTickedResultsOnly() {
        ContactsProvider.addContact(cr, "Luke", "9876543210");
        ContactsProvider.addContact(cr, "Leia", "98765 43210");
        ContactsProvider.addContact(cr, "Ben", "98765-43210");
        ContactsProvider.addContact(cr, "Han", "43210");
        open();
        choose(1);
        // Luke, Leia and Ben match exactly and start ticked, while Han is a partial match and
        // starts unticked.
        search("9876543210");
        ListView list = activity.findViewById(R.id.listView1);
        // Row 2 is Ben; clicking its checkbox unticks him, so only Luke and Leia are ticked when
        // delete runs.
        list.getAdapter().getView(2, null, list).findViewById(R.id.checkbox).performClick();

        activity.findViewById(R.id.delete_button).performClick();
        assertEquals("The selected contacts have been deleted", ShadowToast.getTextOfLatestToast());
        // Ben and Han remain, with their numbers still in the form they were stored in.
        assertEquals(Arrays.asList("Ben 98765-43210", "Han 43210"), contacts(cr));
        // The remaining results stay on screen, with Ben now unticked.
        assertEquals(Arrays.asList(
                "[ ] Ben\nPh: 9876543210\n     ",
                "[ ] Han\nPh: 43210\n     (partial match)"), rows());

        // With nothing ticked, a second delete only shows a toast and removes nothing.
        activity.findViewById(R.id.delete_button).performClick();
        assertEquals("No contacts have been selected", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Ben 98765-43210", "Han 43210"), contacts(cr));
    }
}
