/*
 * Stand-in for React Native's bridge (see README): makes maps and arrays and converts maps to and
 * from Bundles (booleans, numbers, strings and nested maps).
 */
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {

	public static WritableMap createMap() {
		return new BridgeMap();
	}

	public static WritableArray createArray() {
		return new BridgeArray();
	}

	public static Bundle toBundle(ReadableMap map) {
		Bundle bundle = new Bundle();
		for (java.util.Map.Entry<String, Object> entry : ((BridgeMap) map).entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null || value instanceof String) {
				bundle.putString(key, (String) value);
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				// Integers go in as int here; React Native's toBundle puts every number in as a
				// double.
				bundle.putInt(key, (Integer) value);
			} else if (value instanceof Number) {
				bundle.putDouble(key, ((Number) value).doubleValue());
			} else if (value instanceof ReadableMap) {
				bundle.putBundle(key, toBundle((ReadableMap) value));
			} else {
				// An array fails here, while React Native's toBundle keeps it in the Bundle as a
				// list.
				throw new IllegalArgumentException("cannot put " + value.getClass() + " in a Bundle");
			}
		}
		return bundle;
	}

	public static WritableMap fromBundle(Bundle bundle) {
		BridgeMap map = new BridgeMap();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) {
				map.put(key, fromBundle((Bundle) value));
			} else if (value == null || value instanceof String || value instanceof Boolean
					|| value instanceof Integer || value instanceof Double) {
				map.put(key, value);
			} else if (value instanceof Number) {
				map.put(key, ((Number) value).doubleValue());
			} else {
				throw new IllegalArgumentException("cannot put " + value.getClass() + " in a map");
			}
		}
		return map;
	}
}
