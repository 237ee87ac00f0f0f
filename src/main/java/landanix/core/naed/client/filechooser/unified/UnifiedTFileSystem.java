package landanix.core.naed.client.filechooser.unified;

import java.io.File;
import java.util.List;

import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;

/**
 * An S3 file system joined with the alias' sync local folder: a remote file whose local copy
 * exists there is marked 1 (same size) or 2 (another size).
 */
public class UnifiedTFileSystem extends S3RemoteTFileSystem {

	private static final long serialVersionUID = 1L;

	/**
	 * @return where the file's local copy lies, or null when the alias has no sync folder
	 */
	private File localCopy(TFile file) {
		String syncFolder = getS3Conf().getSyncLocalDirectory();
		return syncFolder != null ? new File(syncFolder, file.getAbsolutePath()) : null;
	}

	public List<TFile> listFiles(TFile parentFolder) {
		List<TFile> files = super.listFiles(parentFolder);
		for (TFile file : files) {
			File local = localCopy(file);
			if (file.getType() == 0 && local != null && local.isFile()) {
				file.setUnifiedStatus(local.length() == file.getSize() ? 1 : 2);
			}
		}
		return files;
	}

	/**
	 * Deletes the local copy of the file.
	 */
	public boolean delete(TFile fileOrDirectory, boolean recursive, int delay) {
		File local = localCopy(fileOrDirectory);
		return local != null && local.delete();
	}
}
