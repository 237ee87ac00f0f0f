/*
 * Marker type for split listeners; it declares no methods.
 */
package landanix.core.naed.client.core;

public interface SplitListener {
}
