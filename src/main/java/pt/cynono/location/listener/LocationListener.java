package pt.cynono.location.listener;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;

import pt.cynono.location.LocationObserver;

/**
 * Abstract class defining the functionality used by the
 * {@link pt.cynono.location.NativeLocation} class.
 */

public abstract class LocationListener {

    /**
     * Receives the answer of the call that set it, and is replaced on each setCallbackContext call.
     */
    protected CallbackContext callbackContext;
    /**
     * The callbackContext of the request that holds the permit, which receives that request's
     * result even when later calls have replaced callbackContext.
     */
    protected CallbackContext requestCallbackContext;
    protected ArrayList<LocationObserver> observers;
    protected Context context;
    /**
     * Holds one permit, so only one location request runs per listener. Subclasses release it when
     * a request ends.
     */
    protected Semaphore locationSemaphore;

    protected LocationListener() {
        locationSemaphore = new Semaphore(1);
        observers = new ArrayList<LocationObserver>();
    }

    /**
     * Duplicates are skipped, so an observer added on every call still gets each result once.
     */
    public void addLocationObserver(LocationObserver locationObserver) {
        if (!observers.contains(locationObserver)) {
            observers.add(locationObserver);
        }
    }

    public void removeLocationObserver(LocationObserver locationObserver) {
        if (observers.contains(locationObserver)) {
            observers.remove(locationObserver);
        }
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * requestMaxWaitTime is in ms; a value of 0 or less means there is no timeout.
     */
    public abstract void getCurrentLocation(int requestMaxWaitTime);

    public abstract void getLastKnownLocation();

    public abstract void setContext(Context context);

    public abstract void destroy();
}
