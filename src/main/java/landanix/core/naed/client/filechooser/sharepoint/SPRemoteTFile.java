package landanix.core.naed.client.filechooser.sharepoint;

import landanix.core.naed.client.filechooser.s3.S3RemoteTFile;

/**
 * A file or folder of a SharePoint site, named by its path under the site.
 */
public class SPRemoteTFile extends S3RemoteTFile {

	private static final long serialVersionUID = 1L;

	public SPRemoteTFile(String path, String name, long lastModified, long size, int type) {
		super(path, name, lastModified, size, type);
	}

	public SPRemoteTFile(String path, String name, long lastModified, long size, int type, int unifiedStatus, boolean externalForm, String mimeType) {
		super(path, name, lastModified, size, type, unifiedStatus, externalForm, mimeType);
	}
}
