/*
 * Stand-in for the phone's SMS store (authority "sms"), on SQLite: tables sms, threads and
 * canonical_addresses. content://sms/ is every message, /inbox type 1, /sent type 2. Queries go
 * through SQLiteQueryBuilder as on a phone, so the callers' own SQL runs as it is.
 */
package org.mortbay.ijetty;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class SmsProvider extends SqliteProvider {

	public SmsProvider() {
		super("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
				+ " address TEXT, person INTEGER, date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0)",
				"CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
				"CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
	}

	/** The type that the folder in the uri stands for, or null for content://sms/. */
	private static String folderType(Uri uri) {
		String folder = uri.getLastPathSegment();
		if (folder == null) {
			return null;
		} else if (folder.equals("inbox")) {
			return "1";
		} else if (folder.equals("sent")) {
			return "2";
		}
		// Only inbox and sent are known here; Android's SMS provider also serves folders such as
		// draft, outbox and conversations, which throw in this stub.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String where(Uri uri, String selection) {
		String type = folderType(uri);
		if (type == null) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "type=" + type : "type=" + type + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("sms");
		// A null sortOrder leaves SQLite's own order here, while Android's SMS provider then sorts
		// by date DESC.
		return builder.query(helper.getReadableDatabase(), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues(values);
		String type = folderType(uri);
		if (type != null) {
			row.put("type", type);
		}
		if (row.get("thread_id") == null) {
			row.put("thread_id", threadOf(db, row.getAsString("address")));
		}
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row));
	}

	/** The thread of an address, made with its canonical address when the address has none. */
	private static long threadOf(SQLiteDatabase db, String address) {
		long recipient = idOf(db, "canonical_addresses", "address", address == null ? "" : address);
		return idOf(db, "threads", "recipient_ids", String.valueOf(recipient));
	}

	/** The _id of the first row of table whose column holds value, or of a new row made with it. */
	private static long idOf(SQLiteDatabase db, String table, String column, String value) {
		try {
			return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE " + column + "=?",
					new String[] { value });
		} catch (SQLiteDoneException e) {
			ContentValues row = new ContentValues();
			row.put(column, value);
			return db.insert(table, null, row);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
	}
}
