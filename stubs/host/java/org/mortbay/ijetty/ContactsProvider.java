/*
 * Stand-in for the phone's contacts (authority "com.android.contacts"), on SQLite: a
 * phone_lookup/<number> query answers the display_name of the contacts whose number ends in the
 * same last eleven characters. An insert on any of its URIs adds a contact (number, display_name).
 */
package org.mortbay.ijetty;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ContactsProvider extends SqliteProvider {

	public ContactsProvider() {
		super("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, display_name TEXT)");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!"phone_lookup".equals(uri.getPathSegments().get(0)) || uri.getPathSegments().size() != 2) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("contacts");
		builder.appendWhere("substr(number,-11) = substr(?,-11)");
		return builder.query(helper.getReadableDatabase(), projection, selection,
				new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Adds a contact for any URI here, phone_lookup included; Android's contacts provider
		// takes no insert on phone_lookup.
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("contacts", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Throws here; Android's contacts provider updates its rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
