/*
 * Wraps a LinkedHashMap so request parameters keep insertion order in keys() and toString().
 * Putting a key that already exists replaces its value but keeps its first position.
 */
package com.pingan.paphone.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 有序的请求参数
 */
public class Params {

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public String getString(String key) {
        Object value = map.get(key);
        // An absent key and a key stored with null both give null; any other value is turned into
        // text with toString().
        return value == null ? null : value.toString();
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
