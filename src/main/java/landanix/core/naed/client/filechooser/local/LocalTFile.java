package landanix.core.naed.client.filechooser.local;

import android.net.Uri;

import java.io.File;

import landanix.core.naed.client.filechooser.MimeTypes;
import landanix.core.naed.client.filechooser.TFile;

/**
 * A file or folder of the local file system.
 */
public class LocalTFile implements TFile {

	private static final long serialVersionUID = 1L;

	private File file;
	private int type = -1;
	private int unifiedStatus = 0;

	public LocalTFile(File file) {
		this.file = file;
	}

	/**
	 * @param type the type given to the entry, such as 3 for an up entry
	 */
	LocalTFile(File file, int type) {
		this.file = file;
		this.type = type;
	}

	public String getName() {return file.getName();}

	public String getAbsolutePath() {return file.getAbsolutePath();}

	public int getType() {
		if (type != -1) {
			return type;
		}
		return file.isDirectory() ? 1 : 0;
	}

	public long getSize() {return file.length();}

	public String getMimeType() {
		return file.isDirectory() ? null : new MimeTypes().getContentTypeFor(file.getName());
	}

	public boolean exists() {return file.exists();}

	public boolean isExternalForm() {return false;}

	/**
	 * @return the file:/// URI
	 */
	public String toURI() {return Uri.fromFile(file).toString();}

	public Object getExt() {return null;}

	public int getUnifiedStatus() {return unifiedStatus;}

	public void setUnifiedStatus(int status) {unifiedStatus = status;}

	/**
	 * Entries of the same path and given type are equal, so a selection still holds a file
	 * listed again.
	 */
	public boolean equals(Object o) {
		return o instanceof LocalTFile && ((LocalTFile) o).type == type && ((LocalTFile) o).file.equals(file);
	}

	public int hashCode() {return file.hashCode();}
}
