package com.telleto.vivid;

/**
 * Takes no arguments, so implementations must work out themselves what changed.
 */
public interface Refreshable {
  /**
   * An event indicating that the containing data might have changed and a refresh should be done.
   */
  void refresh();
}
