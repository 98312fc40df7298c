/*
 * Declares what a shown page may call back into on the browser that shows it. This covers title,
 * progress, the loading indicator, messages, page-stack navigation, and access to the context and
 * activity.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.content.Context;

/**
 * What a page may ask of the browser that shows it.
 */
public interface ViewHost {
  ViewPage getCurrentPage();

  void showMessageResource(int resourceId);

  void addPage(ViewPage page);

  void setTitle(String title);

  Context getContext();

  /**
   * 100 means complete.
   */
  void setProgress(int progress);

  void openPage(ViewPage page);

  Activity getActivity();

  boolean goBack();

  void showLoading();

  void hideLoading();
}
