package pt.cynono.location;

import android.location.Location;

import org.apache.cordova.CallbackContext;

// Interface for the location listeners to communicate with the Plugin class
public interface LocationObserver {
    public void onSuccess(Location location, CallbackContext callbackContext);
    /**
     * The location may be null, and implementations decide whether it is recent enough to use.
     */
    public void onLastKnownLocation(Location location, CallbackContext callbackContext);
    public void onError(int code, String message, CallbackContext callbackContext);
}
