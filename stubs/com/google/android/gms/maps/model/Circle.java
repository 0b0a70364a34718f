// Stand-in for Google Play services maps (a host program on the device, not here): a circle that
// GoogleMap keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private final LatLng center;
    private final int fillColor;
    private final float strokeWidth, zIndex;
    private double radius;
    private int strokeColor;

    /** Made by GoogleMap.addCircle; map is the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void remove() {
        map.remove(this);
    }
}
