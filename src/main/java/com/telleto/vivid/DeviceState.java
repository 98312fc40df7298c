package com.telleto.vivid;

/**
 * An object representing the state of a device.
 */
public class DeviceState {
  private org.b.a.g.e.c.e device;
  /**
   * Indicates whether the device is active.
   */
  private boolean active = false;
  /**
   * Indicates whether the device is ready.
   */
  private boolean ready;

  /**
   * Both flags start false and are set independently, so being active says nothing about being
   * ready, nor the reverse.
   */
  public DeviceState(org.b.a.g.e.c.e device) {
    this.device = device;
  }

  /**
   * Sets whether the device is active.
   */
  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * Sets whether the device is ready.
   */
  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public boolean isReady() {
    return ready;
  }

  public org.b.a.g.e.c.e getDevice() {
    return device;
  }
}
