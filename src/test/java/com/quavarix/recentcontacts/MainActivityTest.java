/*
 * Drives MainActivity under Robolectric against a ContactsProvider that is registered for the
 * contacts authority and filled with three contacts before each test. Most tests call launch
 * first, then act through click, which drains the paused main looper, and read the screen back
 * through rows, drawableOf and deleteButton. The tests cover list order and reloading, sorting,
 * the auto-collapsing menu, the number filter, the overlays with their outgoing intents, purge
 * mode and the order in which back undoes state.
 */
package com.quavarix.recentcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contacts.ContactsProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default order is by id, highest first, with each row rendered as "id - name".
     */
    private static final List<String> BY_ID = Arrays.asList("3 - Bob", "2 - Alice", "1 - Carol");

    private ContactsProvider provider;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Registering a fresh provider in each test starts it from an empty table; the rows give
        // Carol and Bob a phone number and Alice none.
        provider = ContactsProvider.register();
        for (String row : new String[]{"1,Carol,1", "2,Alice,0", "3,Bob,1"}) {
            provider.add(row);
        }
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; idle(0) then runs whatever
        // the activity posted to run immediately.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    private static void idle(int millis) {
        // Advances the paused main looper's clock by millis and runs each task that comes due, so
        // delayed UI work is reached deterministically.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click, so this also
        // proves that the view is wired.
        assertTrue(activity.findViewById(id).performClick());
        idle(0);
    }

    private List<String> rows() {
        ListView list = activity.findViewById(R.id.lvContactsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private int drawableOf(int id) {
        // Reports the drawable resource the image was created from, which is how the sort-icon
        // state is compared.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View deleteButton(int row) {
        // Takes the second child of the visible row at that index; this relies on the row layout
        // putting the delete button there.
        return ((ViewGroup) ((ListView) activity.findViewById(R.id.lvContactsList)).getChildAt(row)).getChildAt(1);
    }

    /** Opens the developer's note through the info overlay. */
    private void openNote() {
        click(R.id.btnInfo);
        click(R.id.btnDevNote);
    }

    @Test
    public void launchListsContactsHighestIdFirstAndReloadsOnResume() {
        launch();
        assertTrue(activity.getBaseContext() instanceof CalligraphyContextWrapper);
        assertEquals(BY_ID, rows());

        // Changes made after launch must show after pause and resume: Dave (4) joins at the top
        // and Alice (2) is gone, so the list is queried again on resume.
        provider.add("4,Dave,1");
        provider.delete(Uri.parse("content://com.android.contacts/contacts/2"), null, null);
        controller.pause().resume();
        assertEquals(Arrays.asList("4 - Dave", "3 - Bob", "1 - Carol"), rows());
    }

    @Test
    public void emptyAddressBookGivesEmptyList() {
        // Registering again puts an empty provider behind the authority before the activity
        // queries it.
        ContactsProvider.register();
        launch();
        assertTrue(rows().isEmpty());
    }

    @Test
    public void tappingRowViewsThatContact() {
        launch();
        ListView list = activity.findViewById(R.id.lvContactsList);
        // Under id order, position 1 is Alice with id 2, so the started view intent must point at
        // contact 2.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://com.android.contacts/contacts/2"), intent.getData());
    }

    @Test
    public void sortSwitchesBetweenIdAndNameAndBack() {
        launch();
        assertEquals(R.drawable.sort_id, drawableOf(R.id.ivCurrentSort));

        // Alphabetical order lists Alice, Bob, Carol; ivCurrentSort shows the active order, while
        // btnSort shows the order a tap switches to.
        click(R.id.btnSort);
        assertEquals(Arrays.asList("2 - Alice", "3 - Bob", "1 - Carol"), rows());
        assertEquals(R.drawable.sort_alpha, drawableOf(R.id.ivCurrentSort));
        assertEquals(R.drawable.sort_id, drawableOf(R.id.btnSort));

        click(R.id.btnSort);
        assertEquals(BY_ID, rows());
        assertEquals(R.drawable.sort_id, drawableOf(R.id.ivCurrentSort));
        assertEquals(R.drawable.sort_alpha, drawableOf(R.id.btnSort));
    }

    @Test
    public void menuStartsOpenClosesAfterOneSecondAndToggles() {
        launch();
        // All four menu items start visible, are hidden once one second passes on the looper, and
        // the menu button shows them again.
        int[] items = {R.id.btnInfo, R.id.btnDeleteMode, R.id.btnSort, R.id.btnSettings};
        for (int id : items) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        idle(1000);
        for (int id : items) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        click(R.id.btnMenu);
        for (int id : items) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void filterHidesContactsWithoutNumberUntilUnchecked() {
        launch();
        click(R.id.btnSettings);
        View checkBox = activity.findViewById(R.id.cbFilterNumOnly);

        // Alice has no phone number, so checking the box drops her and unchecking it restores id
        // order.
        checkBox.performClick();
        assertEquals(Arrays.asList("3 - Bob", "1 - Carol"), rows());
        checkBox.performClick();
        assertEquals(BY_ID, rows());

        ((ViewGroup) checkBox.getParent()).getChildAt(1).performClick();
        assertNull(activity.findViewById(R.id.cbFilterNumOnly));
    }

    @Test
    public void infoOpensClosesAndLeadsToNote() {
        launch();
        click(R.id.btnInfo);
        click(R.id.btnInfoOk);
        assertNull(activity.findViewById(R.id.btnInfoOk));

        // Opening the note from the info overlay replaces that overlay rather than stacking on top
        // of it.
        openNote();
        assertNull(activity.findViewById(R.id.btnInfoOk));
        assertNotNull(activity.findViewById(R.id.btnRateApp));
    }

    @Test
    public void noteOpensOnSecondFreshLaunchOnlyAndBlocksOtherOverlays() {
        launch();
        assertNull(activity.findViewById(R.id.btnNoteClose));
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Recreating from saved state is not a fresh launch, so the note does not appear there
        // either.
        assertNull(Robolectric.buildActivity(MainActivity.class).setup(saved).get().findViewById(R.id.btnNoteClose));

        // The second fresh launch in the same test shows the note, so the launch count outlives
        // each activity instance; while the note is up, the info button opens nothing.
        launch();
        assertNotNull(activity.findViewById(R.id.btnNoteClose));
        click(R.id.btnInfo);
        assertNull(activity.findViewById(R.id.btnInfoOk));
        click(R.id.btnNoteClose);
        assertNull(activity.findViewById(R.id.btnNoteClose));

        launch();
        assertNull(activity.findViewById(R.id.btnNoteClose));
    }

    @Test
    public void rateOpensStoreAppOrFallsBackToWebPage() {
        launch();
        openNote();
        click(R.id.btnRateApp);
        assertEquals(Uri.parse("market://details?id=com.quavarix.recentcontacts"), started().getData());

        Application app = RuntimeEnvironment.getApplication();
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.quavarix.recentcontacts"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checking on, starting an intent that no activity resolves fails; only the web URI
        // has a ResolveInfo, so the store attempt fails and the activity must fall back to the web
        // page.
        shadowOf(app).checkActivities(true);
        click(R.id.btnRateApp);
        assertEquals(web.getData(), started().getData());
    }

    @Test
    public void copyUrlPutsShareLinkOnClipboard() {
        launch();
        openNote();
        click(R.id.btnCpyUrl);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://link.example/recentcontacts", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void feedbackStartsEmailChooser() {
        launch();
        openNote();
        click(R.id.btnFeedback);
        // Feedback goes through a chooser that wraps a SENDTO intent; its mailto data and subject
        // are checked.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("developer@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals("Recent Contacts Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void donateOpensDonationPage() {
        launch();
        openNote();
        click(R.id.btnDonate);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
    }

    private AlertDialog confirmPurge() {
        // While purge mode is off, clicking the purge button must bring up a confirmation dialog
        // whose message is the purge_warning string and whose title contains the purge-mode label.
        click(R.id.btnDeleteMode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.purge_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                .getText().toString().contains("\uD83D\uDC80\uD83D\uDD25 Purge Mode"));
        return dialog;
    }

    @Test
    public void purgeModeConfirmsThenDeletesRowsUntilTurnedOff() {
        launch();
        ImageView purge = activity.findViewById(R.id.btnDeleteMode);

        // Declining leaves purge mode off: no toast appears and the row delete buttons stay
        // hidden.
        confirmPurge().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.GONE, deleteButton(0).getVisibility());

        // Confirming shows the toast, tints the purge icon red, hides the sort indicator and shows
        // a delete button on every row, the last included.
        confirmPurge().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals("!!PURGE MODE ON!!", ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), purge.getDrawable().getColorFilter());
        assertEquals(View.GONE, activity.findViewById(R.id.ivCurrentSort).getVisibility());
        assertEquals(View.VISIBLE, deleteButton(2).getVisibility());

        // Row 1 is Alice (id 2); deleting her must update both the list and the provider, which
        // then holds two contacts and none with id 2.
        deleteButton(1).performClick();
        idle(0);
        assertEquals(Arrays.asList("3 - Bob", "1 - Carol"), rows());
        assertEquals(2, provider.query(null, null, null, null, null).getCount());
        assertEquals(0, provider.query(null, null, "_id = ?", new String[]{"2"}, null).getCount());

        // While purge mode is on, the purge button turns it off directly, with no dialog.
        click(R.id.btnDeleteMode);
        assertEquals(View.GONE, deleteButton(0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCurrentSort).getVisibility());

        confirmPurge().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.pause().stop();
        assertEquals(View.GONE, deleteButton(0).getVisibility());
    }

    @Test
    public void backClosesOverlayThenPurgeModeThenScreen() {
        launch();
        confirmPurge().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.btnInfo);

        // The first back closes the open overlay and leaves purge mode on; the second turns purge
        // mode off without finishing; the third finishes the activity.
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.btnInfoOk));
        assertEquals(View.VISIBLE, deleteButton(0).getVisibility());
        activity.onBackPressed();
        idle(0);
        assertEquals(View.GONE, deleteButton(0).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
