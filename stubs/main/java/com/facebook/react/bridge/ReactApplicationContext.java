/*
 * Stand-in for React Native's bridge (see README): the ReactContext on the application's context
 * that modules are created with.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

	public ReactApplicationContext(Context context) {
		super(context.getApplicationContext());
	}
}
