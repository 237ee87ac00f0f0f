package landanix.core.naed.client.filechooser.s3;

import java.util.Objects;

import landanix.core.naed.client.filechooser.MimeTypes;
import landanix.core.naed.client.filechooser.TFile;

/**
 * A file or folder of a remote store, named by its "/"-separated path.
 */
public class S3RemoteTFile implements TFile {

	private static final long serialVersionUID = 1L;

	private String path, name, mimeType;
	private long lastModified, size;
	private int type, unifiedStatus, icon;
	private boolean externalForm;
	private Object ext;

	public S3RemoteTFile(String path, String name, long lastModified, long size, int type) {
		this(path, name, lastModified, size, type, 0, false, null);
	}

	public S3RemoteTFile(String path, String name, long lastModified, long size, int type, int unifiedStatus, boolean externalForm, String mimeType) {
		this.path = path;
		this.name = name;
		this.lastModified = lastModified;
		this.size = size;
		this.type = type;
		this.unifiedStatus = unifiedStatus;
		this.externalForm = externalForm;
		this.mimeType = mimeType;
	}

	public String getName() {return name;}
	public String getAbsolutePath() {return path;}
	public int getType() {return type;}
	public long getSize() {return size;}
	/**
	 * @return the MIME type set, else for a file the one of its name
	 */
	public String getMimeType() {
		return (mimeType == null && type == 0) ? new MimeTypes().getContentTypeFor(name) : mimeType;
	}
	public void setMimeType(String mimeType) {this.mimeType = mimeType;}
	public boolean exists() {return true;}
	public boolean isExternalForm() {return externalForm;}
	public String toURI() {return path;}
	public Object getExt() {return ext;}
	public void setExt(Object ext) {this.ext = ext;}
	public int getUnifiedStatus() {return unifiedStatus;}
	public void setUnifiedStatus(int status) {unifiedStatus = status;}
	public void setIcon(int icon) {this.icon = icon;}

	/**
	 * Entries of the same path and type are equal, so a selection still holds a file listed
	 * again.
	 */
	public boolean equals(Object o) {
		return o instanceof S3RemoteTFile && ((S3RemoteTFile) o).type == type && Objects.equals(((S3RemoteTFile) o).path, path);
	}

	public int hashCode() {return Objects.hashCode(path);}
}
