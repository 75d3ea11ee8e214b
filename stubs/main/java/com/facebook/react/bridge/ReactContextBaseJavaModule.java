/*
 * Stand-in for React Native's bridge (see README): the base of a native module, named for
 * JavaScript by getName.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule {

	private final ReactApplicationContext reactContext;

	public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
		this.reactContext = reactContext;
	}

	protected final ReactApplicationContext getReactApplicationContext() {
		return reactContext;
	}

	public abstract String getName();
}
