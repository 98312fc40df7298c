/*
 * Presents search suggestions through Android's cursor API with three fixed columns: id, icon name
 * and text. Subclasses supply the row count and the string values. Every numeric getter returns
 * the current row position, so reading column 0 as a number yields that row's id.
 */
package com.telleto;

import android.app.SearchManager;
import android.database.AbstractCursor;

/**
 * A suggestion cursor: an id, an icon name and a text per row. The numeric getters give the row.
 */
public abstract class BaseCursor extends AbstractCursor {
  private static final String[] COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_ICON_1,
      SearchManager.SUGGEST_COLUMN_TEXT_1};

  @Override
  public String[] getColumnNames() {
    return COLUMNS;
  }

  @Override
  public short getShort(int column) {
    return (short) getPosition();
  }

  @Override
  public int getInt(int column) {
    return getPosition();
  }

  @Override
  public long getLong(int column) {
    return getPosition();
  }

  @Override
  public float getFloat(int column) {
    return getPosition();
  }

  @Override
  public double getDouble(int column) {
    return getPosition();
  }

  @Override
  public boolean isNull(int column) {
    return false;
  }
}
