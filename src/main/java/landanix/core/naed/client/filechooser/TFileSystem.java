package landanix.core.naed.client.filechooser;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A file system browsed by the app. Implementations keep their Context transient.
 */
public interface TFileSystem extends Serializable {

	List<TFile> listFiles(TFile parentFolder);

	boolean delete(TFile fileOrDirectory, boolean recursive, int delay);

	InputStream getInputStream(TFile source) throws FileNotFoundException;

	OutputStream getOutputStream(TFile target, String mode) throws FileNotFoundException;

	TFile getParent(TFile file);

	boolean mkDir(TFile dir);

	/**
	 * @param params the expiration Date of the links
	 * @return the share links of the files
	 */
	Object share(List<TFile> shares, Object params);

	void setContext(Context context);

	TFile getHomeDirectory();

	/**
	 * @return the entry that leads up from the folder
	 */
	TFile getUpDirectory(TFile folder);

	boolean isTopDirectory(TFile folder);
}
