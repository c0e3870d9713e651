/* The phone's call log under Robolectric: an in-memory table that the app queries like the real one. */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {
    /**
     * In-memory database made in onCreate, so each new provider instance, as set up by each boot,
     * starts with an empty call log.
     */
    public SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Column names match CallLog.Calls, so the ContentValues from Phone.addCall insert
        // unchanged.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER, duration INTEGER, subscription_id TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored: every query reads the calls table, with no grouping or having
        // clause.
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id; a failed insert returns -1, giving a uri ending in "/-1".
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and always report zero rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("calls", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
