// Stand-in for Google Play services location (a host program on the device, not here): the fused
// provider, handing on to the platform LocationManager's passive provider, which sees the fixes of
// every platform provider (Robolectric serves it).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider has made; null when there is none. */
    public Task<Location> getLastLocation() {
        return new Task<>(manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
    }

    /** A null looper delivers on the calling thread's looper; updates stop after the request's numUpdates. */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.getFastestInterval(), 0, new LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= request.getNumUpdates()) return; // one already queued when updates stopped
                if (++delivered == request.getNumUpdates()) manager.removeUpdates(this);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        }, looper != null ? looper : Looper.myLooper());
        return new Task<>(null);
    }
}
