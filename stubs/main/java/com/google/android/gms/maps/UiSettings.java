// Stand-in for Google Maps' UiSettings: keeps the map's UI settings the app makes (the map toolbar).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /**
     * This stub only stores the flag and never draws a toolbar.
     */
    public void setMapToolbarEnabled(final boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{mapToolbarEnabled=" + this.mapToolbarEnabled + "}";
    }
}
