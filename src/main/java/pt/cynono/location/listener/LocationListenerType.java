/*
 * Ordinals index the listener type: Network is 0 and PlayServices is 1.
 */
package pt.cynono.location.listener;

public enum LocationListenerType {
    Network,
    PlayServices
}
