/*
 * Stand-in for React Native's bridge (see README): the maps Arguments makes, a plain HashMap
 * underneath (read it as a java.util.Map; numbers are Integer or Double as put).
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

class BridgeMap extends HashMap<String, Object> implements WritableMap {

	@Override
	public boolean hasKey(String name) {
		return containsKey(name);
	}

	@Override
	public boolean isNull(String name) {
		return get(name) == null;
	}

	@Override
	public boolean getBoolean(String name) {
		return (Boolean) value(name);
	}

	@Override
	public int getInt(String name) {
		return ((Number) value(name)).intValue();
	}

	@Override
	public String getString(String name) {
		return (String) get(name);
	}

	@Override
	public ReadableMap getMap(String name) {
		return (ReadableMap) get(name);
	}

	@Override
	public ReadableType getType(String name) {
		Object value = get(name);
		if (value == null) {
			return ReadableType.Null;
		} else if (value instanceof Boolean) {
			return ReadableType.Boolean;
		} else if (value instanceof Number) {
			return ReadableType.Number;
		} else if (value instanceof String) {
			return ReadableType.String;
		}
		// Any value that is not null, a boolean, a number, a string or a map reports Array here
		// without a check; React Native's native map throws for a value it cannot convert.
		return value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
	}

	@Override
	public ReadableMapKeySetIterator keySetIterator() {
		Iterator<String> keys = keySet().iterator();
		return new ReadableMapKeySetIterator() {
			@Override
			public boolean hasNextKey() {
				return keys.hasNext();
			}

			@Override
			public String nextKey() {
				return keys.next();
			}
		};
	}

	private Object value(String name) {
		if (!containsKey(name)) {
			throw new IllegalArgumentException("no value for key " + name);
		}
		return get(name);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	@Override
	public void putInt(String key, int value) {
		put(key, value);
	}

	@Override
	public void putDouble(String key, double value) {
		put(key, value);
	}

	@Override
	public void putString(String key, String value) {
		put(key, value);
	}

	@Override
	public void putMap(String key, ReadableMap value) {
		put(key, value);
	}

	@Override
	public void putArray(String key, WritableArray value) {
		put(key, value);
	}
}
