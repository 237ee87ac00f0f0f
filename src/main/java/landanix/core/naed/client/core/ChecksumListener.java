/*
 * Callbacks for a checksum: the algorithm at start, the hash at end.
 */
package landanix.core.naed.client.core;

public interface ChecksumListener {

	void checksumStarted(String algorithm);

	void checksumCompleted(String hash);
}
