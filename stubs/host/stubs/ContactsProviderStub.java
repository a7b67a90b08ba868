/* Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
   lacks. A run registers it as the device would hold it:
   Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY). */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the raw contacts and data rows inserted (one by one or through applyBatch, whose
 * back-references resolve to the ids insert returns) in memory, and answers the PhoneLookup query
 * with the phone rows whose number matches, the raw contact standing in for its contact.
 */
public class ContactsProviderStub extends ContentProvider {

    private final List<ContentValues> rawContacts = new ArrayList<ContentValues>();
    private final List<ContentValues> dataRows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The raw contacts inserted, each with its "_id". */
    public synchronized List<ContentValues> getRawContacts() {
        return new ArrayList<ContentValues>(rawContacts);
    }

    /** The data rows inserted (name, phone, email, photo...), each with its "_id". */
    public synchronized List<ContentValues> getDataRows() {
        return new ArrayList<ContentValues>(dataRows);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = table(uri);
        ContentValues row = new ContentValues(values);
        // Ids count from 1 per table; unlike the device's provider, inserting a data row here
        // computes no display name and joins no contact.
        long id = table.size() + 1;
        row.put("_id", id);
        table.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"phone_lookup".equals(uri.getPathSegments().get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String number = uri.getLastPathSegment();
        String[] columns = projection != null ? projection : new String[] { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues phone : dataRows) {
            if (Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(Data.MIMETYPE))
                    && PhoneNumberUtils.normalizeNumber(number).equals(PhoneNumberUtils.normalizeNumber(phone.getAsString(Phone.NUMBER)))) {
                Long contactId = phone.getAsLong(Data.RAW_CONTACT_ID);
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    if (PhoneLookup._ID.equals(columns[i])) {
                        values[i] = contactId;
                    } else if (PhoneLookup.NUMBER.equals(columns[i])) {
                        values[i] = phone.getAsString(Phone.NUMBER);
                    } else if (PhoneLookup.DISPLAY_NAME.equals(columns[i])) {
                        values[i] = displayName(contactId);
                    }
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, as delete does below, unlike the device's provider.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private List<ContentValues> table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if ("raw_contacts".equals(table)) {
            return rawContacts;
        } else if ("data".equals(table)) {
            return dataRows;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private String displayName(Long rawContactId) {
        for (ContentValues row : dataRows) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
                    && rawContactId.equals(row.getAsLong(Data.RAW_CONTACT_ID))) {
                return row.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return null;
    }
}
