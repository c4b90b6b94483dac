/*
 * Hands out one lazily built listener for each LocationListenerType and keeps it in a static
 * field. Every later call gets that same instance, so its observers, callback context and
 * semaphore persist across plugin calls. Network and any unmatched type go to the network
 * listener.
 */
package pt.cynono.location.listener;

public class LocationListenerFactory {
    private static NetworkLocationListener networkLocationListener;
    private static PlayServicesLocationListener playServicesLocationListener;

    public static LocationListener get(LocationListenerType type) {
        switch (type) {
            case PlayServices:
                if (playServicesLocationListener == null)
                    playServicesLocationListener = new PlayServicesLocationListener();
                return playServicesLocationListener;
            case Network:
            default:
                if (networkLocationListener == null)
                    networkLocationListener = new NetworkLocationListener();
                return networkLocationListener;
        }
    }
}
