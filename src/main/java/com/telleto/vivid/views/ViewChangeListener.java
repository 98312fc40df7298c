/*
 * Declares the callback a listener gets when another page of the stack is shown.
 */
package com.telleto.vivid.views;

public interface ViewChangeListener {
  /**
   * The page now shown; data is null from ViewManager.
   */
  void onViewChanged(ViewPage page, Object data);
}
