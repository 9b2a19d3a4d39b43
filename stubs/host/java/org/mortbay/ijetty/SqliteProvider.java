/*
 * Part of the phone's providers' stand-ins (SmsProvider, ContactsProvider): a ContentProvider on an
 * in-memory SQLite database made with the given tables, closed when the host stops.
 */
package org.mortbay.ijetty;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

abstract class SqliteProvider extends ContentProvider {
	private final String[] createTables;
	protected SQLiteOpenHelper helper;

	SqliteProvider(String... createTables) {
		this.createTables = createTables;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String createTable : createTables) {
					db.execSQL(createTable);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public void shutdown() {
		helper.close();
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI here, whereas Android's SMS and contacts providers report a MIME type
		// for theirs.
		return null;
	}
}
