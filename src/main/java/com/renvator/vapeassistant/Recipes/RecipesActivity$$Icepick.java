/*
 * Copies the three boolean @State flags of a RecipesActivity into a Bundle and back, through the
 * helper H, which is built with this class's qualified name as its key base. save writes the
 * superclass state first and then the flags. restore does nothing on a null Bundle; otherwise it
 * reads the flags and then hands on to the superclass.
 */
package com.renvator.vapeassistant.Recipes;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class RecipesActivity$$Icepick<T extends com.renvator.vapeassistant.Recipes.RecipesActivity> extends Injector.Object<T> {
  /**
   * No custom bundlers are registered, since every saved field here is a primitive boolean.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.Recipes.RecipesActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isPrepareToDelete = H.getBoolean(state, "isPrepareToDelete");
    target.isCategoriesChanged = H.getBoolean(state, "isCategoriesChanged");
    target.isRecipeStartScreen = H.getBoolean(state, "isRecipeStartScreen");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isPrepareToDelete", target.isPrepareToDelete);
    H.putBoolean(state, "isCategoriesChanged", target.isCategoriesChanged);
    H.putBoolean(state, "isRecipeStartScreen", target.isRecipeStartScreen);
  }
}
