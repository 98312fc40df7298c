/*
 * Renders suggestion cursors, such as BaseCursor subclasses, as one-line dropdown rows. It starts
 * with a null cursor and flags 0, so no content observer or automatic requery is set up.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Shows a suggestion row: the drawable named in column 1 beside the text of column 2.
 */
public class SuggestionAdapter extends CursorAdapter {

  public SuggestionAdapter(Context context) {
    super(context, null, 0);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(context)
        .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView text = (TextView) view;
    // Columns are read by index, which matches BaseCursor's order of id, icon and text.
    text.setText(cursor.getString(2));
    // An unknown icon name gives id 0, which leaves the row without a drawable. The icon sits to
    // the left of the text.
    text.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
        .getIdentifier(cursor.getString(1), "drawable", context.getPackageName()), 0, 0, 0);
  }

  @Override
  public CharSequence convertToString(Cursor cursor) {
    // Picking a row puts its text, not its id, into the search box.
    return cursor.getString(2);
  }
}
