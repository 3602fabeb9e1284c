// Stand-in for Google Maps' BitmapDescriptor: a marker icon; here the default marker in a hue, which
// the stand-in map draws as the marker view's colour.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(final float hue) {
        this.hue = hue;
    }

    int getColor() {
        return Color.HSVToColor(new float[] {this.hue, 1.0f, 1.0f});
    }
}
