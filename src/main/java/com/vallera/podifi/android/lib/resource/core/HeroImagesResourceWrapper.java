package com.vallera.podifi.android.lib.resource.core;

import java.util.List;

/**
 * Envelope for a response carrying a list of hero images under heroImages.
 */
public class HeroImagesResourceWrapper {

    /**
     * This is null, not empty, when the response has no heroImages, so callers must check it.
     */
    private List<HeroImageResource> heroImages;

    public List<HeroImageResource> getHeroImages() {
        return this.heroImages;
    }

    public void setHeroImages(final List<HeroImageResource> heroImages) {
        this.heroImages = heroImages;
    }
}
