/*
 * Stand-in for the phone's contacts provider, which Robolectric (the app's host here) lacks.
 * It keeps contacts and their phone rows in an in-memory SQLite database, so the app's own
 * selections run for real, and serves only what the app calls: the contacts and phones queries,
 * deletes of raw contacts and of data rows, and inserts that fill it. One raw contact a contact.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider {

    /** The table or view behind each URI, by the code the matcher gives it. */
    private static final String[] TABLES = {"contacts", "phones", "raw_contacts", "data"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", 0);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", 1);
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", 2);
        URIS.addURI(ContactsContract.AUTHORITY, "data", 3);
    }

    private SQLiteDatabase db;

    /** Registers a new, empty provider for ContactsContract.AUTHORITY. */
    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact and its numbers through the resolver, as a contacts app would. */
    public static void addContact(ContentResolver cr, String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, id);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            cr.insert(Data.CONTENT_URI, phone);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        db.execSQL("CREATE TRIGGER contact_id AFTER INSERT ON raw_contacts BEGIN"
                + " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END");
        // A contact's data rows go with it.
        db.execSQL("CREATE TRIGGER contact_data AFTER DELETE ON raw_contacts BEGIN"
                + " DELETE FROM data WHERE raw_contact_id = old._id; END");
        db.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1 FROM data"
                + " WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name,"
                + " EXISTS (SELECT 1 FROM phones WHERE phones.contact_id = raw_contacts.contact_id)"
                + " AS has_phone_number FROM raw_contacts");
        return true;
    }

    private static String table(Uri uri) {
        int match = URIS.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app updates no contact");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
