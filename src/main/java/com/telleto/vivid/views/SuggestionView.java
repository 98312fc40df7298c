/*
 * Connects a single-line autocomplete box to a SuggestionProvider. Pressing enter sends the box's
 * text to the provider, and so does picking a suggestion. setProvider also installs the provider's
 * cursor adapter as the dropdown source, so it must run before any enter or pick, since both
 * listeners read provider.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.view.KeyEvent;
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
      // a hardware enter comes as a down and an up event: submit once
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
        provider.submitQuery(getText().toString());
      }
      // Returning true consumes the action, so the GO action gets no further default handling.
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
