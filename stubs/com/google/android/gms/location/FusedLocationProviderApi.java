// Stand-in for Google Play services location (a host program on the device, not here): the
// GoogleApiClient form of the fused provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
