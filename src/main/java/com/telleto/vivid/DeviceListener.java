/*
 * Callbacks for checking item support and receiving state and keyed value changes.
 */
package com.telleto.vivid;

import org.b.a.g.e.aa;

public interface DeviceListener {
  boolean isSupported(org.b.a.g.e.c.e item);

  void onStateChanged(aa state);

  void onValueChanged(String key, int position);
}
