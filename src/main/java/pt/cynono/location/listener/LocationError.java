/*
 * Numeric codes sent in the code field of the plugin's error results.
 */
package pt.cynono.location.listener;

public class LocationError {
    public static int PERMISSION_DENIED = 1;
    public static int POSITION_UNAVAILABLE = 2;
    public static int TIMEOUT = 3;
    public static int ALREADY_RUNNING = 4;
}
