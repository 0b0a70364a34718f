// Stand-in for Google Play services maps (a host program on the device, not here): camera updates
// on a Web Mercator map of 256 dp tiles.
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(current -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(current -> CameraPosition.fromLatLngZoom(current.target, zoom));
    }

    /** The greatest zoom at which the bounds fit in width x height pixels less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int width, int height, int padding) {
        double tile = 256 * Resources.getSystem().getDisplayMetrics().density;
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2((width - 2 * padding) / tile / lngFraction), log2((height - 2 * padding) / tile / latFraction));
        final float z = (float) zoom;
        return new CameraUpdate(current -> CameraPosition.fromLatLngZoom(bounds.getCenter(), z));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
