/*
 * Unlike the device's contacts provider, this stub keeps contacts and data rows in one in-memory
 * SQLite database and serves only the queries and inserts shown.
 */
package com.intel.context.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps what is inserted in an in-memory SQLite database: contacts (display_name)
 * through Contacts.CONTENT_URI, and data rows (contact_id, mimetype, data1) through
 * Data.CONTENT_URI, each row naming its contact directly. It answers the queries that a contacts
 * source makes: all contacts, contacts whose name has a word starting with the filter, contacts
 * that have a phone number equal to the filter once both are normalized, and data rows.
 */
public class ContactsProviderStub extends ContentProvider
{
    private static final int CONTACTS = 1;
    private static final int CONTACTS_FILTER = 2;
    private static final int PHONES_FILTER = 3;
    private static final int DATA = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, path(Contacts.CONTENT_URI), CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, path(Contacts.CONTENT_FILTER_URI) + "/*", CONTACTS_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, path(Phone.CONTENT_FILTER_URI) + "/*", PHONES_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, path(Data.CONTENT_URI), DATA);
    }

    private static String path(Uri uri)
    {
        return uri.getPath().substring(1);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate()
    {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "mimetype TEXT, data1 TEXT, data4 TEXT)");
        return true;
    }

    /**
     * The real provider refuses inserts into Contacts.CONTENT_URI and links data rows by raw
     * contact id; this stub accepts both and links rows by contact id.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case DATA:
                table = "data";
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
                    values = new ContentValues(values);
                    values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String where = null;
        String[] whereArgs = new String[0];
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                builder.setTables("contacts");
                break;
            case CONTACTS_FILTER:
                builder.setTables("contacts");
                String name = uri.getLastPathSegment();
                where = "display_name LIKE ? OR display_name LIKE ?";
                whereArgs = new String[] { name + "%", "% " + name + "%" };
                break;
            case PHONES_FILTER:
                builder.setTables("data JOIN contacts ON contacts._id = data.contact_id");
                builder.setDistinct(true);
                where = "mimetype = ? AND data4 = ?";
                whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE,
                        PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()) };
                break;
            case DATA:
                builder.setTables("data");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(mDb, projection, DatabaseUtils.concatenateWhere(selection, where),
                DatabaseUtils.appendSelectionArgs(selectionArgs, whereArgs), null, null, sortOrder);
    }

    @Override
    public void shutdown()
    {
        mDb.close();
    }

    /**
     * Always null, where the real provider returns a MIME type for each URI.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Update and delete throw here, while the real provider supports both.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("delete");
    }
}
