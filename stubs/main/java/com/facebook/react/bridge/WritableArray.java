/*
 * Stand-in for React Native's bridge (see README): a JavaScript array a module builds.
 */
package com.facebook.react.bridge;

public interface WritableArray {

	void pushString(String value);

	void pushMap(ReadableMap map);
}
