/*
 * Browses the device's storage with the shared chooser screen, tagged as the local kind so it uses
 * the local selection and clipboard. The file system is built from the saved preferences, and a
 * start folder given as a file URI or a plain path becomes a local entry.
 */
package landanix.core.naed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import landanix.core.naed.client.filechooser.FileChooserActivity;
import landanix.core.naed.client.filechooser.FileChooserHelper;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystem;
import landanix.core.naed.client.filechooser.local.LocalTFile;
import landanix.core.naed.client.filechooser.local.LocalTFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;

/**
 * Browser of the local file system.
 */
public class LocalFileChooserActivity extends FileChooserActivity {

	public LocalFileChooserActivity() {
		// Set in the constructor because loadUI reads CURRENTFS during onCreate to pick the shared
		// lists.
		CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_LOCAL;
	}

	protected TFileSystem createFileSystem() {
		AndroidS3Conf s3Conf = new AndroidS3Conf();
		s3Conf.load(getSharedPreferences("landanix", Context.MODE_PRIVATE));
		return new LocalTFileSystem(this, s3Conf);
	}

	/**
	 * @param path a file:/// URI or a path
	 */
	protected TFile getFolder(String path) {
		Uri uri = Uri.parse(path);
		return new LocalTFile(new File("file".equals(uri.getScheme()) ? uri.getPath() : path));
	}
}
