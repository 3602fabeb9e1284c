/*
 * Carries a load's success-or-failure Type and its HeroImage list.
 */
package com.vallera.podifi.android.sdk.message;

import com.vallera.podifi.android.sdk.model.HeroImage;

import java.util.Collections;
import java.util.List;

public class LoadHeroImagesMessage {
    public enum Type {
        SUCCESS,
        FAILED;
    }

    private final List<HeroImage> heroImages;
    private final Type type;

    public LoadHeroImagesMessage(Type type, List<HeroImage> heroImages) {
        this.heroImages = heroImages;
        this.type = type;
    }

    public List<HeroImage> getHeroImages() {
        // A null list becomes an immutable empty list, so callers can always iterate. A non-null
        // list is returned as stored, not copied.
        return heroImages != null ? heroImages : Collections.<HeroImage>emptyList();
    }

    public Type getType() {
        return type;
    }
}
