package com.telleto.vivid.views;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

/**
 * The search box: enter submits its text to the provider, a picked suggestion goes to the
 * provider too.
 */
public class SuggestionView extends AutoCompleteTextView {
  private SuggestionProvider provider;

  public SuggestionView(Context context) {
    super(context);
    setSingleLine();
    setImeOptions(EditorInfo.IME_ACTION_GO);
    setOnEditorActionListener((view, actionId, event) -> {
      provider.submitQuery(getText().toString());
      return true;
    });
    setOnItemClickListener((parent, view, position, id) ->
        provider.onSuggestionSelected(position, getText().toString()));
  }

  public void setProvider(SuggestionProvider provider) {
    this.provider = provider;
    setAdapter(provider.getCursorAdapter());
  }
}
