// Stand-in for Google Play services location (a host program on the device, not here): receives
// fused provider fixes.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
