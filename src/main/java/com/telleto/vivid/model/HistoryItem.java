/*
 * A plain mutable record of one visited page, filled by MediaSitePage when a load finishes. Title
 * and URL stay null until set, and every entry names the same drawable.
 */
package com.telleto.vivid.model;

/**
 * A visited page. The label set with setLabel is the title getTitle returns.
 */
public class HistoryItem {
  private String title;
  private String url;

  public void setLabel(String label) {
    this.title = label;
  }

  public String getTitle() {
    return title;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  /**
   * The name of the drawable shown beside the entry.
   */
  public String getIcon() {
    return "faw_history";
  }
}
