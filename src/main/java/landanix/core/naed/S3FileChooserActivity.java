/*
 * Browses a remote store with the shared chooser screen. Connection settings come from the saved
 * preferences, with the "s3_url" and "s3_bucket" extras overriding them when present. CURRENTFS
 * picks between the S3 and the SharePoint file system, and a start path becomes a folder entry
 * through that file system.
 */
package landanix.core.naed;

import android.content.Context;

import landanix.core.naed.client.filechooser.FileChooserActivity;
import landanix.core.naed.client.filechooser.FileChooserHelper;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystem;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.naed.client.filechooser.sharepoint.SPRemoteTFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;

/**
 * Browser of a bucket, or of a SharePoint site when CURRENTFS is FILESYSTEMIMPL_REMOTE_SP, with
 * the saved current alias; extras "s3_url" and "s3_bucket" replace its url and bucket.
 */
public class S3FileChooserActivity extends FileChooserActivity {

	public S3FileChooserActivity() {
		CURRENTFS = FileChooserHelper.FILESYSTEMIMPL_REMOTE;
	}

	protected TFileSystem createFileSystem() {
		AndroidS3Conf s3Conf = new AndroidS3Conf();
		s3Conf.load(getSharedPreferences("landanix", Context.MODE_PRIVATE));
		String url = getIntent().getStringExtra("s3_url");
		if (url != null) {
			s3Conf.setUrl(url);
		}
		String bucket = getIntent().getStringExtra("s3_bucket");
		if (bucket != null) {
			s3Conf.setBucket(bucket);
		}
		// The SharePoint class is taken only when CURRENTFS holds FILESYSTEMIMPL_REMOTE_SP by the
		// time loadUI calls this; the constructor here sets the plain remote kind.
		S3RemoteTFileSystem fs = (CURRENTFS == FileChooserHelper.FILESYSTEMIMPL_REMOTE_SP) ? new SPRemoteTFileSystem() : new S3RemoteTFileSystem();
		fs.setS3Conf(s3Conf);
		fs.setContext(this);
		fs.getOptions().put("OPTION_TOPFOLDER", "/");
		return fs;
	}

	protected TFile getFolder(String path) {
		// The cast holds because loadUI stores the object returned by createFileSystem in
		// fileSystem before it calls getFolder.
		return ((S3RemoteTFileSystem) fileSystem).convertAbsolutePathToTFile(path);
	}
}
