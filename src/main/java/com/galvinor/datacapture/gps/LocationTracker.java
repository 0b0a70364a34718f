/*
 * Runs three location sources at once and merges their fixes into one current location behind a
 * single listener. The sources are the platform providers, the API-client tracker and the fused
 * client. An inner listener filters each fix, and accepted fixes update lastLocation, lastFixTime
 * and lastFixSource. They then reach the caller tagged with source 9. When the machine is set to a
 * fixed position, live fixes are ignored and the getters return the configured coordinates.
 */
package com.galvinor.datacapture.gps;

import android.app.Activity;
import android.location.Location;

import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.helper.App;

public class LocationTracker {
    private MainActivity.LocationUpdateListener callback = null;
    private MainActivity.LocationUpdateListener listener = null;
    private Activity activity;
    private long lastFixTime;
    private long lastFixSource;
    private Location lastLocation;
    private GpsUseLocation platformTracker;
    public LocationTracker(Activity activity,MainActivity.LocationUpdateListener callback){
        this.activity = activity;
        this.lastLocation = null;
        this.callback = callback;
        this.listener = new MainActivity.LocationUpdateListener(){
            @Override
            public void onLocationUpdate(Location location, int source) {
                MainActivity mainActivity = App.mainActivity;
                Mesin mesin = mainActivity!=null?mainActivity.machine:null;
                // In fixed-position mode lastLocation stays as it was, and the getters supply the
                // fixed values instead.
                if (mesin!=null && mesin.fixgps_gunakan.equalsIgnoreCase("y")) {
                    return;
                }
                if (location == null) {
                    return;
                }

                // source 1: platform GPS/network, 2: API client, 3: fused provider client
                boolean use =   (lastLocation==null || source==2 || source==3) ||
                                (source==1 && lastFixSource==1) ||
                                (source==1 && lastFixSource!=1 && System.currentTimeMillis() - lastFixTime >10000 && location.getAccuracy()<lastLocation.getAccuracy());

                // The rule above keeps any source 2 or 3 fix. For example, after a source 3 fix
                // with 20 m accuracy, a source 1 fix 12 s later with 8 m is kept. The same fix
                // only 5 s later, or with 25 m accuracy, is dropped. A fix identical in accuracy,
                // latitude and longitude to the last accepted one is then dropped whatever its
                // source.
                use = use && !(lastLocation != null &&
                               lastLocation.getAccuracy()==location.getAccuracy() &&
                               lastLocation.getLongitude()==location.getLongitude() &&
                               lastLocation.getLatitude()==location.getLatitude());

                if (use) {
                    lastLocation = location;
                    // This is the acceptance time, not the fix's own timestamp, and the 10 s rule
                    // measures from it.
                    lastFixTime = System.currentTimeMillis();
                    lastFixSource = source;
                    try {
                        if (callback != null) callback.onLocationUpdate(location, 9);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // The platform tracker is kept so stop() can end its updates. The other two trackers
        // request a single update each.
        platformTracker = new GpsUseLocation(activity,listener);
        LegacyLocationTracker legacylt = new LegacyLocationTracker(activity,listener);
        FusedLocationTracker fusedlt = new FusedLocationTracker(activity,listener);
    }

    /**
     * Ends the platform providers' updates, which run until then.
     */
    public void stop(){
        platformTracker.stopUpdates();
    }

    /**
     * Returns 0 in fixed mode and before the first fix is accepted.
     */
    public double getAccuracy(){
        MainActivity mainActivity = App.mainActivity;
        Mesin mesin = mainActivity!=null?mainActivity.machine:null;
        if (mesin!=null && mesin.fixgps_gunakan.equalsIgnoreCase("y")) {
            return 0;
        }else {
            if (lastLocation!=null) return lastLocation.getAccuracy();
            else return 0;
        }
    }

    /**
     * Falls back to 0 when no fix has been accepted yet; getLongitude follows the same pattern.
     */
    public double getLatitude(){
        MainActivity mainActivity = App.mainActivity;
        Mesin mesin = mainActivity!=null?mainActivity.machine:null;
        if (mesin!=null && mesin.fixgps_gunakan.equalsIgnoreCase("y")) {
            return mesin.fixgps_latitude;
        }else {
            if (lastLocation!=null) return lastLocation.getLatitude();
            else return 0;
        }
    }

    public double getLongitude(){
        MainActivity mainActivity = App.mainActivity;
        Mesin mesin = mainActivity!=null?mainActivity.machine:null;
        if (mesin!=null && mesin.fixgps_gunakan.equalsIgnoreCase("y")) {
            return mesin.fixgps_longitude;
        }else {
            if (lastLocation!=null) return lastLocation.getLongitude();
            else return 0;
        }
    }
}
