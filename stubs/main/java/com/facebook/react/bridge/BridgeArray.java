/*
 * Stand-in for React Native's bridge (see README): the arrays Arguments makes, a plain ArrayList
 * underneath (read it as a java.util.List).
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

class BridgeArray extends ArrayList<Object> implements WritableArray {

	@Override
	public void pushString(String value) {
		add(value);
	}

	@Override
	public void pushMap(ReadableMap map) {
		add(map);
	}
}
