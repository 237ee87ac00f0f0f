/*
 * Callbacks tracing a compression: start with source size, per-chunk progress, finished archive,
 * or failure.
 */
package landanix.core.naed.client.core;

import landanix.core.naed.client.filechooser.TFile;

public interface CompressListener {

	void compressStarted(TFile file, long size);

	void dataCompressed(int size);

	void compressCompleted(TFile archive, long size);

	void compressFailed(ClientException e);
}
