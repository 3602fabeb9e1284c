/*
 * Hands out SearchResourceType values, one factory per resource kind, each carrying a fixed
 * lowercase name such as "offer" or "hero_image". Each call creates a new object, and the private
 * implementation doesn't override equals. So two results of offerType are distinct objects that
 * compare unequal with equals; compare them by getName instead.
 */
package com.vallera.podifi.android.sdk.model;

public class SearchResourceTypes {

    private static final String TAG = "tag";
    private static final String HERO_IMAGE = "hero_image";
    private static final String OFFER = "offer";
    private static final String LOYALTY_SCHEME = "loyalty_scheme";
    private static final String SITE = "site";
    private static final String CONFIGURATION = "configuration";

    public static SearchResourceType tagType() {
        return new SearchResourceTypeImpl(TAG);
    }

    public static SearchResourceType heroImageType() {
        return new SearchResourceTypeImpl(HERO_IMAGE);
    }

    public static SearchResourceType offerType() {
        return new SearchResourceTypeImpl(OFFER);
    }

    public static SearchResourceType loyaltySchemeType() {
        return new SearchResourceTypeImpl(LOYALTY_SCHEME);
    }

    public static SearchResourceType siteType() {
        return new SearchResourceTypeImpl(SITE);
    }

    public static SearchResourceType configurationType() {
        return new SearchResourceTypeImpl(CONFIGURATION);
    }

    /**
     * An immutable holder whose only state is the name string given by the factory.
     */
    private static final class SearchResourceTypeImpl implements SearchResourceType {
        private final String name;

        public SearchResourceTypeImpl(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
