package landanix.core.naed.client.filechooser;

import java.io.Serializable;

/**
 * A file or folder of a file system.
 */
public interface TFile extends Serializable {

	String getName();

	String getAbsolutePath();

	/**
	 * @return 0 file, 1 folder, 3 up entry
	 */
	int getType();

	long getSize();

	String getMimeType();

	boolean exists();

	/**
	 * @return true when the path is not a local java.io path
	 */
	boolean isExternalForm();

	/**
	 * @return the URI of the file as a string
	 */
	String toURI();

	Object getExt();

	/**
	 * @return 1 or 2 when a local copy exists (1 same size, 2 another size), else 0
	 */
	int getUnifiedStatus();

	void setUnifiedStatus(int status);
}
