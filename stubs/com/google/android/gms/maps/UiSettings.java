// Stand-in for Google Play services maps (a host program on the device, not here): the map's UI
// switches, kept as state.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mapToolbar = true, rotateGestures = true, scrollGestures = true, tiltGestures = true, zoomGestures = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
