/*
 * Defines the "webcache" table as two TEXT columns, a key and a value, and hands that layout to
 * the FinanceDB base class. Its only lookup is a private check for whether a row with a given key
 * exists.
 */
package com.pingan.core.happy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.BaseColumns;

public class WebCacheDao extends FinanceDB {
	private static final String TAG = WebCacheDao.class.getSimpleName();
	/**
	 * Used both as the table name passed to the base constructor and inside the existence query,
	 * so changing it changes both at once.
	 */
	public static final String TABLE_NAME = "webcache";

	public final static class WebCacheColumns implements BaseColumns {
		public static final String WEBCACHE_KEY = "webcache_key";
		public static final String WEBCACHE_VALUE = "webcache_value";
	}

	public static final String[] FIELD_NAMES = new String[] {
			WebCacheColumns.WEBCACHE_KEY, WebCacheColumns.WEBCACHE_VALUE, };

	public static final String[] FIELD_TYPES = new String[] { "TEXT", "TEXT", };

	public WebCacheDao(Context context, Handler handler) {
		super(context, TABLE_NAME, FIELD_NAMES, FIELD_TYPES, handler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * 判断指定缓存key是否已存在
	 */
	private boolean hasConfigKey(String key) {
		boolean existed = false;
		Cursor cursor = null;
		try {
			String sql = "select 1 from " + TABLE_NAME + " where "
					+ WebCacheColumns.WEBCACHE_KEY + " =? ";
			cursor = query(sql, new String[] { key });
			// A count above zero means at least one row has the key; the finally block closes the
			// cursor even if the query throws.
			if (cursor != null && cursor.getCount() > 0) {
				existed = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return existed;
	}
}
