/*
 * Maps the TFile interface onto java.io.File, rebuilding a File from each entry's absolute path so
 * any TFile can be passed in. Listing sorts folders ahead of files, and the up entry is a type-3
 * LocalTFile on the same folder path. The home folder comes from the saved settings through the
 * Context. The Context is transient, so a deserialized instance has none until setContext is
 * called, and getHomeDirectory then falls back to "/".
 */
package landanix.core.naed.client.filechooser.local;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

/**
 * The local file system, over java.io.File.
 */
public class LocalTFileSystem implements TFileSystem {

	private static final long serialVersionUID = 1L;
	private static final String TAG = LocalTFileSystem.class.getName();

	private transient Context context;
	private AndroidS3Conf s3Conf;

	public LocalTFileSystem(Context context, AndroidS3Conf s3Conf) {
		this.context = context;
		this.s3Conf = s3Conf;
	}

	public AndroidS3Conf getS3Conf() {return s3Conf;}

	public Context getContext() {return context;}

	public void setContext(Context context) {this.context = context;}

	/**
	 * Uses only the path, so an up entry maps to the folder it was made from.
	 */
	private static File file(TFile tfile) {
		return new File(tfile.getAbsolutePath());
	}

	/**
	 * @return the folder's entries, folders first then by name; null when it cannot be listed
	 */
	public List<TFile> listFiles(TFile parentFolder) {
		File[] children = file(parentFolder).listFiles();
		// File.listFiles gives null when the path is not a readable folder; that null is passed
		// on, and browse then shows no entries.
		if (children == null) {
			return null;
		}
		Arrays.sort(children, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					// A folder "zeta" comes before a file "Alpha", and "b.txt" comes before
					// "C.txt" because case is ignored.
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		List<TFile> result = new ArrayList<TFile>();
		for (File child : children) {
			result.add(new LocalTFile(child));
		}
		return result;
	}

	public boolean delete(TFile fileOrDirectory, boolean recursive, int delay) {
		// Children are deleted first because File.delete fails on a non-empty folder.
		if (recursive && fileOrDirectory.getType() == 1) {
			List<TFile> children = listFiles(fileOrDirectory);
			if (children != null) {
				for (TFile child : children) {
					delete(child, true, delay);
				}
			}
		}
		// If any child failed to delete, the folder is still non-empty and this returns false.
		return file(fileOrDirectory).delete();
	}

	public InputStream getInputStream(TFile source) throws FileNotFoundException {
		return new FileInputStream(file(source));
	}

	/**
	 * @param mode "a" appends, anything else overwrites
	 */
	public OutputStream getOutputStream(TFile target, String mode) throws FileNotFoundException {
		// Without "a", an existing file is truncated; a path that cannot be opened throws
		// FileNotFoundException.
		return new FileOutputStream(file(target), "a".equals(mode));
	}

	public TFile getParent(TFile tfile) {
		File parent = file(tfile).getParentFile();
		return parent != null ? new LocalTFile(parent) : null;
	}

	public boolean mkDir(TFile dir) {
		// mkdirs also creates missing ancestors, and it returns false when the folder already
		// exists.
		return file(dir).mkdirs();
	}

	/**
	 * @return the file:/// links of the files
	 */
	public Object share(List<TFile> shares, Object params) {
		List<String> links = new ArrayList<String>();
		if (shares != null) {
			for (TFile tfile : shares) {
				// Only plain files (type 0) get a link; folders and up rows are skipped.
				if (tfile.getType() == 0) {
					links.add(tfile.toURI());
				}
			}
		}
		return links;
	}

	/**
	 * @return the saved home dir, else the default storage, else "/"
	 */
	public TFile getHomeDirectory() {
		// Needs both a context and the conf; without them, or when the lookup gives null, "/" is
		// used.
		TFile home = (context != null && s3Conf != null) ? Conf.getHomeDirectory(context, s3Conf) : null;
		return home != null ? home : new LocalTFile(new File("/"));
	}

	public TFile getUpDirectory(TFile folder) {
		// Type 3 on the same path, so tapping it browses getParent of this folder.
		return new LocalTFile(file(folder), 3);
	}

	public boolean isTopDirectory(TFile folder) {
		// Only the root has no parent, so the up row is hidden only at "/".
		return file(folder).getParentFile() == null;
	}

	/**
	 * Creates the folders of relativePath under parent.
	 * @return the last folder, or null when it cannot be created
	 */
	public static TFile mkDirs(Context context, TFile parent, String relativePath) {
		File dir = new File(parent.getAbsolutePath(), relativePath);
		// An existing folder counts as success, since mkdirs alone returns false for it; "a/b"
		// under "/sdcard" gives "/sdcard/a/b".
		if (dir.isDirectory() || dir.mkdirs()) {
			return new LocalTFile(dir);
		}
		LogHelper.e(TAG, "Cannot create " + dir);
		return null;
	}
}
