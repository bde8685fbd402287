/*
 * Checks Delete_Duplicates_Activity, which on opening groups phone rows that share a number once
 * separators are removed, and ticks every row of each group but the first. settle() runs the
 * paused background tasks and then idles the main looper. open() and click() both call it, so the
 * duplicate search or deletion has finished before rows or texts are read.
 */
package com.BelbeNix.ruchinkulkarni.Contacts_Manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.widget.ListView;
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

import java.util.Arrays;
import java.util.List;

import phone.ContactsProvider;
import phone.Launcher;

@RunWith(RobolectricTestRunner.class)
public class Delete_Duplicates_ActivityTest {

    /**
     * The message shown whenever at least one duplicates set exists.
     */
    private static final String MESSAGE =
            "Select the contacts you want to delete\nAll but one contact in every duplicates set has been preselected";

    private final PausedExecutorService background = new PausedExecutorService();
    private ContentResolver cr;
    private Delete_Duplicates_Activity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ContactsProvider.register();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void settle() {
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private void open() {
        activity = Robolectric.buildActivity(Delete_Duplicates_Activity.class).setup().get();
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private List<String> rows() {
        return Launcher.rows((ListView) activity.findViewById(R.id.listView1));
    }

    private String text2() {
        return ((TextView) activity.findViewById(R.id.text2)).getText().toString();
    }

    /**
     * 111 is shared by Luke and Leia and 222 by Leia and Han, so Leia sits in both sets, while
     * Chewie's 333 is unique and is never listed.
     */
    private void addLukeLeiaHanChewie() {
        ContactsProvider.addContact(cr, "Luke", "111");
        ContactsProvider.addContact(cr, "Leia", "111", "222");
        ContactsProvider.addContact(cr, "Han", "222");
        ContactsProvider.addContact(cr, "Chewie", "333");
    }

    @Test
    public void openingListsEachSharedNumberWithAllButTheFirstTicked() {
        addLukeLeiaHanChewie();
        open();
        assertEquals(MESSAGE, text2());
        // Rows come grouped by number, and within each group only the first row is left unticked.
        assertEquals(Arrays.asList("[ ] Luke\nPh: 111", "[x] Leia\nPh: 111",
                "[ ] Leia\nPh: 222", "[x] Han\nPh: 222"), rows());
    }

    @Test
    public void selectAllTicksEveryRowAndUnselectAllClearsThem() {
        addLukeLeiaHanChewie();
        open();
        click(R.id.select_all);
        assertEquals(Arrays.asList("[x] Luke\nPh: 111", "[x] Leia\nPh: 111",
                "[x] Leia\nPh: 222", "[x] Han\nPh: 222"), rows());
        // Unselect all clears every tick, including those that were preselected on opening.
        click(R.id.unselect_all);
        assertEquals(Arrays.asList("[ ] Luke\nPh: 111", "[ ] Leia\nPh: 111",
                "[ ] Leia\nPh: 222", "[ ] Han\nPh: 222"), rows());
    }

    @Test
    public void deleteSelectedRemovesTheTickedNumbersThenContactsLeftWithNone() {
        addLukeLeiaHanChewie();
        ContactsProvider.addContact(cr, "Yoda");
        open();
        // No settle here, so the deletion is still queued when the provider is first read.
        activity.findViewById(R.id.delete_selected_button).performClick();
        // The deletion waits for the background thread, so the click returns at once.
        assertEquals(Arrays.asList("Luke 111", "Leia 111 222", "Han 222", "Chewie 333", "Yoda"),
                Delete_ContactTest.contacts(cr));
        settle();
        assertEquals("Selected Contacts have been successfully deleted", ShadowToast.getTextOfLatestToast());
        // Leia's 111 row and Han's only row were ticked. Han has no number left and is removed,
        // Leia keeps 222, and Yoda, who never had a number, stays.
        assertEquals(Arrays.asList("Luke 111", "Leia 222", "Chewie 333", "Yoda"), Delete_ContactTest.contacts(cr));
        // The list is rebuilt after deleting, and no shared number is left.
        assertEquals("You have no duplicate contacts", text2());
        assertEquals(0, rows().size());
    }

    @Test
    public void refreshRebuildsTheListAfterAChangeOutsideTheScreen() {
        ContactsProvider.addContact(cr, "Luke", "111");
        open();
        assertEquals("You have no duplicate contacts", text2());
        // A contact added while the screen is open changes nothing until show_duplicates is
        // clicked.
        ContactsProvider.addContact(cr, "Leia", "111");
        click(R.id.show_duplicates);
        assertEquals(MESSAGE, text2());
        assertEquals(Arrays.asList("[ ] Luke\nPh: 111", "[x] Leia\nPh: 111"), rows());
    }

    @Test
    public void aNumberHeldThreeTimesInAnyFormatIsOneSet() {
        ContactsProvider.addContact(cr, "Luke", "98765 43210");
        ContactsProvider.addContact(cr, "Leia", "98765-43210");
        ContactsProvider.addContact(cr, "Han", "9876543210");
        open();
        // All three formats reduce to 9876543210, so they form a single set in which only Luke is
        // left unticked.
        assertEquals(Arrays.asList("[ ] Luke\nPh: 9876543210", "[x] Leia\nPh: 9876543210",
                "[x] Han\nPh: 9876543210"), rows());
    }
}
