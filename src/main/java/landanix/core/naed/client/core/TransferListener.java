/*
 * Callback that receives the ClientException when a transfer fails.
 */
package landanix.core.naed.client.core;

public interface TransferListener {

	void transferFailed(ClientException e);
}
