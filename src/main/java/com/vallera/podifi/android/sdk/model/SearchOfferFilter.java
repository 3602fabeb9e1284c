/*
 * A tag-collecting filter for offers: get makes an empty one, and each addTag call appends a
 * wrapped name, duplicates included.
 */
package com.vallera.podifi.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class SearchOfferFilter {

    /**
     * Private to this class, unlike the public twin in SearchLoyaltySchemeFilter, so outside code
     * can't refer to this type by name.
     */
    private static class SearchTagFilter {

        private final String name;

        public SearchTagFilter(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final List<SearchTagFilter> tags = new ArrayList<SearchTagFilter>();

    public static SearchOfferFilter get() {
        return new SearchOfferFilter();
    }

    public List<SearchTagFilter> getTags() {
        return tags;
    }

    private SearchOfferFilter() {

    }

    public SearchOfferFilter addTag(String tagName) {
        tags.add(new SearchTagFilter(tagName));
        return this;
    }

}
