/*
 * Keeps one process-wide instance that hands out mutable selection and clipboard lists keyed by
 * file system kind, creating each list empty on first request. Callers get the live list, so their
 * changes are seen by every later caller asking for the same kind, until hardReset drops the
 * lists.
 */
package landanix.core.naed.client.filechooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Selections and clipboards shared by the file choosers, one of each per file system kind.
 */
public class FileChooserHelper {

	public static final int FILESYSTEMIMPL_LOCAL = 0;
	public static final int FILESYSTEMIMPL_REMOTE = 1;
	public static final int FILESYSTEMIMPL_REMOTE_SP = 2;

	private static FileChooserHelper instance = null;

	private HashMap<Integer, List<TFile>> selections = new HashMap<Integer, List<TFile>>();
	private HashMap<Integer, List<TFile>> clipboards = new HashMap<Integer, List<TFile>>();

	/**
	 * Synchronized so two concurrent first calls cannot create two instances.
	 */
	public static synchronized FileChooserHelper getInstance() {
		if (instance == null) {
			instance = new FileChooserHelper();
		}
		return instance;
	}

	private static List<TFile> get(HashMap<Integer, List<TFile>> lists, int fs) {
		List<TFile> list = lists.get(fs);
		if (list == null) {
			list = new ArrayList<TFile>();
			lists.put(fs, list);
		}
		return list;
	}

	public synchronized List<TFile> getSelectedFiles(int fs) {
		return get(selections, fs);
	}

	public synchronized List<TFile> getClipBoard(int fs) {
		return get(clipboards, fs);
	}

	/**
	 * Drops every selection and clipboard.
	 */
	public synchronized void hardReset() {
		// Lists already handed out stay with their holders; only later calls get fresh empty ones.
		selections.clear();
		clipboards.clear();
	}
}
