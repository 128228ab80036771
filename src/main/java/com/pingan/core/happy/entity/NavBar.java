/*
 * Holds the tabs array; parse sets it to null when tabs is missing or not an array.
 */
package com.pingan.core.happy.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用底部导航，来自模块的 tab.json
 */
public class NavBar {

    private JSONArray tabs = new JSONArray();

    public void parse(JSONObject json) {
        tabs = json.optJSONArray("tabs");
    }
}
