/*
 * Maps one-to-five ratings to enum constants and back, with Jackson writing each constant as its
 * bare int and reading ints through a lenient factory.
 */
package com.vallera.podifi.android.sdk.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Rating {

    RATING_1(1),
    RATING_2(2),
    RATING_3(3),
    RATING_4(4),
    RATING_5(5);

    private final int rating;

    private Rating(int rating) {
        this.rating = rating;
    }

    @JsonValue
    public int asInt() {
        return this.rating;
    }

    /**
     * Anything outside 1 to 5 is rejected before the switch, so the default branch is never
     * reached and the result is never null: valueOf(3) gives RATING_3, valueOf(0) throws.
     */
    public static Rating valueOf(int i) {
        if (i < 1 || i > 5) {
            throw new IllegalArgumentException("Rating values must be between 1 and 5");
        }

        Rating result = null;

        switch (i) {
            case 1: result = RATING_1; break;
            case 2: result = RATING_2; break;
            case 3: result = RATING_3; break;
            case 4: result = RATING_4; break;
            case 5: result = RATING_5; break;
            default: break;
        }

        return result;
    }

    /**
     * Jackson uses this when reading: out-of-range input such as 7 yields null instead of an
     * exception, so a bad rating in JSON leaves the field empty.
     */
    @JsonCreator
    public static Rating valueOfSafeNull(int i) {
        Rating result = null;
        try {
            result = valueOf(i);
        } catch (IllegalArgumentException e) {
            // ignored
        }
        return result;
    }


}
