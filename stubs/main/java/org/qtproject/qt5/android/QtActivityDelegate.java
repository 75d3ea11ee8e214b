/*
 * Stand-in for Qt for Android's QtActivityDelegate: the app only creates it by name and hands it
 * to QtNative.setActivity.
 */
package org.qtproject.qt5.android;

public class QtActivityDelegate {
}
