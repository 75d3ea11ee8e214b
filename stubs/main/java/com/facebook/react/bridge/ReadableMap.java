/*
 * Stand-in for React Native's bridge (see README): a JavaScript object handed to a module. A
 * missing key reads as null from getString and getMap; getInt and getBoolean fail on it.
 */
package com.facebook.react.bridge;

public interface ReadableMap {

	boolean hasKey(String name);

	boolean isNull(String name);

	boolean getBoolean(String name);

	int getInt(String name);

	String getString(String name);

	ReadableMap getMap(String name);

	ReadableType getType(String name);

	ReadableMapKeySetIterator keySetIterator();
}
