/*
 * Browses one bucket of an S3-compatible store through the MinIO client, treating "/" in object
 * keys as folder separators. Each call builds a fresh client from the conf given to setS3Conf, so
 * the conf must be set before listing or sharing, and getUpDirectory also needs setContext.
 * listFiles reports its start and end to the listener given to setListener, and failures arrive as
 * events rather than exceptions. Paths carry a leading "/" that is dropped to form keys, and share
 * builds time-limited GET links.
 */
package landanix.core.naed.client.filechooser.s3;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.http.Method;
import io.minio.messages.Item;
import landanix.core.naed.R;
import landanix.core.naed.client.core.AbstractTransferController;
import landanix.core.naed.client.core.ClientException;
import landanix.core.naed.client.filechooser.MimeTypes;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystem;
import landanix.core.naed.client.filechooser.TFileSystemEvent;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.util.LogHelper;

/**
 * A bucket of an S3 store: the account is the conf's url, key id, key and bucket. Folders are
 * the "/"-separated prefixes of the object keys; paths start with "/".
 */
public class S3RemoteTFileSystem extends AbstractTransferController implements TFileSystem {

	private static final long serialVersionUID = 1L;
	private static final String TAG = S3RemoteTFileSystem.class.getName();
	/** Longest validity of a presigned link, in seconds */
	private static final int MAX_EXPIRY = 7 * 24 * 3600;

	protected boolean cancelled = false;
	protected boolean searchCancelled = false;
	protected boolean simulateFolders = true;
	/**
	 * Optional top path; while null, the home entry is "/" and only "/" counts as top.
	 */
	protected String home = null;
	protected transient Context context = null;
	protected MimeTypes mimeTypes = new MimeTypes();

	private AndroidS3Conf s3Conf = null;
	private HashMap<String, Object> options = new HashMap<String, Object>();
	/**
	 * Transient, so a deserialized instance sends no events until setListener is called again.
	 */
	private transient Consumer<TFileSystemEvent> listener = null;

	public AndroidS3Conf getS3Conf() {return s3Conf;}
	public void setS3Conf(AndroidS3Conf s3Conf) {this.s3Conf = s3Conf;}
	public Context getContext() {return context;}
	public void setContext(Context context) {this.context = context;}
	public HashMap<String, Object> getOptions() {return options;}

	/**
	 * @param listener receives the events of this file system
	 */
	public void setListener(Consumer<TFileSystemEvent> listener) {this.listener = listener;}

	/**
	 * Hands the event to the listener.
	 * @param last true when the event ends an operation
	 */
	protected void notifyListener(TFileSystemEvent event, boolean last) {
		// With no listener set, events are dropped; the last flag does not change delivery here.
		if (listener != null) {
			listener.accept(event);
		}
	}

	private MinioClient getClient() {
		// A new client is built per call, so conf changes apply on the next call.
		return MinioClient.builder().endpoint(s3Conf.getUrl()).credentials(s3Conf.getKeyId(), s3Conf.getKey()).build();
	}

	/**
	 * @return the object key of a path: no leading "/"
	 */
	private static String key(String path) {
		// "/photos/a.jpg" gives the key "photos/a.jpg", and "/" gives an empty key.
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Lists the folder's sub-folders and files; a failure is sent to the listener and gives an
	 * empty list.
	 */
	public List<TFile> listFiles(TFile parentFolder) {
		cancelled = false;
		List<TFile> result = new ArrayList<TFile>();
		String parentStr = parentFolder.getAbsolutePath();
		notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTSTARTED, true, parentStr, parentFolder), false);
		try {
			String prefix = key(parentStr);
			// The root keeps the empty prefix so the top level of the bucket is listed. "/photos"
			// becomes "photos/", so keys under "photos2/" do not match.
			if (prefix.length() > 0 && !prefix.endsWith("/")) {
				prefix = prefix + "/";
			}
			// With delimiter "/", the store returns the direct objects and each next-level prefix
			// once as a dir item, not every key below.
			Iterable<Result<Item>> items = getClient().listObjects(ListObjectsArgs.builder()
					.bucket(s3Conf.getBucket()).prefix(prefix).delimiter("/").build());
			for (Result<Item> r : items) {
				Item item = r.get();
				// The name is the key past the prefix: "photos/a.jpg" under "photos/" gives
				// "a.jpg".
				String name = item.objectName().substring(prefix.length());
				if (item.isDir()) {
					// Dir items end in "/", so "photos/2020/" gives the name "2020" and the path
					// "/photos/2020".
					name = name.substring(0, name.length() - 1);
					result.add(new S3RemoteTFile("/" + prefix + name, name, -1L, -1L, 1));
				} else if (name.length() > 0) {
					S3RemoteTFile file = new S3RemoteTFile("/" + item.objectName(), name,
							item.lastModified().toInstant().toEpochMilli(), item.size(), 0);
					file.setIcon(mimeTypes.getIconFor(file.getMimeType()));
					// Each file records the current alias as its ext value.
					file.setExt(s3Conf.getCurrentAlias());
					result.add(file);
				}
			}
			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, true, null, parentFolder), true);
		} catch (Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			// Entries read before the failure are discarded, so the caller gets an empty list plus
			// a failed event.
			result.clear();
			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, ex.getMessage(), parentFolder), true);
		}
		return result;
	}

	/**
	 * @param params the Date until which the links are valid
	 * @return presigned download links of the files
	 */
	public Object share(List<TFile> shares, Object params) {
		List<String> result = new ArrayList<String>();
		// Without a Date param nothing is signed and the list comes back empty.
		if (shares != null && params instanceof Date) {
			// Seconds left until the date: a date two hours ahead gives 7200, and a past date
			// gives a negative number.
			long seconds = (((Date) params).getTime() - System.currentTimeMillis()) / 1000;
			// Clamped to between 1 and MAX_EXPIRY (604800), so a past date yields a one-second
			// link and a month ahead is cut to seven days.
			int expiry = (int) Math.max(1, Math.min(MAX_EXPIRY, seconds));
			for (TFile tfile : shares) {
				if (tfile.getType() == 0) {
					try {
						result.add(getClient().getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
								.bucket(s3Conf.getBucket()).object(key(tfile.getAbsolutePath())).expiry(expiry).build()));
					} catch (Exception ex) {
						// A failure on one file is logged and skipped, and the others still get
						// links.
						LogHelper.e(TAG, ex.getMessage(), ex);
					}
				}
			}
		}
		return result;
	}

	public TFile getHomeDirectory() {
		// The entry is named "/" even when home points to a deeper folder.
		return new S3RemoteTFile(home != null ? home : "/", "/", -1L, -1L, 1);
	}

	public TFile getUpDirectory(TFile folder) {
		// Keeps the folder's own path, so getParent on the up row gives the folder above it;
		// throws if no context is set.
		return new S3RemoteTFile(folder.getAbsolutePath(), context.getResources().getString(R.string.browser_up_label), -1L, -1L, 3);
	}

	public boolean isTopDirectory(TFile folder) {
		String path = folder.getAbsolutePath();
		// At the home path the up row is hidden as it is at the root.
		return path.equals("/") || path.equals(home);
	}

	/**
	 * @return the parent folder: "/a" for "/a/b", "/" for "/a", null for "/"
	 */
	public TFile getParent(TFile file) {
		String path = file.getAbsolutePath();
		// A trailing "/" is dropped first, so "/a/b/" is treated as "/a/b".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int idx = path.lastIndexOf("/");
		// After trimming, "/" becomes an empty string where lastIndexOf gives -1, so the root
		// returns null.
		if (idx < 0 || path.length() == 0) {
			return null;
		}
		// A slash at index 0 means the parent is the root: "/a" gives "/", and "/a/b" gives "/a"
		// named "a".
		String parent = (idx == 0) ? "/" : path.substring(0, idx);
		return new S3RemoteTFile(parent, parent.substring(parent.lastIndexOf("/") + 1), -1L, -1L, 1);
	}

	/**
	 * @return the folder at that path
	 */
	public TFile convertAbsolutePathToTFile(String absPath) {
		// The name is the last segment, so "/a/b" gives "b" and a path ending in "/" gives an
		// empty name; the entry is always typed as a folder.
		String name = absPath.substring(absPath.lastIndexOf("/") + 1);
		return new S3RemoteTFile(absPath, name, -1L, -1L, 1);
	}

	/***** STUBBED METHODS *****/

	public boolean delete(TFile fileOrDirectory, boolean recursive, int delay) {return false;}

	public boolean mkDir(TFile dir) {return false;}

	public InputStream getInputStream(TFile source) throws FileNotFoundException {return null;}

	public OutputStream getOutputStream(TFile target, String mode) throws FileNotFoundException {return null;}

	public void begin() {}

	public void cancel() {}

	public Object execute() throws ClientException {return null;}
}
