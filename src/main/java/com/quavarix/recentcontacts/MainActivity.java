/*
 * Shows the device's contacts in a list that can be sorted by newest ID or by name, filtered to
 * contacts with phone numbers, opened, or deleted one by one in a guarded purge mode. onResume and
 * every sort or filter change re-query the contacts provider into the shared ContactsContainer,
 * and the adapter redraws rows from its name list. Overlay panels are views added to the root
 * layout, one at a time, tracked by currentDialog and displayingDialog. The inPurgeMode flag
 * decides whether each row's delete button is shown, both in getView for new or reused rows and in
 * loops over the rows already on screen.
 */
package com.quavarix.recentcontacts;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavarix.recentcontacts.Model.ContactsContainer;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends Activity {

    RelativeLayout rootLayout;
    ListView contactsListView;
    /**
     * Holds names and IDs at matching positions, so a list row position is also the index used to
     * look up that row's contact ID.
     */
    ContactsContainer contacts = new ContactsContainer();

    ArrayAdapter<String> contactsAdaptor;

    private ImageView btnInfo;
    private ImageView btnPurge;
    private ImageView btnSort;
    private ImageView btnMenu;
    private ImageView btnSettings;
    private View filterDialog;
    private View infoDialog;
    private View currentDialog;
    /**
     * True while an overlay is attached to rootLayout; addDialog refuses a second overlay until
     * this is reset.
     */
    private boolean displayingDialog = false;
    private boolean inPurgeMode = false;
    private boolean filterNumOnly = false;
    /**
     * Starts true because the menu is open in the layout; the delayed click in onCreate then
     * closes it.
     */
    private boolean menuOpen = true;
    private static final int EMOJI_UNICODE_SKULL = 0x1F480;
    private static final int EMOJI_UNICODE_FLAME = 0x1F525;
    private static final int MENU_ANIMATION_DURATION = 100;
    /**
     * Created on the main thread, so posted runnables run on the UI thread.
     */
    private Handler mainHandler = new Handler();
    private LinearLayout menuContainer;
    private ImageView ivCurrentSort;

    /**
     * Each sort mode is a column name plus a direction, passed as the sortOrder argument of the
     * provider query. These constants are also case labels in buttonHandler.
     */
    private static final String SORT_MODE_ID_DSC = ContactsContract.Contacts._ID + " " + "DESC";
    private static final String SORT_MODE_ALPHA_ASC = ContactsContract.Contacts.DISPLAY_NAME + " " + "ASC";
    private String currentSortMode = SORT_MODE_ID_DSC;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        contactsListView = (ListView) findViewById(R.id.lvContactsList);
        rootLayout = (RelativeLayout) findViewById(R.id.rootContainer);
        btnMenu = (ImageView) findViewById(R.id.btnMenu);
        btnInfo = (ImageView) findViewById(R.id.btnInfo);
        btnPurge = (ImageView) findViewById(R.id.btnDeleteMode);
        btnSort = (ImageView) findViewById(R.id.btnSort);
        btnSettings = (ImageView) findViewById(R.id.btnSettings);
        ivCurrentSort = (ImageView) findViewById(R.id.ivCurrentSort);
        menuContainer = (LinearLayout) findViewById(R.id.menuContainer);

        //Animate Menu and Icons
        LayoutTransition lt = new LayoutTransition();
        lt.setDuration(MENU_ANIMATION_DURATION);
        menuContainer.setLayoutTransition(lt);

        btnSettings.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The adapter is given the list from getNamesList(); notifyDataSetChanged only shows later
        // changes made through contacts if they change this same list.
        contactsAdaptor = new ArrayAdapter<String>(this,
                R.layout.list_row, R.id.tvRowText, contacts.getNamesList())

        {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
        /* Inflates a new row view if null, or references a declared one. */
                ViewGroup view;
                if (convertView == null) {
                    view = (ViewGroup) getLayoutInflater().inflate(R.layout.list_row, parent, false);
                } else {
                    view = (ViewGroup) convertView;
                }

        /* Retrieves and sets the appropriate text to the row TextView. */
                ((TextView) view.getChildAt(0)).setText(getItem(position));

                // Row layout contract: child 0 is the name TextView and child 1 is the delete
                // button; the purge mode loops rely on the same order.
                View dltBtn = view.getChildAt(1);

                // Reused rows keep the visibility they had before, so it is set again on every
                // bind from the current inPurgeMode.
                dltBtn.setVisibility(inPurgeMode ? View.VISIBLE : View.GONE);

                // A new listener is set on each bind so a reused button deletes the position it
                // now shows, not the one it was first bound to.
                dltBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteContact(position);
                    }
                });

        /* Returns the newly inflated or referenced view. */
                return view;
            }
        };


        contactsListView.setAdapter(contactsAdaptor);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Builds the single-contact URI by appending the row's ID to the contacts content
                // URI, for example ID 42 gives CONTENT_URI/42.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contacts.getId(i) + "");

                Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                contactIntent.setData(uri);
                startActivity(contactIntent);
            }
        });

        // Posted with a 1000 ms delay.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Collapse the menu shortly after start.
                btnMenu.callOnClick();
            }
        }, 1000);


        // Only a fresh start counts as a run, not a recreate after rotation. First launch stores 1
        // and second launch stores 2 and shows the note; later launches never match 2 again.
        if (null == savedInstanceState ) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = prefs.edit();
            int numRun = prefs.getInt("numRun", 0);

            numRun++;

            if (numRun == 2) {
                View note = getLayoutInflater().inflate(R.layout.note_from_developer, rootLayout, false);
                addDialog(note);
            }

            editor.putInt("numRun", numRun);
            // commit() writes synchronously, so the count is saved before onCreate returns.
            editor.commit();
        }
    }

    /**
     * Deletes the contact from the provider first, then removes the same position from the
     * container so names and IDs stay aligned, then redraws the list.
     */
    private void deleteContact(int pos) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contacts.getId(pos) + "");
        ContentResolver cr = getContentResolver();
        cr.delete(uri, null, null);
        contacts.delete(pos);
        contactsAdaptor.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-queries on every resume so contacts changed in other apps, for example after viewing
        // one, show when returning.
        getContacts(currentSortMode);
    }

    private void getContacts(){
        getContacts(currentSortMode);
    }

    /**
     * Clears the container and refills it from a fresh provider query, using the filter flag and
     * the given order; projecting only the ID, name and phone flag keeps the cursor small.
     */
    private void getContacts(String sortOrder) {

        ContentResolver cr = getContentResolver();
        String[] proj = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};


        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, proj, null, null, sortOrder);

        contacts.clear();

        // On an empty result nothing is added, but the final notify still redraws the now-empty
        // list.
        if (c.getCount() > 0) {
            // Counts every cursor row, kept or skipped, starting at 1.
            int i = 1;
            while (c.moveToNext()) {

                //if an option is set to filter contacts that dont have numbers and it doesnt have a number dont bother
                if(!(c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) <= 0 && filterNumOnly)) {

                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    contacts.addContact(name, id);

                    // Redraws after each 50th cursor row when that row is kept, for example rows
                    // 50 and 100. Rows skipped by the filter still advance i, so a skipped 50th
                    // row gives no redraw.
                    if (i % 50 == 0) {
                        contactsAdaptor.notifyDataSetChanged();
                    }
                }
                i++;

            }
        }
        c.close();
        // Final redraw covers the rows added after the last multiple of 50.
        contactsAdaptor.notifyDataSetChanged();
    }

    /**
     * Dispatches by view ID, so each button and overlay control sharing this handler needs its own
     * case; unknown IDs fall through with no effect.
     */
    public void buttonHandler(View v) {
        switch (v.getId()) {
            case R.id.btnSort:
                //Change what kind of sort
                switch (currentSortMode) {
                    case (SORT_MODE_ALPHA_ASC):
                        currentSortMode = SORT_MODE_ID_DSC;
                        ivCurrentSort.setImageResource(R.drawable.sort_id);
                        btnSort.setImageResource(R.drawable.sort_alpha);
                        break;
                    case (SORT_MODE_ID_DSC):
                        currentSortMode = SORT_MODE_ALPHA_ASC;
                        ivCurrentSort.setImageResource(R.drawable.sort_alpha);
                        btnSort.setImageResource(R.drawable.sort_id);
                        break;
                }
                getContacts(currentSortMode);

                break;

            case (R.id.btnInfo):
                //Show info dialog
                if(infoDialog == null){
                    infoDialog = getLayoutInflater().inflate(R.layout.dialog_info, rootLayout, false);
                }
                addDialog(infoDialog);

                closeSlideMenu();

                break;
            case (R.id.btnDeleteMode):
                //Toggle delete mode

                if (inPurgeMode) {
                    stopPurgeMode();
                } else {

                    // Both code points lie above the 16-bit range, so Character.toChars returns a
                    // surrogate pair for each.
                    String skull = new String(Character.toChars(EMOJI_UNICODE_SKULL));
                    String flames = new String(Character.toChars(EMOJI_UNICODE_FLAME));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(skull + flames + " Purge Mode " + flames + skull)
                            .setMessage(getString(R.string.purge_warning))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startPurgeMode();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                    builder.show();

                }

                closeSlideMenu();
                break;
            case(R.id.btnSettings):
                // Inflated and wired once, so the checkbox listener is attached a single time and
                // its checked state survives reopening the panel.
                if(filterDialog == null) {
                    filterDialog = getLayoutInflater().inflate(R.layout.dialog_settings, rootLayout, false);

                    CheckBox cb = (CheckBox)filterDialog.findViewById(R.id.cbFilterNumOnly);

                    cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChekced) {
                            // Stores the new filter state before re-querying, because getContacts
                            // reads filterNumOnly during the loop.
                            filterNumOnly = isChekced;
                            getContacts();
                        }
                    });
                }

                addDialog(filterDialog);

                closeSlideMenu();
                break;
            case (R.id.btnMenu):
                //Toggle menu
                if (menuOpen) {
                    closeSlideMenu();
                } else {
                    openSlideMenu();
                }
                break;

            case (R.id.btnInfoOk):
                displayingDialog = false;
                // Removes the info panel directly rather than through clearDialog.
                rootLayout.removeView(infoDialog);
                break;

            case (R.id.btnDevNote):
                // Clears the current overlay first, since addDialog does nothing while another one
                // is showing.
                clearDialog();
                View note = getLayoutInflater().inflate(R.layout.note_from_developer, rootLayout, false);
                addDialog(note);
                break;
            case(R.id.btnNoteClose):
                clearDialog();
                break;
            case (R.id.btnRateApp):
                openAppStoreForRating();
                break;
            case (R.id.btnCpyUrl):
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("share url", "https://link.example/recentcontacts");
                clipboard.setPrimaryClip(clip);
                break;
            case(R.id.btnFeedback):
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","developer@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Recent Contacts Feedback");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;

            case (R.id.btnDonate):
                // Opens the donation page in whatever app handles ACTION_VIEW for web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/exampledeveloper"));
                startActivity(browserIntent);
                break;

        }

    }

    private void openSlideMenu() {
        menuOpen = true;
        btnInfo.setVisibility(View.VISIBLE);
        btnPurge.setVisibility(View.VISIBLE);
        btnSort.setVisibility(View.VISIBLE);
        btnSettings.setVisibility(View.VISIBLE);
        // A 90 degree rotation marks the open state, and closeSlideMenu returns it to 0; the
        // LayoutTransition animates the icons appearing.
        btnMenu.animate().rotation(90).setDuration(MENU_ANIMATION_DURATION);
    }

    private void closeSlideMenu() {
        menuOpen = false;
        btnInfo.setVisibility(View.GONE);
        btnPurge.setVisibility(View.GONE);
        btnSort.setVisibility(View.GONE);
        btnSettings.setVisibility(View.GONE);
        btnMenu.animate().rotation(0).setDuration(MENU_ANIMATION_DURATION);
    }

    /**
     * Sets inPurgeMode before the loop so rows on screen and rows bound later through getView
     * agree.
     */
    private void startPurgeMode() {
        btnPurge.getDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        Toast.makeText(this, "!!PURGE MODE ON!!", Toast.LENGTH_LONG).show();
        inPurgeMode = true;
        // The sort indicator is hidden only after the fade ends, so the fade stays visible.
        ivCurrentSort.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                ivCurrentSort.setVisibility(View.GONE);
            }
        });

        // Only rows on screen are children of the ListView; rows scrolled in later get their
        // button state from getView.
        for (int i = 0; i < contactsListView.getChildCount(); i++) {
            ViewGroup rowView = (ViewGroup) contactsListView.getChildAt(i);
            View dltBtn = rowView.getChildAt(1);
            dltBtn.setVisibility(inPurgeMode ? View.VISIBLE : View.GONE);
        }
    }

    private void stopPurgeMode() {
        inPurgeMode = false;
        btnPurge.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Made visible before fading in, since startPurgeMode left it GONE at alpha 0.
        ivCurrentSort.setVisibility(View.VISIBLE);
        ivCurrentSort.animate().alpha(1);
        for (int i = 0; i < contactsListView.getChildCount(); i++) {
            ViewGroup rowView = (ViewGroup) contactsListView.getChildAt(i);
            View dltBtn = rowView.getChildAt(1);
            dltBtn.setVisibility(inPurgeMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignores the request while an overlay is showing, so at most one overlay is attached at a
     * time.
     */
    private void addDialog(View dialog) {
        if(!displayingDialog){
            currentDialog = dialog;
            rootLayout.addView(currentDialog);
            displayingDialog = true;
        }
    }

    /**
     * Takes a View only so it matches a click-handler signature; the view is ignored.
     */
    public void clearDialog(View view){
        clearDialog();
    }

    /**
     * Does nothing when currentDialog is null, so calling it with no overlay is harmless.
     */
    private void clearDialog(){
        if(currentDialog != null){
            rootLayout.removeView(currentDialog);
            displayingDialog = false;
            currentDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an overlay, then leaves purge mode, and only then performs the default
        // back action.
        if(displayingDialog){
            clearDialog();
        }
        else if(inPurgeMode){
            stopPurgeMode();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen always turns purge mode off, so it is never still on after the app
        // comes back.
        stopPurgeMode();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper before the activity uses it, so
        // views inflated here go through that library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void openAppStoreForRating() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store page out of this app's back stack and open it as a separate
        // document in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
