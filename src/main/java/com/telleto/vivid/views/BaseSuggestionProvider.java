/*
 * Supplies search suggestions to a CursorAdapter from two sources: suggestion strings fetched from
 * a URL that subclasses build and parse, and matching history entries. When the adapter runs a
 * query in the background, it builds a SuggestionCursor, which calls loadSuggestions to refresh
 * the provider's shared lists and then keeps references to them. Rows list history entries first
 * and remote suggestions after them. Selecting a row submits either the entry's cleaned URL or the
 * suggestion text.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.telleto.Analytics;
import com.telleto.BaseCursor;
import com.telleto.vivid.DeviceStatus;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.adapters.SuggestionAdapter;
import com.telleto.vivid.model.HistoryItem;
import com.telleto.vivid.devices.DeviceManagerImpl;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSuggestionProvider extends SuggestionProvider {

	/**
	 * Its background query builds a SuggestionCursor; onSuggestionSelected and getCurrentEntry
	 * cast the adapter's current cursor back to that type.
	 */
	protected SuggestionAdapter adapter;
	private VividApp app;
	/**
	 * loadSuggestions replaces this list and the array below as whole objects rather than changing
	 * them in place, so a cursor holding the old references keeps a stable view.
	 */
	private List<HistoryItem> entries = new ArrayList<HistoryItem>();
	private String[] extraSuggestions = new String[0];
	protected final Activity activity;

	class SuggestionCursor extends BaseCursor {
		// This cursor's own rows: a later query replaces the provider's lists, not these.
		private final List<HistoryItem> entries;
		private final String[] extraSuggestions;

		public SuggestionCursor(CharSequence constraint) {
			super();
			// A null constraint fetches nothing and takes the current lists.
			try {
				if (constraint != null) {
					loadSuggestions( constraint.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Read after loadSuggestions so the cursor sees the lists it just produced; if loading
			// threw, the previous lists are kept.
			entries = BaseSuggestionProvider.this.entries;
			extraSuggestions = BaseSuggestionProvider.this.extraSuggestions;
		}

		boolean isValidPosition() {
			// Positions 0 to entries.size()-1 are history rows; higher positions fall into the
			// remote suggestions.
			return entries != null && mPos > -1 && mPos < entries.size();
		}

		HistoryItem getCurrentEntry() {
			return entries != null && isValidPosition() ? entries.get(mPos) : null;
		}

		String getCurrentUrl() {
			return MediaUtils.cleanUrl(entries.get(mPos).getUrl());
		}

		@Override
		public int getCount() {
			// With 3 history entries and 2 remote suggestions this gives 5 rows, positions 0 to 4.
			return entries != null ? entries.size() + extraSuggestions.length : 0;
		}

		@Override
		public String getString(int columnIndex) {
            if (this.mPos == -1) return "";
			if (columnIndex == 1) {
				return isValidPosition() ? entries.get(mPos).getIcon() : "faw_search";
			} else if (columnIndex == 2) {
				// Past the history rows the index is shifted: with 3 entries, position 4 reads
				// extraSuggestions[1].
				return isValidPosition() ? entries.get(mPos).getTitle() : extraSuggestions[mPos - entries.size()];
			}
			return "";
		}

	}

	public abstract String buildSuggestUrl(String query);
	abstract String[] parseSuggestions(String query, String body);

	public BaseSuggestionProvider(Activity activity) {
		this.adapter = new SuggestionAdapter(activity) {
			@Override
            public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
                return new SuggestionCursor(constraint);
			}
		};
		app = (VividApp) activity.getApplicationContext();
        this.activity = activity;
	}

	@Override
	public CursorAdapter getCursorAdapter() {
		return adapter;
	}

	@Override
	public void onSuggestionSelected(int position, String query) {
		SuggestionCursor c = (SuggestionCursor)adapter.getCursor();
		// A history row submits its stored URL; a suggestion row submits the suggestion text from
		// column 2.
		String url = c.isValidPosition() ? c.getCurrentUrl() : c.getString(2);
        submitQuery(url);
	}

	public HistoryItem getCurrentEntry() {
		try {
			return ((SuggestionCursor) adapter.getCursor()).getCurrentEntry();
		} catch (Exception e) {
			// A missing cursor, or one of another type, ends here and yields null.
			Analytics.logError("visits", e);
		}
		return null;
	}

	public abstract String buildSearchUrl(String webUrl);

	/**
	 * This call blocks on the network. History entries are only refreshed when devices exist,
	 * otherwise the previous list stays. A failed remote request clears the remote suggestions and
	 * still refreshes the history; on any other failure the remote suggestions are cleared.
	 */
	public void loadSuggestions(String query) {
		String suggestUrl = buildSuggestUrl(query);

		OkHttpClient client = new OkHttpClient();
		Request httpRequest = new Request.Builder()
			.url(suggestUrl)
			.build();

		try {
			try {
				// execute() blocks the calling thread, which is the adapter's background query
				// thread when reached through SuggestionCursor.
				String body = client.newCall(httpRequest).execute().body().string();
				extraSuggestions = parseSuggestions(query, body);
			} catch (Exception e) {
				extraSuggestions = new String[0];
			}
			boolean hasDevices = app.hasDevices();
			if (hasDevices) {
                DeviceManagerImpl deviceManager = DeviceManagerImpl.getInstance();
                DeviceStatus deviceStatus = deviceManager.getDeviceStatus();
				boolean cacheNotEmpty = deviceStatus == null ? false : deviceStatus.hasCache();
				entries = MediaUtils.searchHistory(app.getHistory(), query, cacheNotEmpty);
			}

			// The adapter is notified on the UI thread because this method runs on the query
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			extraSuggestions = new String[0];
		}
	}

}
