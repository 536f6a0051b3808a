package com.galvonex.tl334.cloudbox.data;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries and offers them as suggestions in the search box.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.galvonex.tl334.cloudbox.data.SearchSuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
