/*
 * A callback that receives a query once the user submits it.
 */
package com.telleto.vivid.views;

public interface QueryListener {
  void onQuerySubmitted(String query);
}
