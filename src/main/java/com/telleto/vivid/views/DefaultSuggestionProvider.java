/*
 * Builds search and suggestion URLs by formatting a template with the URL-encoded query. It also
 * parses suggestion responses.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.telleto.vivid.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Searches and suggests with the URL templates of the string resources search_url and
 * suggest_url; a default shared preference under the same key overrides each.
 */
public class DefaultSuggestionProvider extends BaseSuggestionProvider {

  public DefaultSuggestionProvider(Activity activity) {
    super(activity);
  }

  private String buildUrl(int template, String query) {
    String key = activity.getResources().getResourceEntryName(template);
    return String.format(PreferenceManager.getDefaultSharedPreferences(activity)
        .getString(key, activity.getString(template)), Uri.encode(query));
  }

  @Override
  public String buildSuggestUrl(String query) {
    return buildUrl(R.string.suggest_url, query);
  }

  @Override
  public String buildSearchUrl(String query) {
    return buildUrl(R.string.search_url, query);
  }

  /**
   * Reads OpenSearch suggestions: ["query", ["first", "second"]].
   */
  @Override
  String[] parseSuggestions(String query, String body) {
    try {
      // Only the second element is read, so ["cat", ["cats", "catalog"]] gives two suggestions. A
      // body that is not such an array yields none rather than an error.
      JSONArray list = new JSONArray(body).getJSONArray(1);
      String[] suggestions = new String[list.length()];
      for (int i = 0; i < suggestions.length; i++) {
        suggestions[i] = list.getString(i);
      }
      return suggestions;
    } catch (JSONException e) {
      return new String[0];
    }
  }
}
