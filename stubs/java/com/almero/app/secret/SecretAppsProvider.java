/*
 * Any query returns every stored name and ignores the projection, selection and sort order. Delete
 * and update change nothing and return 0.
 */
package com.almero.app.secret;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Stand-in for another app's secret-apps provider
 * (content://com.almero.app.secret.settings/table_secret_apps_settings). It stores the package
 * names inserted into it and answers a query with them in the package_name column.
 */
public class SecretAppsProvider extends ContentProvider {
	public static final String COLUMN_PACKAGE_NAME = "package_name";
	private final ArrayList<String> mPackages = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		mPackages.add(values.getAsString(COLUMN_PACKAGE_NAME));
		return Uri.withAppendedPath(uri, Integer.toString(mPackages.size()));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_PACKAGE_NAME });
		for (String packageName : mPackages) {
			cursor.addRow(new Object[] { packageName });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
