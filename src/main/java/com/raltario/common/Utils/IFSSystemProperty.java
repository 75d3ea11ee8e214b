/*
 * Reads and writes Android system properties by finding android.os.SystemProperties through
 * reflection and calling its static get, getInt, getLong, getBoolean and set methods. Each getter
 * loads the class through the given Context's class loader on every call, so no state is kept
 * between calls. An IllegalArgumentException is rethrown, but any other failure is swallowed and
 * the getter returns its starting value: an empty string for the one-argument get, otherwise the
 * caller's default.
 */
package com.raltario.common.Utils;

import android.content.Context;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflection access to the hidden android.os.SystemProperties API.
 */
public class IFSSystemProperty {

  private IFSSystemProperty() {
  }

  public static String get(Context cx, String key) throws IllegalArgumentException {
    String result = "";

    try {
      // get is static, so the Class object passed to invoke as the receiver is ignored.
      Class systemProperties = cx.getClassLoader().loadClass("android.os.SystemProperties");
      result =
        (String)systemProperties.getMethod("get", new Class<?>[] { String.class }).invoke(systemProperties,
          new Object[] { new String(key) });
    } catch (IllegalArgumentException iae) {
      // Method.invoke throws this directly when the arguments do not match, while exceptions
      // thrown inside SystemProperties arrive wrapped in InvocationTargetException and are
      // swallowed by the catch-all below.
      throw iae;
    } catch (Exception ex) {
    }

    return result;
  }

  public static String get(Context cx, String key, String def) throws IllegalArgumentException {

    String result = def;

    try {
      Class systemProperties = cx.getClassLoader().loadClass("android.os.SystemProperties");
      result =
        (String)systemProperties.getMethod("get", new Class<?>[] { String.class, String.class }).invoke(systemProperties,
          new Object[] { new String(key), new String(def) });
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception ex) {
    }

    return result;
  }

  public static Integer getInt(Context cx, String key, int def) throws IllegalArgumentException {

    Integer result = def;

    try {
      Class systemProperties = cx.getClassLoader().loadClass("android.os.SystemProperties");
      // invoke boxes the int result into an Integer, and the cast relies on that boxing; if any
      // step fails, result keeps the boxed default, so getInt(cx, "x", 5) returns 5.
      result =
        (Integer)systemProperties.getMethod("getInt", new Class<?>[] { String.class, int.class }).invoke(systemProperties,
          new Object[] { new String(key), new Integer(def) });
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception ex) {
    }

    return result;
  }

  public static Long getLong(Context cx, String key, long def) throws IllegalArgumentException {

    Long result = def;

    try {
      Class systemProperties = cx.getClassLoader().loadClass("android.os.SystemProperties");
      result =
        (Long)systemProperties.getMethod("getLong", new Class<?>[] { String.class, long.class }).invoke(systemProperties,
          new Object[] { new String(key), new Long(def) });
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception ex) {
    }

    return result;
  }

  public static Boolean getBoolean(Context cx, String key,
    boolean def) throws IllegalArgumentException {

    Boolean result = def;

    try {
      Class systemProperties = cx.getClassLoader().loadClass("android.os.SystemProperties");
      result =
        (Boolean)systemProperties.getMethod("getBoolean",
          new Class<?>[] { String.class, boolean.class }).invoke(systemProperties,
            new Object[] { new String(key), new Boolean(def) });
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception ex) {
    }

    return result;
  }

  /**
   * Uses Class.forName instead of a context class loader, so no Context is needed; a failed write
   * is silent apart from the RuntimeException that SystemProperties throws, such as
   * IllegalArgumentException.
   */
  public static void set(String key, String val) throws IllegalArgumentException {

    try {
      Class systemProperties = Class.forName("android.os.SystemProperties");

      systemProperties.getMethod("set", new Class<?>[] { String.class, String.class }).invoke(systemProperties,
        new Object[] { new String(key), new String(val) });
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (InvocationTargetException ite) {
      // Only RuntimeException causes reach the caller; Error or checked causes fall through this
      // branch and are dropped.
      if (ite.getCause() instanceof RuntimeException) {
        throw (RuntimeException) ite.getCause();
      }
    } catch (Exception ex) {
    }
  }
}
