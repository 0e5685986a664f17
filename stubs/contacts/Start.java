package contacts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.quavarix.recentcontacts.MainActivity;
import com.quavarix.recentcontacts.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the phone's part under Robolectric, the Android host here. It registers the
 * Contacts Provider stand-in, fills it from stubs/contacts.txt (or the file that the system
 * property "contacts" names), runs MainActivity, and prints the rows that its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ContactsProvider provider = ContactsProvider.register();
        for (String row : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")))) {
            if (!row.isBlank()) {
                provider.add(row);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ListView list = activity.findViewById(R.id.lvContactsList);
        System.out.println("Recent Contacts shows " + list.getCount() + " contacts:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
