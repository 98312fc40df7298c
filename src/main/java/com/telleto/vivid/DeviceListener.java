package com.telleto.vivid;

import org.b.a.g.e.aa;

public interface DeviceListener {
  boolean isSupported(org.b.a.g.e.c.e device);

  void onDeviceFound(aa remoteDevice);

  void onValueChanged(String var, int val);
}
