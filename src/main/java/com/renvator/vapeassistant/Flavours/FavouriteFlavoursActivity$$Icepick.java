/*
 * Saves and restores FavouriteFlavoursActivity's isFlavoursUpdated flag in a Bundle under the key
 * "isFlavoursUpdated" through helper H, calling the superclass injector for the rest. restore
 * returns early on a null Bundle, so a first launch keeps the field's default false.
 */
package com.renvator.vapeassistant.Flavours;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FavouriteFlavoursActivity$$Icepick<T extends FavouriteFlavoursActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.Flavours.FavouriteFlavoursActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isFlavoursUpdated = H.getBoolean(state, "isFlavoursUpdated");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isFlavoursUpdated", target.isFlavoursUpdated);
  }
}
