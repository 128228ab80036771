/*
 * Opens a native date picker from a Cordova call and sends the chosen date back to the page.
 * execute reads the selector and an optional year, month and day from the first argument object,
 * falls back to the current date, and shows a DatePickerDialog whose title follows the selection.
 * When a date is set, it is stored as "date" in the JSONObject kept in a field and handed to the
 * page's calendarCallback, so the caller's own fields come back with it. Because that object and
 * the date fields are plugin fields, a later execute call replaces what an earlier, still open
 * dialog will report.
 */
package com.jalvirex.mobile.account_pa.phonegap.plugins;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.util.Log;
import android.widget.DatePicker;

import com.jalvirex.mobile.account_pa.base.utils.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPlugin extends CordovaPlugin {
	CordovaWebView cordovaWebView;
	/**
	 * nMonth is zero-based, as Calendar and DatePicker expect; nYear and nDay are plain calendar
	 * values.
	 */
	int nYear, nMonth, nDay;
	JSONObject jsonObject;
	String selector;
	long max = 0;
	long min = 0;

	@SuppressLint("NewApi")
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean flag = false;
		// getString throws JSONException when a key is absent, so the empty check below only
		// covers a selector that is present but empty.
		jsonObject = args.getJSONObject(0);
		selector = jsonObject.getString("selector");
		if (StringHelper.isEmpty(selector)) {
			callbackContext.error("参数[0]:类型不能为空");
		} else {
			cordovaWebView = this.webView;
			// The year, month and day keys must be present (even empty) or getString throws; any
			// empty value selects today instead.
			if (!StringHelper.isEmpty(jsonObject.getString("year")) && !StringHelper.isEmpty(jsonObject.getString("month")) && !StringHelper.isEmpty(jsonObject.getString("day"))) {
				nYear = Integer.valueOf(jsonObject.getString("year"));
				if (jsonObject.getString("month").startsWith("0")) {
					// A leading zero is cut off and the month is shifted to zero-based: "09"
					// becomes 9, then 8.
					nMonth = Integer.valueOf(jsonObject.getString("month").substring(1, 2)) - 1;
				} else {
					nMonth = Integer.valueOf(jsonObject.getString("month")) - 1;
				}
				if (jsonObject.getString("day").startsWith("0")) {
					nDay = Integer.valueOf(jsonObject.getString("day").substring(1, 2));
				} else {
					nDay = Integer.valueOf(jsonObject.getString("day"));
				}
			} else {
				Calendar mycalendar = Calendar.getInstance();
				nYear = mycalendar.get(Calendar.YEAR);
				nMonth = mycalendar.get(Calendar.MONTH);
				nDay = mycalendar.get(Calendar.DAY_OF_MONTH);
			}

			final DatePickerDialog datePickerDialog = new DatePickerDialog(cordova.getActivity(), dateListener, nYear, nMonth, nDay);
			final DatePicker datePicker = datePickerDialog.getDatePicker();
			// Fills max and min before setMaxDate reads them; if parsing fails they keep their
			// earlier values, initially 0.
			calcTime();
			datePicker.setMaxDate(this.max - this.min);
			// Re-initialises the picker with a change listener so the title follows every scroll,
			// not only the confirmed date.
			datePicker.init(nYear, nMonth, nDay, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					datePickerDialog.setTitle(year + " 年 " + (monthOfYear + 1) + " 月 " + dayOfMonth + " 日 ");
				}
			});

			// Adds one to the month so the title shows the calendar month rather than the
			// zero-based index.
			datePickerDialog.setTitle(nYear + " 年 " + (nMonth + 1) + " 月 " + nDay + " 日 ");
			datePickerDialog.show();
			flag = true;
		}
		return flag;
	}

	/**
	 * Zero-pads month and day to two digits: month index 2 and day 5 give yyyy-03-05, month index
	 * 10 and day 12 give yyyy-11-12.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
			String date = "";
			if (month + 1 < 10 && dayOfMonth < 10) {
				String strMonth = "0" + (month + 1);
				String strdayOfMonth = "0" + dayOfMonth;
				date = year + "-" + strMonth + "-" + strdayOfMonth;
			} else if (dayOfMonth < 10) {
				String strdayOfMonth = "0" + dayOfMonth;
				date = year + "-" + (month + 1) + "-" + strdayOfMonth;
			} else if (month + 1 < 10) {
				String strMonth = "0" + (month + 1);
				date = year + "-" + strMonth + "-" + dayOfMonth;
			} else {
				date = year + "-" + (month + 1) + "-" + dayOfMonth;
			}
			try {
				jsonObject.put("date", date);
				// The JSON text goes inside a single-quoted JavaScript literal, so it is escaped
				// first; JSON's double quotes need no change there.
				CalendarPlugin.this.webView.sendJavascript("calendarCallback('" + escapeJsString(jsonObject.toString()) + "')");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// escape for use inside a single-quoted JavaScript string
	private static String escapeJsString(String value) {
		// Backslashes are doubled first so the ones added for quotes are not doubled again; U+2028
		// and U+2029 would end a JavaScript string literal if left raw.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	@SuppressLint("SimpleDateFormat")
	private void calcTime() {
		SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date begin;
		try {
			// Both strings are parsed in the device's default time zone, so max and min depend on
			// that zone.
			begin = dfs.parse("1970-01-01 00:00:00");
			Date end = dfs.parse("3000-01-01 00:00:00");
			this.max = end.getTime();
			this.min = begin.getTime();
			Log.e("/////////////", this.max + "   " + this.min);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
