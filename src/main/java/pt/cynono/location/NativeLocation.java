/*
 * Serves as the Cordova plugin that answers JavaScript calls for location permissions, the current
 * location and the last known location. Location calls pick a shared listener from
 * LocationListenerFactory, give it the app context and the call's CallbackContext, and register
 * this plugin as its observer. The listener later calls back onSuccess, onError or
 * onLastKnownLocation, and each of these sends one final result to the CallbackContext it is
 * given. A permission request runs on its own thread under permissionsLock, so only one permission
 * flow is answered at a time.
 */
package pt.cynono.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cynono.location.listener.LocationError;
import pt.cynono.location.listener.LocationListener;
import pt.cynono.location.listener.LocationListenerFactory;
import pt.cynono.location.listener.LocationListenerType;

public class NativeLocation extends CordovaPlugin implements LocationObserver {

    private static final String TAG = NativeLocation.class.getSimpleName();

    private static final String ACTION_GET_LOCATION = "getLocation";
    private static final String ACTION_GET_LAST_KNOWN_LOCATION = "getLastKnownLocation";

    private static final String ACTION_PERMISSIONS = "requestPermissions";

    /**
     * Request code passed to cordova.requestPermissions; onRequestPermissionResult handles only
     * results that carry this code.
     */
    private static final int PERMISSION = 4321;

    /**
     * The callback of the permission call that holds permissionsLock; notifyPermissions sends
     * every permission result here.
     */
    private CallbackContext permissionsCallback;
    /**
     * One permit, taken by the worker thread in execute and given back by notifyPermissions once
     * it sends a result without keepCallback, which may be only after the system prompt returns.
     */
    private Semaphore permissionsLock;
    /**
     * Starts true in initialize and turns false at the first system prompt, so after that a prompt
     * is shown only when the caller forces it.
     */
    private Boolean canRequestPermissionsThisSession;
    private Boolean forcePermissionsRequest;

    private CallbackContext playServicesCallbackContext;

    private CallbackContext locationCallbackContext;
    /**
     * Arguments of the latest getLastKnownLocation call; onLastKnownLocation reads argument 0 from
     * them as the maximum age in milliseconds.
     */
    private JSONArray lastLocationArgs;

    /**
     * Constructor.
     */
    public NativeLocation() {

    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        permissionsLock = new Semaphore(1);
        canRequestPermissionsThisSession = true;
    }

    /**
     * The listeners outlive the plugin, so it stops observing them when Cordova destroys it.
     */
    @Override
    public void onDestroy() {
        // LocationListenerFactory.get builds a listener if none exists yet, so this loop reaches
        // each type.
        for (LocationListenerType type : LocationListenerType.values()) {
            LocationListenerFactory.get(type).removeLocationObserver(this);
        }
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {

        if (action == null) {
            return false;
        }
        if (ACTION_PERMISSIONS.equals(action)) {
            // acquire blocks while an earlier permission flow is still open, so the wait happens
            // on this new thread.
            new Thread(new Runnable() {

                public void run() {
                    try {
                        permissionsLock.acquire();
                        forcePermissionsRequest = args.optBoolean(0, false);

                        permissionsCallback = callbackContext;
                        requestLocationsPermission();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // The answer arrives later through notifyPermissions.
            return true;
        } else if (ACTION_GET_LAST_KNOWN_LOCATION.equals(action)) {
            // Stored before the permission check so that onLastKnownLocation can read the age
            // limit.
            lastLocationArgs = args;
            if (hasPermissions()) {

                // Argument 1 is a LocationListenerType ordinal: 0 is Network and 1, the default,
                // is PlayServices. Any other value makes values()[listenerType] throw
                // ArrayIndexOutOfBoundsException.
                int listenerType = args.optInt(1, LocationListenerType.PlayServices.ordinal());
                LocationListener listener = LocationListenerFactory.get(LocationListenerType.values()[listenerType]);
                listener.setCallbackContext(callbackContext);
                listener.setContext(this.cordova.getActivity().getApplicationContext());
                // addLocationObserver ignores an observer it already holds, so repeated calls do
                // not produce duplicate callbacks.
                listener.addLocationObserver(this);
                listener.getLastKnownLocation();

                return true;
            }
            return false;
        } else if (ACTION_GET_LOCATION.equals(action)) {

            if (hasPermissions()) {
                // 0 is no timeout
                final int timeout = args.optInt(1, 5000);
                int listenerType = args.optInt(2, LocationListenerType.PlayServices.ordinal());

                LocationListener listener = LocationListenerFactory.get(LocationListenerType.values()[listenerType]);
                listener.setContext(this.cordova.getActivity().getApplicationContext());
                listener.setCallbackContext(callbackContext);
                listener.addLocationObserver(this);
                listener.getCurrentLocation(timeout);
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * When the fix has no altitude, the value is null and put removes the key, so JavaScript sees
     * no altitude field. Heading is kept only when the fix has both a bearing and a speed. If a
     * JSONException occurs, the fields already put are still returned.
     */
    public JSONObject parseLocation(Location location) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
            obj.put("altitude", (location.hasAltitude() ? location.getAltitude() : null));
            obj.put("accuracy", location.getAccuracy());
            obj.put("heading", (location.hasBearing() ? (location.hasSpeed() ? location.getBearing() : null) : null));
            obj.put("velocity", location.getSpeed());
            obj.put("timestamp", location.getTime());
        } catch (JSONException e) {}

        return obj;
    }

    public void onSuccess(Location location, CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, parseLocation(location));
        // Without keepCallback the JavaScript callback receives this result and nothing more.
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    public void onError(int code, String message, CallbackContext callbackContext) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("message", message);
        } catch (JSONException e) {
        }
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, obj);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    public void onLastKnownLocation(Location location, CallbackContext callbackContext) {
        // Example: with the default limit of 60000 and a fix taken 90000 ms ago, 90000 > 60000
        // holds, so the call fails with POSITION_UNAVAILABLE. A null location fails the same way.
        int cachedLocationAge = lastLocationArgs.optInt(0, 60000);
        if (location == null || (System.currentTimeMillis() - location.getTime()) > cachedLocationAge) {
            onError(LocationError.POSITION_UNAVAILABLE, "No last known position", callbackContext);
        } else {
            Log.d(TAG, "Returning last know location: " + location.toString());

            onSuccess(location, callbackContext);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationsPermission() {
        if (!hasPermissions()) {
            if (canRequestPermissionsThisSession || forcePermissionsRequest) {
                canRequestPermissionsThisSession = false;
                // Sends OK with true and keeps the callback open, so JavaScript learns that a
                // prompt is coming and the lock stays held until onRequestPermissionResult sends
                // the final answer.
                notifyPermissions(true, true, true);
                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                cordova.requestPermissions(this, PERMISSION, perms);
            } else {
                // Not granted, and no prompt is allowed this session without force.
                notifyPermissions(false);
            }
        } else {
            notifyPermissions(true);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Results that carry other request codes are left alone, and the lock stays taken.
        if (requestCode == PERMISSION) {
            // Granted only when both coarse and fine location are, as the location calls require.
            if (hasPermissions()) {
                Log.d(TAG, "Permission granted for location.");
                notifyPermissions(true);
            } else {
                notifyPermissions(false);
            }
        }
    }

    private Boolean hasPermissions() {
        // Before Android M, permissions are granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int coarsePermissionCheck = cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int finePermissionCheck = cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            return (finePermissionCheck == PackageManager.PERMISSION_GRANTED && coarsePermissionCheck == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    private void notifyPermissions(Boolean granted) {
        notifyPermissions(granted, false, false);
    }

    /**
     * granted selects OK or ERROR, canRequest is the boolean payload of an OK result, and
     * keepCallback both keeps the JavaScript callback open and keeps the lock. Example:
     * notifyPermissions(true) sends OK with false and releases the lock.
     */
    private void notifyPermissions(Boolean granted, Boolean keepCallback, Boolean canRequest) {
        PluginResult result;

        if (granted) {
            result = new PluginResult(PluginResult.Status.OK, canRequest);
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, "Permissions not granted by the user");
        }

        result.setKeepCallback(keepCallback);
        permissionsCallback.sendPluginResult(result);
        if (!keepCallback) {
            permissionsLock.release();
        }
    }
}
