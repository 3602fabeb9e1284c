/*
 * Collects tag names into a loyalty-scheme search filter: get creates an empty filter, and each
 * chained addTag call wraps a name in a SearchTagFilter.
 */
package com.vallera.podifi.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class SearchLoyaltySchemeFilter {

    private final List<SearchTagFilter> tags = new ArrayList<SearchTagFilter>();

    public static SearchLoyaltySchemeFilter get() {
        return new SearchLoyaltySchemeFilter();
    }

    private SearchLoyaltySchemeFilter() {

    }

    /**
     * Returns the live list, so callers can add to it or clear it directly; duplicate and null
     * names are kept as given.
     */
    public List<SearchTagFilter> getTags() {
        return tags;
    }

    public SearchLoyaltySchemeFilter addTag(String tagName) {
        tags.add(new SearchTagFilter(tagName));
        return this;
    }

    public static class SearchTagFilter {

        private final String name;

        public SearchTagFilter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

}
