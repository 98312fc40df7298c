/*
 * Declares the contract for one page of the browser stack. It covers the page's content and
 * optional action-bar view, pause and resume, back and forward navigation inside the page, and
 * which provider backs the search box.
 */
package com.telleto.vivid.views;

import android.view.View;

/**
 * A page of the browser's stack. A page is attached to its host while it is shown, and to null
 * while it is not.
 */
public interface ViewPage {
  View getContentView();

  void setViewManager(ViewHost host);

  void onPause();

  void onResume();

  boolean canGoBack();

  /**
   * Goes back within the page; false when it could not.
   */
  boolean goBack();

  boolean canGoForward();

  boolean goForward();

  /**
   * Null for the default provider.
   */
  SuggestionProvider getSearchProvider();

  /**
   * Shown in the action bar while the page is; may be null.
   */
  View getActionView();
}
