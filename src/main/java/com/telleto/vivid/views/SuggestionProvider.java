/*
 * The base for search suggestion sources. Subclasses supply the adapter and handle picks, while
 * submitQuery forwards to the single registered listener and drops queries while none is set.
 */
package com.telleto.vivid.views;

import android.widget.CursorAdapter;

/**
 * Gives the search box its suggestions and passes submitted queries on to the query listener.
 */
public abstract class SuggestionProvider {
  private QueryListener queryListener;

  public void setQueryListener(QueryListener queryListener) {
    // A new listener replaces the old one, and null unregisters it.
    this.queryListener = queryListener;
  }

  public void submitQuery(String query) {
    if (queryListener != null) {
      queryListener.onQuerySubmitted(query);
    }
  }

  public abstract CursorAdapter getCursorAdapter();

  /**
   * A suggestion was picked; query is the text the search box shows.
   */
  public abstract void onSuggestionSelected(int position, String query);
}
