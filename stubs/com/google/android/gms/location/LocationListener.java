// Stand-in for Google Play services location (a host program on the device, not here): receives
// fixes requested through GoogleApiClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
