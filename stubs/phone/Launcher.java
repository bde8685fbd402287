/*
 * The start: stands in for the phone's launcher, which Robolectric lacks. Not run by the plain
 * test command; the README's start command runs it as
 *   mvn -q test -Dtest=Launcher -Dactivity=Delete_Duplicates_Activity -Dcontacts=stubs/contacts.txt
 * It registers the contacts provider stand-in, fills it from the contacts file (one contact a
 * line: the name, then its numbers, split by commas), starts the named activity through the
 * manifest's launcher entries, lets its background search finish and prints what the screen shows.
 */
package phone;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.BelbeNix.ruchinkulkarni.Contacts_Manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        ContactsProvider.register();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts")))) {
            if (line.isBlank()) continue;
            String[] fields = line.split(",");
            String[] numbers = Arrays.stream(fields).skip(1).map(String::trim).toArray(String[]::new);
            ContactsProvider.addContact(cr, fields[0].trim(), numbers);
        }

        String activity = System.getProperty("activity");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launch, 0)) {
            if (entry.activityInfo.name.endsWith("." + activity)) {
                PausedExecutorService background = new PausedExecutorService();
                ShadowPausedAsyncTask.overrideExecutor(background);
                Class<? extends Activity> type =
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(type,
                        launch.setClassName(context, entry.activityInfo.name)).setup().get();
                background.runAll();
                shadowOf(getMainLooper()).idle();
                System.out.println("== " + screen.getTitle() + " ==");
                print(screen.findViewById(android.R.id.content));
                return;
            }
        }
        throw new IllegalArgumentException("No launcher entry for activity " + activity);
    }

    /** Each list row as it shows: its checkbox, [x] ticked or [ ] not, then its text. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean ticked = ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            rows.add((ticked ? "[x] " : "[ ] ") + ((TextView) row.findViewById(R.id.text)).getText());
        }
        return rows;
    }

    /** Prints each shown text, field, button and list row below the view, in screen order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            rows((ListView) view).forEach(System.out::println);
        } else if (view instanceof Spinner) {
            System.out.println("<" + ((Spinner) view).getSelectedItem() + " v>");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[_" + (field.length() > 0 ? field.getText() : field.getHint()) + "_]");
        } else if (view instanceof Button) {
            System.out.println("(" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
