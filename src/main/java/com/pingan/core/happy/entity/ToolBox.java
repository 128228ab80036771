/*
 * Holds the tools array; prase sets it to null when tools is missing or not an array.
 */
package com.pingan.core.happy.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sdk 中心的工具箱，来自模块的 tool_box.json
 */
public class ToolBox {

    private JSONArray tools = new JSONArray();

    public void prase(JSONObject json) {
        tools = json.optJSONArray("tools");
    }
}
