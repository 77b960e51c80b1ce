/*
 * Saves and restores the expenses fragment's view state in an Android Bundle through the Icepick
 * library: four custom-range and custom-year flags, the saved from and to date strings, the three
 * chosen years and six float difference values. Each field is written and read under its own name,
 * so the save and restore lists must stay in step, and a name changed on one side alone loses that
 * value on restore. Save runs the superclass step first, while restore runs it last.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ExpensesVapeFragment$$Icepick<T extends ExpensesVapeFragment> extends Injector.Object<T> {
  /**
   * Nothing in this class adds to this map; it is only handed to the helper.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * The helper is built from the class-qualified prefix and the bundler map and carries out every
   * put and get below.
   */
  private static final Injector.Helper H = new Injector.Helper("com.renvator.vapeassistant.SmokelessCounter.ExpensesVapeFragment$$Icepick.", BUNDLERS);

  public void restore(T target, Bundle state) {
    // A null bundle means nothing to restore, so the fields keep their current values and the
    // superclass restore is skipped as well.
    if (state == null) return;
    target.isCustomDateTotal = H.getBoolean(state, "isCustomDateTotal");
    target.isCustomDateDevices = H.getBoolean(state, "isCustomDateDevices");
    target.isCustomDateLiquid = H.getBoolean(state, "isCustomDateLiquid");
    target.isCustomDateConsumables = H.getBoolean(state, "isCustomDateConsumables");
    target.savedDateFrom = H.getString(state, "savedDateFrom");
    target.savedDateTo = H.getString(state, "savedDateTo");
    target.customYearDevices = H.getInt(state, "customYearDevices");
    target.customYearLiquid = H.getInt(state, "customYearLiquid");
    target.customYearConsumables = H.getInt(state, "customYearConsumables");
    target.deviceDiffTotal = H.getFloat(state, "deviceDiffTotal");
    target.deviceDiffPlus = H.getFloat(state, "deviceDiffPlus");
    target.liquidDiffTotal = H.getFloat(state, "liquidDiffTotal");
    target.liquidDiffPlus = H.getFloat(state, "liquidDiffPlus");
    target.consumablesDiffTotal = H.getFloat(state, "consumablesDiffTotal");
    target.consumablesDiffPlus = H.getFloat(state, "consumablesDiffPlus");
    super.restore(target, state);
  }

  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isCustomDateTotal", target.isCustomDateTotal);
    H.putBoolean(state, "isCustomDateDevices", target.isCustomDateDevices);
    H.putBoolean(state, "isCustomDateLiquid", target.isCustomDateLiquid);
    H.putBoolean(state, "isCustomDateConsumables", target.isCustomDateConsumables);
    H.putString(state, "savedDateFrom", target.savedDateFrom);
    H.putString(state, "savedDateTo", target.savedDateTo);
    H.putInt(state, "customYearDevices", target.customYearDevices);
    H.putInt(state, "customYearLiquid", target.customYearLiquid);
    H.putInt(state, "customYearConsumables", target.customYearConsumables);
    H.putFloat(state, "deviceDiffTotal", target.deviceDiffTotal);
    H.putFloat(state, "deviceDiffPlus", target.deviceDiffPlus);
    H.putFloat(state, "liquidDiffTotal", target.liquidDiffTotal);
    H.putFloat(state, "liquidDiffPlus", target.liquidDiffPlus);
    H.putFloat(state, "consumablesDiffTotal", target.consumablesDiffTotal);
    H.putFloat(state, "consumablesDiffPlus", target.consumablesDiffPlus);
  }
}
