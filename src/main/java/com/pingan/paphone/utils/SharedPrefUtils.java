/*
 * Typed helpers over private SharedPreferences files. setValue chooses the put method from the
 * value's runtime type and commits, and getValue chooses the getter from the default's type.
 * getScreenInfo stores the display size in the file "sp_sp" through setValue.
 */
package com.pingan.paphone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

public class SharedPrefUtils {

    /**
     * 保存屏幕宽度、高度、宽高比
     */
    public static void getScreenInfo(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        setValue(activity, "sp_sp", "screenWidth", dm.widthPixels);
        setValue(activity, "sp_sp", "screenHeight", dm.heightPixels);
        // Stored as a Float, height divided by width: for example 2340 / 1080 gives about 2.167,
        // and a zero width gives Infinity.
        setValue(activity, "sp_sp", "screenRatio", dm.heightPixels / (float) dm.widthPixels);
    }

    /**
     * 按默认值的类型读取
     */
    public static Object getValue(Context context, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A default of any other type, including null, reads a string. A default that is neither
        // String nor null makes this cast throw ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }

    public static void setValue(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString() text; a null value goes to putString as
            // null, which removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes before it returns, so a getValue right after sees the new value.
        editor.commit();
    }
}
