/*
 * Saves and restores RecipeEditorActivity's @State fields through a Bundle: the four flags, the
 * flavour row list and flavourTag. Keys go through Injector.Helper with this class's name as
 * prefix. restore returns at once on a null bundle and assigns the fields before calling super;
 * save calls super first.
 */
package com.renvator.vapeassistant;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class RecipeEditorActivity$$Icepick<T extends RecipeEditorActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.RecipeEditorActivity$$Icepick.", BUNDLERS);

  /**
   * Called through Icepick.restoreInstanceState in onCreate, so these values are in place before
   * the rest of onCreate runs.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isResultSuccess = H.getBoolean(state, "isResultSuccess");
    target.isRecipeEdited = H.getBoolean(state, "isRecipeEdited");
    target.isPercent = H.getBoolean(state, "isPercent");
    target.isExpertModeEnabled = H.getBoolean(state, "isExpertModeEnabled");
    target.savedViewsArrayEditor = H.getParcelableArrayList(state, "savedViewsArrayEditor");
    target.flavourTag = H.getDouble(state, "flavourTag");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isResultSuccess", target.isResultSuccess);
    H.putBoolean(state, "isRecipeEdited", target.isRecipeEdited);
    H.putBoolean(state, "isPercent", target.isPercent);
    H.putBoolean(state, "isExpertModeEnabled", target.isExpertModeEnabled);
    H.putParcelableArrayList(state, "savedViewsArrayEditor", target.savedViewsArrayEditor);
    H.putDouble(state, "flavourTag", target.flavourTag);
  }
}
