/*
 * Pairs the outcome of a search with both the Search that was run and its SearchResult. A receiver
 * can therefore match each result to the query that produced it.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResult;

public class SearchResultMessage {
    public enum Type {
        SUCCESS,
        FAILED_NO_CONNECTION,
        FAILED;
    }

    private final Type type;
    private final Search search;
    private final SearchResult result;

    /**
     * The arguments are stored as given in final fields.
     */
    public SearchResultMessage(Type type, Search search, SearchResult result) {
        this.type = type;
        this.search = search;
        this.result = result;
    }

    public Type getType() {
        return type;
    }

    public Search getSearch() {
        return search;
    }

    public SearchResult getResult() {
        return result;
    }
}
