package pt.cynono.location.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import pt.cynono.location.LocationObserver;

/**
 * This class is the one that does almost all of the LocationManager calls.
 * It gets the last known cached location and requests updates from the network provider.
 * It also holds an inner class that implements a TimerTask for handling timeout function.
 * <p>
 * Its inner Listener class implements android.location.LocationListener so it can be
 * notified of changes from the LocationManager.
 */
public class NetworkLocationListener extends LocationListener {


    private static final String TAG = NetworkLocationListener.class.getSimpleName();

    private LocationManager locationManager;
    private Listener listener;
    /**
     * Created when needed and dropped on every stop, because a cancelled Timer cannot schedule
     * tasks again.
     */
    private Timer mTimer = null;

    public NetworkLocationListener() {
        this.mTimer = null;

        this.listener = new Listener(this);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getLastKnownLocation() {
        // Returns the provider's cached fix, or null if it has none. The observer applies the age
        // limit.
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        for (LocationObserver obs : observers) {
            obs.onLastKnownLocation(lastKnownLocation, this.callbackContext);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getCurrentLocation(int requestMaxWaitTime) {
        try {
            // A zero wait means a second request fails at once with ALREADY_RUNNING instead of
            // queueing.
            if (locationSemaphore.tryAcquire(0, TimeUnit.SECONDS)) {
                this.requestCallbackContext = this.callbackContext;
                if (this.mTimer == null) {
                    this.mTimer = new Timer();
                }
                // With no timeout, updates continue until a fix arrives or the network provider is
                // disabled.
                if (requestMaxWaitTime > 0) {
                    this.mTimer.schedule(new LocationTimeoutTask(this), requestMaxWaitTime);
                    Log.d(TAG, "Starting timeout for " + requestMaxWaitTime);
                }
                // TODO: add params?
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.listener);
                Log.d(TAG, "Requesting location updates");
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
        removeUpdates();
    }

    /**
     * Notifies the observers of the running request's error and stops the updates.
     */
    private void onError(int code, String message) {
        // Observers are notified first; removeUpdates then ends the request and frees the permit.
        Log.d(TAG, "Error getting coordinates");
        for (LocationObserver obs : observers) {
            obs.onError(code, message, this.requestCallbackContext);
        }
        // removesUpdates and cancels timer
        removeUpdates();
    }

    /**
     * Removes the location updates
     */
    private void removeUpdates() {
        // Ends the request by cancelling the timer, stopping provider updates and releasing the
        // permit so a new getCurrentLocation can start.
        Log.d(TAG, "Removing location updates");
        cancelTimer();
        this.locationManager.removeUpdates(this.listener);
        locationSemaphore.release();
    }


    /**
     * Timer task that reports a location timeout.
     */
    private class LocationTimeoutTask extends TimerTask {

        private NetworkLocationListener networkLocationListener = null;

        public LocationTimeoutTask(NetworkLocationListener networkLocationListener) {
            this.networkLocationListener = networkLocationListener;
        }

        @Override
        public void run() {
            // Runs on the Timer's own thread, not on the main thread.
            networkLocationListener.onError(LocationError.TIMEOUT, "Location Timed Out");
        }
    }

    /**
     * Listener class that responds to location updates.
     */
    private class Listener implements android.location.LocationListener {
        private NetworkLocationListener networkLocationListener = null;

        public Listener(NetworkLocationListener networkLocationListener) {
            this.networkLocationListener = networkLocationListener;
        }

        /**
         * Called when the location has been changed.
         *
         * @param location The new location, as a Location object.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "The location has been updated!");

            // The first fix completes the request, so each call gets one result.
            for (LocationObserver obs : networkLocationListener.observers) {
                obs.onSuccess(location, networkLocationListener.requestCallbackContext);
            }

            removeUpdates();
        }

        /**
         * Called when the provider status is changed. This method is called when a
         * provider is unable to fetch a location or if the provider has recently
         * become available.
         *
         * @param status   Does not appear to be implemented by location providers at
         *                 the moment, but is documented as a possible response.
         * @param provider The name of the location provider associated with this update.
         * @param extras   Only valid for a dead event, indicates the number of
         *                 satellites visible to the last recorded fix, therefore a value
         *                 of 0 indicates that this is a valid update.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "Provider " + provider + " status changed to " + status);
        }

        /**
         * Called when the provider is enabled by the user.
         *
         * @param provider The name of the provider that was enabled.
         */
        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "Provider " + provider + " has been enabled.");
        }

        /**
         * Called when the provider is disabled by the user.
         *
         * @param provider The name of the provider that was disabled.
         */
        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "On provider disabled");
            // Only disabling the network provider ends the request; other providers are ignored.
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                networkLocationListener.onError(LocationError.POSITION_UNAVAILABLE, "Network provider has been disabled.");
            }
        }
    }

    /**
     * purge drops the cancelled tasks. The reference is cleared because a cancelled Timer cannot
     * be reused, so the next request builds a new one.
     */
    private void cancelTimer() {
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer.purge();
            this.mTimer = null;
        }
    }

}
