// Stand-in for Google Play services: the fused location API, served by Android's LocationManager.
// The network provider serves balanced-power requests, the only priority asked for here.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Hands the listener every fix of the network provider, on the calling thread's Looper, until
     * removeLocationUpdates.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        updates.put(listener, forward);
        locationManager(client).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, forward);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = updates.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
