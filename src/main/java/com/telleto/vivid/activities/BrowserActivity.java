/*
 * Hosts the browser UI. onCreate builds the ViewManager, adds its flipper to the page container
 * and gives it the loading, progress and title views. An ACTION_VIEW intent opens its URL at once.
 * The options menu later wires the search action view and the forward item into the same
 * ViewManager.
 */
package com.telleto.vivid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telleto.vivid.R;
import com.telleto.vivid.views.SuggestionView;
import com.telleto.vivid.views.ViewManager;

/**
 * The launcher: a search box, and the page stack of ViewManager.
 */
public class BrowserActivity extends Activity {
  ViewManager viewManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // it asks for window features, which must come before setContentView
    viewManager = new ViewManager(this, this, true);
    setContentView(R.layout.browser);
    ((ViewGroup) findViewById(R.id.pages)).addView(viewManager.getViewFlipper());
    viewManager.setLoadingView(findViewById(R.id.loading));
    viewManager.setProgressBar(findViewById(R.id.progress));
    viewManager.setTitleView(findViewById(R.id.title));
    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
      viewManager.openUrl(getIntent().getDataString());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.browser, menu);
    MenuItem search = menu.findItem(R.id.search);
    SuggestionView suggestionView = new SuggestionView(this);
    search.setActionView(suggestionView);
    viewManager.setupSearch(search, suggestionView);
    // This needs the inflated menu's forward item, so it can only run here and not in onCreate.
    viewManager.setActionBar(findViewById(R.id.actions), menu.findItem(R.id.forward));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so ViewManager alone decides what Back does.
    viewManager.goBack();
  }

  /**
   * Shows the page area once there is a page.
   */
  public void resetDisplayState() {
    findViewById(R.id.pages).setVisibility(View.VISIBLE);
  }
}
