/*
 * SQLite helper over one shared database file, with one instance per table. Every write and every
 * query argument goes through DbParamsConverter.enCryptParam, so rows hold encoded text and
 * equality lookups match by comparing encoded forms. Values read from a cursor still need
 * deCryptParam. Tables are created lazily with IF NOT EXISTS.
 */
package com.pingan.core.happy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.util.Map;

/**
 * 各 DAO 共用的数据库，每个 DAO 一张表（表名、字段名、字段类型由子类给出）
 */
public class FinanceDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "pa_finance.db";
    private static final int DB_VERSION = 1;

    private final String tableName;
    private final String[] fieldNames;
    private final String[] fieldTypes;

    public FinanceDB(Context context, String tableName, String[] fieldNames, String[] fieldTypes, Handler handler) {
        super(context, DB_NAME, null, DB_VERSION);
        this.tableName = tableName;
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * 库文件只在第一个 DAO 打开时 onCreate，其余 DAO 的表在各自打开时建立
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only this instance's table, losing its rows, before recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        createTable(db);
    }

    /**
     * A table user with fields a, b and types TEXT, INTEGER yields CREATE TABLE IF NOT EXISTS user
     * (_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT, b INTEGER). fieldTypes needs an entry for
     * each field name.
     */
    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fieldNames.length; i++) {
            sql.append(", ").append(fieldNames[i]).append(' ').append(fieldTypes[i]);
        }
        db.execSQL(sql.append(')').toString());
    }

    public Cursor query(String sql, String[] selectionArgs) {
        // Every argument is encoded, so only exact-equality conditions work; LIKE or range tests
        // compare against encoded text. selectionArgs must not be null.
        String[] args = new String[selectionArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = DbParamsConverter.enCryptParam(selectionArgs[i]);
        }
        return getReadableDatabase().rawQuery(sql, args);
    }

    public long insert(Map<String, Object> values) {
        return getWritableDatabase().insert(tableName, null, toContentValues(values));
    }

    /**
     * 按 keyColumns 的值匹配行，更新其余字段
     */
    public int update(Map<String, Object> values, String[] keyColumns) {
        StringBuilder where = new StringBuilder();
        String[] args = new String[keyColumns.length];
        for (int i = 0; i < keyColumns.length; i++) {
            where.append(i == 0 ? "" : " AND ").append(keyColumns[i]).append(" = ?");
            args[i] = DbParamsConverter.enCryptParam(String.valueOf(values.get(keyColumns[i])));
        }
        return getWritableDatabase().update(tableName, toContentValues(values), where.toString(), args);
    }

    private ContentValues toContentValues(Map<String, Object> values) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Non-null values are stored via toString, so numbers land as encoded text even in
            // INTEGER columns; null stays SQL NULL.
            cv.put(entry.getKey(), DbParamsConverter.enCryptParam(value == null ? null : value.toString()));
        }
        return cv;
    }
}
