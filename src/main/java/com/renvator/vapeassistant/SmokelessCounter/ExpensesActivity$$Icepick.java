/*
 * Saves and restores the @State field menuItemName of ExpensesActivity through Icepick. The Helper
 * reads and writes keys under this class's prefix, and the superclass injector handles any state
 * inherited from parent classes.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ExpensesActivity$$Icepick<T extends ExpensesActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.SmokelessCounter.ExpensesActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, such as on first launch, so nothing is read.
    if (state == null) {
      return;
    }
    target.menuItemName = H.getString(state, "menuItemName");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "menuItemName", target.menuItemName);
  }
}
