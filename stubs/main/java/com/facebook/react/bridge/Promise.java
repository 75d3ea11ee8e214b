/*
 * Stand-in for React Native's bridge (see README): the answer a module gives to a JavaScript
 * call. The host (React Native, or an example or test here) implements it.
 */
package com.facebook.react.bridge;

public interface Promise {

	void resolve(Object value);

	void reject(String code, String message);

	void reject(String code, Throwable throwable);

	void reject(Throwable throwable);
}
