package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** Recent search queries, offered as suggestions by the search views. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.world.football.news.latest.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
