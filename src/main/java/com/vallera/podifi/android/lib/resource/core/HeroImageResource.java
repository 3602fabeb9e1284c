/*
 * Describes one hero image and where tapping it leads, as a mutable bean behind the HeroImage
 * getters. Every field is stored and returned as set, except screen. Jackson maps screen to and
 * from JSON through the paired HeroImageScreenSerializer and HeroImageScreenDeserializer rather
 * than its default mapping.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vallera.podifi.android.lib.resource.util.HeroImageScreenDeserializer;
import com.vallera.podifi.android.lib.resource.util.HeroImageScreenSerializer;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.HeroImageScreen;

/**
 * An image shown on one app screen, with the resource it leads to.
 */
public class HeroImageResource implements HeroImage {

    private String heroImageKey;
    /**
     * An Integer rather than an int, so a missing order stays null instead of becoming 0; code
     * that sorts by it must handle null.
     */
    private Integer order;
    private String resource;
    private String screenTitle;
    /**
     * Both directions use the paired classes, so the JSON written for a screen has the form the
     * deserializer reads back.
     */
    @JsonDeserialize(using = HeroImageScreenDeserializer.class)
    @JsonSerialize(using = HeroImageScreenSerializer.class)
    private HeroImageScreen screen;
    private String imageUrl;
    /**
     * Primitive, so an image whose JSON has no active value reads as inactive.
     */
    private boolean active;

    @Override
    public String getHeroImageKey() {
        return this.heroImageKey;
    }

    public void setHeroImageKey(final String heroImageKey) {
        this.heroImageKey = heroImageKey;
    }

    @Override
    public Integer getOrder() {
        return this.order;
    }

    public void setOrder(final Integer order) {
        this.order = order;
    }

    @Override
    public String getResource() {
        return this.resource;
    }

    public void setResource(final String resource) {
        this.resource = resource;
    }

    @Override
    public String getScreenTitle() {
        return this.screenTitle;
    }

    public void setScreenTitle(final String screenTitle) {
        this.screenTitle = screenTitle;
    }

    @Override
    public HeroImageScreen getScreen() {
        return this.screen;
    }

    public void setScreen(final HeroImageScreen screen) {
        this.screen = screen;
    }

    @Override
    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }
}
