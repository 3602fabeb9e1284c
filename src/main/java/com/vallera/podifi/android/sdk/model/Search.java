/*
 * Describes a search request: which resource types to return, free text, location and distance,
 * paging by from and size, channel keys, and optional offer or loyalty-scheme tag filters. The
 * Builder fills one SearchResource through chained setters, and build returns that same instance.
 */
package com.vallera.podifi.android.sdk.model;

import android.location.Location;

import com.vallera.podifi.android.lib.resource.core.SearchResource;

import java.util.ArrayList;
import java.util.List;

public abstract class Search {

    public abstract String getConsumerKey();

    public abstract List<SearchResourceType> getTypes();

    public abstract Location getLocation();

    public abstract int getFrom();

    public abstract int getSize();

    public abstract Double getDistance();

    public abstract String getUsername();

    public abstract String getSearchText();

    public abstract SearchOfferFilter getOffer();

    public abstract SearchLoyaltySchemeFilter getLoyaltyScheme();

    public abstract List<String> getChannelKeys();

    public static class Builder {

        /**
         * Created together with the Builder, so each build call on one Builder returns the same
         * object.
         */
        private SearchResource search = new SearchResource();

        public Builder setChannelKeys(List<String> channelKeys) {
            search.setChannelKeys(channelKeys);
            return this;
        }

        /**
         * Copies any existing types into a new list before appending, so setTypes always receives
         * a fresh list. Duplicates are kept: adding offerType twice gives two entries. The list
         * always holds at least the new entry, so the isEmpty branch never picks null.
         */
        public Builder addType(SearchResourceType type) {
            List<SearchResourceType> typesList = new ArrayList<SearchResourceType>();
            List<SearchResourceType> types = search.getTypes();
            if (types != null) {
                typesList.addAll(types);
            }
            typesList.add(type);
            search.setTypes(typesList.isEmpty() ? null : typesList);
            return this;
        }

        public Builder setLocation(Location loc) {
            search.setLocation(loc);
            return this;
        }

        /**
         * from and size pass through unchecked, so zero or negative values reach the resource as
         * given.
         */
        public Builder setFrom(int from) {
            search.setFrom(from);
            return this;
        }

        public Builder setSize(int size) {
            search.setSize(size);
            return this;
        }

        /**
         * Takes a primitive double that is boxed on the way in, so getDistance stays null only
         * while this setter is never called.
         */
        public Builder setDistance(double distance) {
            search.setDistance(distance);
            return this;
        }

        public Builder setSearchText(String text) {
            search.setSearchText(text);
            return this;
        }

        public Builder setOffer(SearchOfferFilter offerFilter) {
            search.setOffer(offerFilter);
            return this;
        }

        public Builder setLoyaltyScheme(SearchLoyaltySchemeFilter loyaltyFilter) {
            search.setLoyaltyScheme(loyaltyFilter);
            return this;
        }

        public Search build() {
            return search;
        }
    }

}
