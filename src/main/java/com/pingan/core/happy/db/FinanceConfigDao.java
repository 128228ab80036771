/*
 * Stores string settings as key/value rows in the "config" table through the FinanceDB base class,
 * whose insert, update and query methods do the database work. updateConfig asks hasConfigKey
 * whether the key already has a row, then inserts or updates, so each write acts as an upsert
 * keyed on config_key. getConfig reads a key's value back and passes it through
 * DbParamsConverter.deCryptParam before returning it.
 */
package com.pingan.core.happy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pingan.core.happy.log.PALog;

import java.util.HashMap;

public class FinanceConfigDao extends FinanceDB {

	private static final String TAG = FinanceConfigDao.class.getSimpleName();

	public final static class ConfigColumns implements BaseColumns {
		public static final String CONFIG_KEY = "config_key";
		public static final String CONFIG_VALUE = "config_value";
	}

	public static class ConfigKey {
		public static final String LAST_MID = "last_mid";
		public static final String FIRST_LAUNCH = "first_launch";
		public static final String APP_VERSION = "app_version";
		public static final String TESTPATH_SETTING = "testpath_setting";
	}

	/**
	 * Paired by position with FIELD_TYPES, so both arrays must keep the same length and order when
	 * a column is added.
	 */
	public static final String[] FIELD_NAMES = new String[] {
			ConfigColumns.CONFIG_KEY, ConfigColumns.CONFIG_VALUE, };

	public static final String[] FIELD_TYPES = new String[] { "TEXT", "TEXT", };

	public FinanceConfigDao(Context context, Handler handler) {
		super(context, "config", FIELD_NAMES, FIELD_TYPES, handler);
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
	 * 新增/修改配置项
	 */
	public synchronized boolean updateConfig(final String key,
			final String value) {
		boolean updated = false;

		// An empty or null key is logged and rejected with false before any database access.
		if (TextUtils.isEmpty(key)) {
			PALog.w(TAG, "updateConfig key is null");
		} else {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put(ConfigColumns.CONFIG_KEY, key);
			values.put(ConfigColumns.CONFIG_VALUE, value);

			int rows = 0;
			// The existence check and the write both run under this object's lock, so two
			// updateConfig calls on the same instance cannot both see a missing key and insert it
			// twice.
			if (!hasConfigKey(key))
			{
			    rows = (int) insert(values);
			}
			else
			{
			    rows = update(values, new String[] { ConfigColumns.CONFIG_KEY });
			}
			// Any positive count from insert or update means success; the insert result is cast
			// from long to int first.
			updated = rows > 0;
		}

		return updated;
	}

	/**
	 * 判断指定配置key是否已存在
	 */
	private boolean hasConfigKey(String key) {
		boolean existed = false;
		Cursor cursor = null;
		try {
			String sql = "select 1 from config where "
					+ ConfigColumns.CONFIG_KEY + " =? ";
			cursor = query(sql, new String[] { key });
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

	public String getConfig(final String key) {
		String value = null;
		Cursor cursor = null;
		try {
			String sql = "select " + ConfigColumns.CONFIG_VALUE
					+ " from config where "
					+ ConfigColumns.CONFIG_KEY + " =? ";
			cursor = query(sql, new String[] { key });
			if (cursor != null) { 
				// For an empty cursor isAfterLast is true, so a missing key returns null; if
				// several rows share the key, only the first is read.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					value = cursor.getString(cursor
							.getColumnIndexOrThrow(ConfigColumns.CONFIG_VALUE));
					value = DbParamsConverter.deCryptParam(value);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}
}
