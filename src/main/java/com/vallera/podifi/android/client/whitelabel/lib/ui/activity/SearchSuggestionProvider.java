package com.vallera.podifi.android.client.whitelabel.lib.ui.activity;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries offered as suggestions by the search view.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    /** Must equal the provider's authority in the manifest and the searchable configuration. */
    public static final String AUTHORITY = "com.vallera.podifi.android.client.whitelabel.lib.SearchSuggestionProvider";
    /**
     * Only the query text is stored. Every SearchRecentSuggestions built for this authority must
     * pass this same mode.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
