/*
 * Saves and restores the fragment's two @State fields in a Bundle through the shared Helper, whose
 * keys are prefixed with the class name. save lets the superclass write first, then stores
 * isAddBtnActive and currentDbOrder. restore does nothing on a null bundle; otherwise it reads
 * both fields before the superclass restores its own.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ExpensesVapeEditorFragment$$Icepick<T extends ExpensesVapeEditorFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.SmokelessCounter.ExpensesVapeEditorFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isAddBtnActive = H.getBoolean(state, "isAddBtnActive");
    target.currentDbOrder = H.getByte(state, "currentDbOrder");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isAddBtnActive", target.isAddBtnActive);
    H.putByte(state, "currentDbOrder", target.currentDbOrder);
  }
}
