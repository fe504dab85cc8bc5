/*
 * Static registry of the app's services, one instance per exact class.
 */
package com.telmezo.lib.managers;

import java.util.HashMap;
import java.util.Map;

public class Managers {

  private static final Map<Class<?>, Object> _managers = new HashMap<>();

  public static void setManagers(Object... managers) {
    _managers.clear();
    for (Object manager : managers) {
      _managers.put(manager.getClass(), manager);
    }
  }

  public static <T> T getManager(Class<T> type) {
    // Returns null for a class that was never registered, including a supertype of a registered
    // one.
    return type.cast(_managers.get(type));
  }
}
