/*
 * Reads module records from the "module" table through the FinanceDB base class. getModule queries
 * by m_id and hands the first matching row to readCursor. readCursor decodes every column with
 * DbParamsConverter.deCryptParam, builds a ModuleInfo from the results and turns the type text
 * into a ModuleInfo.ModuleType constant.
 */
package com.pingan.core.happy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.BaseColumns;

import com.pingan.core.happy.entity.ModuleInfo;

public class ModuleDao extends FinanceDB {

	private static final String TAG = ModuleDao.class.getSimpleName();

	public final static class ModuleColumns implements BaseColumns {
		public static final String MID = "m_id";
		public static final String NAME = "m_name";
		public static final String VERSION = "m_version";
		public static final String DOWNLOADURL = "m_downloadUrl";
		public static final String TYPE = "m_type";
	}
	
	/**
	 * Five columns, each typed TEXT at the same position in FIELD_TYPES.
	 */
	public static final String[] FIELD_NAMES = new String[] {ModuleColumns.MID,
			ModuleColumns.NAME, ModuleColumns.VERSION, ModuleColumns.DOWNLOADURL, ModuleColumns.TYPE, };

	public static final String[] FIELD_TYPES = new String[] { "TEXT", "TEXT","TEXT", "TEXT", "TEXT"};

	public ModuleDao(Context context, Handler handler) {
		super(context, "module", FIELD_NAMES, FIELD_TYPES, handler);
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
	 * 判断指定模块id是否已存在
	 */
	private boolean hasConfigKey(String key) {
		boolean existed = false;
		Cursor cursor = null;
		try {
			// Only whether a row exists matters here, so the query selects a constant instead of
			// real columns.
			String sql = "select 1 from module where "+ ModuleColumns.MID + " =? ";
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
	
	
	public ModuleInfo getModule(String mid){
		ModuleInfo value = null;
		Cursor cursor = null;
		try {
			String sql = "select * from module where "+ ModuleColumns.MID + " =? ";
			cursor = query(sql, new String[] { mid });
			if (cursor != null) { 
				// For an empty result isAfterLast is true and null is returned; if several rows
				// share an m_id, only the first is read.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					value = readCursor(cursor);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return value;
	}
	
	private ModuleInfo readCursor(Cursor c) {

		ModuleInfo bean = new ModuleInfo();

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the
		// select * query must keep returning all five columns.
		String mid = c.getString(c
				.getColumnIndexOrThrow(ModuleColumns.MID));
		String name = c.getString(c
				.getColumnIndexOrThrow(ModuleColumns.NAME));
		String version = c.getString(c
				.getColumnIndexOrThrow(ModuleColumns.VERSION));
		String downloadurl = c.getString(c
				.getColumnIndexOrThrow(ModuleColumns.DOWNLOADURL));
		String type = c.getString(c
				.getColumnIndexOrThrow(ModuleColumns.TYPE));

		
		mid = DbParamsConverter.deCryptParam(mid);
		name = DbParamsConverter.deCryptParam(name);
		version = DbParamsConverter.deCryptParam(version);
		downloadurl = DbParamsConverter.deCryptParam(downloadurl);
		type = DbParamsConverter.deCryptParam(type);
		
		bean.setMid(mid);
		bean.setName(name);
		bean.setVersion(version);
		bean.setDownloadUrl(downloadurl);

		// Enum.valueOf needs the decoded text to match a constant name exactly, including case.
		// Null throws NullPointerException and any other text throws IllegalArgumentException, and
		// either exception escapes getModule.
		bean.setType(ModuleInfo.ModuleType.valueOf(type));

		return bean;
	}
}
