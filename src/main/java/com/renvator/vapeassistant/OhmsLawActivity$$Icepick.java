/*
 * Saves and restores the two result-visibility flags of OhmsLawActivity in the activity's state
 * Bundle, storing each under its field name through a shared helper whose key prefix is this
 * class's name.
 */
package com.renvator.vapeassistant;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class OhmsLawActivity$$Icepick<T extends OhmsLawActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.OhmsLawActivity$$Icepick.", BUNDLERS);

  /**
   * Returns early on a null Bundle, which is the case on a fresh launch, so both flags keep their
   * field defaults.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isUpTimeResultVisible = H.getBoolean(state, "isUpTimeResultVisible");
    target.isOhmResultVisible = H.getBoolean(state, "isOhmResultVisible");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isUpTimeResultVisible", target.isUpTimeResultVisible);
    H.putBoolean(state, "isOhmResultVisible", target.isOhmResultVisible);
  }

}
