// Stand-in for Google Play services base (a host program on the device, not here): connection
// status codes.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
