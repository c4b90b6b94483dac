/*
 * Finds the current location through the Google Play services fused location API and reports it to
 * observers. getCurrentLocation takes the single permit, records the caller's callback and the
 * wait time, and connects the client that setContext built. Listener.onConnected checks
 * permissions and starts balanced-power updates along with a timeout timer. The first fix, a
 * timeout, a connection failure or a denied permission ends the request through
 * stopLocationUpdates, which disconnects the client, cancels the timer and returns the permit.
 */
package pt.cynono.location.listener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import pt.cynono.location.LocationObserver;

/**
 * This class is the one that does almost all of the FusedLocationApi calls.
 */
public class PlayServicesLocationListener extends LocationListener {

    private static final String TAG = PlayServicesLocationListener.class.getSimpleName();

    private GoogleApiClient googleApiClient;

    /**
     * Built on demand and set back to null after cancel, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private Timer timer;
    /**
     * Makes onConnected read the cached last location instead of starting updates;
     * getCurrentLocation sets it to false.
     */
    private Boolean lastKnownLocation;
    private Listener listener;

    /**
     * Saved by getCurrentLocation and read after the connection by startLocationUpdates and
     * startTimer.
     */
    private int requestMaxWaitTime;

    public PlayServicesLocationListener() {

        this.timer = null;

        this.lastKnownLocation = false;

        this.listener = new Listener(this);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
        // A new client is built on each setContext call made while no request holds the permit, so
        // a running request keeps its own. getCurrentLocation connects it, and the work continues in
        // Listener.onConnected.
        if (locationSemaphore.availablePermits() > 0) this.googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this.listener)
                .addOnConnectionFailedListener(this.listener)
                .build();
    }

    @Override
    public void getLastKnownLocation() {
        // This listener does not offer a last known location, so every call ends in
        // POSITION_UNAVAILABLE, and a running request goes on.
        for (LocationObserver obs : observers) {
            obs.onError(LocationError.POSITION_UNAVAILABLE, "Last location disabled for this provider", this.callbackContext);
        }
        // TODO: add support?
    }

    @Override
    public void getCurrentLocation(int requestMaxWaitTime) {
        try {
            // tryAcquire with zero wait returns at once. Because the factory shares this instance,
            // only one current-location request of this type runs at any time.
            if (locationSemaphore.tryAcquire(0, TimeUnit.SECONDS)) {
                this.lastKnownLocation = false;
                // Saved so the eventual result goes to this caller even if later calls change
                // callbackContext.
                this.requestCallbackContext = this.callbackContext;

                if (googleApiClient != null) {
                    this.requestMaxWaitTime = requestMaxWaitTime;
                    this.googleApiClient.connect();
                }
            } else {
                Log.d(TAG, "Failed to acquire semaphore permit. Already getting location");
                // Only this caller is answered; the running request goes on.
                for (LocationObserver obs : observers) {
                    obs.onError(LocationError.ALREADY_RUNNING, "Already requesting location", this.callbackContext);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Notifies the observers of the running request's error and stops the updates.
     */
    private void onError(int code, String message) {
        Log.d(TAG, "Error getting coordinates");
        for (LocationObserver obs : observers) {
            obs.onError(code, message, this.requestCallbackContext);
        }

        stopLocationUpdates();
    }

    private void startTimer() {

        if (this.timer == null) {
            this.timer = new Timer();
        }

        // Times out one second after the requested maximum wait time
        if (this.requestMaxWaitTime > 0) {
            // The task runs on the Timer's own thread and ends the request through onError.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onError(LocationError.TIMEOUT, "Location Timed Out");
                }
            }, this.requestMaxWaitTime + 1000);
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setMaxWaitTime(this.requestMaxWaitTime);

        LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, locationRequest, this.listener);

        // The timer starts only after the connection is made and updates are requested, so
        // connecting time does not count against the wait.
        startTimer();
    }

    private void stopLocationUpdates() {
        // A client that never connected, for example after onConnectionFailed, has no updates to
        // remove, so only the timer and the permit are handled.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this.listener);
            googleApiClient.disconnect();
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Returning the permit lets the next getCurrentLocation proceed and lets setContext build
        // a fresh client again.
        locationSemaphore.release();
    }

    /**
     * One object acts as connection callbacks, failure listener and location listener; setContext
     * registers it with the client and startLocationUpdates registers it with FusedLocationApi.
     */
    private class Listener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

        private PlayServicesLocationListener playServicesLocationListener = null;

        public Listener(PlayServicesLocationListener playServicesLocationListener) {
            this.playServicesLocationListener = playServicesLocationListener;
        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // Either fine or coarse permission is enough; when both are missing the request ends
            // with PERMISSION_DENIED.
            if (ActivityCompat.checkSelfPermission(this.playServicesLocationListener.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.playServicesLocationListener.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.playServicesLocationListener.onError(LocationError.PERMISSION_DENIED, "Location permission not granted");
                return;
            }
            if (this.playServicesLocationListener.lastKnownLocation) {
                // Reads the client's cached fix and hands it to observers with callbackContext;
                // the observer applies the age limit, and stopLocationUpdates then frees the
                // permit.
                Location location = LocationServices.FusedLocationApi.getLastLocation(this.playServicesLocationListener.googleApiClient);
                for (LocationObserver obs : this.playServicesLocationListener.observers) {
                    obs.onLastKnownLocation(location, this.playServicesLocationListener.callbackContext);
                }
                this.playServicesLocationListener.stopLocationUpdates();
            } else {
                this.playServicesLocationListener.startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspension is only logged, and the timer, if one was set, still bounds the
            // request.
            Log.d(TAG, "Connection suspended: " + i);
        }

        /**
         * Ends the request with POSITION_UNAVAILABLE.
         */
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.d(TAG, "Connection failed: " + connectionResult.getErrorMessage());
            this.playServicesLocationListener.onError(LocationError.POSITION_UNAVAILABLE, "Google Play services connection failed");
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Got coordinates: " + location.toString());
            for (LocationObserver obs : this.playServicesLocationListener.observers) {
                obs.onSuccess(location, this.playServicesLocationListener.requestCallbackContext);
            }
            // Stops after the first fix, so each request delivers exactly one location.
            this.playServicesLocationListener.stopLocationUpdates();
        }
    }
}
