package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's Contacts Provider (authority com.android.contacts), which another app
 * serves on a phone: the contacts live in an in-memory SQLite table with the columns the app reads.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a new, empty stand-in with Robolectric for the contacts authority. */
    public static ContactsProvider register() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds one contact given as "id,display name,has phone number (0 or 1)". */
    public void add(String row) {
        String[] fields = row.split(",");
        ContentValues values = new ContentValues();
        values.put(Contacts._ID, Long.parseLong(fields[0].trim()));
        values.put(Contacts.DISPLAY_NAME, fields[1].trim());
        values.put(Contacts.HAS_PHONE_NUMBER, Integer.parseInt(fields[2].trim()));
        insert(Contacts.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.DISPLAY_NAME + " TEXT, " + Contacts.HAS_PHONE_NUMBER + " INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, db.insertOrThrow("contacts", null, values));
    }

    /** Deletes the contact that contacts/ID names. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("contacts", Contacts._ID + " = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no contact");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
