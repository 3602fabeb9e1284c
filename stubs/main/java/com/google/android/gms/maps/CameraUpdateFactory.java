// Stand-in for Google Maps' CameraUpdateFactory: camera moves to a point and zoom, to a camera
// position, or to the largest zoom that shows a LatLngBounds inside the map's view less a padding
// (which, as with the real map, needs the view to have been laid out).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(final CameraPosition current, final int width, final int height, final float density) {
                // clampZoom uses fixed limits of 2 and 21 in this stub; the real map's zoom limits
                // vary with the map type and the location.
                return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(final CameraPosition current, final int width, final int height, final float density) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(final CameraPosition current, final int width, final int height, final float density) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException(
                            "Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
                }
                double availableWidth = (width - 2.0 * padding) / density;
                double availableHeight = (height - 2.0 * padding) / density;
                if (availableWidth <= 0 || availableHeight <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double west = bounds.southwest.longitude;
                double lngSpan = bounds.northeast.longitude - west;
                if (lngSpan < 0) {
                    lngSpan += 360.0;
                }
                double northY = worldY(bounds.northeast.latitude);
                double southY = worldY(bounds.southwest.latitude);
                double zoomX = Math.log(availableWidth / TILE_SIZE_DP / (lngSpan / 360.0)) / Math.log(2.0);
                double zoomY = Math.log(availableHeight / TILE_SIZE_DP / (southY - northY)) / Math.log(2.0);
                LatLng center = new LatLng(latitudeOf((northY + southY) / 2.0), west + lngSpan / 2.0);
                return new CameraPosition(center, clampZoom(Math.min(zoomX, zoomY)), 0.0f, 0.0f);
            }
        };
    }
}
