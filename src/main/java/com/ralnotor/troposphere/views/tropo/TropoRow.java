/*
 * Builds one row of Tropo columns that all share the row's height, and splits a given width among
 * those columns.
 */
package com.ralnotor.troposphere.views.tropo;

import java.util.ArrayList;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

final class TropoRow {
  ArrayList<TropoCol> columns = new ArrayList<TropoCol>();
  private JSONObject mRowData;
  private TropoSize mHeight;
  private TropoView mParent;

  TropoRow(TropoView parent, JSONObject rowData) {
    mHeight = new TropoSize(rowData.optString("height", "*"));
    mParent = parent;
    mRowData = rowData;

    parseColumns();
  }

  private void parseColumns() {
    JSONArray colsData = mRowData.optJSONArray("cols");

    if (colsData == null) {
      // there's no columns element.
      // This handles the case when a rows block doesn't have a cols block in it.
      createColumnView(mRowData);
    } else {
      for (JSONObject columnData : colsData.toJSONList()) {
        // Null entries in cols are skipped.
        if (columnData != null) {
          createColumnView(columnData);
        }
      }
    }


  }

  private void createColumnView(JSONObject columnData) {
    TropoCol col = new TropoCol(mParent, mHeight,columnData);
    columns.add(col);
  }

  ArrayList<TropoCol> getColumns() {
    return columns;
  }

  boolean isStretchable() {
    return mHeight.isStretchable();
  }

  public TropoSize getHeight() {
    return mHeight;
  }

  /**
   * Fixed widths are subtracted first, and stretchable columns then share what is left. Each takes
   * an even share of the remainder at its turn, so the last one absorbs any odd pixels: with 301
   * px left for two stretchable columns, the first gets 150 and the second 151. With no
   * stretchable columns the second loop does nothing, so the division never runs by zero.
   */
  void calculateWidth(int totalWidth) {
    int availableWidth = totalWidth;
    int numberOfStretchableViews = 0;

    for (TropoCol col : columns) {
      TropoSize width = col.getWidth();
      if (width.isStretchable()) {
        numberOfStretchableViews++;
      } else {
        int size = width.calculateSize(totalWidth);
        availableWidth -= size;
      }
    }

    for (TropoCol col : columns) {
      TropoSize width = col.getWidth();
      if (width.isStretchable()) {
        int size = availableWidth / numberOfStretchableViews;
        width.fill(size);
        availableWidth -= size;
        numberOfStretchableViews--;
      }
    }
  }
}
