/*
 * Builds Component instances once each, in dependency order, and caches their results in a
 * process-wide singleton. discoverComponents picks Bundle keys whose value equals a marker string
 * resource, loads them as classes and passes each to initializeComponent. That method creates
 * declared dependencies first and rejects cycles by tracking the current chain. It stores every
 * result in initialized so later requests reuse it.
 */
package app.init;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import errors.InitializationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {

  public static final Object LOCK = new Object();
  /**
   * Volatile so the double-checked null test in getInstance cannot see a partly built object.
   */
  public static volatile AppInitializer instance;

  public final HashSet discoveredClasses;
  public final HashMap initialized;
  public final Context context;

  public AppInitializer(Context context) {
    this.context = context.getApplicationContext();
    discoveredClasses = new HashSet();
    initialized = new HashMap();
  }

  /**
   * Only the first caller's context is used; later calls return the existing instance whatever
   * context they pass.
   */
  public static AppInitializer getInstance(Context context) {
    if (instance == null) {
      synchronized (LOCK) {
        if (instance == null) {
          instance = new AppInitializer(context);
        }
      }
    }
    return instance;
  }

  public final void discoverComponents(Bundle bundle) {

    String libraryName = context.getString(2131755035);

    if (bundle == null) {
      return;
    }

    try {
      final HashSet parsedClasses = new HashSet();

      // Entries whose value equals the marker string name a component class
      for (String key : bundle.keySet()) {
        String value = bundle.getString(key, null);
        if (libraryName.equals(value)) {
          Class<?> clazz = Class.forName(key);
          if (Component.class.isAssignableFrom(clazz)) {
            discoveredClasses.add(clazz);
          }
        }
      }

      // discoveredClasses persists across calls, so classes found earlier are visited again but
      // just return their cached result.
      for (Class discoveredClass : (HashSet<Class>) discoveredClasses) {
        initializeComponent(discoveredClass, parsedClasses);
      }
    } catch (ClassNotFoundException e) {
      throw new InitializationException(e);
    }
  }

  public final Object initializeComponent(Class clazz, HashSet inProgress) {
    boolean tracing = androidx.tracing.Trace.isEnabled();

    try {
      if (tracing) {
        Trace.beginSection(clazz.getSimpleName());
      }

      // inProgress holds classes whose creation is still on the call stack; with A depending on B
      // and B on A, the nested call for A throws here, and each enclosing frame wraps that in
      // InitializationException.
      if (inProgress.contains(clazz)) {
        throw new IllegalStateException(
            String.format(
                "Cannot initialize %s. Cycle detected.", clazz.getName()));
      }

      Object obj = null;
      if (!initialized.containsKey(clazz)) {
        inProgress.add(clazz);
        try {
          Component component = (Component) clazz.getDeclaredConstructor().newInstance();
          List dependencies = component.dependencies();

          if (!dependencies.isEmpty()) {
            for (Class d : (List<Class>) dependencies) {
              if (!initialized.containsKey(d)) {
                initializeComponent(d, inProgress);
              }
            }
          }

          obj = component.create(context);
          inProgress.remove(clazz);
          initialized.put(clazz, obj);
        } catch (Throwable t) {
          // Any failure is wrapped again, and the class stays in inProgress and out of
          // initialized.
          throw new InitializationException(t);
        }
      } else {
        obj = initialized.get(clazz);
      }

      return obj;
    } finally {
      Trace.endSection();
    }
  }
}
