/*
 * A process-wide registry of discovered renderers and the selected one. addDevice appends to the
 * list and selects the first device while none is selected. selectDevice stores the choice and
 * notifies every listener on the calling thread. The single DeviceStatus here is shared by every
 * caller.
 */
package com.telleto.vivid.devices;

import com.telleto.vivid.DeviceStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.b.a.d.d.c_2;

/**
 * Keeps the renderers found on the network and the one selected to play on.
 */
public class DeviceManagerImpl {
  public interface DeviceListener {
    void onDeviceChanged(c_2 device);
  }

  private static final DeviceManagerImpl INSTANCE = new DeviceManagerImpl();

  /**
   * getDevices returns this list itself, so callers see later additions.
   */
  private final List<c_2> devices = new ArrayList<>();
  private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
  private final DeviceStatus deviceStatus = new DeviceStatus();
  private c_2 selectedDevice;

  public static DeviceManagerImpl getInstance() {
    return INSTANCE;
  }

  /**
   * A static shortcut to the same field that getSelectedDevice reads.
   */
  public static c_2 getCurrentDevice() {
    return INSTANCE.selectedDevice;
  }

  public c_2 getSelectedDevice() {
    return selectedDevice;
  }

  public boolean isConnected() {
    return selectedDevice != null;
  }

  public DeviceStatus getDeviceStatus() {
    return deviceStatus;
  }

  public List<c_2> getDevices() {
    return devices;
  }

  /**
   * Called when a renderer is found. The first one found is selected.
   */
  public void addDevice(c_2 device) {
    devices.add(device);
    if (selectedDevice == null) {
      selectDevice(device);
    }
  }

  public void selectDevice(c_2 device) {
    selectedDevice = device;
    // Listeners hear every call, even when the same device is selected again.
    for (DeviceListener listener : listeners) {
      listener.onDeviceChanged(device);
    }
  }

  public void addDeviceListener(DeviceListener listener) {
    listeners.add(listener);
  }

  public void removeDeviceListener(DeviceListener listener) {
    listeners.remove(listener);
  }
}
